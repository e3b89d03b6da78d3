/*
 * Holds a revision number and its modifications in one list that this object owns. Both
 * constructors and setModifications fill that list by copying the given entries into it, so later
 * changes to the caller's list do not reach it. A default instance starts at revision -1 with no
 * modifications.
 */
package com.fenrero.android.streamdata.internal.operation;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A revision and its collection of modifications.
 *
 * @see ModificationImpl
 */
public final class ChangeSetImpl implements ChangeSet {
    private int revision;
    private final List<Modification> modifications;

    public ChangeSetImpl() {
        modifications = new ArrayList<Modification>();
        revision = -1;
    }

    public ChangeSetImpl(int aRevision,
                         List<Modification> aModifications) {
        revision = aRevision;
        modifications = new ArrayList<Modification>();

        // A null list fails here with a NullPointerException from the precondition check.
        setModifications(aModifications);
    }

    @Override
    public final int getRevision() {
        return revision;
    }

    /**
     * Set the revision.
     *
     * @param aRevision the revision
     */
    public final void setRevision(int aRevision) {
        revision = aRevision;
    }

    @Override
    public final List<? extends Modification> getModifications() {
        // Returns the internal list itself rather than a copy, so removing entries through it
        // changes this change set.
        return modifications;
    }

    /**
     * Set the modifications.
     *
     * @param aModifications a non-null list of modifications
     */
    public final void setModifications(List<Modification> aModifications) {
        Preconditions.checkNotNull(aModifications,
                "aModifications must not be null");

        // Clearing first makes this a replacement of earlier modifications, not an append.
        modifications.clear();
        modifications.addAll(aModifications);
    }

    @Override
    public final String toString() {
        return "ChangeSetImpl ["
                + "revision=" + revision
                + ", modifications=" + modifications + "]";
    }
}
