/*
 * Lazily creates one fixed-size executor and one main-looper Handler under the class lock;
 * setPoolSize resizes a live executor, or only records the size for the executor getExecutor
 * creates later.
 */
package jp.jalvevik.sdk.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads and the main-looper handler that results are posted to.
 */
public class ThreadPool {

	private static int poolSize = 1;
	private static ThreadPoolExecutor executor = null;
	private static Handler mainHandler = null;

	private ThreadPool() {
	}

	public static synchronized void setPoolSize(int size) {
		poolSize = size;
		if (executor != null) {
			// ThreadPoolExecutor rejects a core size above the maximum, so growing raises the
			// maximum first and shrinking lowers the core first; going from 2 to 4 sets max 4,
			// then core 4.
			if (size > executor.getMaximumPoolSize()) {
				executor.setMaximumPoolSize(size);
				executor.setCorePoolSize(size);
			} else {
				executor.setCorePoolSize(size);
				executor.setMaximumPoolSize(size);
			}
		}
	}

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		}
		return executor;
	}

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
