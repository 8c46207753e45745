package com.orange.otvp;

abstract interface ChannelSelectionListener
{
  /**
   * A channel comes into focus; onChannelSelected, for a chosen channel, also passes its title.
   */
  public abstract void onChannelFocused(int channelId);
  
  public abstract void onChannelSelected(int channelId, String title);
}
