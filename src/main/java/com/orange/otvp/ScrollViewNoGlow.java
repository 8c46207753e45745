/*
 * Turns off the overscroll edge effect of a ScrollView once it is attached to a window.
 * onAttachedToWindow looks up setOverScrollMode and OVER_SCROLL_NEVER by reflection, which also
 * finds public inherited members, and passes the constant to the method; if any step throws, the
 * exception is swallowed and default overscroll stays.
 */
package com.orange.otvp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Specialized ScrollView removing overscroll edge effects.
 */
public class ScrollViewNoGlow extends ScrollView
{

    public ScrollViewNoGlow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ScrollViewNoGlow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        final Class<?> classy = this.getClass();
        try
        {
            final Method method = classy.getMethod("setOverScrollMode", new Class[]{ int.class });
            final Field none = classy.getField("OVER_SCROLL_NEVER");
            method.invoke(this, none.get(classy));
        }
        catch (final Exception e)
        {
            // nothing to do
        }
    }
}
