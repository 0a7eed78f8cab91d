/*
 * The start: the host's part only (not a test). Under Robolectric as the phone: Bluetooth on,
 * permissions granted, the unit stand-in paired, the web stand-in started and tuneboss.server
 * pointed at it, then the manifest's launcher activity is started and what the main page shows
 * is printed.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
package com.calmevex.tuneboss.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		TuneBossUnit.pair();
		WebServer web = new WebServer();
		System.out.println("Web stand-in: " + web.start());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity page = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("Started " + launch.getComponent().getClassName());
		System.out.println("Title: " + page.getTitle());
		System.out.println("Subtitle: " + page.getActionBar().getSubtitle());
		print(page.findViewById(android.R.id.content), "");
	}

	private static void print(View v, String indent) {
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		if (v.getContentDescription() != null)
			text += " [" + v.getContentDescription() + "]";
		System.out.println(indent + v.getClass().getSimpleName() + " " + name + text + (v.isEnabled() ? "" : " (disabled)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
