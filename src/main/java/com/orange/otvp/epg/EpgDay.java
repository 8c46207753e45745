/*
 * Represents one calendar day for the programme guide, or one of two special states: an undefined
 * day or a day flagged as "Now". A Calendar, whose time of day is kept at midnight, is stored next
 * to cached year, month and day fields that syncFields refreshes after every calendar change.
 * These fields are what equals, matches, compareDay and the string forms read, while the
 * millisecond getters use the calendar. The string constructor, toString and matches share one
 * text form: "Undefined", "Now", or eight digits of year, month (1-based) and day.
 */
package com.orange.otvp.epg;

import android.content.Context;

import com.orange.owtves.R;

import java.util.Calendar;

public final class EpgDay implements Cloneable
{
    /**
     * Used only by getDayName to look up localized weekday names.
     */
    private final Context   context;
    
    private volatile Calendar   calendar;
    private volatile int        year;
    /**
     * Zero-based like Calendar.MONTH, so it is shifted by one whenever the eight-digit text is
     * parsed or printed.
     */
    private volatile int        month;
    private volatile int        day;
    
    /**
     * When false, toString and getDayName report "Undefined" whatever the date fields and the now
     * flag hold.
     */
    private volatile boolean    defined = false;
    private volatile boolean    now = false;
    
    /**
     * Holds today's date at midnight but stays undefined, so it prints as "Undefined" and equals
     * no other day.
     */
    public EpgDay(final Context context)
    {
        this.context = context;
        
        calendar = Calendar.getInstance();
        
        syncFields();
        
        defined = false;
        now = false;
    }
    
    public EpgDay(final Context context, long time)
    {
        this.context = context;
        
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        
        syncFields();
        
        defined = true;
        now = false;
    }
    
    /**
     * The fresh calendar gets its date from the source day through copyFrom, which also copies
     * both flags.
     */
    public EpgDay(final Context context, final EpgDay day)
    {
        this.context = context;
        
        calendar = Calendar.getInstance();
        
        copyFrom(day);
    }
    
