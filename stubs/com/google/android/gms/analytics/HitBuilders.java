// Stand-in for Google Play services' HitBuilders: builds hit maps with the Measurement Protocol
// keys: "&t" hit type ("event" or "screenview"), "&ec" category, "&ea" action, "&el" label,
// "&ev" value; setAll copies a given map in.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> map = new HashMap<String, String>();

		public EventBuilder() {
			map.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("&ev", Long.toString(value));
			return this;
		}

		public EventBuilder setAll(Map<String, String> params) {
			map.putAll(params);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("&t", "screenview");
			return map;
		}
	}
}
