/*
 * Two-level bitmap cache behind the Map interface. It keeps a concurrent in-memory map and backs
 * it with JPEG files at quality 75 in an "imagecache" folder under the app cache directory. Reads
 * go through loadBitmap, which checks memory, then decodes the key's file and keeps the result in
 * memory. Writes go through saveBitmap, which compresses to disk and then stores in memory. The
 * size, key, value and contains queries, and clear, only see the memory map.
 */
package com.orange.otvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BitmapDiskCache implements Map {

	private Map memoryCache;
	private Bitmap.CompressFormat format;
	private String cachedir;
	private int quality;

	@Override
	public final Object get(Object key) {
		return loadBitmap(key);
	}

	@Override
	public final Object put(Object key, Object value) {
		return saveBitmap((String) key, (Bitmap) value);
	}

	@Override
	public final Object remove(Object key) {
		return removeBitmap(key);
	}

	@Override
	public final boolean containsKey(Object key) {
		return memoryCache.containsKey(key);
	}

	@Override
	public final boolean containsValue(Object value) {
		return memoryCache.containsValue(value);
	}

	@Override
	public final void clear() {
		memoryCache.clear();
	}

	@Override
	public final Set entrySet() {
		return memoryCache.entrySet();
	}

	@Override
	public final Set keySet() {
		return memoryCache.keySet();
	}

	@Override
	public final void putAll(Map arg0) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int size() {
		return memoryCache.size();
	}

	@Override
	public final Collection values() {
		return memoryCache.values();
	}

	@Override
	public final boolean isEmpty() {
		return memoryCache.isEmpty();
	}

	public BitmapDiskCache(Context context) {
		this.memoryCache = new ConcurrentHashMap();
		this.quality = 75;
		this.format = Bitmap.CompressFormat.JPEG;
		String cachedir = context.getApplicationContext().getCacheDir() + "/imagecache";
		this.cachedir = cachedir;
		try {
			File outputdir = new File(cachedir);
			outputdir.mkdirs();
		} catch (SecurityException e) {
			if (AppPreferences.getInstance().isLoggingEnabled()) {
				e.printStackTrace();
			}
		}
	}

	public final Bitmap loadBitmap(Object arg1) {
		String key = (String) arg1;
		Map map = this.memoryCache;
		// Locking the map makes the check, the disk decode and the insert one step, so a second
		// reader of a missing key finds the first reader's bitmap in memory instead of decoding
		// the file again.
		synchronized (map) {
			Bitmap bm = (Bitmap) this.memoryCache.get(key);
			if (bm == null) {
				File f = this.fileFor(key);
				if (f.exists()) {
					bm = BitmapFactory.decodeFile(f.getAbsolutePath());
					// decodeFile returns null for an unreadable file; nothing is cached then, so a
					// later call tries the file again.
					if (bm != null) {
						this.memoryCache.put(key, bm);
					}
				}
			}
			return bm;
		}
	}

	public final Bitmap saveBitmap(String key, Bitmap value) {
		File f = this.fileFor(key);
		try {
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			value.compress(this.format, this.quality, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			if (AppPreferences.getInstance().isLoggingEnabled()) {
				e.printStackTrace();
			}
		} catch (IOException e2) {
			if (AppPreferences.getInstance().isLoggingEnabled()) {
				e2.printStackTrace();
			}
		}
		// The memory entry is stored even when writing the file failed; the previous in-memory
		// bitmap for the key, or null, is returned.
		return (Bitmap) this.memoryCache.put(key, value);
	}

	public final Bitmap removeBitmap(Object key) {
		return (Bitmap) this.memoryCache.remove(key);
	}

	public final boolean deleteFile(Object key) {
		return new File(this.cachedir + "/" + Integer.toHexString(key.hashCode())
				+ "." + this.format.name()).delete();
	}

	public final void clearAll() {
		// Only keys present in memory get their files deleted; removing entries while iterating a
		// ConcurrentHashMap key set does not throw.
		Set<String> keys = this.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			deleteFile(key);
			removeBitmap(key);
		}
	}
	
	private File fileFor(String key) {
		// Files are named by the key's hex hash and the format name: key "a" has hashCode 97,
		// giving "61.JPEG". Keys with equal hashes share one file.
		File f = new File(this.cachedir + "/"
				+ Integer.toHexString(key.hashCode()) + "."
				+ this.format.name());
		return f;
	}
}
