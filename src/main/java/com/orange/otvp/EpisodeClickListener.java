/*
 * Handles a tap on an episode row. Only rows tagged with a TvodEpisodeTag act. They store the
 * episode id in the application, close the dialog and ask EventHandler to launch the video for the
 * controller's program and channel.
 */
package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

final class EpisodeClickListener implements AdapterView.OnItemClickListener {
    final EpisodesDialogController owner;

    EpisodeClickListener(final EpisodesDialogController o) {
        super();
        owner = o;
    }

    @Override
	public final void onItemClick(final AdapterView<?> arg0, 
			final View view, final int arg2, final long id) {
		if ((view.getTag() != null) && (view.getTag() instanceof TvodEpisodeTag)) {
				final TvodEpisodeTag tag = (TvodEpisodeTag) view.getTag();
				OTVPApplication.getInstance().setTvodEpisodeId(tag.episodeId);
				// Close dialog
				if (owner.dialog != null) {	
					// The timer is cancelled before dismissing so that no further detail requests
					// are sent for a closed dialog.
					owner.refreshTimer.cancel();
					owner.dialog.dismiss();
				}
				// Start application of the filter
				EventHandler.getInstance().sendLaunchTvodVideo(
						tag.title, owner.programId, owner.channelId);
		}
	}
}
