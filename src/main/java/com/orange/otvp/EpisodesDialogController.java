package com.orange.otvp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.orange.otvp.pointerDialog.PointerDialog;
import com.orange.otvp.pointerDialog.PointerSide;
import com.orange.owtves.R;

import java.util.Arrays;

/**
 * An episode dialog is a pointer dialog.
 * It displays the list of episodes related to a given program id.
 */
public final class EpisodesDialogController implements ResultListener, TaskCallback {


	/**
	 * Opaque white by default. It is replaced by the configured color for custom channels and
	 * passed to PointerDialog only by showAnchoredDialog.
	 */
	private int backgroundColor = 0xFFFFFFFF;

    /**
     * Dialog instance.
     */
    PointerDialog dialog = null;

    /**
     * Episodes list view.
     */
    private TVODEpisodesListView episodesList;

    /**
     * Current program id.
     */
    int programId;

    /**
     * Current channel id.
     */
    int channelId;

    /**
     * Current episode list adapter.
     */
    ChannelItemView adapter;

    /**
     * Reference to the context.
     */
    private Context context;
    
    /**
     * Program name read from the database.
     */
	private String programName;

	/**
	 * Current title color, also used for the list divider.
	 */
	private int titleColor;
	
	/**
	 * Loading layout
	 */
	View loadingLayout;

	/**
	 * Channel image URL read from the database.
	 */
	private String channelName;
	
