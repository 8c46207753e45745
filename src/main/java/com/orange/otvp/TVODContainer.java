package com.orange.otvp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.otvp.pointerDialog.PointerSide;
import com.orange.owtves.R;

import java.util.Arrays;

/**
 * TVOD screen container. State 0 shows the channel chooser, 1 shows the program list of channelId
 * and 3 shows its legal mentions.
 */
public class TVODContainer extends LinearLayout implements ResultListener, ChannelSelectionListener {

	private int currentState;
	private TVODCarousel channelCarousel;
	private ChannelListAdapter channelAdapter;
	private ProgramTableAdapter programAdapter;
	private int currentIndex;
	private SelectionListener listView;
	View programLayout;
	View programsContainer;
	View legalMentionsContainer;
	TextView legalesTextView;
	TextView legalesFooterView;
	Context context;
	/**
	 * -1 means no channel is selected. selectedProgramId uses the same convention.
	 */
	int channelId = -1;
	int selectedProgramId = -1;

	private final AdapterView.OnItemClickListener itemClickListener = new ContainerItemClickListener(this);

	public TVODContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Shows the legal mentions of the current channel
	 */
	final void showLegalMentions() {
		// This uses the current channelId, so a channel must be loaded before it is called.
		LogoImageView channelLogo = (LogoImageView) legalMentionsContainer.findViewById(R.id.tvod_banner_channel_logo);
		channelLogo.setFixedSize();
		channelLogo.setScaleType(ImageView.ScaleType.CENTER);
		channelLogo.loadImage(false, getChannelTitle(channelId), false);
		channelLogo.setVisibility(View.VISIBLE);

		TvDatabase dbHandler = new TvDatabase(getContext());
		dbHandler.openDatabase("epgdatabase.db");
		ProgramInfo programInfo = TvDatabase.getLegalMention(channelId);
		dbHandler.closeDatabase();

		if (programInfo != null) {
			legalesTextView.setText(programInfo.getLegalText());
			legalesFooterView.setText(programInfo.getFooterText());
			//Show the footer text in bold
			Spannable text = (Spannable) legalesFooterView.getText();
			// The cast holds only when the footer view stores its text as a Spannable.
			text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			legalesFooterView.setOnTouchListener(new LinkTouchListener(this, programInfo));
		} else {
			legalesTextView.setText("");
			legalesFooterView.setText("");
		}

		TextView subtitleBar = (TextView) legalMentionsContainer.findViewById(R.id.tvod_subtitle_bar);
		// getChannelIndex returns the channel color as an int, not a position.
		subtitleBar.setBackgroundColor(getChannelIndex(channelId));
		subtitleBar.setText(R.string.str_rwd_legal_mentions);
		subtitleBar.setVisibility(View.VISIBLE);
		setViewState(3);
	}

