package com.torbefen.fullalbum.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** What the system does for the app between steps of a test, and a clean start for each test. */
final class TestApp {

	/** Forgets what an earlier test left in the process: receivers, cache maps; AsyncTasks run at once. */
	static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.putCache("audio_cache.dat", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs each service that was started, as the system would, until none is left. */
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				IntentService service = (IntentService) Robolectric.buildIntentService((Class) type, intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
