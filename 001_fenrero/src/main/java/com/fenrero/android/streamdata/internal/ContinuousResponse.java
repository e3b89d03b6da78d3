package com.fenrero.android.streamdata.internal;

import com.google.common.base.Preconditions;
import com.fenrero.android.streamdata.internal.operation.ChangeSet;

/**
 * Represents the response from the server within a continuous query.
 * 
 * 
 */
public class ContinuousResponse {

	/** The identifier. */
	private Integer identifier;

	/** The bucket id. */
	private String bucketId;

	/** The change set. */
	private ChangeSet changeSet;

	/**
	 * Instantiates a new continuous response.
	 */
	public ContinuousResponse() {
		// No-argument form leaves all fields null, unlike the checked constructor.
		super();
	}

	/**
	 * Instantiates a new continuous response.
	 * 
	 * @param anIdentifier the identifier
	 * @param aBucketId the bucket id
	 * @param aChangeSet the change set
	 */
	public ContinuousResponse(int anIdentifier, String aBucketId, ChangeSet aChangeSet) {
		super();

		// Only the checked constructor enforces non-null values; the setters accept null.
		Preconditions.checkNotNull(aBucketId, "aBucketId cannot be null");
		Preconditions.checkNotNull(aChangeSet, "aChangeSet cannot be null");

		identifier = anIdentifier;
		bucketId = aBucketId;
		changeSet = aChangeSet;
	}

	/**
	 * Gets the identifier.
	 * 
	 * @return the identifier
	 */
	public Integer getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the identifier.
	 * 
	 * @param aIdentifier the new identifier
	 */
	public void setIdentifier(Integer aIdentifier) {
		identifier = aIdentifier;
	}

	/**
	 * Gets the bucket id.
	 * 
	 * @return the bucket id
	 */
	public String getBucketId() {
		return bucketId;
	}

	/**
	 * Sets the bucket id.
	 * 
	 * @param aBucketId the new bucket id
	 */
	public void setBucketId(String aBucketId) {
		bucketId = aBucketId;
	}

	/**
	 * Gets the change set.
	 * 
	 * @return the change set
	 */
	public ChangeSet getChangeSet() {
		return changeSet;
	}

	/**
	 * Sets the change set.
	 * 
	 * @param aChangeSet the new change set
	 */
	public void setChangeSet(ChangeSet aChangeSet) {
		changeSet = aChangeSet;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ContinuousResponse [identifier=" + identifier + ", bucketId=" + bucketId + ", changeSet=" + changeSet
				+ "]";
	}

}
