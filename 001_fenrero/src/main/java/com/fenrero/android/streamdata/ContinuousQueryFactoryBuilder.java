package com.fenrero.android.streamdata;

import android.content.Context;

import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.internal.InternalClientChannel;
import com.fenrero.android.streamdata.internal.ContinuousQueryFactoryImpl;

/**
 * The Class ContinuousQueryFactoryBuilder.
 *
 */
public final class ContinuousQueryFactoryBuilder {
	/**
	 * Builds an instance of {@link ContinuousQueryFactory} from an internal storage name and a
	 * {@link InternalClientChannel}, with a default maximum database size of 1 MB.
	 * 
	 * @param aDatabaseName the name of the database
	 * @param aContext the android context
	 * @param aClientChannel the client channel
	 * @return the continuous query factory
	 */
	public static ContinuousQueryFactory build(String aDatabaseName, Context aContext, ClientChannel aClientChannel) {
		// 1048576 bytes is 1 MB, the default maximum database size.
		return build(aDatabaseName, 1048576L, aContext, aClientChannel);
	}

	/**
	 * Builds an instance of {@link ContinuousQueryFactory} from an internal storage name, a maximum database size and
	 * a {@link InternalClientChannel}.
	 * 
	 * @param aDatabaseName the name of the database
	 * @param aDatabaseMaxSize the max size of the database, in bytes.
	 * @param aContext the android context
	 * @param aClientChannel the client channel
	 * @return the continuous query factory
	 */
	public static ContinuousQueryFactory build(String aDatabaseName, long aDatabaseMaxSize, Context aContext,
			ClientChannel aClientChannel) {
		// The cast requires the channel to also implement InternalClientChannel; any other
		// ClientChannel fails here with ClassCastException.
		return new ContinuousQueryFactoryImpl(aDatabaseName, aDatabaseMaxSize, aContext,
				(InternalClientChannel) aClientChannel);
	}
}
