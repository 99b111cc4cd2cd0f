package coldfusion.tagext.html.ajax;

import java.util.HashMap;
import java.util.Map;

/**
 * The import registry: the AjaxImport of each ajax tag, by tag name.
 */
public class AjaxImportTag
{
    /**
     * Keys are tag names matched exactly, case included. Only a registered name may be passed to
     * generateImports.
     */
    private static final Map imports = new HashMap();
    static {
        // This runs once, when the class loads, so every page shares one helper.
        imports.put(AjaxGridHelper.IMPORT_TAGNAME, new AjaxGridHelper());
    }

    /**
     * Has the AjaxImport registered for the tag import what the tag needs.
     *
     * @param tagName       The tag name
     * @param htmlAssembler The assembler of the page
     */
    public static void generateImports(String tagName, HtmlAssembler htmlAssembler)
    {
        ((AjaxImport) imports.get(tagName)).generateImports(tagName, htmlAssembler);
    }
}
