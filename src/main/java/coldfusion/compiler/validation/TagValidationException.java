package coldfusion.compiler.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A tag was given attribute values that it refuses.
 */
public class TagValidationException extends ApplicationException
{
}
