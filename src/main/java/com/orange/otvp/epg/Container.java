/*
 * Shows the EPG program grid with its controls. The constructor reads the day range from XML
 * attributes, the tonight start time from the database or a string resource, and the day to show.
 * onAttachedToWindow builds the channel logo adapter, wires and starts the EPGSurfaceThread and
 * hooks up the now, tonight and date buttons. Touches go through a GestureDetector, and
 * handleDown, handleFling and handleScroll turn gestures into surface moves. Spinner and program
 * popup requests are queued on handler as messages; the day dialog and program popup live in
 * fields that onDayDialogClosed and onPointerDialogClosed clear.
 */
package com.orange.otvp.epg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.otvp.AppPreferences;
import com.orange.otvp.EventHandler;
import com.orange.otvp.OTVPApplication;
import com.orange.otvp.StatEnabler;
import com.orange.otvp.StyleableIds;
import com.orange.otvp.TimeUtils;
import com.orange.otvp.TvDatabase;
import com.orange.otvp.pointerDialog.PointerDialog;
import com.orange.otvp.pointerDialog.PointerSide;
import com.orange.owtves.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Container extends FrameLayout implements View.OnClickListener {

	/**
	 * Set by the first scroll event of a gesture and cleared on ACTION_UP in dispatchTouchEvent,
	 * so scrollDirection is chosen once per gesture.
	 */
	boolean scrolling = false;
	/**
	 * -1 means no channel; the play button launches playback only for another value.
	 */
	int selectedChannelId = -1;
	/**
	 * First day offered by the day dialog, counted from the current EPG day.
	 */
	private int dayOffset = 0;
	/**
	 * Number of days offered; 8 unless XML attributes set it in the constructor.
	 */
	private int dayCount = 8;
	/**
	 * Tonight start as epoch millis; updateButtons disables the tonight button once now is past
	 * it.
	 */
	private long tonightTime;
	private long attachTime;
	/**
	 * Taken once on attach and handed to the surface; updateButtons and buildDetailView compare
	 * against this value, not the live clock.
	 */
	long now;
	Program selectedProgram;
	AlertDialog dayDialog;
	private CharSequence[] dayLabels;
	EPGSurfaceThread surfaceThread;
	/**
	 * In ordinal order of SpinnerMessageType, matching the msg.what values set by showSpinner and
	 * showProgramDialog.
	 */
	SpinnerMessageType[] messageTypes = SpinnerMessageType.values();
	Orientation scrollDirection;
	Context context;
	private EpgLogoAdapter logoAdapter;
	public Handler handler = new ContainerHandler(this);
	Runnable clockTickTask = new ScrollTickRunnable(this);
	private GestureDetector gestureDetector;
	private ImageButton playButton;
	private Button nowButton;
	private Button tonightButton;
	private Button dateButton;
	/**
	 * Reused by handleDown on every touch instead of allocating a new Rect.
	 */
	Rect hitRect = new Rect();
	/**
	 * Non-null while a program popup is open; showProgramPopup does nothing until it is cleared.
	 */
	PointerDialog pointerDialog;

	// Gesture Listener Implementation
	private GestureDetector.OnGestureListener gestureListener = new ContainerGestureListener(this);

	DialogInterface.OnCancelListener popupCancelListener = new DialogCancelListener(
			this);
	private DialogInterface.OnCancelListener dayCancelListener = new ProgramDialogCancelListener(
			this);
	
	/**
	 * Day shown by the grid; being final, setCurrentDate copies into this instance, so holders of
	 * the reference see the change.
	 */
	final EpgDay currentDate;
	
	/**
	 * Set to the first listed day each time the day dialog is built.
	 */
	final EpgDay pickerDate;

	public Container(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		if (attrs != null) {
			TypedArray array = this.context.obtainStyledAttributes(attrs,
					StyleableIds.secondAppAttrs);
			// Attribute 0 is the first day offset (default 0) and attribute 1 the last day
			// (default 7), both inclusive: offset 1 and last 7 give 7 days, while no attributes
			// keep 8.
			dayOffset = array.getInt(0, 0);
			dayCount = array.getInt(1, 7) - dayOffset + 1;
			array.recycle();
		}
		// Sized once; the date button refills it each time it builds the dialog.
		this.dayLabels = new CharSequence[this.dayCount];
		this.gestureDetector = new GestureDetector(this.context,gestureListener);
		// The database is opened only to read the tonight start time, then closed right away.
		TvDatabase db = new TvDatabase(context.getApplicationContext());
		db.openDatabase("epgdatabase.db");
		String specifiedTonightTime = TvDatabase.getEpgTonightStartTime();
		db.closeDatabase();
		if (specifiedTonightTime == null)
			specifiedTonightTime = context.getString(R.string.tonight_starts);
		// Tries HH:mm:ss, then HH:mm, and finally falls back to 20:00:00 on the current date.
		Date dateTonightTime = TimeUtils.parseLocalizedTime(specifiedTonightTime, "HH:mm:ss");
		if (dateTonightTime == null)
			dateTonightTime = TimeUtils.parseLocalizedTime(specifiedTonightTime, "HH:mm");
		if (dateTonightTime == null) {
			dateTonightTime = new Date();
			dateTonightTime.setHours(20);
			dateTonightTime.setMinutes(0);
			dateTonightTime.setSeconds(0);
		}
		tonightTime = dateTonightTime.getTime();

		// The restore flag is cleared first, so only this construction uses the saved guide day; a
		// null saved day falls back to the manager's current date.
		if (OTVPApplication.getInstance().shouldRestoreGuideDay()) {
	    	OTVPApplication.getInstance().setRestoreGuideDay(false);
	    	String val = OTVPApplication.getInstance().getGuideDay();
	    	if(val != null)
				currentDate = new EpgDay(this.context, val);
			else
				currentDate = new EpgDay(this.context, EpgManager.getInstance().getCurrentDate());
		} else {
			currentDate = new EpgDay(this.context, EpgManager.getInstance().getCurrentDate());
		}
		pickerDate = new EpgDay(this.context);
	}

	/**
	 * Shows the detail popup of a program at the given position on the grid.
	 */
	void showProgramPopup(Program p, int x, int y) {
		StatEnabler.getInstance().logEvent("access_to_program_details", String.valueOf(p.programId), 100);
		if (pointerDialog == null) {
			View detailView = buildDetailView(p);
			Rect rect = new Rect();
			surfaceThread.getSurfaceRect(rect);
			int width;
			PointerSide pointerType;
			// Screens above the large size class get a popup 400 wide that points left, or right
			// once the tap is in the right half of the surface (x 500 on an 800-wide surface);
			// smaller screens get 90% of this view's width and no pointer.
			if ((getContext().getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
				width = 400;
				pointerType = PointerSide.LEFT_POINTER;
				if (x >= rect.width() / 2)
					pointerType = PointerSide.RIGHT_POINTER;
			} else {
				width = (int) (getWidth() * 0.9F);
				pointerType = PointerSide.NO_POINTER;
			}
			int height = getRootView().getHeight();
			// Tap coordinates are relative to the surface, so the surface rect's left and top
			// shift them into this view's frame, the same as for channelTop.
			int pointerX = x + rect.left;
			int pointerY = y + rect.top;
			int channelTop = surfaceThread.getChannelTop(p.channelIndex) + rect.top;
			if ((getContext().getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
				pointerDialog = new PointerDialog(getContext(), pointerType, detailView, width, height,
						pointerX, pointerY, channelTop);
			else
				pointerDialog = new PointerDialog(getContext(), pointerType, detailView, width, -2);
			pointerDialog.setOnCancelListener(popupCancelListener);
			pointerDialog.show();
		}
	}

	/**
	 * Stops any scroll still running when the touch lands inside the surface's hit rect, which is
	 * refreshed from the surface on every down event.
	 */
	boolean handleDown(MotionEvent event) {
		if (surfaceThread != null) {
			surfaceThread.getHitRect(hitRect);
			if (hitRect.contains((int) event.getX(), (int) event.getY()))
				surfaceThread.stopScrolling();
		}
		return true;
	}

	/**
	 * Flings along the axis with the larger total displacement, with ties going vertical, passing
	 * the negated velocity on that axis and 0 on the other: dx 120 and dy 30 give
	 * fling(-velocityX, 0).
	 */
	boolean handleFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		if (Math.abs(end.getX() - start.getX()) > Math.abs(end.getY() - start.getY())) {
			if (surfaceThread != null)
				surfaceThread.fling((int) -velocityX, 0);
		} else if (surfaceThread != null) {
			surfaceThread.fling(0, (int) -velocityY);
		}
		return true;
	}

	/**
	 * Ties go vertical; once the direction is locked, distance on the other axis is dropped until
	 * ACTION_UP resets scrolling, and distances are truncated to whole pixels.
	 */
	boolean handleScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
		// the direction is locked by the first move of a gesture
		if (!scrolling) {
			scrolling = true;
			if (Math.abs(end.getX() - start.getX()) > Math.abs(end.getY() - start.getY()))
				scrollDirection = Orientation.HORIZONTAL;
			else
				scrollDirection = Orientation.VERTICAL;
		}
		if (scrollDirection == Orientation.HORIZONTAL) {
			if (surfaceThread != null)
				surfaceThread.scrollGrid((int) distanceX, 0);
		} else if (surfaceThread != null) {
			surfaceThread.scrollGrid(0, (int) distanceY);
		}
		return true;
	}

	/**
	 * Queues a START_SPINNER message carrying the drawable on handler instead of touching views
	 * directly.
	 */
	public final void showSpinner(AnimationDrawable spinner) {
		Message msg = Message.obtain();
		msg.what = SpinnerMessageType.START_SPINNER.ordinal();
		msg.obj = spinner;
		handler.sendMessage(msg);
	}

	/**
	 * Queues a PROGRAM_DIALOG message carrying the program on handler.
	 */
	public final void showProgramDialog(Program p, int x, int y) {
		Message msg = Message.obtain();
		msg.what = SpinnerMessageType.PROGRAM_DIALOG.ordinal();
		msg.obj = p;
		// The tap's x and y travel in arg1 and arg2.
		msg.arg1 = x;
		msg.arg2 = y;
		handler.sendMessage(msg);
	}

	/**
	 * The logo adapter must exist before the surface's init receives it, and updateButtons runs
	 * last because it reads the buttons looked up just before it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (AppPreferences.getInstance().isUnlimitedChannelIndicator()) 
			findViewById(R.id.header_unlimited_channels).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.header_unlimited_channels).setVisibility(View.GONE);
		attachTime = System.currentTimeMillis();
		logoAdapter = new EpgLogoAdapter(context, this);
		// The same channels as the program rows (EpgManager.init), so logo and program rows match.
		logoAdapter.loadChannels("", AppPreferences.getInstance().isUnsubscribedChannelsFiltered());
	    logoAdapter.setSelectedPosition(-1);
		now = System.currentTimeMillis();
		surfaceThread = (EPGSurfaceThread) findViewById(R.id.epg_channel_surface_view);
		surfaceThread.init(context, logoAdapter, this);
		logoAdapter.setHandler(surfaceThread.getSurfaceHandler());
		surfaceThread.setAttachTime(attachTime);
		surfaceThread.setNow(now);
		surfaceThread.start();
	   	// First clock tick comes after 5 s; onDetachedFromWindow removes it if it is still
	   	// pending.
	   	postDelayed(clockTickTask, 5000);
	   	nowButton = (Button) findViewById(R.id.epg_button_now);
	   	tonightButton = (Button) findViewById(R.id.epg_button_tonight);
	   	dateButton = (Button) findViewById(R.id.epg_button_date);
	   	nowButton.setOnClickListener(this);
	   	tonightButton.setOnClickListener(this);
	   	dateButton.setOnClickListener(this);
	   	updateButtons(currentDate);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Closes the logo adapter's database and drops a pending clock tick.
		super.onDetachedFromWindow();
		if (logoAdapter != null)
			this.logoAdapter.closeDatabase();
		removeCallbacks(clockTickTask);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	/**
	 * scrolling is reset before the detector sees ACTION_UP, so the next gesture picks its
	 * direction afresh. Children still get the event through super, but the value returned is the
	 * detector's.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (scrolling && event.getAction() == MotionEvent.ACTION_UP)
			scrolling = false;
		boolean handled = this.gestureDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		return handled;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(nowButton)) {
			if (surfaceThread != null)
				surfaceThread.scrollToNow();
		} else if (v.equals(tonightButton)) {
			if (surfaceThread != null)
				surfaceThread.scrollToTonight();
		} else if (v.equals(dateButton)) {
			// The dialog is built only when none is open. Labels start at the current EPG day plus
			// dayOffset and cover dayCount consecutive days, with the current day shown as today:
			// offset 0 and count 8 give today and the next 7 days.
			if (dayDialog == null) {
				EpgDay date = (EpgDay) EpgManager.getInstance().getCurrentDate().clone();
				date.addDays(dayOffset);
				pickerDate.copyFrom(date);
				for (int i = 0; i < dayCount; i++) {
					if (date.equals(EpgManager.getInstance().getCurrentDate()))
						dayLabels[i] = context.getString(R.string.str_today);
					else
						dayLabels[i] = date.getDayName() + ", " + date.getDayOfMonth();
					date.addDays(1);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.str_choose_a_day);
				builder.setAdapter(new ChoiceDialogAdapter(this, context, dayLabels), new ChoiceClickListener(this));
				dayDialog = builder.create();
				dayDialog.setOnCancelListener(dayCancelListener);
				dayDialog.getListView().setBackgroundColor(getContext().getResources().getColor(R.color.background_application));
				dayDialog.show();
			}
		} else if (v.equals(playButton)) {
			// Closes the popup and clears its field before launching the selected channel.
			pointerDialog.dismiss();
			pointerDialog = null;
			if (selectedChannelId != -1)
				EventHandler.getInstance().launchChannel(selectedChannelId, "", "");
	   	}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who != null;
	}

	/**
	 * The date button shows the given day, but now and tonight are enabled from currentDate: on
	 * any day other than the EPG's current date both are off, and tonight is also off once now is
	 * past tonightTime (now 21:00 against 20:00).
	 */
	final void updateButtons(EpgDay date) {
		if (date.equals(EpgManager.getInstance().getCurrentDate()))
			dateButton.setText(context.getString(R.string.str_today));
		else
			dateButton.setText(date.getDayName() + ", " + date.getDayOfMonth());
		if (!currentDate.equals(EpgManager.getInstance().getCurrentDate())) {
			nowButton.setEnabled(false);
			tonightButton.setEnabled(false);
		} else {
			nowButton.setEnabled(true);
			if (tonightTime < now)
				tonightButton.setEnabled(false);
			else
				tonightButton.setEnabled(true);
		}
	}

	/**
	 * Returns null if inflation fails. Duration is in seconds: 5400 gives 1 hour and 30 minutes.
	 * Play shows only while the program airs (start before now and end after it), the reminder
	 * only for future non-loop programs, and the button frame only if either is visible.
	 * playButton is kept in the field so onClick can recognise it.
	 */
	private View buildDetailView(Program p) {
		View result = null;
		try {
			result = LayoutInflater.from(context).inflate(R.layout.otvp_epg_detailed_info_content, null);
			TextView title = (TextView) result.findViewById(R.id.epg_program_title);
			TextView genre = (TextView) result.findViewById(R.id.epg_program_genre);

			title.setText(p.title);
			if (!AppPreferences.getInstance().isGenreHidden()) {
				genre.setText(p.genre);
				genre.setVisibility(View.VISIBLE);
			} else {
				genre.setVisibility(View.GONE);
			}
			TextView description = (TextView) result.findViewById(R.id.epg_long_description);
			TextView info = (TextView) result.findViewById(R.id.epg_info_text);
			description.setMovementMethod(new ScrollingMovementMethod());
			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.str_hour_pattern_preview));
			final String programTime = String.format(context.getString(R.string.str_epg_block_program_time),
                    sdf.format(p.startTime), sdf.format(p.endTime));
			final String programDuration = String.format(
                    context.getString(R.string.str_duration_pattern_program_info),
                    p.duration / 60 / 60, (p.duration / 60) % 60);
			final String programInfo = programTime + " | " + programDuration;
			description.setText(p.description);
			// The time and duration line is shown only for NORMAL programs.
			if (p.type.equals(ProgramType.NORMAL)) {
				info.setText(programInfo);
				info.setVisibility(View.VISIBLE);
			} else {
				info.setVisibility(View.GONE);
			}
			FrameLayout logo = ((FrameLayout) result.findViewById(R.id.epg_channel_logo_view));
			logo.addView(logoAdapter.getView(p.channelIndex, null, logo));
			playButton = (ImageButton) result.findViewById(R.id.epg_play_button);
			playButton.setVisibility(View.GONE);
			if (p.startTime < now && p.endTime > now) {
				playButton.setOnClickListener(this);
				playButton.setVisibility(View.VISIBLE);
			}
			ImageButton reminderButton = (ImageButton) result.findViewById(R.id.epg_reminder_button);
			reminderButton.setVisibility(View.GONE);
			if (p.type != ProgramType.LOOP_CHANNEL && p.startTime > now) {
				reminderButton.setOnClickListener(new ReminderClickListener(this));
				reminderButton.setVisibility(View.VISIBLE);
			}
			result.findViewById(R.id.epg_buttons_frame).setVisibility(View.GONE);
			if (playButton.getVisibility() == View.VISIBLE || reminderButton.getVisibility() == View.VISIBLE) {
				result.findViewById(R.id.epg_buttons_frame).setVisibility(View.VISIBLE);
			}
		} catch (InflateException ie) {
			return null;
		}
		return result;
	}

	/**
	 * Forgets the day dialog, so the next tap on the date button builds a new one from today.
	 */
	final void onDayDialogClosed() {
		dayDialog = null;
	}

	/**
	 * Forgets the program popup, so the next tap on a program can show one.
	 */
	final void onPointerDialogClosed() {
		pointerDialog = null;
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public final EpgDay getCurrentDate() {
		return currentDate;
	}

	/**
	 * Calls copyFrom on the kept instance; the field itself never changes because it is final.
	 */
	public final void setCurrentDate(EpgDay currentDate) {
		this.currentDate.copyFrom(currentDate);
	}
}
