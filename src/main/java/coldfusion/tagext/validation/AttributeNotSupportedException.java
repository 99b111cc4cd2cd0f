package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A tag was given an attribute that it does not support in the way it is used.
 */
public class AttributeNotSupportedException extends ApplicationException
{
    /**
     * The tag that refused the attribute.
     */
    public String tag;

    /**
     * The attribute, or the use of it, that is not supported.
     */
    public String attribute;

    /**
     * Constructor
     *
     * @param tag       The tag that refused the attribute
     * @param attribute The attribute that is not supported
     */
    public AttributeNotSupportedException(String tag, String attribute)
    {
        // Both fields are public and set only here, so a handler can report which tag refused
        // which attribute.
        this.tag = tag;
        this.attribute = attribute;
    }
}
