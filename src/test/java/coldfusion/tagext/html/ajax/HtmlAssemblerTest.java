/*
 * Checks the script a page gets when grid tags render inside a form: page-level imports must
 * appear once, each grid must get its own element and init ids, and text with quotes or line
 * breaks must be escaped. Pages come from the GridPageExample helpers, and assertValidScript
 * checks the result.
 */
package coldfusion.tagext.html.ajax;

import static coldfusion.tagext.html.ajax.AjaxGridHelperTest.assertValidScript;
import static coldfusion.tagext.html.ajax.AjaxGridHelperTest.render;
import static coldfusion.tagext.html.form.GridPageExample.runPage;
import static coldfusion.tagext.html.form.GridPageExample.staffGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;

import org.junit.Test;

public class HtmlAssemblerTest
{
    /**
     * Quoting makes the text match literally, and the -1 limit keeps trailing empty pieces, so n
     * matches always give n+1 pieces; "a,b," split on "," gives 3 pieces, hence 2.
     */
    private static int count(String page, String text)
    {
        return page.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void twoGridsShareTheImportsAndGetTheirOwnIds() throws Exception
    {
        GridTag second = staffGrid();
        // A distinct name gives the second grid its own objectCache key.
        second.setName("managers");
        String page = runPage(new GridTag[] {staffGrid(), second});

        assertEquals(1, count(page, "_cf_contextpath='/app';_cf_ajaxscriptsrc='/app/scripts/ajax';"));
        assertEquals(1, count(page, "href=\"/app/scripts/ajax/resources/ext/css/ext-all.css\""));
        assertEquals(1, count(page, "src=\"/app/scripts/ajax/package/cfgrid.js\""));
        // The expected numbering is cfgrid0 with init _1 for the first grid, and cfgrid2 with init
        // _3 for the second.
        assertTrue(page.contains("<div id=\"cfgrid0\""));
        assertTrue(page.contains("<div id=\"cfgrid2\""));
        assertTrue(page.contains("ColdFusion.objectCache['managers'] = new ColdFusion.Grid.Actions('cfgrid2');"));
        assertTrue(page.contains("ColdFusion.Event.registerOnLoad(_cf_cfgrid_initAjaxGrid_1);"));
        assertTrue(page.contains("ColdFusion.Event.registerOnLoad(_cf_cfgrid_initAjaxGrid_3);"));
        assertTrue(page.contains("'#cfgrid2 .x-grid3-col-NAME{"));
        assertValidScript(page);
    }

    @Test
    public void quotesAndLineBreaksStayValidScript() throws Exception
    {
        GridTag grid = staffGrid();
        grid.setTitle("Staff's\r\nlist");
        grid.setFont("Lucida \\ Sans");
        GridColumnData name = (GridColumnData) grid.getColumns().get(0);
        name.setHeader("Who's\nwho");
        name.setHeaderIcon("/img/person.png");
        grid.setQuery(new QueryTable(new String[] {"NAME"}, new Object[][] {{"Ann 'Annie'\nO\"Neil"}}));
        String page = render(grid);

        // Inside single-quoted literals, ' and line breaks become escapes, while the double quote
        // stays as is.
        assertTrue(page.contains("{header:'<img style=\"background-repeat:no-repeat;overflow:hidden;margin-left:2px;vertical-align:middle;\" src=\"/img/person.png\"/>Who\\'s\\nwho',"));
        assertTrue(page.contains("[['Ann \\'Annie\\'\\nO\"Neil',"));
        // The backslash in the font is doubled, and the font's own quotes are escaped.
        assertTrue(page.contains("font-family:\\'Lucida \\\\ Sans\\';"));
        assertTrue(page.contains(",'Staff\\'s\\r\\nlist',"));
        assertValidScript(page);
    }
}
