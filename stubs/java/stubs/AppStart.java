/*
 * The start: runs the app as Android does (MyApplication, then MainActivity as launcher) under
 * Robolectric with the stand-ins of this folder in place, and prints what the screen shows. On a
 * fresh install that is the guide, which the user pages through, then the login page.
 * Run: mvn test -Dtest=AppStart (see README).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.braravel.GuideActivity;
import com.braravel.MainActivity;
import com.braravel.data.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		// Robolectric only records the intent that MainActivity starts and launches nothing,
		// unlike Android, so the guide is built here from that intent, and MainActivity is paused
		// and stopped by hand as it would be when the guide covers it.
		if (next != null && next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
			main.pause().stop();
			ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, next).setup();
			while (!guide.get().isFinishing()) {
				print(guide.get());
				click(guide.get().getWindow().getDecorView(), Button.class);
			}
			guide.pause().stop().destroy();
			main.restart().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
		print(main.get());
		System.out.println("Proxyservice bound: " + main.get().isServiceConnected()
				+ ", TunnelProtocol: " + DataModel.getInstance().iTunnelProtocol);
	}

	static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
		dump(activity.getWindow().getDecorView());
	}

	static void dump(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i));
	}

	static boolean click(View view, Class<?> type) {
		if (type.isInstance(view))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), type))
					return true;
		return false;
	}
}
