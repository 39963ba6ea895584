package com.torbefen.fullalbum.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop().
 */
final class BlinkController implements Runnable {

	private static final long INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL);
	}
}
