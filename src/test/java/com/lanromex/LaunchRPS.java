package com.lanromex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as a phone's launcher does, and prints what the main screen shows.
 * Run by name (see README); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRPS {

	@Test
	public void launch() throws Exception {
		// Finds the activity through the launcher entry instead of by name, so it shows whatever
		// the app declares as its start screen.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanromex");
		Class<?> activityClass = Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class), launcher).setup().get();
		// The first child of the content view is the layout root. Each of its children is cast to
		// TextView, so any other kind of view stops the run with ClassCastException.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			View view = screen.getChildAt(i);
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
	}
}
