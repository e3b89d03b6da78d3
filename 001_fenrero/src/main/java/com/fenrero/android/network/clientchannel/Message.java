/*
 * Describes a message with a type name, content of type T, and delivery settings: time to live,
 * priority, delivery mode, correlation id and a guaranteed-delivery flag.
 */
package com.fenrero.android.network.clientchannel;

public interface Message<T> {

	String getType();

	void setType(String aType);

	T getContent();

	void setContent(T aContent);

	long getTtl();

	void setTtl(long aTtl);

	int getPriority();

	void setPriority(int aPriority);

	int getDeliveryMode();

	void setDeliveryMode(int aDeliveryMode);

	int getCorrelationId();

	void setCorrelationId(int aCorrelationId);

	boolean isGuaranteedDelivery();

	void setGuaranteedDelivery(boolean aGuarenteedDelivery);
	
}