	/**
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// These lookups happen on attach, so reloadChannel, loadChannel and setViewState must not
		// run before it.
		programsContainer = findViewById(R.id.tvod_programs_container);
		programLayout = programsContainer.findViewById(R.id.tvod_program_layout);
		listView = (SelectionListener)programsContainer.findViewById(R.id.tvod_list_view);
		((AdapterView<?>)listView).setOnItemClickListener(itemClickListener);

		// On tablets, the ratio adapter is used with no header. Phones add a non-selectable banner
		// header above the programs.
		if (DeviceUtils.isTablet(getContext())) {
			programAdapter = new RatioProgramAdapter(getContext());
		} else {
			programAdapter = new ProgramTableAdapter(getContext());
			View header = LayoutInflater.from(getContext()).inflate(R.layout.item_tvod_banner, null);
			((ListView)listView).addHeaderView(header, null, false);
		}
		((AdapterView)listView).setAdapter(programAdapter);

		legalMentionsContainer = findViewById(R.id.tvod_program_vod_legal_mentions_container);
		legalesTextView = (TextView) findViewById(R.id.tvod_legales_textview);
		legalesFooterView = (TextView) findViewById(R.id.tvod_legales_textview_footer);
		
		channelAdapter = new ChannelListAdapter(getContext());
                
        channelCarousel = (TVODCarousel) findViewById(R.id.channel_icon_list);
        channelCarousel.setVisibility(View.GONE);
        channelCarousel.setBackgroundResource(R.drawable.otvp_tvod_carousel_background_gradient);
        channelCarousel.attachAdapter(channelAdapter);
        channelCarousel.setClickListener(this);
        
        // The same view id holds a grid on tablets and a list on phones. Both share channelAdapter
        // and report back through onChannelSelected.
        if (DeviceUtils.isTablet(context)) {
        	TVODChannelGridView channelChooser = (TVODChannelGridView) findViewById(R.id.tvod_channel_list_view);
        	channelChooser.setAdapter(channelAdapter);
        	channelChooser.setClickListener(this);
        } else {
        	TVODChannelListView channelListChooser = (TVODChannelListView) findViewById(R.id.tvod_channel_list_view);
        	channelListChooser.setAdapter(channelAdapter);
        	channelListChooser.setClickListener(this);
        }
        
        if (AppPreferences.getInstance().isUnlimitedChannelIndicator()) {
        	findViewById(R.id.header_unlimited_channels).setVisibility(VISIBLE);
        } else {
        	findViewById(R.id.header_unlimited_channels).setVisibility(GONE);
        }

		// Unless this is disabled, the container registers for results and raises the flag, and
		// the channel loads only after onResult. Otherwise the channel loads now.
		if ( !AppPreferences.getInstance().isUseWithoutSubscriptionDisabled()){
			EventHandler.getInstance().requestVodCatalog(this);
			EventHandler.getInstance().sendLoading(true);
			
		} else {
			reloadChannel();
		}
	}
    
	/**
	 * Reloads channel list and selects current or default one
	 */
	final void reloadChannel() {
		channelAdapter.reload();
		
		// Later assignments win: after a return from video the stored catch-up channel id overrides
		// the one the live player requested, and otherwise channelId stays -1.
		channelId = -1;
		if (OTVPApplication.getInstance().isTvodFromLivePlayer()) {
			channelId = OTVPApplication.getInstance().getTvodRequestedChannelId();
		}
		
		if (OTVPApplication.getInstance().isReturnedFromVideo()) {
			channelId = OTVPApplication.getInstance().getTvodChannelId();
		}

		// The value is stored even when it is -1, which clears any previous selection.
		OTVPApplication.getInstance().setTvodChannelId(channelId);
		
		if (channelId != -1) {
			loadChannel(channelId);
		} else {
			setViewState(0);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
        // The requested channel id is reset, so a later reloadChannel from the live player does not
        // pick up this channel again.
        OTVPApplication.getInstance().setTvodRequestedChannelId(-1);

        EventHandler.getInstance().sendLoading(false);

        super.onDetachedFromWindow();
	}

	public final void restoreState(Bundle state) {
		//Check if current state should be restored
		if (state != null) {
			// getInt returns 0 when the key is missing, and 0 means there is nothing to restore.
			int channelValue = state.getInt("tvod_channel_id");
			if (channelValue != 0) {
				TvDatabase dbHandler = new TvDatabase(getContext());
				dbHandler.openDatabase("epgdatabase.db");
				
				Cursor cursor = TvDatabase.getTvodChannelByIntId(channelValue);
				dbHandler.closeDatabase();
				
				// The channel is restored only if the id is still found in the TVOD channel table.
				boolean found = cursor != null && cursor.getCount() > 0;
				if (cursor != null) {
					cursor.close();
				}
				if (found) {
					channelId = channelValue;
					OTVPApplication.getInstance().setTvodChannelId(channelId);

					// loadChannel selects the channel in channelAdapter through its group id.
					loadChannel(channelId);
				}
			}
		}
	}
	
	/**
	 * Load program for a given channel
	 *
	 * @param channelId intId of channel to load
	 */
	private void loadChannel(int channelId) {
		this.channelId = channelId;
		// currentIndex holds the channel color, which is passed on as the divider color.
		currentIndex = getChannelIndex(channelId);
		channelAdapter.setGroupId(channelId);
		channelAdapter.reload();

		programAdapter.loadChannelState(channelId);
		programAdapter.setTitleColor(currentIndex);
		//Update tvod_container ratio
		String ratio;
		TvDatabase mDbHandler = new TvDatabase(getContext());
		mDbHandler.openDatabase("epgdatabase.db");
		
		ratio = TvDatabase.getTvodChannelImageRatio(channelId);
		
		mDbHandler.closeDatabase();
		programAdapter.setAspectRatio(ratio);

		//Only in tablet mode
		if (programLayout != null && DeviceUtils.isTablet(context)) {
			//Set custom background color for listed channels
			String channelIds[] = context.getResources().getStringArray(R.array.tvod_custom_channels);
			// The two resource arrays are parallel, so backgrounds must have an entry at every
			// index of channelIds. An entry that is not a valid color makes Color.parseColor
			// throw.
			if (Arrays.asList(channelIds).contains(String.valueOf(channelId))) {
				String[] backgrounds = context.getResources().getStringArray(R.array.tvod_custom_background_colors);
				int color = Color.parseColor(backgrounds[Arrays.asList(channelIds).indexOf(String.valueOf(channelId))]);
				findViewById(R.id.tvod_programs_container).setBackgroundColor(color);
			} else {
				findViewById(R.id.tvod_programs_container).setBackgroundColor(Color.WHITE);
			}
			//Set gradient to channel's color
			programLayout.setBackgroundDrawable(createBackground(channelId));
			//reset scrolling position
			programLayout.scrollTo(0, 0);
		}
		
		//Update rows dividers
		String legalTitle = null;
		String legalMention = null;
		
		SelectionListener listView = this.listView;
		String channelName = getChannelTitle(channelId);
		
		TvDatabase dbHandler = new TvDatabase(getContext());
		dbHandler.openDatabase("epgdatabase.db");
		
		ProgramInfo programInfo = TvDatabase.getLegalMention(channelId);
		dbHandler.closeDatabase();

		// A non-null title switches the program adapter to focused in onSelection.
		if (programInfo != null) {
			legalTitle = programInfo.getLegalText();
		}

		dbHandler = new TvDatabase(getContext());
		dbHandler.openDatabase("epgdatabase.db");
		programInfo = TvDatabase.getLegalMention(channelId);
		dbHandler.closeDatabase();

		// A non-empty legal text makes the list show or refresh its legal footer.
		if (programInfo != null) {
			legalMention = programInfo.getCopyright(); 
		}
		
		listView.onSelection(channelId, channelName, legalTitle, legalMention, currentIndex);

		//Update scroll position
		programAdapter.refresh();

		// A null selection is sent each time a channel is loaded.
		EventHandler.getInstance().sendTitle((String)null);
		
		setViewState(1);

		// The logged id is the field, which was set at the top of this method.
		StatEnabler.getInstance().logEvent("access_to_tvod", Integer.toString(this.channelId), 100);
	}

	/**
	 * Show the episode list dialog
	 *
	 * @param pId the parent program ID
	 * @param x the x position of the selected entry
	 * @param y the y position of the selected entry
	 */
	public final void showPointerDialog(int pId, int x, int y) {
		//Display pointer dialog
		selectedProgramId = pId;

		//1) Compute absolute dimension
		int dialogWidth = DeviceUtils.isTablet(getContext()) ? 400 : (int) (0.9f * getWidth());
		int dialogHeight = DeviceUtils.isTablet(getContext()) ? 400 : (int) (1f * getHeight());
		
		//2) Compute relative position
		//Compute side
		PointerSide pointerSide = PointerSide.NO_POINTER;
		if (DeviceUtils.isTablet(getContext())) {
			// The pointer goes on the right when x is at or past the middle. Example: with width
			// 800, x = 400 gives a right pointer. Phones get no pointer.
			if (x >= getWidth() / 2) {
				pointerSide = PointerSide.RIGHT_POINTER;
			} else {
				pointerSide = PointerSide.LEFT_POINTER;
			}
		}

		//Compute anchor coordinates
		int parentHeight = getRootView().getHeight();
		
		int anchorX = x + getLeft();
		int anchorY = y + getTop();

		//3) Build controller
		EpisodesDialogController dialog = new EpisodesDialogController(getContext(), channelId, selectedProgramId);

		if (DeviceUtils.isTablet(getContext())) {
			//4) Display dialog
			dialog.showAnchoredDialog(pointerSide, dialogWidth, dialogHeight, parentHeight, anchorX, anchorY, y);
		} else {
			dialog.showDialog(pointerSide, dialogWidth, dialogHeight);
		}
	}
	
	/**
	 * Update UI and storage based on user state 
	 *
	 * @param state UI state
	 */
	final void setViewState(int state) {
		// Only states 0, 1 and 3 change the layout. Any other value is recorded without changing
		// visibility.
		currentState = state;
		switch (state) {
		case 0: //no program loaded
			programsContainer.setVisibility(View.GONE);
			legalMentionsContainer.setVisibility(View.GONE);
			findViewById(R.id.header_unlimited_channels).setVisibility(View.VISIBLE);
			findViewById(R.id.tvod_channels_container).setVisibility(View.VISIBLE);
			channelCarousel.setVisibility(View.GONE);
			channelAdapter.setGroupId(-1);//clear channel selection
			channelAdapter.reload(); //refresh channel list
			break;
		case 1: //program card view
			programsContainer.setVisibility(View.VISIBLE);
			legalMentionsContainer.setVisibility(View.GONE);
			findViewById(R.id.header_unlimited_channels).setVisibility(View.VISIBLE);
			findViewById(R.id.tvod_channels_container).setVisibility(View.GONE);
			if (DeviceUtils.isTablet(context)) {
				channelCarousel.setVisibility(View.VISIBLE);
			} else {
				channelCarousel.setVisibility(View.GONE);
			}
			break;
		case 3: //legal mentions
			programsContainer.setVisibility(View.GONE);
			legalMentionsContainer.setVisibility(View.VISIBLE);
			findViewById(R.id.header_unlimited_channels).setVisibility(View.GONE);
			findViewById(R.id.tvod_channels_container).setVisibility(View.GONE);
			channelCarousel.setVisibility(View.GONE);
			break;
		default:; //do nothing
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Back steps from state 3 to 1 and from 1 to 0. State 0 passes it to the superclass.
		// Held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			switch (currentState) {
			case 1:
				setViewState(0);
				handled = true;
				break;
			case 3:
				setViewState(1);
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			// Enter and D-pad keys are consumed here, as in TVODCarousel.
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
				return true;
			}
			
			handled = super.onKeyDown(keyCode, event);
		}


		return handled;
	}
	