    public EpgDay(final Context context, final String day)
    {
    	this.context = context;
        
        calendar = Calendar.getInstance();
        
        // Fills the date fields with today and zeroes the time before parsing, so "Undefined" and
        // "Now" keep today's date and the later calendar.set calls inherit a zero millisecond.
        syncFields();
        
        synchronized(this)
        {
            if (day.equals("Undefined"))
            {
                defined = false;
            }
            else if (day.equals("Now"))
            {
                now = true;
                defined = true;
            }
            else
            {
                // Expects at least eight leading digits; a shorter or non-numeric string throws
                // from substring or parseInt.
                year = Integer.parseInt(day.substring(0, 4));
                month = Integer.parseInt(day.substring(4, 6)) - 1;
                this.day = Integer.parseInt(day.substring(6, 8));
                
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, this.day);
                
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                
                now = false;
                defined = true;
            }
        }
    }
    
    /**
     * The given Calendar is kept by reference, not copied, so syncFields zeroes its time of day in
     * the caller's object too.
     */
    public EpgDay(final Context context, Calendar calendar)
    {
        this.context = context;
        
        this.calendar = calendar;
        
        syncFields();
        
        defined = true;
        now = false;
    }
    
    public final boolean isDefined()
    {
        return defined;
    }
    
    public final void setNow()
    {
        now = true;
    }
    
    public final boolean isNow()
    {
        return now;
    }
    
    public final void setUndefined()
    {
        defined = false;
    }
    
    public final void copyFrom(final EpgDay day)
    {
        synchronized(this)
        {
            // Only this object is locked while the source day's fields are read.
            defined = day.defined;
            now = day.now;
    
            year = day.year;
            month = day.month;
            this.day = day.day;
    
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, this.day);
            
            // Re-reads the date from the calendar and resets the time to midnight.
            syncFields();
        }
    }
    
    private void syncFields()
    {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
    
    /**
     * Calendar.add rolls over months and years, so adding 1 to the last day of a month gives the
     * first of the next; negative values move backward.
     */
    public final void addDays(int days)
    {
        synchronized(this)
        {
            calendar.add(Calendar.DAY_OF_MONTH, days);
    
            syncFields();
        }
    }
    
    public final long getMillis()
    {
        synchronized(this)
        {
            return calendar.getTimeInMillis();
        }
    }
    
    /**
     * return the time of 23h59 on this EpgDay
     */
    public final long getEndOfDayMillis()
    {
        synchronized(this)
        {
            // Adds 86,400,000 ms for a day and subtracts 60,000 for one minute, giving midnight
            // plus 86,340,000 ms, that is 23:59.
            return (getMillis() + (1000 * 60 * 60 * 24) - 60000);
        }
    }
    
    /**
     * return the start of this EpgDay plus the milliseconds elapsed since 00h00 today
     */
    public final long getElapsedMillis()
    {
        synchronized(this)
        {
            Calendar nowCalendar = Calendar.getInstance();
    
            // The lock on this is taken again by getMillis, which is allowed because Java monitors
            // are reentrant.
            long now = nowCalendar.getTimeInMillis();
    
            nowCalendar.set(Calendar.HOUR_OF_DAY, 0);
            nowCalendar.set(Calendar.MINUTE, 0);
            nowCalendar.set(Calendar.SECOND, 0);
    
            // At 14:30:00.000 the difference is 52,200,000 ms, added to this day's midnight. The
            // now calendar keeps its millisecond field, so the sub-second part cancels out.
            return ((now - nowCalendar.getTimeInMillis()) + getMillis());
        }
    }
    
    public final boolean equals(final Object object)
    {
        synchronized(this)
        {
            // compare reference
            if (object == this)
            {
                return true;
            }
            
            if (object instanceof EpgDay)
            {
                final EpgDay epgDay = (EpgDay) object;
            
                // Both sides must be defined, so two undefined days are never equal, even to each
                // other.
                return (defined && epgDay.defined && now == epgDay.now && year == epgDay.year && month == epgDay.month && day == epgDay.day);
            }
            
            return false;
        }
    }
    
    public final boolean matches(final String day)
    {
        synchronized(this)
        {
        	if (day.equals("Undefined"))
            {
                // Checks only the defined flag. A "Now" string checks only the now flag, and a
                // digit string compares just the cached date, ignoring both flags.
                return !defined;
            }
            else if (day.equals("Now"))
            {
                return now;
            }
            else
            {
		    	final int year = Integer.parseInt(day.substring(0, 4));
    	        final int month = Integer.parseInt(day.substring(4, 6)) - 1;
    	        final int  day2 = Integer.parseInt(day.substring(6, 8));
    	        
    	        return (year == this.year && month == this.month && day2 == this.day);
            }
        }
    }
    
    /**
     * Compares the dates only, whatever the defined and now flags hold: negative when this day is
     * before the other one, 0 on the same day, positive after it.
     */
    public final int compareDay(final EpgDay other)
    {
        synchronized(this)
        {
            if (year != other.year)
            {
                // Field differences give the sign. For example, with equal years, months 2 and 5
                // give -3.
                return year - other.year;
            }
            if (month != other.month)
            {
                return month - other.month;
            }
            return day - other.day;
        }
    }
    
    public final int daysBetween(EpgDay start)
    {
        synchronized(this)
        {
            // Positive when start is later than this day. A two-day gap is 172,800,000 /
            // 86,400,000 = 2, and integer division drops any partial day.
            long time = (int) ((start.getMillis() - getMillis()) / (1000 * 60 * 60 * 24));
    
            return (int) time;
        }
    }
    
    public final Object clone()
    {
        synchronized(this)
        {
            EpgDay clone = null;
    
            try
            {
                // super.clone shares the calendar reference. The clone gets its own calendar
                // before copyFrom, so changing one copy cannot move the other. The empty catch
                // would return null, though implementing Cloneable lets super.clone succeed.
                clone = (EpgDay) super.clone();
                clone.calendar = Calendar.getInstance();
                clone.copyFrom(this);
            }
            catch (CloneNotSupportedException e) {}
    
            return clone;
        }
    }
    
    public final String toString()
    {
        synchronized(this)
        {
            if (!defined)
            {
                return "Undefined";
            }
            else if (now)
            {
                return "Now";
            }
            else
            {
                // Produces the same text the string constructor parses, so a day survives a round
                // trip through its text.
                return String.format("%04d%02d%02d", year, month + 1, day);
            }
        }
    }
    
    /**
     * Unlike toString, ignores the now flag and prints the stored date of a "Now" day.
     */
    public final String toDateString()
    {
        synchronized(this)
        {
            if (!defined)
            {
                return "Undefined";
            }
            else
            {
                return String.format("%04d%02d%02d", year, month + 1, day);
            }
        }
    }
    
    public final int getDayOfMonth()
    {
        synchronized(this)
        {
            // Read from the calendar rather than the cached field. Both hold the same value after
            // syncFields.
            return calendar.get(Calendar.DAY_OF_MONTH);
        }
    }
    
    public final String getDayName()
    {
        if (defined)
        {
            if (now)
            {
                return "Now";	
            }
            else
            {
            	final int dayOfWeek;
            	
            	synchronized(this)
                {
            	    // Only the calendar read is locked; the defined and now flags are read before
            	    // the lock.
            	    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                }
            	
                switch (dayOfWeek)
                {
                    case Calendar.SUNDAY:
                        return context.getString(R.string.str_day_sunday);

                    case Calendar.MONDAY:
                        return context.getString(R.string.str_day_monday);

                    case Calendar.TUESDAY:
                        return context.getString(R.string.str_day_tuesday);

                    case Calendar.WEDNESDAY:
                        return context.getString(R.string.str_day_wednesday);

                    case Calendar.THURSDAY:
                        return context.getString(R.string.str_day_thursday);

                    case Calendar.FRIDAY:
                        return context.getString(R.string.str_day_friday);

                    case Calendar.SATURDAY:
                        return context.getString(R.string.str_day_saturday);

                    default:
                        return "";
                }
            }
        }
        else
        {
            return "Undefined";
        }
    }
}
