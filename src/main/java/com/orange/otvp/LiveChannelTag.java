/*
 * Tag put on each live row view, from which click listeners read the channel id; -1 until getView
 * sets it.
 */
package com.orange.otvp;

final class LiveChannelTag
{
  int channelId = -1;
}
