package com.fenrero.android.streamdata.internal.operation;

import java.util.List;

/**
 * A revision number together with the ordered modifications belonging to it.
 */
public interface ChangeSet {
    /**
     * Get the revision.
     *
     * @return the revision
     */
    int getRevision();

    /**
     * Get the modifications.
     *
     * @return a collection of the modifications
     */
    List<? extends Modification> getModifications();
}
