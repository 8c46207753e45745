/*
 * Operations to pause, resume, queue requests and schedule delayed reconnection.
 */
package com.orange.otvp;

public interface ViewCallback
{
  void pauseRequests();
  void reconnectAfter(int delayMillis);
  void enqueue(final Request request);
  void resumeRequests();
}
