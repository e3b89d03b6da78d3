/*
 * Mutable holder implementing Message with plain getters and setters and no validation. Equality,
 * hashing and toString use only content and type, so two messages differing only in ttl, priority,
 * delivery mode, correlation id or delivery flag compare equal.
 */
package com.fenrero.android.network.clientchannel;

public final class MessageImpl<T> implements Message<T> {

    private String type;
    private T content;
    private long ttl;
    private int priority;
    private int deliveryMode;
    private int correlationId;
    private boolean guaranteedDelivery;

    /**
     * Leaves every field at its Java default: null type and content, zero ttl, priority, delivery
     * mode and correlation id, and guaranteed delivery false.
     */
    public MessageImpl() {

    }

    public MessageImpl(String aType, T aContent) {
        // Delegates with ttl 0 and guaranteed delivery true.
        this(aType, aContent, 0, true);
    }

    /**
     * Priority, delivery mode and correlation id are not set here and stay 0 until their setters
     * are called.
     */
    public MessageImpl(String aType, T aContent, long aTtl, boolean aGuaranteedDelivery) {
        type = aType;
        content = aContent;
        ttl = aTtl;
        guaranteedDelivery = aGuaranteedDelivery;
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public final T getContent() {
        return content;
    }

    @Override
    public final void setType(String aType) {
        type = aType;
    }

    @Override
    public final void setContent(T aContent) {
        content = aContent;
    }

    @Override
    public final long getTtl() {
        return ttl;
    }

    @Override
    public final void setTtl(long aTtl) {
        ttl = aTtl;
    }

    @Override
    public final int getPriority() {
        return priority;
    }

    @Override
    public final void setPriority(int aPriority) {
        priority = aPriority;
    }

    @Override
    public final int getDeliveryMode() {
        return deliveryMode;
    }

    @Override
    public final void setDeliveryMode(int aDeliveryMode) {
        deliveryMode = aDeliveryMode;
    }

    @Override
    public final int getCorrelationId() {
        return correlationId;
    }

    @Override
    public final void setCorrelationId(int aCorrelationId) {
        correlationId = aCorrelationId;
    }

    @Override
    public final boolean isGuaranteedDelivery() {
        return guaranteedDelivery;
    }

    @Override
    public final void setGuaranteedDelivery(boolean aGuarenteedDelivery) {
        guaranteedDelivery = aGuarenteedDelivery;
    }

    @Override
    public final String toString() {
        final StringBuilder theBuilder = new StringBuilder("MessageImpl [content=");

        theBuilder.append(content);
        theBuilder.append(", type=");
        theBuilder.append(type);
        theBuilder.append("]");

        return theBuilder.toString();
    }

    @Override
    public final int hashCode() {
        final int thePrime = 31;
        int theResult = 1;
        // With null content and null type the result is 31 * (31 * 1 + 0) + 0 = 961.
        theResult = thePrime * theResult + ((content == null) ? 0 : content.hashCode());
        theResult = thePrime * theResult + ((type == null) ? 0 : type.hashCode());

        return theResult;
    }

    @Override
    public final boolean equals(Object anObj) {
        if (this == anObj)
            return true;
        if (anObj == null)
            return false;
        // Compares exact classes rather than using instanceof, so other Message implementations
        // never equal a MessageImpl, even with the same content and type.
        if (getClass() != anObj.getClass())
            return false;
        // The type argument is erased at run time, so only field values are compared, whatever T
        // each message was declared with.
        MessageImpl<T> theOther = (MessageImpl<T>) anObj;
        if (content == null) {
            if (theOther.content != null)
                return false;
        } else if (!content.equals(theOther.content))
            return false;
        if (type == null) {
            if (theOther.type != null)
                return false;
        } else if (!type.equals(theOther.type))
            return false;

        return true;
    }

}
