package de.pridanex.core.service.manufacturer.fmade.fsales;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list kept between requests, with the time it was built. It is released when it is taken up
 * completely or after it has not been accessed for IDLE_TIMEOUT. Callers synchronize on the cache.
 */
class TemporaryCache<T> {

	private static final long IDLE_TIMEOUT = 30 * 60 * 1000L;

	private final Timer timer;
	private List<T> cache;
	private Date startTime;
	private long lastAccess;
	private TimerTask expiry;

	TemporaryCache(Timer timer) {
		this.timer = timer;
	}

	synchronized void startCache(List<T> list) {
		releaseCache();
		cache = list;
		startTime = new Date();
		lastAccess = System.currentTimeMillis();
		expiry = new TimerTask() {

			@Override
			public void run() {
				synchronized (TemporaryCache.this) {
					if (System.currentTimeMillis() - lastAccess >= IDLE_TIMEOUT) {
						releaseCache();
					}
				}
			}
		};
		timer.schedule(expiry, IDLE_TIMEOUT, IDLE_TIMEOUT);
	}

	synchronized boolean isValid() {
		return cache != null;
	}

	synchronized List<T> getCache() {
		return cache;
	}

	synchronized Date getStartTime() {
		return startTime;
	}

	synchronized void updateLastAccess() {
		lastAccess = System.currentTimeMillis();
	}

	synchronized void releaseCache() {
		if (expiry != null) {
			expiry.cancel();
			expiry = null;
		}
		cache = null;
	}
}
