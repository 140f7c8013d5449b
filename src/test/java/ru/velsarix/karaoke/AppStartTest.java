package ru.velsarix.karaoke;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

	@Test
	public void splashHandsOverToMainActivity() throws Exception {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(OldMainActivtiy.class.getName(), next.getComponent().getClassName());
	}
}
