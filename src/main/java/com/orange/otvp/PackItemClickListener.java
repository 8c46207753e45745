package com.orange.otvp;

import android.view.View;
import android.widget.AdapterView;

import com.orange.owtves.R;

/**
 * <p>Listener used to detect a click on an item in themes list.</p>
 */
final class PackItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Container of the list of themes.
     */
    final TVPacksContainer container;

    /**
     * Loads the item click listener.
     * 
     * @param parentContainer The list of themes.
     */
    PackItemClickListener(TVPacksContainer parentContainer) {
        container = parentContainer;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position,
            final long id) {
        int parentId = parent.getId();
        // theme is reset on every click, so clicks from any other list leave it empty.
        container.theme = "";
        switch (parentId) {
        case R.id.tvguide_theme_list_view:
            // The theme is set and the list hidden before openFilteredGrid. The same theme then
            // becomes the pending title, the selection event and the analytics label.
            container.theme = container.themeListView.getThemeName(position);
            container.themeListView.setVisibility(View.GONE);
            TVPacksContainer.openFilteredGrid(container);
            OTVPApplication.getInstance().setPendingTitle(container.theme);
            EventHandler.getInstance().sendTitle(container.theme);
            StatEnabler.getInstance().logEvent("access_to_tv_now", container.theme, 100);
            break;
        default:
            break;
        }
    }

}
