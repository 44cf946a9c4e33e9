// Stand-in for the publisher's catalog (https://catalog.example) and reports (https://reports.example) servers:
// one small HTTPS server on 127.0.0.1:443 for both names (stubs/hosts points them here), answering from catalog.json.
// Its certificate, for both names, is in publisher.p12 (password "publisher"), which the JVM trusts through
// -Djavax.net.ssl.trustStore.
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both servers share one path space. The data file (system property {@link #DATA_PROPERTY}, by default
 * stubs/publisher/catalog.json under the working directory) holds "apps" (each with its "app" record, "trans"
 * rows, "ads" and "con" concepts) and "packages" (concepts of other packages); the images lie beside it in
 * imgs/pic&lt;id&gt;.png and fa4u/pic&lt;id&gt;.jpg. The reports it is sent are kept in memory.
 */
public class PublisherServer {

	public static final String DATA_PROPERTY = "publisher.data";

	private static HttpServer server;
	private static File dir;
	private static List<Object> apps, packages;
	private static final List<String> actionReports = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> recomReports = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		server = start();
		System.out.println("Publisher servers answering on https://127.0.0.1:443");
	}

	/** Starts the server in this process once, unless something already listens on 127.0.0.1:443. */
	public static synchronized void ensureRunning() {
		if (server != null || listening())
			return;
		// started from a daemon thread, the server's own thread is a daemon too and never holds the process open
		final IOException[] failure = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				server = start();
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new UncheckedIOException(failure[0]);
	}

	/** Stops the server that this class started, if any. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The report texts (form field "report") received at /mobile/action_report.php, oldest first. */
	public static List<String> actionReports() {
		synchronized (actionReports) {
			return new ArrayList<String>(actionReports);
		}
	}

	/** The report texts received at /mobile/recom_report.php, oldest first. */
	public static List<String> recomReports() {
		synchronized (recomReports) {
			return new ArrayList<String>(recomReports);
		}
	}

	public static void clearReports() {
		actionReports.clear();
		recomReports.clear();
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static HttpServer start() throws IOException {
		File data = new File(System.getProperty(DATA_PROPERTY, "stubs/publisher/catalog.json")).getAbsoluteFile();
		dir = data.getParentFile();
		// lines starting with # are comments
		String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)^#.*$", "");
		Map<String, Object> all = (Map<String, Object>) new Json(text).parse();
		apps = (List<Object>) all.get("apps");
		packages = (List<Object>) all.get("packages");
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		try (FileInputStream in = new FileInputStream(new File(dir, "publisher.p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "publisher".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "publisher".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			s.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		s.createContext("/", PublisherServer::handle);
		s.start();
		return s;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = form(ex);
			if (path.startsWith("/imgs/pic") || path.startsWith("/fa4u/pic")) {
				File img = image(path.substring(1, 5), path.substring(9));
				if (img.isFile())
					send(ex, 200, img.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(img.toPath()));
				else
					send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Object answer = answer(path, form);
			if (answer == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Object answer(String path, Map<String, String> form) throws UnsupportedEncodingException {
		switch (path) {
		case "/mobile/sync.php":
			return sync(form);
		case "/imgs/mtime.php":
		case "/fa4u/mtime.php":
			File img = image(path.substring(1, 5), form.get("AppId"));
			return img.isFile() ? map("mtime", img.lastModified()) : map();
		case "/mobile/action_report.php":
			return keep(actionReports, form.get("report"));
		case "/mobile/recom_report.php":
			return keep(recomReports, form.get("report"));
		case "/recom/update_exa_db.php":
			List<Object> con = new ArrayList<Object>();
			for (Object a : apps) {
				Map<String, Object> app = map(map(a).get("app"));
				if (num(app.get("AppId")) > num(form.get("last_id")))
					for (Object c : (List<?>) map(a).get("con")) {
						Map<String, Object> row = map("AppId", app.get("AppId"));
						row.put("AppPackage", app.get("Package"));
						row.putAll(map(c));
						con.add(row);
					}
			}
			return map("con", con);
		case "/recom/get_concepts.php":
			for (Object a : apps)
				if (map(map(a).get("app")).get("Package").equals(form.get("Package")))
					return map("con", map(a).get("con"));
			for (Object p : packages)
				if (map(p).get("Package").equals(form.get("Package")))
					return map("con", map(p).get("con"));
			return map("no_req", 1);
		default:
			return null;
		}
	}

	/** An app found by Package, else by appid, whose catalog Version is newer than ver: its record, translations and (myself=1) ads. */
	private static Map<String, Object> sync(Map<String, String> form) throws UnsupportedEncodingException {
		String pkg = form.get("Package");
		for (Object a : apps) {
			Map<String, Object> app = map(map(a).get("app"));
			boolean asked = pkg != null ? pkg.equals(app.get("Package")) : num(app.get("AppId")) == num(form.get("appid"));
			if (!asked || num(app.get("Version")) <= num(form.get("ver")))
				continue;
			Map<String, Object> out = map("result", map("type", 1));
			out.put("app", app);
			List<Object> trans = new ArrayList<Object>();
			for (Object t : (List<?>) map(a).get("trans")) {
				// the protocol sends the texts URL-encoded
				Map<String, Object> row = new LinkedHashMap<String, Object>(map(t));
				row.put("Title", URLEncoder.encode((String) row.get("Title"), "UTF-8"));
				row.put("Description", URLEncoder.encode((String) row.get("Description"), "UTF-8"));
				trans.add(row);
			}
			out.put("trans", trans);
			if ("1".equals(form.get("myself")) && map(a).containsKey("ads"))
				out.put("ads", map(a).get("ads"));
			return out;
		}
		return map("result", map("type", 0));
	}

	private static Map<String, Object> keep(List<String> reports, String report) {
		try {
			new Json(report).parse();
		} catch (RuntimeException e) {
			return map("result", 0);
		}
		reports.add(report);
		return map("result", 1);
	}

	private static File image(String folder, String id) {
		return new File(dir, folder + "/pic" + num(id) + (folder.equals("imgs") ? ".png" : ".jpg"));
	}

	/** The form fields of the query and of an application/x-www-form-urlencoded body. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return form;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static long num(Object o) {
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object v : (List<?>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(v));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		sb.append('"');
		for (char c : ((String) o).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 32 || c > 126)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double; bad text throws. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			if (!s.substring(i).trim().isEmpty())
				throw new IllegalArgumentException("text after the value at " + i);
			return v;
		}

		private boolean next(char c) {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c))
				throw new IllegalArgumentException("expected " + c + " at " + i);
		}

		private Object value() {
			if (next('{')) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (!next('}')) {
					do {
						String k = string();
						expect(':');
						m.put(k, value());
					} while (next(','));
					expect('}');
				}
				return m;
			}
			if (next('[')) {
				List<Object> l = new ArrayList<Object>();
				if (!next(']')) {
					do
						l.add(value());
					while (next(','));
					expect(']');
				}
				return l;
			}
			if (s.startsWith("\"", i))
				return string();
			for (String w : new String[] { "true", "false", "null" })
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') {
					sb.append(c);
				} else if ((c = s.charAt(i++)) == 'u') {
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else {
					int k = "nrtbf".indexOf(c);
					sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : c);
				}
			}
			return sb.toString();
		}
	}
}
