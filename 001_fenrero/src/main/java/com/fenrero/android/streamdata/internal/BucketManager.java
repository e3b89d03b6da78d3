/*
 * Looks up, creates, purges and closes buckets keyed by serializable values.
 */
package com.fenrero.android.streamdata.internal;

import java.io.Serializable;

interface BucketManager {

   Bucket getBucket(Serializable aKey);

   Bucket createBucket(Serializable aKey, String aBucketUuid);

   void close();

   void purge();

}
