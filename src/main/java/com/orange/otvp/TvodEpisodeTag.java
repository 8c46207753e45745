package com.orange.otvp;

/**
 * <p>Item for the episodes list.</p>
 */
final class TvodEpisodeTag {

    /**
     * Title of the displayed episode in the item
     */
    String title;

    /**
     * Id of the displayed episode.
     */
    String episodeId;

}
