package com.orange.otvp;

/**
 * <p>Task reloading the VOD programs list.</p>
 */
final class ProgramReloadTask implements Runnable {

    /**
     * The VOD programs list.
     */
    final ProgramTableAdapter adapter;

    /**
     * Loads the task.
     * 
     * @param programsAdapter List of VOD programs.
     */
    ProgramReloadTask(ProgramTableAdapter programsAdapter) {
        adapter = programsAdapter;
    }

    @Override
    public final void run() {
        if (adapter.database != null) {
            // The previous cursor is closed before being replaced, so only the newest query stays
            // open. Without a database nothing changes.
            if (adapter.cursor != null && !adapter.cursor.isClosed()) {
                adapter.cursor.close();
            }
            adapter.cursor = TvDatabase.getTvodPrograms(adapter.getChannelId());
            adapter.notifyDataSetChanged();
        }
    }
}
