package com.orange.otvp;

/**
 * <p>Item for the programs list.</p>
 */
final class ProgramTag {

    /**
     * Title of the displayed programs in the item.
     */
    String title;

    /**
     * Id of the displayed program.
     */
    int programId;

    ProgramTag() {
        // A program id of -1 and an empty title mark a tag not yet filled from a row.
        programId = -1;
        title = "";
    }

}
