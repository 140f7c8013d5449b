package ru.velsarix.karaoke;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import ru.velsarix.karaoke.nearby.NearbyService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the tests: each test starts the real App (ACRA, Parse, fonts, services) as Android does.
 * Parse and ACRA keep static state that a second App.onCreate in the same sandbox would trip over, so it is
 * cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

	/**
	 * The host's part of bindService: Android would create NearbyService and hand its binder to the
	 * activity (NearbyActivity binds it in onStart); Robolectric hands over what is registered here.
	 */
	@Before
	public void registerNearbyService() {
		Application app = RuntimeEnvironment.getApplication();
		nearbyService = Robolectric.buildService(NearbyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NearbyService.class),
				nearbyService.onBind(new Intent(app, NearbyService.class)));
	}

	protected NearbyService nearbyService;

	@After
	public void resetLibraries() throws Exception {
		// background loaders and tasks of this test deliver to the main looper before the next test starts
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Field loaderPool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		loaderPool.setAccessible(true);
		final ThreadPoolExecutor loaders = (ThreadPoolExecutor) loaderPool.get(null);
		waitFor(() -> tasks.getActiveCount() == 0 && loaders.getActiveCount() == 0);
		Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		Field application = Class.forName("org.acra.ACRA").getDeclaredField("mApplication");
		application.setAccessible(true);
		application.set(null, null);
	}

	/** Starts the bar's site stand-in (stubs/site) once for the whole test run. */
	public static void startSite() {
		stubs.site.SiteServer.ensureStarted();
	}

	/** Runs the main looper until the condition holds, while background threads (loaders, tasks) work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}
}