    /**
     * Dialog cancel listener.
     */
	private DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this);
	
	/**
	 * Content view of the dialog.
	 */
	View contentView;

	/**
     * Episode item click handling.
     */
	private final AdapterView.OnItemClickListener itemClickListener = new EpisodeClickListener(this);
	
	
	/**
	 * Handler used to post UI updates.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Handle background style (gradient or solid color) 
	 */
	private BackgroundStyle backgroundStyle;
	
	/** Refresh timer. */
	ScheduledTask refreshTimer;

    /**
     * Constructor setting the context.
     *
     * @param appContext the context
     * @param channelId the current channel identifier
     * @param programId the program identifier
     */
	public EpisodesDialogController(final Context appContext, final int channelId, final int programId) {
		// All database reads happen here, synchronously on the calling thread, and the database is
		// closed before returning. The Handler field binds to this thread's Looper, so build the
		// controller on a thread that has one; posted UI updates run there.
		context = appContext;
		this.channelId = channelId;
		this.programId = programId;
				
		// Open the database (synchronously)
		final TvDatabase db = new TvDatabase(context);
		db.openDatabase("epgdatabase.db");
		// Get the current title color 
		this.titleColor = db.getTvodChannelColorInt(this.channelId);
		// Save current headerChannelImage  
		this.channelName = db.getTvodChannelImageUrl(this.channelId, true);
		// Save current programName (title) 
		this.programName = db.getTvodProgramTitle(this.programId);
		
		backgroundStyle = BackgroundStyle.GRADIENT;
		
		String [] customChannels = context.getResources().getStringArray(R.array.tvod_custom_channels);
		// tvod_custom_background_colors is indexed by position in tvod_custom_channels. Both
		// arrays must stay aligned, and the color array must be at least as long. A malformed
		// color makes Color.parseColor throw out of the constructor.
		if (Arrays.asList(customChannels).contains(String.valueOf(this.channelId))) {
			backgroundStyle = BackgroundStyle.SOLID;
			String[] backgroundColorResources = context.getResources().getStringArray(R.array.tvod_custom_background_colors);
			backgroundColor = Color.parseColor(backgroundColorResources[Arrays.asList(customChannels).indexOf(String.valueOf(this.channelId))]);
		}
		
		db.closeDatabase();	
	}
	
	/**
	 * Create a view which will be displayed in the dialog.
	 *
	 * @return a view to be embedded in a dialog box
	 */
	private View createContentView() {
        // Inflate the layout for this dialog
        final View view = LayoutInflater.from(context).inflate(
				R.layout.otvp_tvod_episode_list, null);

        // Set header background color (ALWAYS)
        final GradientDrawable backgroundDrawable = (GradientDrawable)
                view.findViewById(R.id.title_background).getBackground();

        // Alpha of the title background
        final int titleBackgroundAlpha = context.getResources().getInteger(
                R.integer.tvod_title_alpha) << 24;

        // The integer resource supplies the alpha byte (0-255) and titleColor supplies the RGB.
        // Alpha 128 with titleColor 0xFF336699 gives 0x80336699. Values above 255 lose their high
        // bits in the shift.
        backgroundDrawable.setColor(titleBackgroundAlpha | (titleColor & 0x00FFFFFF));

        final GradientDrawable programBackgroundDrawable =
                (GradientDrawable) view.findViewById(R.id.bottom_background).getBackground();


        // Only tablets use the custom solid color; every other case gets opaque white.
        if (DeviceUtils.isTablet(context) && (backgroundStyle == BackgroundStyle.SOLID)) {

		    programBackgroundDrawable.setColor(backgroundColor);
        }
        else {
            programBackgroundDrawable.setColor(0xFFFFFFFF);
        }
		
		// Set loading popup font color according to the current channel 
		if (DeviceUtils.isTablet(context)) {
			String [] customChannels = context.getResources().getStringArray(R.array.tvod_custom_channels);
			TextView loadingText = (TextView) view.findViewById(R.id.loading_wait_text);
			// tvod_custom_waiting_font_colors follows the same index pairing with
			// tvod_custom_channels as the constructor.
			if (Arrays.asList(customChannels).contains(String.valueOf(this.channelId))) {
				String[] fontColorResources = context.getResources().getStringArray(R.array.tvod_custom_waiting_font_colors);
				loadingText.setTextColor(Color.parseColor(fontColorResources[Arrays.asList(customChannels).indexOf(String.valueOf(this.channelId))]));
			} else {
				loadingText.setTextColor(Color.BLACK);
			}
		}
		
		final TVODEpisodesListView listView = (TVODEpisodesListView) view.findViewById(R.id.tvod_list_view);
		// loadingLayout is set here, and the loading and result runnables read it later.
		loadingLayout = view.findViewById(R.id.loading_wait_item_layout);

		// Set list Vertical Divider colour according to titleColour  
		listView.setDividerColor(this.titleColor);
			
		listView.setOnItemClickListener(itemClickListener);
		// Set program title name
		((TextView) view.findViewById(R.id.tvod_program_name)).setText(programName);
		return view;
	}

    /**
     * Display the episode dialog related to a channel and a program, located to a given coordinate.
     *
     * @param side the pointer side
     * @param posX pointer position
     * @param posY pointer position
     */
	public void showDialog(final PointerSide side, final int posX, final int posY) {
		// createContentView must run first, because it provides the list view and loadingLayout
		// used below.
		contentView = createContentView();
		this.adapter = new TvodEpisodeAdapter(context, programId);
		// call() sends the adapter's program id on every timer tick.
		this.adapter.setProgramId(programId);
		this.adapter.setTitleColor(titleColor);

		episodesList = (TVODEpisodesListView) contentView
				.findViewById(R.id.tvod_list_view);
		episodesList.setEpisodesAdapter(adapter);

		// Update layout content
		if (contentView instanceof ViewGroup) {
			ViewGroup contentGroup = (ViewGroup) contentView;
			contentGroup.requestLayout();
			contentGroup.invalidate();
		}

		// The loading runnable is posted after show(), so it runs on a later Handler pass once the
		// dialog is up.
		dialog = new PointerDialog(context, side, contentView, posX, posY);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		// Display the UI loading
		handler.post(new ShowLoadingRunnable(this));

		// Schedule update task every minute
		refreshTimer = new ScheduledTask();
		// 1 * 60 * 1000 = 60000 ms between runs. This controller is the callback, so call()
		// repeats until a cancel or an episode click stops the timer.
		refreshTimer.schedulePeriodic(this, 0, 1 * 60 * 1000);
	}

    /**
     * Display the episode dialog related to a channel and a program, anchored to a view.
     *
     * @param side the pointer side
     * @param posX pointer position
     * @param posY pointer position
     * @param viewStartX view start horizontal
     * @param viewStartY view start
     * @param viewWidth view width
     * @param viewHeight view height
     */
	public void showAnchoredDialog(final PointerSide side, final int posX,
			final int posY, final int viewStartX, final int viewStartY,
			final int viewWidth, final int viewHeight) {
		contentView = createContentView();
		this.adapter = new TvodEpisodeAdapter(context, programId);
		this.adapter.setProgramId(programId);
		this.adapter.setTitleColor(titleColor);

		episodesList = (TVODEpisodesListView) contentView
				.findViewById(R.id.tvod_list_view);
		episodesList.setEpisodesAdapter(adapter);

		// Update layout content
		if (contentView instanceof ViewGroup) {
			ViewGroup contentGroup = (ViewGroup) contentView;
			contentGroup.requestLayout();
			contentGroup.invalidate();
		}
		// Unlike showDialog, this variant also passes backgroundColor to the dialog.
		dialog = new PointerDialog(context, side, contentView, posX, posY,
				viewStartX, viewStartY, viewWidth, viewHeight, backgroundColor);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();

		// Display the UI loading
		handler.post(new ShowLoadingAtRunnable(this));

		// Schedule update task every minute
		refreshTimer = new ScheduledTask();
		refreshTimer.schedulePeriodic(this, 0, 1 * 60 * 1000);
	}

	@Override
	public void onResult(int errorState, Bundle errorParams) {
		// Error states 0 and 15 both show the episodes; any other value shows the error layout.
		// Either outcome is posted to the Handler's thread.
		if ((errorState == 0)
				|| (errorState == 15)) {
			handler.post(new ShowEpisodesRunnable(this));
		} else {
			// Display error
			handler.post(new ShowEpisodeErrorRunnable(this));
		}
	}

	@Override
	public void onError(int line) {
		
	}

	@Override
	public void call() {
		
		// Before a show method runs there is no adapter, so a tick does nothing.
		if ((this.adapter != null)  ) {
			EventHandler.getInstance().requestVodDetail(
					this.adapter.getProgramId(), this);
		}
	}
}
