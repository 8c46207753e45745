package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

import com.orange.owtves.R;

final class ContainerItemClickListener implements AdapterView.OnItemClickListener {
    final TVODContainer container;

    ContainerItemClickListener(final TVODContainer c) {
        super();
        container = c;
    }

    @Override
	public final void onItemClick(final AdapterView<?> arg0, final View view, final int arg2, final long id) {
		// The legal mentions row is matched by view id before any tag is checked.
		if (view.getId() == R.id.tvod_list_legales_layout) {
			// Clicked on the legal mentions
			container.showLegalMentions();	
		} else if (view.getTag() != null && view.getTag() instanceof ProgramTag) {
			final ProgramTag tag = (ProgramTag) view.getTag();
			OTVPApplication.getInstance().setTvodProgramId(tag.programId);
			OTVPApplication.getInstance().setTvodProgramTitle(tag.title);					
			container.selectedProgramId = tag.programId;

			// Only show a tooltip on tablet
			if (DeviceUtils.isTablet(container.context)) {
				// Calculate the middle of the item thumbnail background				
				View thumbnailBackground = view.findViewById(R.id.tvod_program_thumbnail);

				// Determine the anchor point from the middle of the thumbnail
				final int[] location = new int[2];
				// On tablets every program item must contain tvod_program_thumbnail, because its
				// location is read without a null check.
				thumbnailBackground.getLocationOnScreen(location);

				// The anchor x is the horizontal center of the thumbnail in screen coordinates.
				final int anchorStartX = location[0] + (thumbnailBackground.getWidth() / 2);
				int anchorY = 0;

				// Calculate the middle of the list in the container view, if the underlying
				// element is not fully displayed						
				final int[] listLocation = new int[2];
				container.programLayout.getLocationOnScreen(listLocation);
				// Screen y of the bottom edge of the program list.
				final int listBottom = listLocation[1] + container.programLayout.getHeight();

				// If the bottom of the thumbnail is below the bottom of the list, the
				// anchorY will be relocated 
				if ((location[1] + thumbnailBackground.getHeight()) > listBottom) {
					// When the thumbnail runs past the list bottom, the anchor is the middle of
					// its visible part. With top 900, height 200 and list bottom 1000, it is 900 +
					// 100 / 2 = 950.
					anchorY = (location[1] + ((listBottom - location[1]) / 2));
				} else {
					// Otherwise the anchor is the thumbnail center, e.g. 900 + 200 / 2 = 1000.
					anchorY = location[1] + thumbnailBackground.getHeight() / 2; 
				}

				container.showPointerDialog(tag.programId, anchorStartX, anchorY);
			} else {
				// Not tablet, do not consider anchor! 
				container.showPointerDialog(tag.programId, 0, 0);
			}
		}	
	}
}
