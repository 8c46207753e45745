/*
 * A program block that recolours its two text children on every draw according to the current
 * time. It uses the current colour while now lies between startTime and endTime, the non-current
 * colour outside, and blends linearly within fadeDuration milliseconds on either side. A program
 * with a reminder uses a fixed reminder colour instead. ProgramLayout sets programId and both
 * times each time it binds the view.
 */
package com.orange.otvp.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.orange.otvp.ReminderManager;
import com.orange.owtves.R;

public class ProgramView extends LinearLayout {
    private long startTime;
    private long endTime;
    private View infoTextView;
    private View shortDescriptionView;

    /**
     * Fade width on each side, compared directly with System.currentTimeMillis, so startTime and
     * endTime are read as millisecond timestamps.
     */
    private float fadeDuration = 1000;
    public long programId;

    private final int nonCurrentRed;
    private final int nonCurrentGreen;
    private final int nonCurrentBlue;

    private final int currentRed;
    private final int currentGreen;
    private final int currentBlue;
    private int reminderColor;

    public ProgramView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        //noinspection ResourceType
        nonCurrentRed = context.getResources().getColor(R.color.epg_program_non_current) >> (8 << 1) & 0xFF;
        //noinspection ResourceType
        nonCurrentGreen = context.getResources().getColor(R.color.epg_program_non_current) >> (8 << 0) & 0xFF;
        //noinspection ResourceType
        nonCurrentBlue = context.getResources().getColor(R.color.epg_program_non_current) >> (8 * 0) & 0xFF;

        //noinspection ResourceType
        currentRed = context.getResources().getColor(R.color.epg_program_current) >> (8 << 1) & 0xFF;
        //noinspection ResourceType
        currentGreen = context.getResources().getColor(R.color.epg_program_current) >> (8 << 0) & 0xFF;
        //noinspection ResourceType
        currentBlue = context.getResources().getColor(R.color.epg_program_current) >> (8 * 0) & 0xFF;

        // A 24-bit RGB value, split into channels the same way at use.
        reminderColor = 0xFF951C;
    }

    public final void setStartTime(long st) {
        startTime = st;
    }

    public final void setEndTime(long et) {
        endTime = et;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are looked up on each draw; if either is missing, its background is left as it
        // was.
        shortDescriptionView = findViewById(R.id.epg_short_description);
        infoTextView = findViewById(R.id.epg_info_text);

        long currentTime = System.currentTimeMillis();

        float percent = 1F;

        // percent is 1 inside [startTime, endTime] and falls linearly outside: 250 ms before start
        // or 250 ms after end with fadeDuration 1000 gives 0.75, and 1000 ms or more away gives 0.
        if (currentTime < startTime || currentTime > endTime) {
            if (currentTime > startTime - fadeDuration && currentTime < startTime) {
                percent = 1F - (float) (startTime - currentTime) / fadeDuration;
            } else if (currentTime > endTime && currentTime < endTime + fadeDuration) {
                percent = 1F - (float) (currentTime - endTime) / fadeDuration;
            } else {
                percent = 0;
            }
        }

        // Linear interpolation per channel, e.g. non-current red 100, current red 200 and percent
        // 0.75 give 175.
        int red = (int) (nonCurrentRed + (currentRed - nonCurrentRed) * percent);
        int green = (int) (nonCurrentGreen + (currentGreen - nonCurrentGreen) * percent);
        int blue = (int) (nonCurrentBlue + (currentBlue - nonCurrentBlue) * percent);

        // The returned instance is unused; hasReminder is called statically.
        ReminderManager.getInstance();
        if (ReminderManager.hasReminder(programId)) {
            red = reminderColor >> (8 << 1) & 0xFF;
            green = reminderColor >> (8 << 0) & 0xFF;
            blue = reminderColor >> (8 * 0) & 0xFF;
        }

        if (infoTextView != null) {
            // Only the two text children are coloured; this view's own background is untouched.
            infoTextView.setBackgroundColor(Color.argb(0xFF, red, green, blue));
        }

        if (shortDescriptionView != null) {
            shortDescriptionView.setBackgroundColor(Color.argb(0xFF, red, green, blue));
        }

        super.onDraw(canvas);
    }
}
