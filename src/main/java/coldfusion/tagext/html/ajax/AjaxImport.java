package coldfusion.tagext.html.ajax;

/**
 * A tag's part of the page's imports: the scripts and stylesheets that the tag needs.
 */
public interface AjaxImport
{
    /**
     * Generate any import statements as required
     *
     * @param tagName       The tag name currently being processed
     * @param htmlAssembler The assembler for this tag
     */
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
