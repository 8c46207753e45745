/*
 * Binder holding an EPGContentProvider and handing it back, typed as ViewCallback, to bound
 * callers.
 */
package com.orange.otvp;

import android.os.Binder;

// Binder that hands out the EPGContentProvider
public final class LocalBinder extends Binder {
  final EPGContentProvider provider;

  public LocalBinder(EPGContentProvider provider) {
    this.provider = provider;
  }

  public final ViewCallback getService() {
    return provider;
  }
}
