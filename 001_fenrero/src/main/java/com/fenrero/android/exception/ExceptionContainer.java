/*
 * Holds an optional Integer code and an arbitrary content object in a mutable pair whose equality,
 * hash code and string form all derive from both fields. Either field may be null: the no-argument
 * constructor starts with both null, and the setters can replace them at any time.
 */
package com.fenrero.android.exception;

public class ExceptionContainer {

    private Integer code;
    private Object content;

    public ExceptionContainer() {
        this(null, null);
    }

    public ExceptionContainer(Integer aCode, Object aContent) {
        code = aCode;
        content = aContent;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer aCode) {
        code = aCode;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object aContent) {
        content = aContent;
    }

    /**
     * Uses the usual 31-based combination with null mapped to 0; for example, code 5 with null
     * content gives 31 * 1 + 5 = 36, then 31 * 36 + 0 = 1116. Because both fields are mutable,
     * changing either one after the object is stored in a hash-based collection changes this
     * value.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object aObject) {
        if (this == aObject)
            return true;
        if (aObject == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // ExceptionContainer, even with the same code and content.
        if (getClass() != aObject.getClass())
            return false;
        ExceptionContainer other = (ExceptionContainer) aObject;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        if (content == null) {
            if (other.content != null)
                return false;
        } else if (!content.equals(other.content))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ExceptionContainer ["
                + "code=" + code
                + ", content=" + content
                + "]";
    }
}
