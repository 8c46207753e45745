/*
 * Holds the theme list view. On attach it finds that child and sets a click listener on it.
 * openFilteredGrid sends the current theme under the "theme" key to open the filtered grid screen,
 * and detaching turns off the loading indicator.
 */
package com.orange.otvp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.orange.owtves.R;

public class TVPacksContainer extends RelativeLayout {
	TVGuideThemeListView themeListView;
	/**
	 * Starts as an empty string, so the filtered grid gets "" if no theme has been set.
	 */
	String theme = "";
	private final AdapterView.OnItemClickListener itemClickListener = new PackItemClickListener(this);
	
	// shows the filtered grid for the selected theme
	static void openFilteredGrid(TVPacksContainer container){
		Bundle bundle = new Bundle();
		bundle.putString("theme", container.theme);
		EventHandler.getInstance().sendOpenScreen(Screen.FILTEREDGRID, bundle);
	}
	
	public TVPacksContainer(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public TVPacksContainer(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// The child with this id must be inside the inflated layout when the view is attached, or
		// the next line throws.
		themeListView = (TVGuideThemeListView)findViewById(R.id.tvguide_theme_list_view);
		themeListView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		// The indicator is turned off before the base detach runs.
		EventHandler.getInstance().sendLoading(false);
		super.onDetachedFromWindow();
	}
}
