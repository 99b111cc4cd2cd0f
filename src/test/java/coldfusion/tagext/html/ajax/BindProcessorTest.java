/*
 * Checks the script for grids filled through a bind and for edit grids that send changes through
 * onChange. The tests cover how cfc:, url: and javascript: binds become data-loading and change
 * functions, and how element references become arguments and event listeners. They also check that
 * binds missing reserved words, bare element binds, and some attribute pairings raise
 * AjaxGridHelper's exceptions.
 */
package coldfusion.tagext.html.ajax;

import static coldfusion.tagext.html.ajax.AjaxGridHelperTest.assertValidScript;
import static coldfusion.tagext.html.ajax.AjaxGridHelperTest.render;
import static coldfusion.tagext.html.form.GridPageExample.column;
import static coldfusion.tagext.html.form.GridPageExample.staffGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;

import org.junit.Test;

public class BindProcessorTest
{
    /**
     * The four reserved words a bound grid's bind must pass; CFGRIDPAGESIZE is upper case to show
     * that the words match regardless of case, since the output uses cfgridpagesize.
     */
    private static final String PAGE_WORDS = "{cfgridpage},{CFGRIDPAGESIZE},{cfgridsortcolumn},{cfgridsortdirection}";

    private static GridTag boundGrid(String bind)
    {
        GridTag grid = staffGrid();
        // Without the query the grid is filled only through the bind.
        grid.setQuery(null);
        grid.setBind(bind);
        return grid;
    }

    private static GridTag editGrid(String onChange)
    {
        GridTag grid = staffGrid();
        grid.setSelectMode("edit");
        grid.setOnChange(onChange);
        return grid;
    }

    @Test
    public void boundGridRunsItsBindThroughTheProxy() throws Exception
    {
        // The upper-case CFC: prefix is still recognised; the dotted path becomes a .cfc URL with
        // its last part as the method, and {staffForm:search@keyup} becomes both an element-value
        // argument and a keyup listener.
        String page = render(boundGrid("CFC:app.staff.Directory.getPage(" + PAGE_WORDS + ",{staffForm:search@keyup})"));

        // The reserved words become the function's parameters in bind order, followed by the
        // proxy's callback parameters.
        assertTrue(page.contains("function _cf_cfgrid_getData_2(_cf_gridDataProxy,cfgridpage,cfgridpagesize,cfgridsortcolumn,cfgridsortdirection,_cf_grid_errorhandler,_cf_callback,_cf_scope,_cf_arg,_cf_reader){\n"
            + "ColdFusion.Ajax.bindRequest({'url':'/app/app/staff/Directory.cfc','method':'getPage',"
            + "'args':[cfgridpage,cfgridpagesize,cfgridsortcolumn,cfgridsortdirection,ColdFusion.Bind.getElementValue('search','staffForm','value')],'httpMethod':null},"
            + "ColdFusion.Grid.loadData,{'_cf_gridname':'staff','_cf_callback':_cf_callback,'_cf_scope':_cf_scope,'_cf_arg':_cf_arg,"
            + "'_cf_grid_errorhandler':_cf_grid_errorhandler,'_cf_gridDataProxy':_cf_gridDataProxy,'_cf_reader':_cf_reader},_cf_grid_errorhandler);\n}"));
        // A bound grid uses a remotely sorted store; the proxy's second argument is null because
        // no onError was set.
        assertTrue(page.contains("var _cf_gridDataModel = new Ext.data.Store({proxy:new ColdFusion.Grid.ExtProxy(_cf_cfgrid_getData_2,null), reader:new ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:true});"));
        assertTrue(page.contains("ColdFusion.Grid.init('staff','staff','staffForm',true,"));
        assertTrue(page.contains(",[_cf_checkBoxColumnModel_ACTIVE],[{'id':'search','form':'staffForm','event':'keyup'}]);"));
        assertValidScript(page);
    }

    @Test
    public void urlAndJavascriptBindsAndElementReferences() throws Exception
    {
        // {search.title} names an element with no form and reads its title attribute, and each URL
        // part is passed through encodeURIComponent.
        GridTag grid = boundGrid("url:staff.cfm?page={cfgridpage}&size={cfgridpagesize}&sort={cfgridsortcolumn}&dir={cfgridsortdirection}&q={search.title}");
        grid.setOnError("showError");
        String page = render(grid);
        assertTrue(page.contains("ColdFusion.Ajax.bindRequest({'url':'staff.cfm?page='+encodeURIComponent(cfgridpage)+'&size='+encodeURIComponent(cfgridpagesize)"
            + "+'&sort='+encodeURIComponent(cfgridsortcolumn)+'&dir='+encodeURIComponent(cfgridsortdirection)"
            + "+'&q='+encodeURIComponent(ColdFusion.Bind.getElementValue('search',null,'title'))+'','method':null,'args':[],'httpMethod':null},ColdFusion.Grid.loadData,"));
        // The onError function name is passed to the proxy as its error handler.
        assertTrue(page.contains("new ColdFusion.Grid.ExtProxy(_cf_cfgrid_getData_2,showError)"));
        // A reference with no @event listens for change.
        assertTrue(page.contains(",[{'id':'search','form':null,'event':'change'}]);"));
        assertValidScript(page);

        // A javascript: bind calls the function directly and gives its result to loadData, and
        // with no element references the listener list is empty.
        page = render(boundGrid("javascript:pageOf('staff'," + PAGE_WORDS + ")"));
        assertTrue(page.contains("){\nColdFusion.Grid.loadData(pageOf('staff',cfgridpage,cfgridpagesize,cfgridsortcolumn,cfgridsortdirection),{'_cf_gridname':'staff',"));
        assertTrue(page.contains(",[_cf_checkBoxColumnModel_ACTIVE],[]);"));
        assertValidScript(page);
    }

