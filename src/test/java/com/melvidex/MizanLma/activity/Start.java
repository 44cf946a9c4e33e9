/*
 * Drives the whole app under Robolectric as a console run. It prepares the device, launches
 * MainActivity, runs the services the launch started, then applies each accelerometer reading from
 * the tilt property, printing a snapshot after the start and after every reading. print reads the
 * current scene's fields by reflection, the latest dialog, the banner slot and the side menu.
 * texts walks a dialog's view tree to collect its visible text.
 */
package com.melvidex.MizanLma.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvidex.MizanLma.R;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The start: runs the app under Robolectric, its host here, as a device would, and prints what
 * the screen holds after each accelerometer reading given with -Dtilt="x,y,z;x,y,z" (m/s²).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Device.prepare();
		MainActivity a = Device.launch().get();
		// Robolectric only records startService calls, so Device.runStartedServices runs them
		// here; the number it returns is printed.
		System.out.println("started services run: " + Device.runStartedServices());
		print(a, "start");
		// Without the property there is one reading, 0,0,9.81, with gravity wholly on z. Readings
		// split on ';' and each on ',' into x, y, z: "1,0,9.7;-1,0,9.7" gives two tilts, each
		// followed by its own snapshot. A reading with fewer than three parts throws and ends the
		// run.
		for (String reading : System.getProperty("tilt", "0,0,9.81").split(";")) {
			String[] v = reading.split(",");
			Device.tilt(a, Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
			print(a, "tilt " + reading);
		}
	}

	/**
	 * Reads live objects at call time, so each snapshot shows the state right after the preceding
	 * tilt, and prints it as one block.
	 */
	private static void print(MainActivity a, String when) throws Exception {
		StringBuilder sb = new StringBuilder("== ").append(when).append('\n');
		sb.append("scene: ").append(a.mScene.getClass().getSimpleName()).append('\n');
		// getDeclaredFields lists only the scene class's own fields, not inherited ones. Every
		// Text field is printed with its name and text; a Sprite field is printed, by position,
		// only when its name starts with "bubble".
		for (Field f : a.mScene.getClass().getDeclaredFields()) {
			// Needed because the scene's fields may be private; without it f.get throws
			// IllegalAccessException.
			f.setAccessible(true);
			Object o = f.get(a.mScene);
			if (o instanceof Text)
				sb.append("text ").append(f.getName()).append(": ").append(((Text) o).getText()).append('\n');
			else if (o instanceof Sprite && f.getName().startsWith("bubble"))
				sb.append("bubble at (").append(((Sprite) o).getX()).append(", ").append(((Sprite) o).getY()).append(")\n");
		}
		// getLatestDialog can return a dialog already dismissed, so isShowing filters it; its text
		// comes from the window's whole view tree.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			sb.append("dialog: ").append(d.getClass().getSimpleName()).append(' ').append(texts(d.getWindow().getDecorView())).append('\n');
		ViewGroup banner = (ViewGroup) a.findViewById(com.rennenia.applib.R.id.ad_view_layout);
		// The first child's class shows which ad view fills the slot, or "none" when it is empty;
		// the image note is added only while ad_image_exa is visible.
		sb.append("banner: ").append(banner.getChildCount() > 0 ? banner.getChildAt(0).getClass().getSimpleName() : "none")
				.append(a.findViewById(com.rennenia.applib.R.id.ad_image_exa).getVisibility() == View.VISIBLE ? " (publisher's image shown)" : "").append('\n');
		ListView menu = (ListView) a.findViewById(R.id.listview_drawer);
		sb.append("side menu:");
		// Walks the adapter, not the ListView's children, so rows that are not laid out are still
		// listed; null items are skipped.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			if (item != null)
				sb.append(" [").append(item).append(']');
		}
		System.out.println(sb);
	}

	/**
	 * Depth first: a TextView gives its text in quotes with a trailing space, but only when it is
	 * shown and non-empty. A ViewGroup joins its children's results in child order, and any other
	 * view gives "".
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return v.isShown() && ((TextView) v).getText().length() > 0 ? "\"" + ((TextView) v).getText() + "\" " : "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
