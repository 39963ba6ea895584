package com.torbefen.fullalbum.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** What the system does for the app between steps of a test, and a clean start for each test. */
final class TestApp {

	static AudioService audioService;
	static AudioCacheService cacheService;

	/** Creates the app's two bound services, which bindService then hands to the screens. */
	static void createServices() {
		Application app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Forgets what an earlier test left in the process: receivers, cache maps; AsyncTasks run at once. */
	static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioCacheService.putCache("audio_cache.dat", null);
		audioService = null;
		cacheService = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs each service that was started, as the system would, until none is left. Robolectric lists
	 * bound intents too; the cache service's bind has no action and is not a start.
	 */
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class && audioService != null) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class && cacheService != null && intent.getAction() != null) {
				cacheService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				IntentService service = (IntentService) Robolectric.buildIntentService((Class) type, intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Adds to the list each local broadcast whose action is the prefix and one of the names. */
	static void record(final List<Intent> list, String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				list.add(intent);
			}
		}, filter);
	}
}