    @Test
    public void editGridWithEditorsSelectsAndOnChange() throws Exception
    {
        // An onChange bind must pass cfgridaction, cfgridrow and cfgridchanged.
        GridTag grid = editGrid("cfc:app.staff.Directory.save({cfgridaction},{cfgridrow},{cfgridchanged})");
        grid.setInsert(true);
        grid.setDelete(true);
        grid.setDeleteButton("Remove");
        // The values and their display texts are split on the given delimiter into the options of
        // select cf_grid_select0.
        GridColumnData dept = column("dept", null);
        dept.setValues("1;2");
        dept.setValuesDisplay("Sales;IT");
        dept.setValuesDelimiter(";");
        grid.getColumns().add(dept);
        // A combobox column gets an empty hidden select, cf_grid_select1.
        grid.getColumns().add(column("role", "combobox"));
        String page = render(grid);

        // In edit mode the ACTIVE checkbox column becomes editable.
        assertTrue(page.contains("'colName':'ACTIVE',menuDisabled:false,editable:true});"));
        assertTrue(page.contains("sortable:true,editor:new Ext.form.TextField()}"));
        assertTrue(page.contains("sortable:true,editor:new Ext.form.NumberField()}"));
        assertTrue(page.contains("convert:ColdFusion.Grid.convertDate,editor:new Ext.form.DateField({ format:'F, j Y H:i:s'})}"));
        assertTrue(page.contains("editor:new Ext.grid.GridEditor(new Ext.form.ComboBox({transform:'cf_grid_select0',lazyRender:true,editable:false, triggerAction: 'all'}))}"));
        assertTrue(page.contains("editor:new Ext.form.ComboBox({triggerAction: 'all', transform:cf_grid_select1, lazyRender:true"));
        // The change function sends its request as POST, where the data-loading bind passed null.
        assertTrue(page.contains("function _cf_cfgrid_onChange_2(cfgridaction,cfgridrow,cfgridchanged,_cf_gridchangecallback,_cf_grid,_cf_grid_errorhandler,_cf_grid_properties){\n"
            + "ColdFusion.Ajax.bindRequest({'url':'/app/app/staff/Directory.cfc','method':'save','args':[cfgridaction,cfgridrow,cfgridchanged],'httpMethod':'POST'},"
            + "_cf_gridchangecallback,{'_cf_grid':_cf_grid,'_cf_grid_properties':_cf_grid_properties},_cf_grid_errorhandler);\n}"));
        // The insert button keeps its default text, while the delete button takes the text that
        // was set.
        assertTrue(page.contains(",'Staff','Insert','Remove',{'appendKey':true,colInfo:[null,null,null,null,null,null,null]},_cf_cfgrid_onChange_2,null,"));
        // The editors' select elements are written after the last script, inside the form.
        assertTrue(page.endsWith("</script>\n<select id='cf_grid_select0' class='ygrid-editor'><option value='1'>Sales</option><option value='2'>IT</option></select>"
            + "\n<select id='cf_grid_select1' style='display: none;'></select></form>"));
        assertValidScript(page);
    }

    @Test
    public void bindsThatTheGridCannotRunAreRefused() throws Exception
    {
        AjaxGridHelper.MissingReservedWordsException missing = assertThrows(AjaxGridHelper.MissingReservedWordsException.class,
            () -> render(boundGrid("cfc:app.staff.Directory.getPage({cfgridpage},{cfgridpagesize})")));
        // The attribute is named in upper case, and the missing words are comma-joined in the
        // order they are required.
        assertEquals("BIND", missing.attribute);
        assertEquals("cfgridsortcolumn,cfgridsortdirection", missing.missingWords);

        // A bare element reference is not a bind type that can fill a grid.
        assertThrows(AjaxGridHelper.InvalidBindTypeException.class, () -> render(boundGrid("{staffForm:search}")));

        missing = assertThrows(AjaxGridHelper.MissingReservedWordsException.class,
            () -> render(editGrid("javascript:save({cfgridaction},{cfgridchanged})")));
        assertEquals("ONCHANGE", missing.attribute);
        assertEquals("cfgridrow", missing.missingWords);

        assertThrows(AjaxGridHelper.InvalidBindTypeForOnChangeException.class, () -> render(editGrid("{staffForm:search}")));

        final GridTag pageSize = staffGrid();
        pageSize.setPageSize(20);
        // A page size is refused on a grid filled from a query; setPageSize marks it as set.
        assertThrows(AjaxGridHelper.PageSizeNotAllowedForStaticGridException.class, () -> render(pageSize));

        final GridTag grouped = boundGrid("javascript:pageOf(" + PAGE_WORDS + ")");
        grouped.setGroupField("name");
        // Grouping is refused on a grid filled through a bind.
        assertThrows(AjaxGridHelper.GroupFieldNotAllowedForDynamicGridException.class, () -> render(grouped));
    }
}
