package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class CarouselItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final ChannelCarousel carousel;
	
	CarouselItemSelectedListener(ChannelCarousel carousel) {
		this.carousel = carousel;
	}
	
	
	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		// While ignoreSelection is set, the adapter's selection is updated, the views refreshed
		// and the flag cleared. The callback below fires in both cases.
		if (carousel.ignoreSelection)
		{
			
			carousel.adapter.setSelectedPosition(position);
			carousel.adapter.notifyDataSetChanged();
			carousel.ignoreSelection = false;
				
		}
		
		carousel.callback.onChannelFocused(
			carousel.adapter.getChannelId(position));
		
	}

	@Override
	public final void onNothingSelected(AdapterView parent)
	{
	}
	
}
