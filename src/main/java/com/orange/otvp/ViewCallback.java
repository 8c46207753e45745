package com.orange.otvp;

/**
 * Controls that LocalBinder.getService exposes for an EPGContentProvider.
 */
public interface ViewCallback
{
  void stop();
  void setVolume(int volume);
  void setCallback(final Request callback);
  void reset();
}
