/*
 * Mutable model of one programme in the guide, filled through chained setters that each return
 * this. Programs sort by start time, look up their channel row through EpgManager when the channel
 * id is set, and replace an empty description with a localized fallback from the Context they
 * keep. The copy constructor duplicates another program but resets the view-related state.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.text.TextUtils;

import com.orange.owtves.R;

public final class Program
    implements Comparable
{

    /**
     * values() builds a new array on every call; this one is built once and shared.
     */
    public static final ProgramType[] types = ProgramType.values();
    /**
     * ProgramLayout removes the view of a program with this flag set on its next layout pass.
     */
    public boolean discarded = false;
    private final Context context;
    public ProgramType type;
    public int duration;
    public int channelIndex;
    public long endTime;
    public long programId;
    public long startTime;
    /**
     * Drawn start: ProgramLayout positions and sizes the block from viewStart to endTime rather
     * than from startTime.
     */
    public long viewStart;
    public long channelId;
    public String level;
    public String genre;
    public String description;
    public String title;
    public String dateKey;
    public String broadcastRights;

    /**
     * Equal start times give -1, so it never reports two programs as equal; with starts 100 and
     * 100 the receiver sorts first. A non-Program argument throws ClassCastException.
     */
    @Override
    public final int compareTo(Object another)
    {

        Program other = (Program)another;

        if (startTime <= other.startTime)
        {
            return -1;
        }
        return 1;
    }

    /**
     * A new program is NORMAL with all numbers 0, all strings null and discarded false.
     */
    public Program(Context _context)
    {
        context = _context;

        type = ProgramType.NORMAL;
    }

    /**
     * Copies every field except viewStart and discarded, which start at 0 and false.
     */
    public Program(Program other)
    {
        this(other.context);
        channelId = other.channelId;
        startTime = other.startTime;
        endTime = other.endTime;
        duration = other.duration;
        channelIndex = other.channelIndex;
        dateKey = other.dateKey;
        title = other.title;
        description = other.description;
        genre = other.genre;
        level = other.level;
        type = other.type;
        programId = other.programId;
        broadcastRights = other.broadcastRights;
    }

    public final Program setChannelId(long _channelId)
    {
        channelId = _channelId;
        // The row comes from EpgManager for the id as a decimal string, e.g. 42 becomes "42";
        // ProgramLayout multiplies this index by the row height to get the block's y position.
        channelIndex = EpgManager.getInstance().getChannelIndex(String.valueOf(_channelId));
        return this;
    }

    public final Program setProgramId(long _programId)
    {
        programId = _programId;
        return this;
    }

    public final Program setTitle(String _title)
    {
        title = _title;
        return this;
    }

    public final Program setDescription(String _description)
    {
        // TextUtils.isEmpty treats both null and "" as empty, so either stores the fallback
        // string.
        if (TextUtils.isEmpty(_description))
        {
            description = context.getString(R.string.str_program_no_description);
        }
        else
        {
            description = _description;
        }

        return this;
    }

    public final Program setGenre(String _genre)
    {
        genre = _genre;
        return this;
    }

    public final Program setLevel(String _level)
    {
        level = _level;
        return this;
    }

    public final Program setDuration(int dur)
    {
        duration = dur;
        return this;
    }

    public final Program setStartTime(long startTime)
    {
        this.startTime = startTime;
        return this;
    }

    public final Program setEndTime(long endTime)
    {
        this.endTime = endTime;
        return this;
    }

    public final Program setViewStart(long viewStart)
    {
        this.viewStart = viewStart;
        return this;
    }

    public final Program setType(ProgramType programType)
    {
        type = programType;
        return this;
    }

    public final Program setDateKey(String _dateKey)
    {
        dateKey = _dateKey;
        return this;
    }

    public final Program setBroadcastRights(String _broadcastRights)
    {
        broadcastRights = _broadcastRights;
        return this;
    }
}
