package uk.co.braratra.android.library.ui.helper;

import nz.co.meldavia.android.proguard.JSAKeepNames;

/**
 * Represents an item in the play queue.
 */
@JSAKeepNames
public abstract class SDIPlayQueueItem implements SDIPlayableItem {

    /**
     * A fixed serial id keeps serialized queue items readable after compatible class changes.
     */
    private static final long serialVersionUID = -4259082263618282714L;
}
