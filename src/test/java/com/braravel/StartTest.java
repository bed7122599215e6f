/*
 * Walks through a first boot. MainActivity starts the guide and has no service messenger yet. The
 * guide finishes after one click per page and records that all pages were seen. When MainActivity
 * is resumed, it resets the tunnel protocol, binds the service and moves to automatic login.
 * Resuming it a second time must not add another binding.
 */
package com.braravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppDriver {

	@Test
	public void firstBootShowsTheGuideThenTheLoginPage() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(main.get().mSMessenger == null);

		ActivityController<GuideActivity> pages = Robolectric.buildActivity(GuideActivity.class, guide).setup();
		// Clicks exactly PAGE_COUNT times, which is enough for the guide to finish.
		for (int i = 0; i < GuideActivity.PAGE_COUNT; i++)
			pages.get().onClick(null);
		assertTrue(pages.get().isFinishing());
		assertTrue(app.getSharedPreferences("sharedPreferenceVPN", 0).getBoolean("hasScanedAllGuidePages", false));

		// Set to a non-zero value so that reading 0 after the resume proves the resume path reset
		// it.
		DataModel.getInstance().iTunnelProtocol = 5;
		main.pause().stop().restart().resume();
		idle();
		assertEquals(0, DataModel.getInstance().iTunnelProtocol);
		assertEquals(1879113731, main.get().getFragmentBackStackTopIndex());
		assertTrue(main.get().isServiceConnected());
		assertEquals(StatusMachine.NEED_AUTO_LOGIN, StatusMachine.getStatus());

		// A second pause/resume cycle; the count of 1 below shows no second bind happened.
		main.pause().stop().restart().resume();
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}
}
