/*
 * Sets up the about screen when it is attached to a window. It installs touch and click listeners
 * on its child views and reads the about text from the config table of the local database. When
 * that text is empty it uses a string resource instead. It also shows the formatted app version.
 * The gesture detector and listView fields are set only in onAttachedToWindow, so they hold
 * nothing before the first attach. The back key either asks the event handler to go back or quit,
 * or returns to the first scroller, while the select and arrow keys are swallowed.
 */
package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orange.owtves.R;

/**
 * Container of the about screen.
 */
public class AboutContainer extends RelativeLayout {
    ///////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ///////////////////////////////////////////////////////////////////////////

    GestureDetector gestureDetector;
    /**
     * Set from the about_list child on attach, and stays null when the layout has no such view.
     */
    private View listView;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates an about container from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs XML attributes.
     */
    public AboutContainer(final Context context, final AttributeSet attrs) {
        // Delegates to the three-argument constructor with a zero default style.
        this(context, attrs, 0);
    }

    /**
     * Creates an about container from XML.
     * This constructor is used by the layout inflater when this component is
     * part of the layout.
     * @param context Application context.
     * @param attrs XML attributes.
     * @param defStyle Style.
     */
    public AboutContainer(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        super(context, attrs, defStyle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Notify that the view attached to the window manager.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On tablets the click listener goes on the ancestor three levels above about_view, so
        // that view must sit at least that deep in the hierarchy.
        if (DeviceUtils.isTablet(getContext())) {
            final View aboutParent = ((View) findViewById(R.id.about_view).
                    getParent().getParent().getParent());
            aboutParent.setOnClickListener(new AboutClickListener(this));
        }

        findViewById(R.id.about_view).setOnTouchListener(
                new AboutTouchListener(this));
        findViewById(R.id.about_view2).setOnTouchListener(
                new AboutScrollTouchListener(this));

        findViewById(R.id.about_view_scroller).setOnTouchListener(
                new AboutTouchForwarder(this));
        findViewById(R.id.about_view_scroller2).setOnTouchListener(
                new AboutTouchListener2(this));

        findViewById(R.id.about_other_text).setOnClickListener(
                new AboutScrollerClickListener(this));

        findViewById(R.id.about_button_initialize_application).setOnClickListener(
                new AboutResetClickListener(this));

        final Context context = getContext().getApplicationContext();
        final TvDatabase database = new TvDatabase(context);
        // getConfig is called statically after this open, so the database must be opened first; it
        // is closed again as soon as the config row has been read.
        database.openDatabase("epgdatabase.db");

        Cursor cursor = TvDatabase.getConfig();
        String aboutMessage = "";
        if (cursor != null) {
            // The aboutText column is read only when the query returned rows; a null or empty
            // cursor leaves the message empty.
            if (cursor.getCount() > 0) {
                aboutMessage = cursor.getString(cursor
                        .getColumnIndex("aboutText"));
            }
            cursor.close();
        }
        database.closeDatabase();

        // An empty configured text falls back to the str_about_info resource.
        if (aboutMessage.equals("")) {
            aboutMessage = context.getString(R.string.str_about_info);
        }

        findViewById(R.id.about_icon).setOnClickListener(
                new AboutRefreshClickListener(this));

        final TextView textVersion = (TextView) findViewById(R.id.about_version);
        final String applicationVersion = DeviceUtils.getFormattedVersion(context);
        textVersion.setText(applicationVersion);
        textVersion.setOnClickListener(new AboutCloseClickListener(this));

        findViewById(R.id.about_application_name).setOnClickListener(
                new AboutContainerClickListener(this));

        final TextView aboutText = (TextView) findViewById(R.id.about_customer_care_text);
        String formattedText = "";
        try {
            // Formatting with a plain %s yields the message text itself, and the result is trimmed
            // before it is shown.
            formattedText = String.format("%s", aboutMessage);
        } catch (Exception e) {
            // the text stays empty when formatting fails
        }
        aboutText.setText(formattedText.trim());
        aboutText.setOnClickListener(new AboutButtonListener(this));

        // One listener object serves both ordinary gestures and double taps.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);

        listView = findViewById(R.id.about_list);
        if (listView != null) {
            listView.setOnClickListener(listClickListener);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notify that the view is being detached from the window manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Starts true, so the back branch reports the key as handled in both of its cases.
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the main about view is shown, back leaves the screen; otherwise it resends the
            // about title, shows about_view_scroller and hides about_view_scroller2.
            if (findViewById(R.id.about_view).isShown()) {
                EventHandler.getInstance().sendBackOrAskQuit();
            } else {
                EventHandler.getInstance().sendTitle(getContext().
                        getApplicationContext().
                        getString(R.string.str_title_about));
                findViewById(R.id.about_view_scroller).
                        setVisibility(View.VISIBLE);
                findViewById(R.id.about_view_scroller2).
                        setVisibility(View.GONE);
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER ||
                   keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                   keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                   keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                   keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                   keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Select and arrow keys are consumed here without action, and any other key returns
            // false so it can be handled further up.
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // MEMBER OBJECTS
    ///////////////////////////////////////////////////////////////////////////
    View.OnClickListener listClickListener = new AboutLinkClickListener(this);

    /**
     * Field initializers run during construction, so this listener already exists when
     * onAttachedToWindow builds the gesture detector from it.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new ContainerGestureListener(this);

}