	/**
	 * Return the channel image URL for a given id
	 *
	 * @param id int id of channel to find
	 * @return channel image URL
	 */
	final String getChannelTitle(int id) {
		// Despite the name, this returns the channel image URL. Callers pass it to LogoImageView
		// as the image key.
		String chTitle = null;
		TvDatabase dbHandler = new TvDatabase(getContext());
		dbHandler.openDatabase("epgdatabase.db");
		
		chTitle = TvDatabase.getTvodChannelImageUrl(id, true);
		dbHandler.closeDatabase();
		
		return chTitle;
	}	
	
	/**
	 * Return the channel color for a given id
	 *
	 * @param id int id of channel to find
	 * @return channel color
	 */
	final int getChannelIndex(int id) {
		// The value is the channel color as an int, read from the database. The initial -1 is
		// overwritten.
		int index = -1;

		TvDatabase dbHandler = new TvDatabase(getContext());
		dbHandler.openDatabase("epgdatabase.db");
		
		index = dbHandler.getTvodChannelColorInt(id);
		dbHandler.closeDatabase();
		
		return index;
	}
    
    /* (non-Javadoc)
	 * @see com.orange.otvp.ChannelSelectionListener#onChannelSelected(int, java.lang.String)
	 */
	@Override
	public final void onChannelSelected(int channelId, String title) {
		// A user choice ends the live player's request, so reloadChannel stops using the channel id
		// it requested.
		OTVPApplication.getInstance().setTvodFromLivePlayer(false);
		this.channelId = channelId;

		loadChannel(channelId);
	}
	
