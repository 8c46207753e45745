/*
 * Loads bitmaps by URL through a shared BitmapDiskCache and hands cache misses to BitmapLoadTask
 * jobs on a two-thread pool. A per-URL inFlight map lets later requests join a running task, and
 * tasks the pool refuses go into retryQueue. Cache hits, and placeholders when async loading is
 * off, are delivered at once through task.publish. release stops new work and drops pending tasks;
 * calling init again restarts the pool and sets running back to true.
 */
package com.orange.otvp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.orange.owtves.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class BitmapLoader {
	
	private boolean running;
	
	BitmapDiskCache cache;

	ConcurrentLinkedQueue retryQueue;

	ConcurrentHashMap inFlight;

	private boolean asyncEnabled;

	private ThreadPoolExecutor executor;

	private int iconWidth;

	private int iconHeight;

	static final String TAG = BitmapLoader.class.getSimpleName();
	
	static int maxAttempts = 1;
	
	Context context;
	
	BitmapLoader() {
		super();
		this.retryQueue = new ConcurrentLinkedQueue();
		this.inFlight = new ConcurrentHashMap();
		this.init(OTVPApplication.getInstance().getApplicationContext());
		this.asyncEnabled = true;
	}
	
	public static BitmapLoader getInstance() {
		return BitmapLoaderHolder.instance;
		
	}
	
	public final void clearCache() {
		if (this.cache != null) {
	 	    this.cache.clearAll();
		}
	}
	
	public final void init(Context context) {
		running = true;
		// The null checks let init run again: a second call keeps the existing pool and cache,
		// while after release, which nulls the executor, it builds a fresh pool.
		if (this.getExecutor() == null) {
			this.setExecutor((ThreadPoolExecutor)Executors.newFixedThreadPool(2));
		}
		if (this.cache == null) {
			this.cache = new BitmapDiskCache(context);
		}
		this.context = context;
		this.iconWidth = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_width);
		this.iconHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_icon_height);
		// Drops the memory and disk copies of the two fixed keys, so getUnlimitedIcon decodes its
		// icon from resources again.
		this.cache.removeBitmap("placeHolder");
		this.cache.removeBitmap("unlimited");
		this.cache.deleteFile("placeHolder");
		this.cache.deleteFile("unlimited");
	}
	
	public final Bitmap getCachedBitmap(String url) {
		return this.cache.loadBitmap(url);
	}

	public final void preload(String url) {
		if (running) {
			BitmapLoadTask task = new BitmapLoadTask(this, url);
			// Both load methods take the same cache lock, so their miss checks and task
			// submissions do not interleave with this one.
			synchronized (this.cache) {
				if (this.cache.loadBitmap(url) == null) {
					if (this.asyncEnabled) {
						if (this.inFlight.containsKey(url)) {
							return;
						}
						try {
							this.inFlight.put(url, task);
							this.getExecutor().execute(task);
						} catch (RejectedExecutionException e) {
							this.retryQueue.add(task);
							if (AppPreferences.getInstance().isLoggingEnabled()) {
								e.printStackTrace();
							}
						}
					} else {
						// With async loading off, the task gets the channel-size placeholder
						// instead of a real fetch.
						task.publish(this.getPlaceholder());
					}
				}
			}
		}
	}

	public final BitmapLoadTask loadWithObserver(String url, ImageViewObserver observer) {
		BitmapLoadTask task;
		// Returns null after release, until init runs again.
		if (!running) {
			task = null;
		} else {
			// When the URL is already in flight and an observer is given, the observer joins the
			// running task, which is returned without touching the cache.
			if (this.inFlight.containsKey(url)) {
				task = (BitmapLoadTask) this.inFlight.get(url);
				if ((observer != null) && (task != null)) {
					task.addObserver(observer);
					return task;
				}
			} else {
				task = new BitmapLoadTask(this, url, observer);
			}
			synchronized (this.cache) {
				Bitmap result = this.cache.loadBitmap(url);
				if (result == null) {
					if (this.asyncEnabled) {
						try {
							this.inFlight.put(url, task);
							this.getExecutor().execute(task);
						} catch (RejectedExecutionException ex) {
							if (AppPreferences.getInstance().isLoggingEnabled()) {
								ex.printStackTrace();
							}
							this.retryQueue.add(task);
						}
					} else {
						task.publish(this.getPlaceholder());
					}
				} else {
					// A cache hit, from memory or disk, is published at once with no background
					// work.
					task.publish(result);
				}
			}
		}
		return task;
	}

	/**
	 * Same flow as loadWithObserver, but a new task carries the target size, and the placeholder
	 * is built at that size.
	 */
	public final BitmapLoadTask loadScaled(String url, int scaleWidth,
			int scaleHeight, ImageViewObserver observer) {
		BitmapLoadTask task;
		if (!running) {
			task = null;
		} else {
			if (this.inFlight.containsKey(url)) {
				task = (BitmapLoadTask) this.inFlight.get(url);
				if ((observer != null) && (task != null)) {
					task.addObserver(observer);
					return task;
				}
			} else {
				task = new BitmapLoadTask(this, url, scaleWidth, scaleHeight,
						observer);
			}
			synchronized (this.cache) {
				Bitmap result = this.cache.loadBitmap(url);
				if (result == null) {
					if (this.asyncEnabled) {
						try {
							this.inFlight.put(url, task);
							this.getExecutor().execute(task);
						} catch (RejectedExecutionException ex) {
							if (AppPreferences.getInstance().isLoggingEnabled()) {
								ex.printStackTrace();
							}
							this.retryQueue.add(task);
						}
					} else {
						task.publish(this.createPlaceholder(scaleWidth, scaleHeight));
					}
				} else {
					task.publish(result);
				}
			}
		}
		return task;
	}

	public final void release() {
		running = false;
		if (this.executor != null) {
			// shutdownNow interrupts running tasks and discards queued ones; the executor is then
			// nulled so that init can create a new one.
			synchronized (this.executor) {
				this.executor.shutdownNow();
				this.setExecutor(null);
				if (this.retryQueue != null) {
					this.retryQueue.clear();
				}
				if (this.inFlight != null) {
					this.inFlight.clear();
				}
			}
		}
	}

	/**
	 * Decodes the drawable on every call and scales it to the icon size read in init, so init must
	 * have run first.
	 */
	public final Bitmap getPlaceholder() {
		Resources res = context.getResources();
		Bitmap bm = BitmapFactory.decodeResource(res,
				R.drawable.otvp_channel_icon_placeholder);
		return Bitmap.createScaledBitmap(bm, this.iconWidth, this.iconHeight, true);
	}

	public final Bitmap createPlaceholder(int width, int height) {
		Resources res = context.getResources();
		Bitmap bm = BitmapFactory.decodeResource(res,
				R.drawable.otvp_channel_icon_placeholder);
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}
	
	public final Bitmap getUnlimitedIcon() {
		// Saving under the fixed key "unlimited" also writes the icon to disk as a JPEG on first
		// use.
		Bitmap bm = this.cache.loadBitmap("unlimited");
		if (bm == null) {
			Resources res = context.getResources();
			bm = BitmapFactory.decodeResource(res,
					R.drawable.otvp_unlimited_channels_icon);
			this.cache.saveBitmap("unlimited", bm);
		}
		return bm;
	}

	public final void enableAsync() {
		this.asyncEnabled = true;
	}

	public final boolean isAsyncEnabled() {
		return this.asyncEnabled;
	}

	/**
	 * Both accessors lock the loader instance, so a reader sees the executor set by init or the
	 * null set by release.
	 */
	public final synchronized ThreadPoolExecutor getExecutor() {
		return this.executor;
	}
	
	private synchronized void setExecutor(ThreadPoolExecutor threadPoolExecutor) {
		this.executor = threadPoolExecutor;
	}

	public final BitmapDiskCache getCache() {
		return this.cache;
	}
}
