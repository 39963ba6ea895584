package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network and the offline cache can be used. AudioCacheService hands it the
 * application context when it starts.
 */
final class ConnectivityUtils {

	private static Context context;

	private ConnectivityUtils() {
	}

	static void init(Context context) {
		ConnectivityUtils.context = context.getApplicationContext();
	}

	/** A network is connected, so downloads can start. */
	static boolean isAvailable() {
		NetworkInfo info = context == null ? null
				: ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The cache's files can be used: the cache directory is there. */
	static boolean canUseCache() {
		return context != null && (new File(AudioCacheMap.directory).isDirectory() || new File(AudioCacheMap.directory).mkdirs());
	}
}
