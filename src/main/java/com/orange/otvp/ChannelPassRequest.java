package com.orange.otvp;

/**
 * Plain holder that pairs a channel id with a message for the activity.
 */
final class ChannelPassRequest {
    final ParentControlActivity activity;
    int channelId;
    String message;

    ChannelPassRequest(ParentControlActivity activity, int channelId, String message) {
        this.activity = activity;
        this.channelId = channelId;
        this.message = message;
    }
}
