/*
 * Stateless static helpers for time arithmetic and display. They convert hours to and from
 * 300-millisecond units, parse and format signed "HH:MM" offsets, format durations and clock times
 * using patterns from string resources, compute progress through an interval, and parse
 * timestamps. Every method builds its own SimpleDateFormat, so no formatter is shared between
 * calls. The hour formatters subtract the given offset and then format in GMT, so the device time
 * zone does not shift their output.
 */
package com.orange.otvp;

import android.content.Context;

import com.orange.owtves.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.DOMException;

public final class TimeUtils {

    /**
     * One unit is 300 ms. For example, 1 hour is 3,600,000 ms, and 3,600,000 / 300 gives 12000
     * units. The cast truncates, so 0.0001 h works out to 1.2 and becomes 1.
     */
    public static long hoursToUnits(final float hours) {
        return (long) (hours * 60 * 60 * 1000 / 300);
    }

    /**
     * This is the inverse of hoursToUnits(): 12000 units × 300 gives 3,600,000, and dividing by
     * 3,600,000 gives 1.0 hour. The multiplication is done in long before the float division.
     */
    public static float unitsToHours(final long units) {
        return units * 300 / (float) (60 * 60 * 1000);
    }

    /**
     * Returns a signed number of minutes. For example, "+05:30" gives 330 and "-01:15" gives -75.
     * A string without a colon gives 0. A sign is recognised only as the first character. If a
     * part fails to parse, that part counts as 0.
     */
    public static int parseOffset(final String offsetTime) {
        int total = 0;
        if (offsetTime.contains(":")) {
            String time = offsetTime;
            boolean isNegative = false;
            if (time.charAt(0) == '+') {
                time = time.substring(1);
            } else if (time.charAt(0) == '-') {
                isNegative = true;
                time = time.substring(1);
            }

            String[] split = time.split(":");

            // Removes one leading zero from both the hours part and the minutes part, so "05"
            // becomes "5" and "00" becomes "0".
            for (int i = 0; i <= 1; i++) {
                if (split[i].charAt(0) == '0') { 
                    split[i] = split[i].substring(1);
                }
            }

            int hours = 0;
            int minutes = 0;
            try {
                hours = Integer.parseInt(split[0]);
                minutes = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                if (AppPreferences.getInstance().isLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
            if (isNegative) {
                total = (hours * 60 + minutes) * -1;
            } else {
                total = hours * 60 + minutes;
            }
        }
        return total;
    }

    /**
     * Splits a minute count into zero-padded hours and minutes. For example, 125 gives hours 2 and
     * minutes 5, which becomes "02:05". Hours of 100 or more keep all their digits, so 6000 gives
     * "100:00".
     */
    public static String formatMinutes(final int minutes) {   
        int hours = minutes / 60;
        int min = minutes - (hours * 60);

        String theminutes = String.valueOf(min);
        String thehours = String.valueOf(hours);

        if (hours < 10) {
            thehours = "0" + thehours;
        }

        if (min < 10) {
            theminutes = "0" + theminutes;
        }

        return thehours + ":" + theminutes;
    }

    public static String formatDuration(final long millis) {
        // The pattern is "%02d". For example, 3,725,000 ms is 3725 s, which gives 5 seconds, 2
        // minutes and 1 hour, so the result is "01:02:05". When the hours part is "00" it is
        // dropped, so 65,000 ms gives "01:05".
        String displayFormat = "%0" + 2 + "d";
        String secondsDisplay = String.format(displayFormat, millis / 1000 % 60);
        String minutesDisplay = String.format(displayFormat, millis / 1000 % 3600 / 60);
        String hoursDisplay = String.format(displayFormat, millis / 1000 / 3600);
        if (hoursDisplay.equals("00")) {
            return minutesDisplay + ":" + secondsDisplay;
        } else {
            return hoursDisplay + ":" + minutesDisplay + ":" + secondsDisplay;
        }
    }

    public static String formatHour(
            final Context context,
            final long time,
            final long offset
    ) {
        // Subtracts the offset first and then formats in GMT, so the device zone plays no part and
        // the offset alone determines the wall-clock time shown.
        Date d = new Date();
        d.setTime(time - offset);
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.str_hour_pattern));
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(d);
    }

    /**
     * Same steps as formatHour(), but uses the preview pattern resource.
     */
    public static String formatHourPreview(
            final Context context,
            final long time,
            final long offset
    ) {
        Date d = new Date();
        d.setTime(time - offset);
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.str_hour_pattern_preview));
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(d);
    }

    /**
     * The offset cancels out of the interval length and only shifts the start compared with the
     * current clock. For example, with start 0, end 1000, offset 0 and the clock at 250, the
     * result is 25. The result is below 0 before the start and above 100 after the end.
     */
    public static int getProgressPercent(
            final long start,
            final long end,
            final long offset
    ) {
        long all, view;
        all = (end - offset) - (start - offset);
        view = System.currentTimeMillis() - (start - offset);
        return (int) (view / (double) all * 100);
    }

    /**
     * Expects a timestamp with a numeric zone, such as "+0100", and returns the minutes from now
     * rounded to the nearest minute. Past times give negative values. A parse failure is rethrown
     * as a DOMException with NOT_FOUND_ERR.
     */
    public static int minutesFromNow(final String time) {
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date = formatter.parse(time);
            if (date == null) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, "Time not found");
            }
            return Long.valueOf(Math.round((date.getTime() - today.getTime()) / 60000f)).intValue();
        } catch (ParseException e) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Time not found");
        }
    }

    /**
     * Keeps only the hour, minute and second of the parsed value and applies them to the current
     * date in the default zone, so "14:30" means 14:30 today. Returns null when parsing fails.
     */
    public static Date parseLocalizedTime(final String time, final String pattern) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyLocalizedPattern(pattern);
        try {
            Date parsed = format.parse(time);
            date = new Date();
            date.setHours(parsed.getHours());
            date.setMinutes(parsed.getMinutes());
            date.setSeconds(parsed.getSeconds());
        } catch (ParseException e) {
            // Do nothing.
        }
        return date;
    }

    /**
     * A null input returns "". When the duration_leading_zero_remove resource is "true", one
     * leading "0" is removed, so "01:30" becomes "1:30". A value that contains a colon is then
     * split, and the first two parts are inserted into the duration pattern resource.
     */
    public static String formatDisplayDuration(final Context context, final String duration) {
        String durationDisplay = duration;
        if (durationDisplay != null
                && context.getString(R.string.duration_leading_zero_remove).contentEquals("true")
                && durationDisplay.startsWith("0")) {
            // substring(0, 0) is always empty, so this line only drops the first character.
            durationDisplay = durationDisplay.substring(0, 0) + durationDisplay.substring(1);
        }
        if (durationDisplay == null) {
            durationDisplay = "";
        } else {
            if (durationDisplay.contains(":")) {
                String[] split = durationDisplay.split(":");
                durationDisplay = String.format(context.getString(
                        R.string.str_duration_pattern, split[0], split[1]));
            }
        }
        return durationDisplay;
    }

    /**
     * Adds the default zone's offset at the current instant, including any daylight saving. For
     * example, in a UTC+1 zone this adds 3,600,000 ms.
     */
    public static long toLocalTime(final long time) {
        return time + TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

}
