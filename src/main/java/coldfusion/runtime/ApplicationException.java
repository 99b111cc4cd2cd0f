package coldfusion.runtime;

/**
 * The base of the exceptions that the tag runtime raises while it renders a page. It is
 * unchecked, so that a tag's helpers can throw it from methods with no throws clause.
 */
public class ApplicationException extends RuntimeException
{
}
