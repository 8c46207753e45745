/*
 * Puts a TVODContainer's programs area into error mode. The programs container is made visible,
 * the program layout is hidden and the error layout is shown. The global loading indicator is then
 * turned off through EventHandler.
 */
package com.orange.otvp;

import android.view.View;

import com.orange.owtves.R;

final class ShowErrorRunnable implements Runnable {
    final TVODContainer container;

    ShowErrorRunnable(final TVODContainer c) {
        super();
        container = c;
    }

    @Override
	public final void run() {
		container.programsContainer.setVisibility(View.VISIBLE);
		View programContent = container.programsContainer.findViewById(R.id.tvod_program_layout);
		// Either child may be missing from the container, so each one is changed only when found.
		if (programContent != null) {
			programContent.setVisibility(View.GONE);
		}
		programContent = container.programsContainer.findViewById(R.id.tvod_error_layout);
		if (programContent != null) {
			programContent.setVisibility(View.VISIBLE);
		}
		EventHandler.getInstance().sendLoading(false);
	}
}
