package com.orange.otvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.authentication.TunnelInitException;
import com.orange.otvp.epg.Density;
import com.orange.otvp.log.LogUtil;
import com.orange.otvp.log.ReflectionHelper;
import com.orange.owtves.R;

import java.lang.reflect.Method;

/**
 * Full-screen playback for live channels (resourceType 0) and TVOD items (resourceType 1).
 * onAttach opens the database, onActivityCreated builds the player and overlay from it, and
 * onDestroyView tears everything down through releasePlayer. TVOD parts use two counters that both
 * start at 1: currentPart is the part last chosen and maxPartReached is the furthest part shown to
 * the user.
 */
public final class PlaybackFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
		ChannelSelectionListener, VideoFlowListener, TaskCallback {

	/**
	 * Video player reference
	 */
	VideoFlow player;

	/**
	 * EPG database
	 */
	TvDatabase epgDatabase;

	/**
	 * Reference to the application context
	 */
	Context appContext;

	/**
	 * Reference to the activity
	 */
	Activity activity;

	/**
	 * Helper class for overlay dialog creation
	 */
	ActivityHelper overlayDialogs;

	/**
	 * Resource type (0 for live, 1 for TVOD)
	 */
	int resourceType;

	/**
	 * Top layout of this activity
	 */
	private LinearLayout playscreenLayout;

	/**
	 * Surface view used for video rendering
	 */
	private SurfaceView surfaceView;

	/**
	 * ViewGroup for the EPG overlay, one view group for each type
	 */
	ViewGroup overlayGroup;

	/**
	 * Bar on top of the screen
	 */
	LinearLayout playbackHeaderOverlay;

	/**
	 * First block of the overlay
	 */
	View liveOverlayBlock1;

	/**
	 * Second block of the overlay
	 */
	View liveOverlayBlock2;

	/**
	 * Displays program name for EPG
	 */
	private TextView programNameText;

	/**
	 * Displays program information for EPG
	 */
	private TextView programInfoText;

	/**
	 * Displays program description for EPG
	 */
	TextView epgDescriptionText;

	/**
	 * Displays current progress for the EPG
	 */
	private ProgressBar liveProgressBar;

	/**
	 * Displays current progress for TVOD
	 */
	private ProgressBar tvodProgressBar;

	/**
	 * Text for the current time
	 */
	private TextView currentTimeText;

	/**
	 * Text for the remaining time.
	 */
	private TextView remainingTimeText;

	/**
	 * Button for displaying TVOD list for the channel
	 */
	private Button tvodLiveButton;

	/**
	 * Button for going back to live from TVOD
	 */
	private Button tvodToLiveButton;

	/**
	 * Button for toggling description
	 */
	private ImageButton epgToggleButton;

	/**
	 * Surrounding button for the toggling description
	 */
	private LinearLayout epgToggleLayout;

	/**
	 * Button for toggling the current display (movie/original)
	 */
	private ImageButton aspectRatioButton;

	/**
	 * Channel carousel
	 */
	Gallery channelCarousel;

	/**
	 * Channel carousel layout
	 */
	View channelCarouselLayout;

	/**
	 * Button for going to the previous TVOD part
	 */
	private ImageButton prevButton;

	/**
	 * Button for pausing/resuming the TVOD
	 */
	private ImageButton playPauseButton;

	/**
	 * Button for going to the next TVOD part
	 */
	private ImageButton nextButton;

	/**
	 * Text identification for the current title
	 */
	private TextView playbackHeaderText;

	/**
	 * Error text field to display messages if the stream couldn't be
	 * initialized
	 */
	private TextView videoErrorText;

	/**
	 * Error text field for extended messages (scrollable)
	 */
	TextView videoErrorTextHideable;

	/**
	 * Loading spinner for media loading and buffering
	 */
	private ImageView loadingSpinner;

	/**
	 * Loading text label for media loading and buffering
	 */
	private TextView connectingText;

	/**
	 * Loading text label explaining how to set movie mode via double tap
	 * gesture
	 */
	private TextView bufferingHintText;

	/**
	 * Linear layout containing the two buttons for error dialogues
	 */
	private LinearLayout errorButtonsLayout;

	/**
	 * Left button for error dialogues
	 */
	private Button errorLeftButton;

	/**
	 * Right button for error dialogues
	 */
	private Button errorRightButton;

	/**
	 * Tracks if the player was suspended and has to be recreated on resume
	 */
	private boolean pendingRestart;

	/**
	 * Intent extras for the activity
	 */
	private Bundle intentExtras;

	/**
	 * Tracks the last selected channel for resume
	 */
	private String lastChannelId;

	/**
	 * Channel currently focused in the carousel
	 */
	static String visibleChannelId;

	/**
	 * Listener notified of the overlay timer state
	 */
	private StateListener stateListener;

	/**
	 * Whether the video is zoomed to fill the display width
	 */
	private boolean zoomMode = false;

	/**
	 * Whether the display is wider than tall
	 */
	private boolean landscapeFlag;

	/**
	 * Current overlay state
	 */
	LayoutMode overlayState = LayoutMode.OVERLAY;

	/**
	 * Current movie state
	 */
	ScaleMode displayMode = ScaleMode.NORMAL;

	/**
	 * Tracks if the user engaged with the EPG block
	 */
	EpgState epgState = EpgState.HIDDEN;

	/**
	 * Periodic timer started when a live channel connects
	 */
	private ScheduledTask bufferTimer;

	/**
	 * Tracks if the buffer timer is running
	 */
	private boolean bufferTimerRunning;

	/**
	 * Timer refreshing the live overlay every minute
	 */
	private ScheduledTask overlayTimer;

	/**
	 * State reported to the state listener
	 */
	private ActivityState overlayTimerState = ActivityState.IDLE;

	/**
	 * Synchronization state monitor
	 */
	final NetworkMonitor playerEvents = NetworkMonitorHolder.instance;

	/**
	 * Registered with playerEvents in onActivityCreated and removed in releasePlayer.
	 */
	private final NetworkHandler networkHandler = new NetworkHandler(this, (byte) 0);

	/**
	 * Tracks if the TVOD progress timer is running
	 */
	private boolean tvodProgressTimerRunning = false;

	/**
	 * Timer updating the TVOD progress every second
	 */
	private ScheduledTask tvodProgressTimer;

	/**
	 * Animation for the slide up in
	 */
	private static Animation slideUpInAnimation;

	/**
	 * Animation for the slide down out
	 */
	private static Animation slideDownOutAnimation;

	/**
	 * Animation for the slide up-in animation (secondary)
	 */
	private static Animation slideUpInAnimationAlt;

	/**
	 * Animation for the slide down out animation (secondary)
	 */
	private static Animation slideDownOutAnimationAlt;

	/**
	 * Animation for the playback header view
	 */
	private static Animation headerInAnimation;

	/**
	 * Animation for the playback header view
	 */
	private static Animation headerOutAnimation;

	/**
	 * Current part that is being played
	 */
	int currentPart = 1;

	/**
	 * Most advanced part displayed to the user
	 */
	int maxPartReached = 1;

	/**
	 * Set when the user moved back to a previous part, so that the next
	 * automatic part change is skipped.
	 */
	boolean partChangePending = false;

	/**
	 * Identifier of the TVOD item
	 */
	private String tvodItemId;

	/**
	 * Title of the TVOD item
	 */
	private String tvodItemTitle;

	/**
	 * Channel ID of the TVOD item
	 */
	int tvodChannelId;

	/**
	 * Duration for the current TVOD
	 */
	private long tvodDurationMs;

	/**
	 * Amount of parts of the current TVOD
	 */
	int partCount;

	/**
	 * Tracks the most preferable stereo mode
	 */
	private Boolean stereoRequested = false;

	/**
	 * Clock sync interval, in milliseconds
	 */
	private long tvodStartOffsetMs;

	/**
	 * Device sync interval, in milliseconds
	 */
	private long epgWindowMs;

	/**
	 * Gesture detection for the tap events
	 */
	private GestureDetector gestureDetector;

	/**
	 * Set when no program information is available for the channel
	 */
	boolean epgUnavailable = false;

	/**
	 * Set when the channel has no EPG but provides a replacement text
	 */
	boolean showsEpgText = false;

	/**
	 * Set only while handling TVODSTOPPING or TIMEOUT, and cleared at the start of every state
	 * change.
	 */
	private boolean switchingToTvod = false;

	/**
	 * Simple gesture listener
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureListener(this);

	/**
	 * Listener for overlay animation
	 */
	private final Animation.AnimationListener slideUpInListener = new OverlayAnimationListener(this);

	/**
	 * Listener for overlay animation
	 */
	private final Animation.AnimationListener slideDownOutListener = new OverlayHideAnimationListener(this);

	/**
	 * Listener for overlay alt animation
	 */
	private final Animation.AnimationListener slideUpInAltListener = new DescriptionShowAnimationListener(this);

	/**
	 * Listener for overlay alt animation
	 */
	private final Animation.AnimationListener slideDownOutAltListener = new DescriptionHideAnimationListener(this);

	/**
	 * Listener for overlay header animation
	 */
	private final Animation.AnimationListener headerInListener = new BannerShowAnimationListener(this);

	/**
	 * Listener for overlay header animation
	 */
	private final Animation.AnimationListener headerOutListener = new BannerHideAnimationListener(this);

	/**
	 * Click listener for the zoom button
	 */
	private final View.OnClickListener aspectRatioClick = new ModeToggleClickListener(this);

	/**
	 * Click listener for the previous part button
	 */
	private final View.OnClickListener prevClick = new PrevChannelClickListener(this);

	/**
	 * Click listener for the next part button
	 */
	private final View.OnClickListener nextClick = new NextChannelClickListener(this);

	/**
	 * Click listener for the pause/play button
	 */
	private final View.OnClickListener playPauseClick = new PlayButtonClickListener(this);

	/**
	 * Click listener for the Live/TVOD button
	 */
	private final View.OnClickListener tvodLiveClick = new VodButtonClickListener(this);

	/**
	 * Click listener for the EPG visibility toggle button
	 */
	private final View.OnClickListener epgToggleClick = new EpgToggleClickListener(this);

	/**
	 * Click listener for the TVOD->Live button
	 */
	private final View.OnClickListener tvodToLiveClick = new BackToLiveClickListener(this);

	/**
	 * Runnable which makes the overlay hide
	 */
	private final Runnable hideOverlayRunnable = new OverlayRunnable(this);

	/**
	 * Handler used for the overlay timer
	 */
	private final Handler overlayHandler = new ForwardingHandler(this);

	/**
	 * Task run by the buffer timer
	 */
	private final TaskCallback bufferTicker = new EpgBlockCompleteListener(this);

	/**
	 * Timer for the updates on the TVOD screen
	 */
	private final TaskCallback tvodTicker = new PlayerUpdateListener(this);

	/**
	 * Captured once in onActivityCreated. computeEpgMaxLines reads its density.
	 */
	private DisplayMetrics displayMetrics;

	/**
	 * Asks the user to confirm the video redirection
	 */
	void showRedirectionDialog() {
		new AlertDialog.Builder(activity).setTitle(R.string.str_warning_orange_information)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.str_orange_world_video_redirection)
				.setPositiveButton(R.string.str_ok, new BrowserDialogClickListener(this))
				.setNegativeButton(R.string.str_cancel, null).create().show();
	}

	/**
	 * Shows the overlay if hidden, hides it if shown
	 */
	void toggleOverlay() {
		switch (overlayState) {
		case NORMAL:
			overlayState = LayoutMode.OVERLAY;
			this.displayOverlay(true);
			break;
		case OVERLAY:
			overlayState = LayoutMode.NORMAL;
			this.displayOverlay(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the TVOD playback to the previous part
	 */
	void selectPreviousPart() {
		// Example: currentPart 2 and maxPartReached 3 both become 2. With both at 2, both become
		// 1. The guard needs one of them above 1, so neither drops below 1.
		if (currentPart > 1 || maxPartReached > 1) {
			if (maxPartReached > currentPart) {
				currentPart = --maxPartReached;
			} else {
				maxPartReached = --currentPart;
			}
			// updateTvodPart then ignores one end-of-part detection instead of advancing.
			partChangePending = true;
			this.player.setPartIndex(currentPart);
			// Going through NULL before CONNECTING restarts the stream on the new part. The NULL
			// callback also copies maxPartReached into currentPart, and both are equal after this
			// step.
			this.player.setState(PlayerState.NULL);
			this.player.setState(PlayerState.CONNECTING);
			this.updateSkipButtons();
			this.updateTvodProgress();
		}
	}

	/**
	 * Moves the TVOD playback to the next part
	 */
	void selectNextPart() {
		// Example: with partCount 4, currentPart 1 and maxPartReached 3, the step gives
		// currentPart 2 and maxPartReached 4, then currentPart is raised to 4. Playback lands one
		// past the furthest part shown.
		if (currentPart < partCount || maxPartReached < partCount) {
			currentPart++;
			maxPartReached++;
			if (currentPart < maxPartReached) {
				currentPart = maxPartReached;
			}
			this.player.setPartIndex(currentPart);
			this.player.setState(PlayerState.NULL);
			this.player.setState(PlayerState.CONNECTING);
			this.updateSkipButtons();
			this.updateTvodProgress();
		}
	}

	/**
	 * Sets the listener notified of the overlay timer state
	 */
	public final void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is attached to container later by the framework, not here.
		final View view = inflater.inflate(R.layout.otvp_video_fragment, container, false);

		// Increase the width of the carousel crosshair by 6px (3px on each
		// side)
		// Increase the width of the spacer by the same amount to keep the
		// carousel center aligned
		int spacerWidth = Density.getInstance().dpToPx(13) - 3;
		// Example: a 1280x720 display with a 96 px icon gives 640 - 3 - 48 = 589 px, so the spacer
		// reaches from the carousel edge to the display centre.
		if (ReminderManager.enabled) {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			spacerWidth = (Math.max(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()) / 2) - 3
					- (appContext.getResources().getDimensionPixelSize(R.dimen.channel_icon_width) / 2);
		}

		// Increase the width of the carousel crosshair by 6px (3px on each
		// side)
		ViewGroup.LayoutParams crosshairParams = view.findViewById(R.id.video_channel_carousel_crosshair)
				.getLayoutParams();
		// The crosshair spans the icon, the spacer and a 6 px margin. The spacer gets the same
		// width below, so the two stay aligned.
		crosshairParams.width = 6 + appContext.getResources().getDimensionPixelSize(R.dimen.channel_icon_width)
				+ spacerWidth;
		crosshairParams.height = 6 + appContext.getResources().getDimensionPixelSize(R.dimen.channel_icon_height);

		// Increase the width of the spacer by the same amount to keep the
		// carousel center aligned
		ViewGroup.LayoutParams spacerParams = view.findViewById(R.id.spacer).getLayoutParams();
		spacerParams.width = spacerWidth;

		return view;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		appContext = this.activity.getApplicationContext();
		// Volume keys adjust the music stream while this activity is in front.
		this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Cleared on each attach. onChannelSelected sets it before sending the user to subscription.
		OTVPApplication.getInstance().setLastChannelName("");

		// Open the database for our calls
		epgDatabase = new TvDatabase(appContext);
		// Opened here so that onActivityCreated and setupOverlay can use it. releasePlayer closes
		// it.
		epgDatabase.openDatabase("epgdatabase.db");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept so that onPlayerResume can build a new VideoFlow from the same extras.
		intentExtras = getActivity().getIntent().getExtras();

		if (intentExtras != null) {
			// Get the resource data from our calling intent
			resourceType = intentExtras.getInt("RESOURCE_TYPE");
			tvodItemId = intentExtras.getString("tvod_item_id");
			tvodItemTitle = intentExtras.getString("tvod_item_title");

			tvodChannelId = intentExtras.getInt("tvod_channel_id");
			// Bundle.getInt returns 0 for a missing key, so this fallback runs only when -1 is
			// passed explicitly. A non-numeric or non-positive item id leaves tvodChannelId at -1.
			if (tvodChannelId == -1) {
				int temp;
				try {
					temp = Integer.parseInt(tvodItemId);
				} catch (NumberFormatException e) {
					temp = 0;
				}
				if (temp > 0) {
					tvodChannelId = epgDatabase.getTvodProgramChannelId(temp);
				}
			}

			// Check for network connectivity
			if (!WifiNetworkHandler.isNetworkConnected(appContext)) {
				LogUtil.logDebug("VideoFragment", "VideoActivity ERR_NO_NETWORK");
				Intent intent = new Intent();
				// Result code 14 is returned without creating a player. player and the overlay
				// views stay null on this path.
				activity.setResult(14, intent);
				activity.finish();
			} else {
				// Track the current input view for the player.
				this.surfaceView = (SurfaceView) activity.findViewById(R.id.surface_view);

				/**
				 * Open play back
				 */
				this.player = new VideoFlow(appContext, this.surfaceView, intentExtras, this);

				// The player must exist before setupOverlay, whose TVOD branch reads
				// player.getTvodChannelId(). setupOverlay must also run before the button calls
				// below, because it assigns prevButton and nextButton.
				this.displayMetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				// Finishes setup for the control overlay
				this.setupOverlay("", "");

				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				this.gestureDetector = new GestureDetector(appContext, gestureListener);
				this.gestureDetector.setOnDoubleTapListener(this.gestureListener);
				this.playerEvents.addHandler(networkHandler);

				// Creates an instance for overlay dialog management
				this.overlayDialogs = new ActivityHelper(activity, this.overlayHandler, epgDatabase);

				// Now configure the dialogs etc.
				if (resourceType == 1) {
					this.player.setPartIndex(this.currentPart);

					// Set the maximum number of parts available in the TVOD. This bounds the
					// forward button
					partCount = TvDatabase.countTvodItemParts(OTVPApplication.getInstance().getTvodEpisodeId());
					player.setPartCount(partCount);
					// A single part disables both part buttons. currentPart is still 1 here, so
					// the previous button always starts disabled.
					if (partCount == 1) {
						setButtonEnabled(prevButton, false);
						setButtonEnabled(nextButton, false);
					}
					// Disable previous button on the first part
					if (currentPart == 1) {
						setButtonEnabled(prevButton, false);
					}

					refreshTvodTitle();
				} else {
					this.overlayDialogs.bindEpgService(false);

					// Creates a timer instance for EPG block refreshes
					this.overlayTimer = new ScheduledTask();
					// The first EPG refresh runs at once, then one every minute. Each tick goes
					// through call(), which moves the work to the UI thread.
					this.overlayTimer.schedulePeriodic(this, 0, DateUtils.MINUTE_IN_MILLIS);

					if (channelCarousel != null) {
						ChannelCarousel carousel = (ChannelCarousel) channelCarousel;
						carousel.jumpToChannel(Integer.toString(intentExtras.getInt("chaineId")));
					}
				}

				// The method is looked up by reflection on the layout's class. playscreenLayout
				// must already be set, which setupOverlay does above.
				new ReflectionHelper(playscreenLayout.getClass(), "setSystemUiVisibility", int.class);
				Object[] invArguments = { 1 };
				ReflectionHelper.invokeMethod(ReflectionHelper.getMethod(), playscreenLayout, invArguments);

				// Finally connect the player
				this.restartConnection();
			}
		} else {
			LogUtil.logError("VideoFragment", "No channel id specified");

			Intent intent = new Intent();
			intent.putExtra("chaineId", "");
			// Result code 3 with an empty chaineId when the intent has no extras.
			activity.setResult(3, intent);
			activity.finish();
		}
	}

	/**
	 * Plays the live channel with the given id. The name goes to the banner until CONNECTING reads
	 * it from the database, as in onChannelSelected.
	 */
	final void loadChannel(final int chaineId, final String channelName) {
		this.playbackHeaderText.setText(channelName);
		this.player.setChannelId(Integer.toString(chaineId));
		this.restartConnection();
	}

	/**
	 * Shows the channel being played in the carousel and its programme in the EPG block
	 */
	final void refreshChannelView() {
		visibleChannelId = this.player.getChannelId();
		this.updateCarouselChannel();
		this.updateEpgBlock();
	}

	/**
	 * Enables/disables buttons internally
	 */
	private void setButtonEnabled(final ImageButton button, final boolean isEnabled) {
		// Each known button gets its own icon. Any other button only changes its enabled state. In
		// movie mode the disabled aspect button also uses the movie dim icon.
		button.setEnabled(isEnabled);
		if (button == prevButton) {
			if (isEnabled) {
				button.setImageResource(R.drawable.selector_tvod_rwd_button);
			} else {
				button.setImageResource(R.drawable.otvp_play_control_rwd_dim);
			}
		} else if (button == nextButton) {
			if (isEnabled) {
				button.setImageResource(R.drawable.selector_tvod_fwd_button);
			} else {
				button.setImageResource(R.drawable.otvp_play_control_fwd_dim);
			}
		} else if (button == aspectRatioButton) {
			if (this.displayMode == ScaleMode.NORMAL) {
				if (isEnabled) {
					button.setImageResource(R.drawable.video_resize_movie);
				} else {
					button.setImageResource(R.drawable.video_resize_movie_dim);
				}
			} else {
				if (isEnabled) {
					button.setImageResource(R.drawable.video_resize_original);
				} else {
					button.setImageResource(R.drawable.video_resize_movie_dim);
				}
			}
		}
	}

	/**
	 * Resets the player state and connects again
	 */
	final void restartConnection() {
		if (this.player != null) {
			this.player.setState(PlayerState.NULL);
			this.player.setState(PlayerState.CONNECTING);
		}
	}

	/**
	 * Sets up overlay for the player
	 */
	void setupOverlay(String zoneFilter, String channelFilter) {
		// Applies our customized overlay layer
		this.playscreenLayout = (LinearLayout) activity.findViewById(R.id.playscreen);
		this.playscreenLayout.setOnTouchListener(this);

		View titleText = activity.findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setVisibility(View.GONE);
		}

		View footerText = activity.findViewById(R.id.text_footer);
		if (null != footerText) {
			footerText.setVisibility(View.GONE);
		}

		this.playbackHeaderOverlay = (LinearLayout) activity.findViewById(R.id.playback_header_overlay);
		this.playbackHeaderOverlay.setVisibility(View.VISIBLE);
		this.playbackHeaderText = (TextView) activity.findViewById(R.id.playback_header_overlay_text);

		// The database gives both intervals in minutes: 5 becomes 300000 ms. The first is the
		// offset for program hour previews, the second the reference time for live progress.
		tvodStartOffsetMs = epgDatabase.getClockSyncIntervalMins() * DateUtils.MINUTE_IN_MILLIS;
		epgWindowMs = epgDatabase.getDeviceSyncIntervalMins() * DateUtils.MINUTE_IN_MILLIS;

		if (resourceType == 0) {
			this.liveOverlayBlock1 = activity.findViewById(R.id.playback_live_overlay_block_1);
			this.liveOverlayBlock2 = activity.findViewById(R.id.playback_live_overlay_block_2);

			this.overlayGroup = (ViewGroup) activity.findViewById(R.id.overlay_group_live);

			activity.findViewById(R.id.overlay_group_live).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.overlay_group_tvod).setVisibility(View.GONE);

			activity.findViewById(R.id.playback_tvod_overlay_block_1).setVisibility(View.GONE);

			this.channelCarouselLayout = activity.findViewById(R.id.video_channel_carousel_layout);
			this.channelCarousel = (ChannelCarousel) activity.findViewById(R.id.video_channel_carousel);

			((ChannelCarousel) channelCarousel).setCallback(this);
			((ChannelCarousel) channelCarousel).setFilter(zoneFilter, channelFilter);
			((ChannelCarousel) channelCarousel).reload();
			((ChannelCarousel) channelCarousel).setSelectedChannel("");

			this.programNameText = (TextView) overlayGroup.findViewById(R.id.playback_program_name);
			this.programInfoText = (TextView) overlayGroup.findViewById(R.id.playback_program_info);

			this.epgDescriptionText = (TextView) overlayGroup.findViewById(R.id.epg_block_description);
			this.epgDescriptionText.setOnTouchListener(this);
			this.epgDescriptionText.setMovementMethod(new ScrollingMovementMethod());

			this.liveProgressBar = (ProgressBar) overlayGroup.findViewById(R.id.playback_progress_bar);

			this.currentTimeText = (TextView) overlayGroup.findViewById(R.id.playback_current_time);
			this.remainingTimeText = (TextView) overlayGroup.findViewById(R.id.playback_remaining_time);

			this.tvodLiveButton = (Button) overlayGroup.findViewById(R.id.playback_tvod_live_button);
			this.tvodLiveButton.setOnClickListener(tvodLiveClick);

			this.epgToggleButton = (ImageButton) overlayGroup.findViewById(R.id.playback_description_toggler_button);
			this.epgToggleButton.setOnClickListener(epgToggleClick);

			this.epgToggleLayout = (LinearLayout) overlayGroup.findViewById(R.id.playback_description_toggler_layout);
			this.epgToggleLayout.setOnClickListener(epgToggleClick);

			this.aspectRatioButton = (ImageButton) liveOverlayBlock1
					.findViewById(R.id.playback_aspect_ratio_toggler_button);

			// For Tablet, display full screen button
			if (DeviceUtils.isTablet(appContext)) {
				this.aspectRatioButton.setVisibility(View.VISIBLE);
			}
		} else {
			this.liveOverlayBlock1 = activity.findViewById(R.id.playback_tvod_overlay_block_1);
			if (DeviceUtils.isTablet(appContext)) {
				liveOverlayBlock1.getLayoutParams().height = Density.getInstance().dpToPx(100);
			}
			this.liveOverlayBlock2 = activity.findViewById(R.id.playback_tvod_overlay_block_2);

			this.overlayGroup = (ViewGroup) activity.findViewById(R.id.overlay_group_tvod);

			activity.findViewById(R.id.overlay_group_live).setVisibility(View.GONE);
			activity.findViewById(R.id.overlay_group_tvod).setVisibility(View.VISIBLE);

			this.prevButton = (ImageButton) liveOverlayBlock2.findViewById(R.id.playback_tvod_prev_button);
			this.prevButton.setOnClickListener(prevClick);

			this.playPauseButton = (ImageButton) liveOverlayBlock2.findViewById(R.id.playback_tvod_pauseplay_button);
			this.playPauseButton.setOnClickListener(playPauseClick);

			this.nextButton = (ImageButton) liveOverlayBlock2.findViewById(R.id.playback_tvod_next_button);
			this.nextButton.setOnClickListener(nextClick);

			// Use the TVOD channel logo
			Cursor channelEpg = epgDatabase.getChannelById(Integer.toString(tvodChannelId));
			if (channelEpg != null) {
				if (channelEpg.getCount() != 0) {
					LogoImageView logoImage = (LogoImageView) liveOverlayBlock1.findViewById(R.id.tvod_channel_icon);

					// The player's TVOD channel id must be numeric, because parseInt throws
					// otherwise.
					String imageUrl = epgDatabase.getTvodChannelImageUrl(Integer.parseInt(player.getTvodChannelId()),
							false);
					if (imageUrl != null && imageUrl.length() > 0) {
						boolean isGrey = (channelEpg.getInt(channelEpg.getColumnIndexOrThrow("grey")) == 1);
						logoImage
								.loadImage(
										channelEpg.getInt(channelEpg.getColumnIndexOrThrow("chaineSubscribed")) == 1,
										imageUrl, isGrey);
					}
				}
				channelEpg.close();
			}

			this.programNameText = (TextView) overlayGroup.findViewById(R.id.tvod_program_name);
			this.programInfoText = (TextView) overlayGroup.findViewById(R.id.playback_program_info);

			this.epgDescriptionText = (TextView) overlayGroup.findViewById(R.id.playback_tvod_description);
			this.epgDescriptionText.setOnTouchListener(this);
			this.epgDescriptionText.setMovementMethod(new ScrollingMovementMethod());

			// Sets the duration as the maximum time for now
			updateTvodDuration();

			// The total length is stored in seconds. Example: 5400 becomes 5400000 ms, shown as
			// the remaining time before playback starts.
			int durationTime = epgDatabase.getTvodItemTotalLength(Integer.parseInt(tvodItemId));
			tvodDurationMs = durationTime * 1000;

			remainingTimeText = (TextView) overlayGroup.findViewById(R.id.playback_remaining_time);
			remainingTimeText.setText("-" + TimeUtils.formatDuration(tvodDurationMs));

			currentTimeText = (TextView) overlayGroup.findViewById(R.id.playback_current_time);

			tvodToLiveButton = (Button) this.liveOverlayBlock1.findViewById(R.id.playback_tvod_to_live_button);
			tvodToLiveButton.setOnClickListener(tvodToLiveClick);

			// The TVOD-to-live button is shown only while the application reports offline.
			if (OTVPApplication.getInstance().isTvodFromLivePlayer()) {
				tvodToLiveButton.setVisibility(View.VISIBLE);
			} else {
				tvodToLiveButton.setVisibility(View.INVISIBLE);
			}

			this.tvodProgressBar = (ProgressBar) liveOverlayBlock2.findViewById(R.id.playback_tvod_progressbar);

			this.aspectRatioButton = (ImageButton) liveOverlayBlock2
					.findViewById(R.id.playback_aspect_ratio_toggler_button);

			// For Tablet, display zoom button
			if (DeviceUtils.isTablet(appContext)) {
				this.aspectRatioButton.setVisibility(View.VISIBLE);
			}
		}
		this.overlayGroup.setOnTouchListener(this);

		// Retrieve the other required fields
		this.videoErrorText = (TextView) activity.findViewById(R.id.video_error_text);
		this.videoErrorTextHideable = (TextView) activity.findViewById(R.id.video_error_text_hideable);
		this.videoErrorTextHideable.setMovementMethod(new ScrollingMovementMethod());
		this.videoErrorTextHideable.setOnTouchListener(this);
		// Add padding to assure no overlap on the bottom
		if (DeviceUtils.isTablet(appContext)) {
			this.videoErrorTextHideable.setPadding(0, 15, 0, 15);
		}

		this.loadingSpinner = (ImageView) activity.findViewById(R.id.loading_spinner);
		this.loadingSpinner.setBackgroundResource(R.anim.spinner_animation);

		this.connectingText = (TextView) activity.findViewById(R.id.connecting_buffering);
		this.bufferingHintText = (TextView) activity.findViewById(R.id.connecting_buffering_movie_mode_double_tap);
		this.errorButtonsLayout = (LinearLayout) activity.findViewById(R.id.video_error_buttons);
		this.errorLeftButton = (Button) activity.findViewById(R.id.error_left_button);
		this.errorRightButton = (Button) activity.findViewById(R.id.error_right_button);

		// Now apply the event listeners
		this.errorLeftButton.setOnClickListener(this);
		this.aspectRatioButton.setOnClickListener(aspectRatioClick);

		// Loads the animations used to show and hide the overlay
		slideUpInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.slide_up_in);
		slideDownOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.slide_down_out);
		slideUpInAnimationAlt = AnimationUtils.loadAnimation(appContext, R.anim.slide_up_in);
		slideDownOutAnimationAlt = AnimationUtils.loadAnimation(appContext, R.anim.slide_down_out);
		headerInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.playback_header_in);
		headerOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.playback_header_out);

		// The animations are static and shared by all instances. Each setupOverlay call reloads
		// them and binds this instance's listeners, so the fragment set up most recently receives
		// the callbacks.
		slideUpInAnimation.setAnimationListener(slideUpInListener);
		slideDownOutAnimation.setAnimationListener(slideDownOutListener);
		slideUpInAnimationAlt.setAnimationListener(slideUpInAltListener);
		slideDownOutAnimationAlt.setAnimationListener(slideDownOutAltListener);
		headerInAnimation.setAnimationListener(headerInListener);
		headerOutAnimation.setAnimationListener(headerOutListener);
		if (channelCarousel != null) {
			channelCarousel.setOnTouchListener(new ControlsTouchListener(this));
			channelCarousel.setOnFocusChangeListener(new FocusChangeListener(this));
		}
	}

	/**
	 * Implementation of the onTouch() method for the OnTouchListener interface
	 * and is invoked everytime the onscreen overlay EPG description is being
	 * touched and makes sure that the overlay retains visibility as long as its
	 * being touched
	 * 
	 * @param v
	 *            Reference to the view touched
	 * @param event
	 *            Event passed to this method
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		boolean result = false;
		// The description and error text return false so that their ScrollingMovementMethod still
		// gets the event. The playscreen and the overlay group consume it.
		if (v.equals(this.epgDescriptionText)) {
			// Resets the overlay timer so the overlay stays visible
			this.resetOverlayTimer();
		} else if (v.equals(playscreenLayout)) {
			// Feeds the gesture detector, which handles taps and double taps on the screen.
			gestureDetector.onTouchEvent(event);
			result = true;
		} else if (v.equals(videoErrorTextHideable)) {
			gestureDetector.onTouchEvent(event);
		} else if (v.equals(overlayGroup)) {
			// Resets overlay timer if the overlay group is touched.
			this.resetOverlayTimer();
			result = true;
		}

		return result;
	}

	/**
	 * Checks the bounds for the TVOD part skip events and enables or disables the controls
	 */
	final void updateSkipButtons() {
		// The previous button stays enabled while either counter is above 1. The next button needs
		// both counters below partCount.
		if (this.currentPart <= 1 && maxPartReached <= 1) {
			setButtonEnabled(prevButton, false);
		} else {
			setButtonEnabled(prevButton, true);
		}
		if ((this.currentPart < this.partCount) && (maxPartReached < this.partCount)) {
			setButtonEnabled(nextButton, true);
		} else {
			setButtonEnabled(nextButton, false);
		}
	}

	/**
	 * Sets the scaling mode
	 * 
	 * @param mode
	 *            Selects the following mode to be set
	 */
	void setDisplayMode(final ScaleMode mode) {
		// MOVIE turns on zoom and NORMAL turns it off. displayMode is stored even for other
		// values, which change nothing else.
		switch (mode) {
		case NORMAL:
			this.setZoomMode(false);
			this.aspectRatioButton.setImageResource(R.drawable.video_resize_movie);
			break;
		case MOVIE:
			this.setZoomMode(true);
			this.aspectRatioButton.setImageResource(R.drawable.video_resize_original);
			break;
		default:
			break;
		}
		this.displayMode = mode;
	}

	/**
	 * Sets the state of the underlying description box
	 * 
	 * @param state
	 *            Selects the state locally
	 */
	void setEpgState(final EpgState state) {
		// Any change of description state restarts the hide timer.
		this.resetOverlayTimer();
		switch (state) {
		case HIDDEN:
			this.epgDescriptionText.setVisibility(View.GONE);
			this.epgToggleButton.setImageResource(R.drawable.otvp_video_epg_show_button);
			break;
		case EXPANDED:
			this.epgDescriptionText.setVisibility(View.VISIBLE);
			this.epgDescriptionText.setMaxLines(computeEpgMaxLines());
			scrollEpgToTop();
			this.epgDescriptionText.startAnimation(slideUpInAnimationAlt);
			this.epgToggleButton.setImageResource(R.drawable.otvp_video_epg_hide_button);
			break;
		default:
			break;
		}
		this.epgState = state;
	}

	private int computeEpgMaxLines() {
		int result = 3;
		// 2 lines in error; 2 on low-density screens while connecting or buffering; 3 otherwise.
		if (player.getState() == PlayerState.ERROR) {
			result = 2;
		} else {
			if (player.getState() == PlayerState.CONNECTING || player.getState() == PlayerState.BUFFERING) {
				switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					result = 2;
					break;
				default:
					result = 3;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Hides the overlay layer if its enabled
	 */
	protected final void hideOverlayIfShown() {
		switch (overlayState) {
		case OVERLAY:
			overlayState = LayoutMode.NORMAL;
			this.displayOverlay(false);
			break;
		default:
			// Ignored
		}
	}

	/**
	 * Handles swap in/out of the overlay. When shown adds a timer so the overlay is dismissed again, when hidden,
	 * cancel's the running timer.
	 * 
	 * @param isVisible
	 *            Determines whether the overlay is shown or hidden
	 */
	private void displayOverlay(final boolean isVisible) {
		LogUtil.logVerbose("VideoFragment", "displayOverlay(" + isVisible + ")");
		if (isVisible) {
			if (resourceType == 1) {
				StatEnabler.getInstance().logEvent("access_to_tvod_video_fullscreen", player.getTvodChannelId(), 100);
			} else {
				StatEnabler.getInstance().logEvent("access_to_live_video_fullscreen", player.getChannelId(), 100);
			}

			if (this.resourceType == 0) {
				this.updateCarouselChannel();
				this.updateEpgBlock();
			}

			this.playbackHeaderOverlay.startAnimation(headerInAnimation);
			this.playbackHeaderOverlay.setVisibility(View.VISIBLE);

			this.overlayGroup.startAnimation(slideUpInAnimation);

			// overlayTimerState becomes ACTIVE only when a state listener is set (see
			// onStateChanged). Without a listener the overlay never hides by itself.
			if (this.overlayTimerState == ActivityState.ACTIVE) {
				// Only restart the overlay timer if its currently active
				this.overlayHandler.postDelayed(this.hideOverlayRunnable, 8000);
			}
		} else {
			if (resourceType == 1) {
				StatEnabler.getInstance().logEvent("access_to_tvod_video_preview", player.getTvodChannelId(), 100);
			} else {
				StatEnabler.getInstance().logEvent("access_to_live_video_preview", player.getChannelId(), 100);
			}

			this.cancelOverlayTimer();

			this.playbackHeaderOverlay.startAnimation(headerOutAnimation);
			this.playbackHeaderOverlay.setVisibility(View.INVISIBLE);

			this.overlayGroup.startAnimation(slideDownOutAnimation);

			// The error text returns to its top each time the overlay hides during an error.
			if (player.getState() == PlayerState.ERROR) {
				this.videoErrorTextHideable.scrollTo(0, 0);
			}
		}
	}

	/**
	 * Cancels the running timer that managed overlay dismiss
	 */
	private void cancelOverlayTimer() {
		this.overlayHandler.removeCallbacks(this.hideOverlayRunnable);
	}

	/**
	 * Moves the carousel to the channel being played
	 */
	final void updateCarouselChannel() {
		if (channelCarousel != null) {
			((ChannelCarousel) channelCarousel).jumpToChannel(player.getChannelId());
		}
	}

	/**
	 * Restarts overlay timer
	 */
	final void resetOverlayTimer() {
		LogUtil.logVerbose("VideoFragment", "OverlayTimer reset..");

		// Cancelling first keeps at most one hide runnable pending.
		this.cancelOverlayTimer();
		if (this.overlayTimerState == ActivityState.ACTIVE) {
			this.overlayHandler.postDelayed(this.hideOverlayRunnable, 8000);
		}
	}

	/**
	 * Gets the handler for the overlay. This is used for external handlers that interact with the hideOverlay
	 * runnable.
	 * 
	 * @return Handler for the posted messages by the relevant runnables
	 */
	public final Handler getOverlayHandler() {
		return this.overlayHandler;
	}

	/**
	 * Sets the zoom mode for the video player and updates the surface layout accordingly.
	 * 
	 * @param enabled
	 *            Determines whether the zoom mode is enabled or disabled
	 */
	private void setZoomMode(final boolean enabled) {
		LogUtil.logVerbose("VideoFragment", "setZoomMode(" + enabled + ")");
		this.zoomMode = enabled;
		this.setVideoLayoutParams(this.zoomMode);
	}

	/**
	 * Sets up the video layout params for the surface view so that the video keeps its aspect ratio within the
	 * display. In zoom mode the video fills the display width.
	 * 
	 * @param zoomModeFlag
	 *            Whether zoom mode is enabled
	 */
	private void setVideoLayoutParams(final boolean zoomModeFlag) {
		if (this.player != null) {
			// First we gather the dimension of the display
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			int dispWidth, dispHeight;

			dispWidth = wm.getDefaultDisplay().getWidth();
			dispHeight = wm.getDefaultDisplay().getHeight();

			// Also we note down the resolution of the video
			int vidWidth, vidHeight;

			vidWidth = this.player.getVideoWidth();
			vidHeight = this.player.getVideoHeight();

			if (dispWidth > dispHeight) {
				this.landscapeFlag = true;
			} else {
				this.landscapeFlag = false;
			}

			// The requested orientation disagrees with the current display shape, so the rotation
			// has not yet been applied. Width and height are swapped to size the video for the
			// display as it will be.
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !this.landscapeFlag) {
				LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag
						+ "), Orientation change ongoing, swapping width & height");
				// Swapping dimension of display
				int aux = dispWidth;
				dispWidth = dispHeight;
				dispHeight = aux;
			} else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					&& this.landscapeFlag) {
				LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag
						+ "), Orientation change ongoing, swapping width & height");
				// Swapping dimension of display
				int aux = dispWidth;
				dispWidth = dispHeight;
				dispHeight = aux;
			}

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.surfaceView.getLayoutParams();

			LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), dispWidth = " + dispWidth);
			LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), dispHeight = " + dispHeight);
			LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), vidWidth = " + vidWidth);
			LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), vidHeight = " + vidHeight);
			LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), getRequestedOrientation() = "
					+ activity.getRequestedOrientation());

			// Any size of zero or less, such as a video size not yet known, leaves the layout
			// untouched. Example: a 1280x720 display (1.78) with 640x480 video (1.33) gives
			// 960x720 in normal mode. In zoom mode it gives 1280x960, which is taller than the
			// display.
			if (vidHeight > 0 && vidWidth > 0 && dispHeight > 0 && dispWidth > 0) {
				// Then we compute the aspect ratio of the video and of the
				// display
				float vidRatio = (float) vidWidth / vidHeight;
				float dispRatio = (float) dispWidth / dispHeight;

				LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), vidRatio = " + vidRatio);
				LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag + "), dispRatio = " + dispRatio);

				// This is exact float equality. Nearly equal ratios go through the scaling
				// branches, which give the same size within rounding.
				if (Float.compare(vidRatio, dispRatio) == 0) {
					params.width = dispWidth;
					params.height = dispHeight;
				} else {
					if (zoomModeFlag) {
						params.width = dispWidth;
						params.height = Math.round(dispWidth / vidRatio);
					} else {
						if (Float.compare(vidRatio, dispRatio) > 0) {
							// Scale the height to match the width
							params.width = dispWidth;
							params.height = Math.round(dispWidth / vidRatio);
						} else {
							params.width = Math.round(dispHeight * vidRatio);
							params.height = dispHeight;
						}
					}
				}
				LogUtil.logVerbose("VideoFragment", "setVideoLayoutParams(" + zoomModeFlag
						+ "), Setting parameters to surface, " + params.width + " x " + params.height);

				this.surfaceView.setLayoutParams(params);
				this.surfaceView.requestLayout();
			}

		}
	}

	/**
	 * Gets the channel id of the player.
	 * 
	 * @return the channel id, or an empty string if there is no player
	 */
	public final String getChannelId() {
		return this.player != null ? this.player.getChannelId() : "";
	}

	/**
	 * Releases all the resources held by the fragment and stops the player.
	 */
	public final void releasePlayer() {
		if (playscreenLayout != null) {
			playscreenLayout.setVisibility(View.GONE);
		}

		// Restart bearer tracking upon leaving the Playback Fragment
		WifiNetworkHandler.getInstance().startBearerTracking();

		// Unbind the handler to the synchronization monitor
		if (this.playerEvents != null) {
			this.playerEvents.removeHandler(this.networkHandler);
		}

		// Close the database
		if (this.epgDatabase != null) {
			// Setting this to null makes updateEpgBlock, refreshTvodTitle and the part update in
			// onStateChanged skip database work afterwards. The database is closed before the
			// player is stopped below, so state callbacks arriving during those calls find no
			// database.
			this.epgDatabase.closeDatabase();
			this.epgDatabase = null;
		}

		if (this.overlayDialogs != null) {
			this.overlayDialogs.release();
		}

		if (this.player != null) {
			// Stop the player
			this.player.setState(PlayerState.STOPPING);
			this.player.setState(PlayerState.NULL);

			// And then release it
			this.player.release();
		}

		if (this.overlayTimer != null) {
			this.overlayTimer.cancel();
			this.overlayTimer = null;
		}

		// Disable the buffer timer
		this.setBufferTimer(false);

		// Unmute if muting was initiated
		if (AppPreferences.getInstance().isTracking()) {
			// Undoes the mute that onResume applies while tracking is set.
			AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			AppPreferences.getInstance().setTracking(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.tvodProgressTimerRunning) {
			this.tvodProgressTimer.cancel();
			this.tvodProgressTimerRunning = false;
		}
		LogUtil.logVerbose("VideoFragment", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();

		LogUtil.logVerbose("VideoFragment", "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		this.releasePlayer();

		LogUtil.logVerbose("VideoFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.logVerbose("VideoFragment", "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		LogUtil.logVerbose("VideoFragment", "onDetach");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mute again if muting was requested
		if (AppPreferences.getInstance().isTracking()) {
			AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}

		LogUtil.logVerbose("VideoFragment", "onResume");
	}

	/**
	 * State change of the media flow.
	 */
	@Override
	public void onStateChanged(final PlayerState newState, final PlayerState oldState) {
		LogUtil.logVerbose("VideoFragment", "onStateChanges, newState = " + newState + ", oldState = " + oldState);

		// Cleared on every state change. isSwitchingToTvod is therefore true only from a
		// TVODSTOPPING or TIMEOUT callback until the next state change.
		this.switchingToTvod = false;

		Cursor c;
		switch (newState) {
		case CONNECTING:
			LogUtil.logVerbose("VideoFragment", "switchToConnectingMode()");
			this.switchToErrorMode(false);
			this.setLoadingVisible(true);
			this.setBlackBackground();
			this.cancelOverlayTimer();

			// Disable aspect ratio button using ScaleMode.NORMAL
			setDisplayMode(ScaleMode.NORMAL);
			// Each connect resets to normal scale and disables the aspect button until PLAYBACK
			// enables it again.
			this.setButtonEnabled(this.aspectRatioButton, false);

			/**
			 * Set channel name for the banner
			 */
			String channelName = "";
			if (resourceType == 1) {
				// TVOD looks up the channel name by tvodChannelId, live by the player's channel
				// id. The banner is empty when no row exists or the cursor is null.
				c = epgDatabase.getTvodChannelById("" + tvodChannelId);
				if (c != null) {
					if (c.getCount() > 0) {
						channelName = c.getString(c.getColumnIndexOrThrow("tvod_channel_title"));
					}
					c.close();
				}
			} else {
				c = epgDatabase.getChannelById(player.getChannelId());
				if (c != null) {
					if (c.getCount() > 0) {
						channelName = c.getString(c.getColumnIndexOrThrow("chaineName"));
					}
					c.close();
				}
			}

			this.playbackHeaderText.setText(channelName);
			this.connectingText.setText(getString(R.string.str_connecting));

			if (resourceType == 0) {
				// Start the buffer timer
				this.setBufferTimer(true);

				this.epgDescriptionText.setMaxLines(computeEpgMaxLines());
			} else {
				this.setBufferTimer(false);

				updatePlayPauseButton();
			}

			if (this.stateListener != null) {
				this.overlayTimerState = ActivityState.ACTIVE;
				this.stateListener.onStateChanged(ActivityState.ACTIVE);
			}
			break;
		case BUFFERING:
			LogUtil.logVerbose("VideoFragment", "switchToBufferingMode()");
			this.switchToErrorMode(false);
			this.setLoadingVisible(true);
			this.cancelOverlayTimer();
			this.connectingText.setText(getString(R.string.str_buffering));

			if (this.resourceType == 0) {
				this.epgDescriptionText.setMaxLines(computeEpgMaxLines());
			} else {
				updatePlayPauseButton();
			}

			if (this.stateListener != null) {
				this.overlayTimerState = ActivityState.ACTIVE;
				this.stateListener.onStateChanged(ActivityState.ACTIVE);
			}
			break;
		case PAUSING:
			LogUtil.logVerbose("VideoFragment", "switchToPauseMode()");
			if (this.playPauseButton != null) {
				this.playPauseButton.setImageResource(R.drawable.selector_tvod_play_button);
			}
			break;
		case PLAYBACK:
			LogUtil.logVerbose("VideoFragment", "switchToPlaybackMode()");
			// Transparent backgrounds let the video on the surface show through.
			playscreenLayout.setBackgroundColor(appContext.getResources().getColor(R.color.color_transparent));
			surfaceView.setBackgroundColor(appContext.getResources().getColor(R.color.color_transparent));

			this.switchToErrorMode(false);
			this.setLoadingVisible(false);

			if (this.overlayTimerState == ActivityState.ACTIVE) {
				// Hide the overlay after a timeout
				this.overlayHandler.postDelayed(this.hideOverlayRunnable, 8000);
			}

			// Enable aspect ratio button using ScaleMode.NORMAL
			setDisplayMode(ScaleMode.NORMAL);
			this.setButtonEnabled(this.aspectRatioButton, true);
			setVideoLayoutParams(this.zoomMode);

			updatePlayPauseButton();

			if (this.stateListener != null) {
				this.overlayTimerState = ActivityState.ACTIVE;
				this.stateListener.onStateChanged(ActivityState.ACTIVE);
			}

			if (this.resourceType == 1) {
				// For TVOD playbacks we start a one second timer for the
				// TVOD progress update.
				if (!this.tvodProgressTimerRunning) {
					// The first tick comes after one second, then one every second. tvodProgressTimerRunning
					// stops repeated PLAYBACK callbacks from starting a second timer. onPause and
					// NULL/STOPPING cancel the timer, and the next PLAYBACK starts it again.
					this.tvodProgressTimer = new ScheduledTask();
					this.tvodProgressTimer.schedulePeriodic(this.tvodTicker, DateUtils.SECOND_IN_MILLIS,
							DateUtils.SECOND_IN_MILLIS);
					this.tvodProgressTimerRunning = true;
				}
			}

			break;
		case ERROR:
			this.switchToErrorMode(true);
			break;
		case NULL:
		case STOPPING:
			this.cancelOverlayTimer();
			this.setBlackBackground();
			this.switchToErrorMode(false);
			this.setLoadingVisible(false);

			// Disable aspect ratio button
			this.setButtonEnabled(this.aspectRatioButton, false);

			// Stops the TVOD progress task
			if (this.tvodProgressTimerRunning) {
				this.tvodProgressTimer.cancel();
				this.tvodProgressTimerRunning = false;
			}

			// Disable buffering
			this.setBufferTimer(false);

			if (this.playPauseButton != null) {
				this.playPauseButton.setImageResource(R.drawable.selector_tvod_play_button);
			}

			if (this.stateListener != null) {
				// NULL and STOPPING report IDLE, which also stops the overlay from auto-hiding.
				this.overlayTimerState = ActivityState.IDLE;
				this.stateListener.onStateChanged(ActivityState.IDLE);
			}

			// Also update the TVOD part and progress
			if (this.player != null && this.epgDatabase != null) {
				if (this.resourceType == 1) {
					// Snaps the real part to the furthest part shown, so a part reached by the
					// automatic advance in updateTvodPart is the one replayed on reconnect.
					currentPart = this.maxPartReached;
					this.player.setPartIndex(currentPart);

					this.updateTvodPart();
					this.updateTvodProgress();
				}
			}

			break;
		case TVODSTOPPING:
		case TIMEOUT:
			// Simulate a back key press
			this.switchingToTvod = true;
			// Down and up are both dispatched so the activity handles a complete back press.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		default:
			break;
		}
	}

	/**
	 * Sets black background
	 */
	private void setBlackBackground() {
		// Set black background for surface view
		playscreenLayout.setBackgroundColor(appContext.getResources().getColor(R.color.background_video_screen));
		surfaceView.setBackgroundColor(appContext.getResources().getColor(R.color.background_video_screen));
	}

	/**
	 * Updates the image of the play/pause button
	 */
	private void updatePlayPauseButton() {
		// The stop icon appears when there is no play URL or the stream is RTSP. The pause icon
		// appears otherwise.
		if (this.playPauseButton != null) {
			if (!this.player.hasPlayUrl()) {
				this.playPauseButton.setImageResource(R.drawable.selector_tvod_stop_button);
			} else {
				if (this.player.isRtspStream()) {
					this.playPauseButton.setImageResource(R.drawable.selector_tvod_stop_button);
				} else {
					this.playPauseButton.setImageResource(R.drawable.selector_tvod_pause_button);
				}
			}
		}
	}

	/**
	 * Switches the view to or from error mode. In error mode an error box is displayed without closing the activity.
	 */
	final void switchToErrorMode(final boolean remove) {
		LogUtil.logVerbose("VideoFragment", "switchToErrorMode(" + remove + ")");
		if (remove) {
			this.cancelOverlayTimer();
			if (this.stateListener != null) {
				this.overlayTimerState = ActivityState.IDLE;
				this.stateListener.onStateChanged(ActivityState.IDLE);
			}

			this.epgDescriptionText.setMaxLines(2);
			if (this.playPauseButton != null) {
				this.playPauseButton.setImageResource(R.drawable.selector_tvod_play_button);
			}

			this.setBlackBackground();

			if (this.player != null) {
				// An error code of 1 shows only the scrollable text with an OK button.
				// Otherwise, when there is no pass subscription, 801 shows both buttons, 802 only
				// the left one and 803 only the right one, and any other value shows text only.
				if (this.player.getErrorCode() == 1) {
					this.setLoadingVisible(false);

					this.videoErrorText.setVisibility(View.GONE);
					this.videoErrorTextHideable.setText(this.player.getErrorMessage());
					this.videoErrorTextHideable.setVisibility(View.VISIBLE);

					errorButtonsLayout.setVisibility(View.VISIBLE);
					errorLeftButton.setVisibility(View.VISIBLE);
					errorLeftButton.setText(R.string.BUTTON_OK_LIVEBOX);
					// An earlier 801/802 screen may have given this button the stream retry
					errorLeftButton.setOnClickListener(this);

					errorRightButton.setVisibility(View.GONE);
				} else if (!this.player.isAwaitingSubscribe()) {
					this.videoErrorText.setVisibility(View.VISIBLE);
					this.videoErrorText.setText(this.player.getErrorMessage());
					this.videoErrorTextHideable.setText(this.player.getErrorMessage());
					this.setLoadingVisible(false);

					// Now determine whether the buttons should be displayed
					this.errorLeftButton.setText(R.string.str_ok);
					this.errorLeftButton.setVisibility(View.GONE);

					errorButtonsLayout.setVisibility(View.GONE);
					this.errorRightButton.setVisibility(View.GONE);

					Button retrievedButton;
					switch (player.getErrorCode()) {
					case 801:
						this.videoErrorText.setVisibility(View.GONE);
						this.videoErrorTextHideable.setVisibility(View.VISIBLE);
						errorButtonsLayout.setVisibility(View.VISIBLE);

						retrievedButton = (Button) activity.findViewById(R.id.error_left_button);
						retrievedButton.setText(player.getStreamButtonText());
						retrievedButton.setVisibility(View.VISIBLE);
						retrievedButton.setOnClickListener(new StreamButtonClickListener(this));

						// Get the reference for the right button to update it
						retrievedButton = (Button) activity.findViewById(R.id.error_right_button);
						retrievedButton.setText(player.getExternalButtonText());
						retrievedButton.setVisibility(View.VISIBLE);
						retrievedButton.setOnClickListener(new ExternalButtonClickListener(this));
						break;

					case 802:
						retrievedButton = (Button) activity.findViewById(R.id.error_right_button);

						retrievedButton.setVisibility(View.GONE);

						this.videoErrorText.setVisibility(View.GONE);
						this.videoErrorTextHideable.setVisibility(View.VISIBLE);
						errorButtonsLayout.setVisibility(View.VISIBLE);

						retrievedButton = (Button) activity.findViewById(R.id.error_left_button);
						retrievedButton.setText(player.getStreamButtonText());
						retrievedButton.setVisibility(View.VISIBLE);
						retrievedButton.setOnClickListener(new StreamButtonTapListener(this));
						break;

					case 803:
						this.videoErrorText.setVisibility(View.GONE);
						this.videoErrorTextHideable.setVisibility(View.VISIBLE);

						retrievedButton = (Button) activity.findViewById(R.id.error_left_button);
						retrievedButton.setVisibility(View.GONE);
						errorButtonsLayout.setVisibility(View.VISIBLE);

						// Get the reference for the right button to update it
						retrievedButton = (Button) activity.findViewById(R.id.error_right_button);
						retrievedButton.setText(player.getExternalButtonText());
						retrievedButton.setVisibility(View.VISIBLE);
						retrievedButton.setOnClickListener(new ExternalButtonTapListener(this));
						break;

					default:
						break;
					}
				} else {
					// Return the subscription error to the calling activity
					Intent intent = new Intent();
					intent.putExtra("pass_subscription_error", this.player.getErrorMessage());
					activity.setResult(6, intent);
					activity.finish();
				}
			}
		} else {
			// false restores the usual 3 description lines and hides every error view.
			this.epgDescriptionText.setMaxLines(3);

			this.videoErrorText.setText("");
			this.videoErrorText.setVisibility(View.GONE);
			this.videoErrorTextHideable.setVisibility(View.GONE);

			// Now determine whether the buttons should be displayed
			this.errorLeftButton.setVisibility(View.GONE);

			errorButtonsLayout.setVisibility(View.GONE);
			this.errorRightButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the EPG block with the current program of the focused channel.
	 */
	final void updateEpgBlock() {
		LogUtil.logVerbose("VideoFragment", "updateEpgBlock()");

		if (this.epgDatabase != null) {
			// First get the matching channel data
			Cursor matchingChannel = epgDatabase.getChannelById(visibleChannelId);
			Cursor channelInfo = epgDatabase.getCurrentEpgForChannel(visibleChannelId);

			boolean channelNoEpg = false;
			String prevEpg = null;
			if (matchingChannel != null) {
				if (matchingChannel.getCount() > 0) {
					// A channel flagged noEpg with a non-empty epgText shows that text as the
					// program name instead of program data.
					channelNoEpg = (matchingChannel.getInt(matchingChannel.getColumnIndexOrThrow("noEpg")) == 1);

					prevEpg = matchingChannel.getString(matchingChannel.getColumnIndexOrThrow("epgText"));
				}
				matchingChannel.close();
			}

			boolean hideDescription = false;

			this.showsEpgText = false;
			this.epgUnavailable = false;

			if (channelInfo != null) {
				if (channelNoEpg && !TextUtils.isEmpty(prevEpg)) {
					this.showsEpgText = true;
				} else {
					if (channelInfo.getCount() > 0) {
						long endTimeTotalMillis = channelInfo
								.getLong(channelInfo.getColumnIndexOrThrow("endTimeTotalInt"));
						long startTimeTotalMillis = channelInfo
								.getLong(channelInfo.getColumnIndexOrThrow("startTimeTotalInt"));
						String info = String
								.format(getString(R.string.str_epg_block_program_time), TimeUtils.formatHourPreview(
										appContext, startTimeTotalMillis, tvodStartOffsetMs), TimeUtils
										.formatHourPreview(appContext, endTimeTotalMillis, tvodStartOffsetMs));

						int duration = channelInfo.getInt(channelInfo.getColumnIndexOrThrow("duration_int"));
						// duration_int is read as seconds here. Example: 5400 gives 1 h 30 min.
						String sDurationDetails = String.format(
								appContext.getString(R.string.str_duration_pattern_program_info), duration / 60 / 60,
								duration / 60 % 60);

						if (!TextUtils.isEmpty(sDurationDetails)) {
							info += " | " + sDurationDetails;
						}

						// Append genre if enabled
						if (!AppPreferences.getInstance().isGenreHidden()) {
							String genre = channelInfo.getString(channelInfo.getColumnIndexOrThrow("category"));
							if (!TextUtils.isEmpty(genre)) {
								info += " | " + genre;
							}
						}
						this.programInfoText.setText(info);

						String desc = this.epgDatabase.getEpgDescription(
								channelInfo.getString(channelInfo.getColumnIndexOrThrow("id")));
						epgDescriptionText.setText(desc);

						// The toggle is hidden when the description is empty or equals the
						// no-description placeholder.
						hideDescription = !desc.equals(getString(R.string.str_program_no_description))
								&& !TextUtils.isEmpty(desc) ? false : true;

						long referenceTime = this.epgWindowMs;
						if (null != this.liveProgressBar) {
							int progress = TimeUtils.getProgressPercent(startTimeTotalMillis, endTimeTotalMillis,
									referenceTime);
							// Make sure the progress is within range
							if (progress >= 0 && progress <= 100) {
								this.liveProgressBar.setProgress(progress);
								this.liveProgressBar.setVisibility(View.VISIBLE);
							}
						}

						this.programNameText.setText(channelInfo.getString(channelInfo.getColumnIndexOrThrow("title")));

						int durationMinutes = channelInfo.getInt(channelInfo.getColumnIndexOrThrow("duration_int"));
						int elapsedMinutes = liveProgressBar.getProgress() * durationMinutes / 100;

						int remainingMinutes = durationMinutes - elapsedMinutes + elapsedMinutes % 60;

						String remainingDuration = TimeUtils.formatMinutes(elapsedMinutes / 60);
						currentTimeText.setText(remainingDuration);

						remainingDuration = TimeUtils.formatMinutes(remainingMinutes / 60);
						remainingTimeText.setText("-" + remainingDuration);
					} else {
						// epgUnavailable is set when there is no current program row or no cursor.
						// It leads to the no-information text below.
						this.epgUnavailable = true;
					}
				}
				channelInfo.close();
			} else {
				this.epgUnavailable = true;
			}

			if (this.showsEpgText) {
				this.programNameText.setText(prevEpg);
				this.programInfoText.setText("");
				this.epgToggleButton.setVisibility(View.GONE);

				this.liveOverlayBlock1.setVisibility(View.GONE);

				this.epgDescriptionText.setVisibility(View.GONE);
			} else if (this.epgUnavailable) {
				this.programNameText.setText(R.string.str_program_no_information);
				this.programInfoText.setText("");
				this.epgToggleButton.setVisibility(View.GONE);

				this.liveOverlayBlock1.setVisibility(View.GONE);

				this.epgDescriptionText.setVisibility(View.GONE);
			} else {

				// Hide the button
				if (hideDescription) {
					this.epgToggleButton.setVisibility(View.GONE);
					this.setEpgState(EpgState.HIDDEN);
				} else {
					this.epgToggleButton.setVisibility(View.VISIBLE);
				}

				// Block 1 is shown only while the overlay is shown.
				if (this.overlayState == LayoutMode.OVERLAY) {
					this.liveOverlayBlock1.setVisibility(View.VISIBLE);
				}

				if (this.epgState == EpgState.EXPANDED) {
					this.epgDescriptionText.setVisibility(View.VISIBLE);
				}
			}

			// Show the TVOD button only for channels offering TVOD
			String chaineId = visibleChannelId;
			boolean isVodAvailable = epgDatabase.isTvodChannel(visibleChannelId);
			LogUtil.logVerbose("VideoFragment", "isVODAvailableForChannel, chan = " + chaineId + ", " + isVodAvailable);

			if (epgDatabase.isTvodChannel(visibleChannelId)) {
				tvodLiveButton.setVisibility(View.VISIBLE);
			} else {
				tvodLiveButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the TVOD progress bar and time labels
	 */
	final void updateTvodProgress() {
		int itemId = Integer.parseInt(this.tvodItemId);

		// Position within the current part plus the length of the previous parts
		long currentPartPlayPosition = player.getCurrentPosition();
		long currentPartOriginPos = epgDatabase.getTvodPartsLength(itemId, currentPart - 1) * 1000;

		long currentProgramPlayPosition = currentPartPlayPosition + currentPartOriginPos;

		// Example: previous parts of 600 s, 120000 ms into part 2 and tvodDurationMs 1800000 give
		// 720000 / 1800000, that is 40%.
		int progressPercent = (int) ((double) (currentProgramPlayPosition - 0L)
				/ (tvodDurationMs - 0L - 0L) * 100.0);

		long remainingTVODPlayTimeMs = tvodDurationMs - currentProgramPlayPosition;

		// A position past the total duration is shown as 100% with no time remaining.
		if (remainingTVODPlayTimeMs < 0) {
			LogUtil.logVerbose("VideoFragment", "remainingTVODPlayTimeMs went negative = " + remainingTVODPlayTimeMs);
			progressPercent = 100;
			remainingTVODPlayTimeMs = 0;
		}

		currentTimeText.setText(TimeUtils.formatDuration(currentProgramPlayPosition));
		remainingTimeText.setText("-" + TimeUtils.formatDuration(remainingTVODPlayTimeMs));

		if (progressPercent >= 0 && progressPercent <= 100 && this.tvodProgressBar != null) {
			this.tvodProgressBar.setProgress(progressPercent);
		}
	}

	/**
	 * Sets the live buffering timer on or off. While off, the timer will be destroyed.
	 * 
	 * @param enable
	 *            Whether the timer should run
	 */
	private void setBufferTimer(final boolean enable) {
		if (enable) {
			// The flag keeps repeated CONNECTING callbacks to a single timer. It fires at once,
			// then every 10 seconds.
			if (!this.bufferTimerRunning) {
				this.bufferTimerRunning = true;

				this.bufferTimer = new ScheduledTask();
				this.bufferTimer.schedulePeriodic(this.bufferTicker, 0, 10 * DateUtils.SECOND_IN_MILLIS);
			}
		} else {
			if (this.bufferTimer != null) {
				this.bufferTimerRunning = false;
				this.bufferTimer.cancel();
				this.bufferTimer = null;
			}
		}
	}

	/**
	 * Updates the duration for a TVOD
	 */
	private void updateTvodDuration() {
		String temp;

		// The total length in seconds is divided by 60 to get minutes. Example: 5400 gives 90.
		temp = TimeUtils.formatMinutes(epgDatabase.getTvodItemTotalLength(Integer.parseInt(tvodItemId)) / 60);
		temp = TimeUtils.formatDisplayDuration(appContext, temp);
		((TextView) activity.findViewById(R.id.tvod_duration_value)).setText(temp);
	}

	/**
	 * Updates the TVOD part indicator
	 */
	final void updateTvodPart() {
		// Part index currently set on the player
		int part = player.getPartIndex();

		// Part lengths come from the database in seconds and are scaled to ms. Example: with 600 s
		// parts, currentPart 2 and player part 2, partStart is 600000 and partEnd is 1200000 -
		// 600000 = 600000, so a position of 600000 ms or more counts as the end of the part.
		final int partStart = epgDatabase.getTvodPartsLength(Integer.valueOf(tvodItemId), currentPart - 1) * 1000;
		final int partEnd = (epgDatabase.getTvodPartsLength(Integer.valueOf(tvodItemId), part) * 1000 - partStart);
		final int seek = player.getCurrentPosition();

		if ((maxPartReached < currentPart)) {
			// Override the last part displayed if we proceeded before
			maxPartReached = currentPart;
		}

		// The end of the last part (part == partCount) never triggers an advance.
		if (seek >= partEnd) {
			// The end of the part was reached; skip the automatic part change
			// once if one is pending
			if (part < partCount) {
				LogUtil.logVerbose("VideoFragment", "TVOD: automatic part change detected");
				// A pending backward move absorbs exactly one end-of-part detection. After that
				// the flag is clear and the next end advances the part.
				if (partChangePending) {
					partChangePending = false;
				} else {
					// Only the player's part index and maxPartReached advance here. currentPart
					// stays put, so maxPartReached can run ahead of it until the NULL or STOPPING
					// state copies it back.
					part++;
					maxPartReached++;
					player.setPartIndex(part);

					this.updateSkipButtons();
				}
			}
		}

		// Log the playback selection
		if (maxPartReached > currentPart) {
			LogUtil.logVerbose("VideoFragment", "TVOD: part " + maxPartReached + " being played virtually, real part = "
					+ currentPart);
		} else {
			LogUtil.logVerbose("VideoFragment", "TVOD: part " + currentPart + " being played");
		}
	}

	/**
	 * Refreshes the TVOD title information from the database.
	 */
	final void refreshTvodTitle() {
		if (this.epgDatabase != null) {
			this.programNameText.setText(epgDatabase.getTvodProgramTitle(Integer.parseInt(tvodItemId)));
			this.epgDescriptionText.setText(this.tvodItemTitle);

			this.updateTvodProgress();
		}
	}

	/**
	 * Called when the buffering progress changes
	 * 
	 * @param bufferProgress
	 *            Buffering percentage
	 */
	@Override
	public final void onBufferingProgress(final int bufferProgress) {
		LogUtil.logVerbose("VideoFragment", "onBufferingProgressChanged, percentage = " + bufferProgress);
	}

	// Returns the result code to the activity and finishes it.
	@Override
	public final void onResult(final int resultCode, final Intent intent) {
		LogUtil.logVerbose("VideoFragment", "onRequestFinish");

		if (intent != null) {
			// chaineId is always attached, reusing the caller's intent when one is given.
			intent.putExtra("chaineId", player.getChannelId());
			activity.setResult(resultCode, intent);
		} else {
			Intent intent2 = new Intent();
			intent2.putExtra("chaineId", player.getChannelId());
			activity.setResult(resultCode, intent2);
		}
		activity.finish();
	}

	// Called in order to change video surface size (and aspect ratio)
	@Override
	public final void onVideoSizeChanged() {
		LogUtil.logVerbose("VideoFragment", "onVideoSizeChanged");
		setVideoLayoutParams(zoomMode);
	}

	/**
	 * Shows or hides the loading indicators.
	 * 
	 * @param visible
	 *            Determines whether the loading indicators are shown or hidden
	 */
	private void setLoadingVisible(final boolean visible) {
		// The double-tap hint is shown only on phones, never on tablets.
		if (loadingSpinner != null) {
			if (visible) {
				// Set the visibility of the loading cogwheels
				loadingSpinner.setVisibility(View.VISIBLE);
				// Set the visibility of the buffering/connecting text
				connectingText.setVisibility(View.VISIBLE);
				// For handset phones, we display buffering hint that can
				// set movie mode via double tap gesture
				if (!DeviceUtils.isTablet(appContext)) {
					bufferingHintText.setVisibility(View.VISIBLE);
				}
			} else {
				// Set the visibility of the loading cogwheels
				loadingSpinner.setVisibility(View.GONE);
				// Set the visibility of the buffering/connecting text
				connectingText.setVisibility(View.GONE);
				// For Tablet, we don't need to display buffering hint
				if (!DeviceUtils.isTablet(appContext)) {
					bufferingHintText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Stops the player and remembers the current channel so the player can be recreated later.
	 */
	public final void onPlayerSuspend() {
		this.pendingRestart = true;

		if (this.player != null) {
			// Record the current channel
			this.lastChannelId = player.getChannelId();
			// Same rule as on resume: a player in ERROR is left as it is.
			if (this.player.getState() != PlayerState.ERROR) {
				// Stop first in order to land on the NULL state
				this.player.setState(PlayerState.STOPPING);
				this.player.setState(PlayerState.NULL);
			}
		}
	}

	/**
	 * Recreates the player if it was suspended and switches it back to the CONNECTING state.
	 */
	public final void onPlayerResume() {
		// If the player was suspended, recreate it on the last channel or part
		if (this.pendingRestart) {
			// The old player is released before the new one is built from the saved extras. TVOD
			// restores the part, live restores the channel, and the stereo preference is applied
			// again.
			this.player.release();
			this.player = new VideoFlow(appContext, this.surfaceView, this.intentExtras, this);
			if (resourceType == 1) {
				this.player.setPartIndex(this.currentPart);
			} else {
				this.player.setChannelId(this.lastChannelId);
			}
			this.setStereoRequested(this.stereoRequested);
			this.pendingRestart = false;
		}

		if (this.player != null) {
			// A player in ERROR is not reconnected, so the error screen stays.
			if (this.player.getState() != PlayerState.ERROR) {
				this.player.setState(PlayerState.CONNECTING);
			}
		}
	}

	/**
	 * Called when a channel is selected in the carousel (or a part for TVOD).
	 */
	@Override
	public final void onChannelSelected(final int chaineId, final String channelName) {
		// Restart bearer tracking upon changing the channel
		WifiNetworkHandler.getInstance().startBearerTracking();

		// Updates channel name, on top of screen
		this.playbackHeaderText.setText(channelName);

		String receiverId = Integer.toString(chaineId);

		this.lastChannelId = this.player.getChannelId();

		if (resourceType == 0) {
			// Selecting the channel already playing does nothing.
			if (!receiverId.equals(this.lastChannelId)) {
				this.videoErrorTextHideable.setVisibility(View.GONE);

				// The hidden left button needs to be reset as well at
				// channel switch
				this.errorLeftButton.setVisibility(View.GONE);

				// An unsubscribed channel that is not excluded returns result 4 with the
				// subscription intent. A subscribed but parent-controlled channel returns result
				// 11.
				if (!this.overlayDialogs.isChannelSubscribed(chaineId)
						&& !AppPreferences.getInstance().isExcludedProgram((long) chaineId)) {
					OTVPApplication.getInstance().setLastChannelName(chaineId + "");

					Intent intent = new Intent();
					intent.setClassName(this.appContext, "com.orange.otvp.SubscriptionIntent");
					intent.putExtra("chaineId", receiverId);
					activity.setResult(4, intent);
					activity.finish();
				} else if (isParentControlled(receiverId)) {
					// Proceed to parent control logic only if target channel is subscribed
					Intent intent = new Intent();
					intent.setClassName(this.appContext, "com.orange.otvp.ParentControlActivity");
					intent.putExtra("chaineId", receiverId);
					activity.setResult(11, intent);
					activity.finish();
				} else {
					// Adult content warning only for users who are not subscribed
					if (AppPreferences.getInstance().isAdultContentWarningEnabled()
							&& !OTVPApplication.getInstance().isSubscribed()) {
						player.clearButtonData();
					}

					this.player.setChannelId(receiverId);
					// The pass and stream-button addresses belonged to the previous channel
					this.player.passSubscribeUrl = null;
					this.player.clearButtonData();

					String programId = getActivity().getIntent().getExtras().getString("origin_screen");
					StatEnabler.getInstance().logEvent("access_to_live_video", receiverId, programId);

					// NULL before CONNECTING restarts the stream on the new channel.
					this.player.setState(PlayerState.NULL);
					this.player.setState(PlayerState.CONNECTING);
					this.updateEpgBlock();
					scrollEpgToTop();
				}
			}
		} else {
			// For TVOD the id passed in is used as the part number. Only CONNECTING is set here,
			// with no NULL first.
			this.currentPart = chaineId;
			this.player.setPartIndex(this.currentPart);
			this.player.setState(PlayerState.CONNECTING);
			this.updateTvodDuration();
		}
	}

	/**
	 * Check if target channel is parent controlled
	 * 
	 * @param carouselId
	 *            Channel id
	 * @return true if target channel is parent controlled
	 */
	private boolean isParentControlled(String carouselId) {
		int targetChannelId;
		boolean isControlled = false;
		// A non-numeric id gives false, and so does a missing database.
		try {
			targetChannelId = Integer.parseInt(carouselId);
		} catch (NumberFormatException e) {
			LogUtil.logException(e);
			return isControlled;
		}

		if (this.epgDatabase != null) {
			// Read the channel level
			String channelLevel = this.epgDatabase.getChannelLevel(targetChannelId);

			if (AppPreferences.getInstance().isParentControlEnabled()
					|| AppPreferences.getInstance().isBroadcastRightsMessageEnabled()) {
				// When parent control or the broadcast-rights message is on, any of these level
				// strings blocks the channel. Otherwise only level "4" blocks it, and only while
				// the adult-content warning is enabled.
				if (channelLevel.equals("X1") || channelLevel.equals("X0") || channelLevel.equals("X0")
						|| channelLevel.equals("X2")) {
					isControlled = true;
				}
			} else {
				// Adult content warning blocks only Adult channels (channel with level 4)
				if (AppPreferences.getInstance().isAdultContentWarningEnabled() && channelLevel.contentEquals("4")) {
					isControlled = true;
				}
			}
		}

		return isControlled;
	}

	/**
	 * Scrolls the EPG description back to the top.
	 */
	private void scrollEpgToTop() {
		if (this.epgDescriptionText != null) {
			this.epgDescriptionText.scrollTo(0, 0);
		}
	}

	/**
	 * Switches between movie and normal display mode
	 * 
	 * @param enabled
	 *            Whether movie mode is enabled
	 */
	protected final void setMovieMode(final boolean enabled) {
		if (enabled) {
			this.setDisplayMode(ScaleMode.MOVIE);
		} else {
			this.setDisplayMode(ScaleMode.NORMAL);
		}
	}

	protected final boolean isPlaybackState() {
		return player != null && player.getState() == PlayerState.PLAYBACK;
	}

	protected final ScaleMode getDisplayMode() {
		return this.displayMode;
	}

	protected final LayoutMode getOverlayState() {
		return this.overlayState;
	}

	protected final boolean isSwitchingToTvod() {
		return this.switchingToTvod;
	}

	protected final Boolean isFourByThreeDisplay() {
		// Checks whether the display has a 4:3 aspect ratio
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// Exact float equality: a 1024x768 display gives true, 1280x800 gives false.
		if (Float.compare((float) wm.getDefaultDisplay().getWidth() / (float) wm.getDefaultDisplay().getHeight(),
				GENERIC_ASPECT_RATIO) == 0) {
			return true;
		}

		return false;
	}

	protected final Boolean isVideoAspectMatching() {
		// Compare the display aspect ratio with the video aspect ratio
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// Exact comparison of the display ratio with the video ratio, as in isFourByThreeDisplay.
		float vidScale = (float) this.player.getVideoWidth() / (float) this.player.getVideoHeight();
		if (Float.compare((float) wm.getDefaultDisplay().getWidth() / (float) wm.getDefaultDisplay().getHeight(),
				vidScale) == 0) {
			return true;
		}
		return false;
	}

	protected final int getResourceType() {
		return this.resourceType;
	}

	protected final void showSettingsDialog() {
		this.overlayDialogs.requestShowDialog();
	}

	/**
	 * Mutes or unmutes the music stream. The tracking preference keeps the choice for onResume,
	 * releasePlayer and the options menu.
	 */
	protected final void setAudioMuted(final Boolean muted) {
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamMute(AudioManager.STREAM_MUSIC, muted.booleanValue());
		AppPreferences.getInstance().setTracking(muted.booleanValue());
	}

	/**
	 * Gets the stereo view method of the surface.
	 * 
	 * @return Reference to the stereo view method
	 * @throws NoSuchMethodException
	 *             when the surface doesn't provide this method
	 */
	protected final Method getStereoViewMethod() throws NoSuchMethodException {
		Class<?>[] theArguments = new Class[] { Boolean.TYPE };
		return surfaceView.getClass().getMethod("setStereoView", theArguments);
	}

	protected final void setStereoRequested(final boolean enable) {
		this.stereoRequested = enable;
		if (this.player != null) {
			this.player.setStereoMode(this.stereoRequested);
		}
	}

	protected final Dialog createDialog(final int id) {
		// null until onActivityCreated creates the helper, and on its early exits for no network
		// or no extras.
		if (this.overlayDialogs != null) {
			return this.overlayDialogs.createDialog(id);
		} else {
			return null;
		}
	}

	// Called when a channel gets the focus in the carousel
	@Override
	public final void onChannelFocused(final int position) {
		LogUtil.logVerbose("VideoFragment", "onChannelFocused");
		// Scroll back to the top
		scrollEpgToTop();

		// The position is used as the channel id. The field is static, so every instance sees the
		// same focused channel.
		visibleChannelId = Integer.toString(position);

		// Update the EPG for the focused channel
		this.updateEpgBlock();
	}

	@Override
	public final void onClick(final View view) {
		// The left error button hides the error and tries to reconnect. A TunnelInitException is
		// only logged, and the exit event is sent either way.
		if (view.equals(this.errorLeftButton)) {
			this.videoErrorTextHideable.setVisibility(View.GONE);
			this.errorLeftButton.setVisibility(View.GONE);

			// Try to reconnect
			try {
				WifiNetworkHandler.getInstance().reconnect(appContext);
			} catch (TunnelInitException e) {
				LogUtil.logException(e);
			}
			EventHandler.getInstance().sendRestartStartup();
		} else if (view.equals(this.errorRightButton)) {
			// Nothing to do now
		}
	}

	/**
	 * Runs the periodic task on the UI thread.
	 */
	@Override
	public final void call() {
		// Moves the periodic work to the UI thread through runOnUiThread, so view changes run
		// there whichever thread calls this.
		activity.runOnUiThread(new DelayedStartRunnable(this));
	}

	@Override
	public final void onSurfaceReady(final SurfaceView surface) {
		// Later layout and background changes apply to this surface.
		this.surfaceView = surface;
	}

	/**
	 * Passes the given value to the channel carousel's selection
	 * 
	 * @param category
	 *            Value passed to the carousel
	 */
	public final void switchToChannel(String category) {
		// TVOD has no carousel: as for a parent-controlled channel, result 11 has the main screen
		// launch the channel.
		if (resourceType == 1) {
			Intent intent = new Intent();
			intent.putExtra("chaineId", category);
			activity.setResult(11, intent);
			activity.finish();
			return;
		}
		((ChannelCarousel) this.channelCarousel).selectChannel(category);
	}

	/**
	 * The 4:3 ratio compared exactly in isFourByThreeDisplay.
	 */
	protected static final float GENERIC_ASPECT_RATIO = 4f / 3f;

}
