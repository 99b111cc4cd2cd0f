package coldfusion.tagext.html.ajax;

/**
 * Helpers shared by the ajax tags.
 */
public class AjaxUtils
{
    private static final String NUMBER = "\\d+(\\.\\d+)?";

    /**
     * The size as a CSS length.
     *
     * @param size The size: a number, or a number with a CSS unit or %
     * @return A bare number with px, a number with a unit or % as it is, else null
     */
    public static String checkValidCSSUnits(String size)
    {
        String trimmed = size.trim();
        // A bare integer or decimal gets px, so " 1.5 " gives "1.5px".
        if (trimmed.matches(NUMBER))
        {
            return trimmed + "px";
        }
        // The unit is matched in lower case but returned as written, so "2EM" stays "2EM". A sign
        // or a space before the unit gives null.
        if (trimmed.toLowerCase().matches(NUMBER + "(px|em|ex|in|cm|mm|pt|pc|%)"))
        {
            return trimmed;
        }
        return null;
    }
}
