package com.orange.otvp;

import java.io.Serializable;

/**
 * One scheduled reminder. ReminderManager stores the list of these in otvp_reminders.dat and
 * passes one in the alarm intent under "reminder_bundle_key", so it must stay Serializable.
 */
final class ReminderItem implements Serializable
{
    final String title;
    final String channelName;
    /** Minutes before the start time at which the alarm fires. */
    final int minutesBefore;
    final long channelId;
    final String description;
    /** Position of the channel logo in EpgLogoAdapter. */
    final int channelIndex;
    /** Start and end in epoch milliseconds. */
    final long startTime;
    final long endTime;
    /** Duration in seconds. */
    final int duration;
    final String genre;
    /** Key of the reminder: one stored reminder per programId. */
    final long programId;

    ReminderItem(String title, String channelName, int minutesBefore, long channelId, String description,
            int channelIndex, long startTime, long endTime, int duration, String genre, long programId)
    {
        this.title = title;
        this.channelName = channelName;
        this.minutesBefore = minutesBefore;
        this.channelId = channelId;
        this.description = description;
        this.channelIndex = channelIndex;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.genre = genre;
        this.programId = programId;
    }
}
