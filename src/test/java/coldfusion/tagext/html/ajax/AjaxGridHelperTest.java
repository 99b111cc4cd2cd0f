/*
 * Builds grids from the staff example, renders each through the page runner and checks the markup
 * and script that AjaxGridHelper writes for a grid filled from a query. Each test changes a few
 * attributes on a fresh staffGrid(), renders it, then asserts substrings of the page and compiles
 * every inline script to catch broken quoting. The last test checks that bad sizes, column types
 * and group fields raise the helper's exceptions.
 */
package coldfusion.tagext.html.ajax;

import static coldfusion.tagext.html.form.GridPageExample.column;
import static coldfusion.tagext.html.form.GridPageExample.runPage;
import static coldfusion.tagext.html.form.GridPageExample.staffGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mozilla.javascript.Context;

public class AjaxGridHelperTest
{
    /**
     * Parses each inline script of the page, failing on the first that is not valid script.
     */
    static void assertValidScript(String page)
    {
        // The lazy group with DOTALL captures one script body at a time across line breaks; script
        // tags with a src attribute never match, because the pattern needs the tag to close
        // straight after the type.
        Matcher scripts = Pattern.compile("<script type=\"text/javascript\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        // Rhino needs a Context entered on the current thread; exiting in finally releases it even
        // when a compile fails.
        Context context = Context.enter();
        try
        {
            while (scripts.find())
            {
                // compileString parses and compiles without running, so references to Ext or
                // ColdFusion need not exist; a syntax error throws and fails the test.
                context.compileString(scripts.group(1), "page", 1, null);
            }
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Wraps the single grid in the array that runPage takes; BindProcessorTest renders through
     * this too.
     */
    static String render(GridTag grid) throws Exception
    {
        return runPage(new GridTag[] {grid});
    }

    @Test
    public void staticGridFromQuery() throws Exception
    {
        GridTag grid = staffGrid();
        // The expected data below holds two rows.
        grid.setMaxRows(2);
        String page = render(grid);

        // The container div, with its generated id, comes before any script, and its style carries
        // the grid's width.
        assertTrue(page.startsWith("<form id=\"staffForm\" name=\"staffForm\"><div id=\"cfgrid0\" style=\"border: 1px solid #cccccc; overflow: hidden;width:400px;\"></div>"));
        assertTrue(page.contains("<script type=\"text/javascript\" src=\"/app/scripts/ajax/package/cfgrid.js\"></script>"));
        assertTrue(page.contains("ColdFusion.objectCache['staff'] = new ColdFusion.Grid.Actions('cfgrid0');"));
        // the row index column goes last and hidden; types come from the first row unless given
        assertTrue(page.contains("sortType:Ext.grid.ColumnModel.asFloat,sortable:true,hidden:true}];"));
        assertTrue(page.contains("'SALARY',menuDisabled:false,sortType:Ext.grid.ColumnModel.asFloat"));
        assertTrue(page.contains("'STARTED',menuDisabled:false,sortType:Ext.grid.ColumnModel.asDate"));
        // The expected text for the first row's date is formatted here from Date(0) in the JVM's
        // default time zone rather than written out, so the test holds in any zone.
        String started = new SimpleDateFormat("MMMMM, dd yyyy HH:mm:ss").format(new Date(0));
        // The apostrophe is escaped for the single-quoted script string, and each row ends with
        // its row index, counting from 1.
        assertTrue(page.contains("var _cf_gridData = [['Ann O\\'Neil',52000,true,'" + started + "',1],['Bob Lee',48000,false,'03/04/2021',2]];"));
        assertTrue(page.contains("var _cf_gridDataModel = new Ext.data.Store({proxy: new Ext.data.MemoryProxy(_cf_gridData)"));
        assertTrue(page.contains("ColdFusion.Grid.init('staff','staff','staffForm',false,false,true,false,'NAME',_cf_gridColModel,_cf_gridDataModel,400,null,false,'#cfgrid0 "));
        assertTrue(page.contains(",10,true,false,null,false,null,'Staff',null,null,{'appendKey':true,colInfo:[null,null,null,null,null]},null,null,null,[_cf_checkBoxColumnModel_ACTIVE]);"));
        assertTrue(page.endsWith("}\nColdFusion.Event.registerOnLoad(_cf_cfgrid_initAjaxGrid_1);\n</script></form>"));
        assertValidScript(page);
    }

    @Test
    public void groupedGridSortsOnFirstOtherColumn() throws Exception
    {
        GridTag grid = staffGrid();
        // The group field is given in mixed case yet is matched against the upper-case column
        // NAME.
        grid.setGroupField("Name");
        String page = render(grid);

        // A grouping store sorts on SALARY, the first column that is not the group field.
        assertTrue(page.contains("var _cf_gridDataModel = new Ext.data.GroupingStore({proxy: new Ext.data.MemoryProxy(_cf_gridData),reader: new Ext.data.ArrayReader({id:_cf_gridColModel.length-1}, _cf_gridColModel), sortInfo:{field:'SALARY',direction: \"ASC\" },groupField: 'NAME'});"));
        assertTrue(page.contains(",false,'NAME','Staff',"));
        assertValidScript(page);
    }

    @Test
    public void multiRowSelectLeadsWithCheckboxes() throws Exception
    {
        GridTag grid = staffGrid();
        // Multi-row select puts the checkbox selection model first in the column model and a
        // leading false in each data row.
        grid.setMultiRowSelect(true);
        String page = render(grid);

        assertTrue(page.contains("{\n var _cf_selectionModel = new Ext.grid.CheckboxSelectionModel();"));
        assertTrue(page.contains("var _cf_gridColModel = [_cf_selectionModel,{header:'name'"));
        assertTrue(page.contains("[false,'Bob Lee',48000,false,'03/04/2021',2]"));
        assertTrue(page.contains(",true,false,_cf_selectionModel,false,null,'Staff',"));
        assertValidScript(page);
    }

    @Test
    public void stylesGoIntoTheInitCall() throws Exception
    {
        GridTag grid = staffGrid();
        grid.setTextColor("navy");
        grid.setFont("Trebuchet MS");
        grid.setFontSize("11px");
        grid.setItalic(true);
        grid.setColHeaderTextColor("black");
        grid.setColHeaderBold(true);
        grid.setBgColor("#eeeeee");
        grid.setStripeRows(true);
        grid.setStripeRowColor("#dddddd");
        grid.setSelectColor("yellow");
        // Index 1 is the SALARY column, as the expected CSS shows.
        GridColumnData salary = (GridColumnData) grid.getColumns().get(1);
        salary.setTextColor("green");
        salary.setBold(true);
        salary.setHeaderFont("Arial");
        salary.setHref("pay.cfm");
        String page = render(grid);

        // Each column's cell rule repeats the grid's text styles, with the column's own colour
        // replacing the grid's and its bold and link underline added; the header font is quoted
        // with escaped quotes because the CSS sits inside a single-quoted script string.
        assertTrue(page.contains(",400,null,true,'#cfgrid0 .x-grid3-col-NAME{color:navy;font-family:\\'Trebuchet MS\\';font-size:11px;font-style:italic;} "
            + "#cfgrid0 .x-grid3-hd-NAME{color:black;font-weight:bold;} "
            + "#cfgrid0 .x-grid3-col-SALARY{color:green;font-family:\\'Trebuchet MS\\';font-size:11px;font-style:italic;font-weight:bold;text-decoration:underline;} "
            + "#cfgrid0 .x-grid3-hd-SALARY{color:black;font-family:\\'Arial\\';font-weight:bold;} "));
        assertTrue(page.contains("#cfgrid0 .x-grid3-row-selected{background-color:yellow !important;color:white}  "
            + "#cfgrid0 .x-grid3-row{background-color:#eeeeee;}  #cfgrid0 .x-grid3-row-alt{background-color:#dddddd;} ',10,"));
        assertValidScript(page);
    }

    @Test
    public void cellLinksTakeTheColumnsElseTheGrids() throws Exception
    {
        GridTag grid = staffGrid();
        grid.setHref("person.cfm");
        grid.setTarget("_blank");
        grid.setAppendKey(false);
        GridColumnData salary = (GridColumnData) grid.getColumns().get(1);
        salary.setHref("pay.cfm");
        // cfgridrowindex names the hidden row index column, which the expected colInfo turns into
        // position 4.
        salary.setHrefKey("cfgridrowindex");
        String page = render(grid);

        // Columns without their own href take the grid's href and target.
        assertTrue(page.contains("{'appendKey':false,colInfo:[{'href':'person.cfm','target':'_blank'},"
            + "{'href':'pay.cfm','target':'_blank','hrefKey':4},{'href':'person.cfm','target':'_blank'},"));
        assertValidScript(page);
    }

    @Test
    public void sizesArePassedWithoutUnits() throws Exception
    {
        GridTag grid = staffGrid();
        // The div style keeps the units, while the init call gets only the numbers: 30em gives 30
        // and 250pt gives 250.
        grid.setWidth("30em");
        grid.setHeight("250pt");
        String page = render(grid);

        assertTrue(page.contains("width:30em;\"></div>"));
        assertTrue(page.contains("_cf_gridDataModel,30,250,false,"));

        grid = staffGrid();
        grid.setWidth(null);
        ((GridColumnData) grid.getColumns().get(0)).setWidth("150");
        page = render(grid);
        // With no grid width the sum is NAME's 150 plus 100 for each of SALARY, ACTIVE and
        // STARTED, which is the 450 asserted next.
        assertTrue(page.contains("'NAME',menuDisabled:false,sortType:Ext.grid.ColumnModel.asUCString,sortable:true,width:150}"));
        // the width is summed over the columns but the last, unknown widths counting 100
        assertTrue(page.contains("_cf_gridDataModel,450,null,"));
    }

    @Test
    public void misuseIsRefused() throws Exception
    {
        final GridTag percentWidth = staffGrid();
        percentWidth.setWidth("50%");
        assertThrows(AjaxGridHelper.HeightWidthInPercentageNotSupportedException.class, () -> render(percentWidth));

        final GridTag percentHeight = staffGrid();
        // The surrounding spaces do not stop the percent sign from being refused.
        percentHeight.setHeight(" 80% ");
        assertThrows(AjaxGridHelper.HeightWidthInPercentageNotSupportedException.class, () -> render(percentHeight));

        final GridTag unknownType = staffGrid();
        // The exception keeps the rejected type, so the test can check it.
        unknownType.getColumns().add(column("note", "memo"));
        assertEquals("memo", assertThrows(AjaxGridHelper.InvalidColumnTypeException.class, () -> render(unknownType)).columnType);

        final GridTag badGroup = staffGrid();
        // dept names no column, and the exception keeps the rejected field.
        badGroup.setGroupField("dept");
        assertEquals("dept", assertThrows(AjaxGridHelper.InvalidGroupFieldException.class, () -> render(badGroup)).groupField);
    }
}