	/* (non-Javadoc)
	 * @see com.orange.otvp.ChannelSelectionListener#onChannelFocused(int)
	 */
	@Override
	public final void onChannelFocused(int position) {
	}
	
	/*
     * (non-Javadoc)
     * @see com.orange.otvp.ResultListener#onError(int)
     */
    @Override
	public final void onError(int tag) {
	}

    /* (non-Javadoc)
     * @see com.orange.otvp.ResultListener#onResult(int, android.os.Bundle)
     */
	@Override
	public final void onResult(int tag, Bundle result) {
		// Tags 0 and 15 refresh the container and every other tag shows the error. Both are posted
		// to the UI thread.
		if (tag == 0 || tag == 15) {
			post(new RefreshContainerRunnable(this));
		} else {
			post(new ShowErrorRunnable(this));
		}
	}

	/**
	 * Creates gradient background depending on channel color
	 *
	 * @param channelId id of current channel
	 */
	private GradientDrawable createBackground(int channelId) {
		// This middle color is kept when the channel has no color or its color fails to parse.
		int previousColor = -3750202;

		String hexColor = "";

		//gradient at each end
		int baseColor = context.getResources().getColor(R.color.tvod_gradient_start);
						
		TvDatabase dbHandler = new TvDatabase(context);
		dbHandler.openDatabase("epgdatabase.db");
		hexColor = TvDatabase.getTvodChannelColor(channelId);
		dbHandler.closeDatabase();
		
		//Try to get color from channel cursor
		GradientDrawable bg;
		if (!TextUtils.isEmpty(hexColor)) {
			// The alpha byte 0x80 = 128 of 255 is prefixed. For example, "FF0000" gives
			// "#80FF0000". hexColor must be six hex digits, or parseColor throws and the fallback
			// is kept.
			String transp = "80"; //add 50% transparency by default
			String hex = "#" + transp + hexColor;
			try {
				previousColor = Color.parseColor(hex);
			} catch (Exception e) {}
			
			// The channel color sits between two base-color ends, from top to bottom.
			bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {baseColor, previousColor, baseColor});	
		} else {
			//Use base color for background
			bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {baseColor, previousColor, baseColor});						
		}
		
	    return bg;
	}
}
