/*
 * Turns one grid tag's attributes and columns into the CSS, HTML and JavaScript that build an Ext
 * grid in the browser, all written through an HtmlAssembler. generate drives the whole run. It
 * validates the tag, builds a scoped style string, and opens an onload function. Inside that
 * function it declares the column model, then either a static in-memory store or a bound dynamic
 * store, an optional onChange function, and finally one ColdFusion.Grid.init call that receives
 * all of them as positional arguments. The private steps share instance state (styles,
 * columnTypes, checkBoxColumnsList, bindProcessor, onChangeFunction, selectEditorBuffer), so each
 * producer must run before the step that reads its result. Select markup for combo-box editors is
 * collected apart and written after the script block.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;
import coldfusion.tagext.validation.AttributeNotSupportedException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Instance fields collect output across the private generate steps and are never reset. A second
 * generate call on the same instance would therefore append to the first call's styles and
 * check-column list and reuse its select counter.
 */
public class AjaxGridHelper implements AjaxImport {

    /**
     * Key for the grid's imports. GRIDTAG holds the same value and is what generate passes to
     * AjaxImportTag and openFunction.
     */
    public static final String IMPORT_TAGNAME = "CFGRID";

    /**
     * Client-side grid script, registered last in generateImports after the Ext, YUI and cfajax
     * scripts.
     */
    private static final String CFGRID_JS         = "/package/cfgrid.js";

    private static final String SELECTED_COLOUR_CLASS = ".x-grid3-row-selected";

    /**
     * Despite its name, this value is written as the text colour of the selected row in
     * generateStyles. The selected row's background comes from the tag's select colour or
     * DEFAULT_SELECT_COLOUR.
     */
    private static final String SELECTED_BG_COLOUR_DEFAULT = "white";

    /**
     * Column type codes. Each one is an index into COL_SORT_TYPES and COL_EDITOR_TYPES and is
     * stored per column in columnTypes, so the values must stay contiguous from 0 to 4.
     */
    private static final int COL_TYPE_STRING    = 0;
    private static final int COL_TYPE_NUMBER    = 1;
    private static final int COL_TYPE_BOOLEAN   = 2;
    private static final int COL_TYPE_DATE      = 3;
    private static final int COL_TYPE_COMBOBOX  = 4;

    private static final String GRIDTAG        = "CFGRID";
    /**
     * Base name handed to openFunction for the generated data function. The real JavaScript
     * function name is whatever openFunction returns, and that name is what gets inserted into the
     * dynamic store.
     */
    private static final String DATA_FN        = "getData";
    private static final String GRID_ID_PREFIX = "cfgrid";

    /**
     * Variable name the generated script declares for the store. It must match the literal name
     * inside every CONSTRUCT string, because the init call passes it by this name.
     */
    private static final String DATA_MODEL        = "_cf_gridDataModel";
    private static final String DATA_PROXY        = "_cf_gridDataProxy";
    private static final String DATA_FN_SCOPE     = "_cf_scope";
    private static final String DATA_FN_ARG       = "_cf_arg";
    private static final String DATA_FN_READER    = "_cf_reader";
    private static final String DATA_FN_CALLBACK  = "_cf_callback";
    private static final String DATA_FN_ERROR_HANDLER = "_cf_grid_errorhandler";
    /**
     * The paging and sorting names from here to DATA_FN_SORTDIR are registered as reserved words.
     * A dynamic bind that does not mention every one of them is rejected with
     * MissingReservedWordsException.
     */
    private static final String DATA_FN_PAGE      = "cfgridpage";
    private static final String DATA_FN_PAGESIZE  = "cfgridpagesize";
    private static final String DATA_FN_SORTCOL   = "cfgridsortcolumn";
    private static final String DATA_FN_SORTDIR   = "cfgridsortdirection";

    /**
     * Bound as a parameter whose value is the tag's id attribute in single quotes, so the bound
     * call can identify which grid it serves.
     */
    private static final String GRIDNAME          = "_cf_gridname";
    /**
     * Variable holding an Ext CheckboxSelectionModel. It is declared only in multi-row select
     * mode, and in that mode it becomes the first column-model entry and an init argument.
     */
    private static final String SELECTION_MODEL = "_cf_selectionModel";

    /**
     * Parameter list of the generated data function, in this order. It holds every name given to
     * addBindToParam except the grid name, plus the four reserved paging and sorting words, so the
     * bind expression can refer to any of them.
     */
    private static final String   DATA_FN_PARAMS[]      = {
        DATA_PROXY,
        DATA_FN_PAGE,
        DATA_FN_PAGESIZE,
        DATA_FN_SORTCOL,
        DATA_FN_SORTDIR,
        DATA_FN_ERROR_HANDLER,
        DATA_FN_CALLBACK,
        DATA_FN_SCOPE,
        DATA_FN_ARG,
        DATA_FN_READER
    };

    /**
     * Name of the column-model array. The static ArrayReader, the dynamic ExtReader and the init
     * call all refer to it by this literal.
     */
    private static final String COL_MODEL               = "_cf_gridColModel";
    /**
     * Static rows are emitted as a JavaScript array of row arrays assigned to _cf_gridData, which
     * the MemoryProxy in the static store reads.
     */
    private static final String OPEN_DATA               = "var _cf_gridData = [";
    private static final String CLOSE_DATA              = "];";

    /**
     * Static store: a MemoryProxy over _cf_gridData read by an ArrayReader. The reader's record id
     * is the last column-model index, and the column model doubles as the field list.
     */
    private static final String CONSTRUCT_STATIC_DATA_MODEL                        = "var _cf_gridDataModel = new Ext.data.Store({proxy: new Ext.data.MemoryProxy(_cf_gridData),reader: new Ext.data.ArrayReader({id:_cf_gridColModel.length-1}, _cf_gridColModel)})";
    /**
     * Grouping variant of the static store, left open. generateStaticDataSet appends sortInfo and
     * groupField and then closes the object and the statement itself.
     */
    private static final String CONSTRUCT_STATIC_GROUPROW_DATA_MODEL        = "var _cf_gridDataModel = new Ext.data.GroupingStore({proxy: new Ext.data.MemoryProxy(_cf_gridData),reader: new Ext.data.ArrayReader({id:_cf_gridColModel.length-1}, _cf_gridColModel), ";
    /**
     * The bind function name, a comma and the onError handler (or null) are inserted between this
     * prefix and the matching close string. The store then sorts remotely.
     */
    private static final String OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL                  = "var _cf_gridDataModel = new Ext.data.Store({proxy:new ColdFusion.Grid.ExtProxy(";
    private static final String CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL                  = "), reader:new ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:true});";
    private static final String OPEN_CONSTRUCT_DYNAMIC_GROUPROW_DATA_MODEL      = "var _cf_gridDataModel = new Ext.data.GroupingStore({proxy:new ColdFusion.Grid.ExtProxy(";
    private static final String CLOSE_CONSTRUCT_DYNAMIC_GROUPROW_DATA_MODEL     = "), reader:new ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:{field:";
    /**
     * Client function named in processBind as the target of the data bind's result in dynamic
     * mode.
     */
    private static final String LOAD_DATA_FN           = "ColdFusion.Grid.loadData";

    /**
     * Boolean columns are not plain column objects. Each one is declared as its own CheckColumn
     * variable and referenced by name from the column model.
     */
    private static final String CHECK_BOX_INIT          = "new ColdFusion.Grid.CheckColumn({";
    /**
     * Base name for the generated onChange function, created only for editable grids with an
     * onChange bind.
     */
    private static final String CHANGE_FN               = "onChange";
    /**
     * The three names from here to CHANGE_FN_CHANGED are reserved words that the onChange bind
     * must contain.
     */
    private static final String CHANGE_FN_ACTION        = "cfgridaction";
    private static final String CHANGE_FN_ROW           = "cfgridrow";
    private static final String CHANGE_FN_CHANGED       = "cfgridchanged";
    private static final String CHANGE_FN_CALLBACK      = "_cf_gridchangecallback";
    private static final String CHANGE_FN_GRID          = "_cf_grid";
    private static final String CHANGE_FN_ERROR_HANDLER = "_cf_grid_errorhandler";
    private static final String CHANGE_FN_GRID_PROPERTIES = "_cf_grid_properties";
    private static final String STYLE_GRID_TEXT_LEFT_ALIGN = "  .x-grid3-header-offset { text-align: left; }";
    /**
     * Parameter list of the generated onChange function, in this order. It holds the three
     * reserved words plus the callback, grid, error-handler and grid-properties names.
     */
    private static final String   CHANGE_FN_PARAMS[]      = {
        CHANGE_FN_ACTION,
        CHANGE_FN_ROW,
        CHANGE_FN_CHANGED,
        CHANGE_FN_CALLBACK,
        CHANGE_FN_GRID,
        CHANGE_FN_ERROR_HANDLER,
        CHANGE_FN_GRID_PROPERTIES
    };

    /**
     * The column-model array is built in a StringBuffer between these two strings. It is appended
     * only after every column has been processed, so check-column variables are declared before
     * it.
     */
    private static final String OPEN_COL_MODEL          = "var _cf_gridColModel = [";
    private static final String CLOSE_COL_MODEL         = "];";
    private static final String COL_HEADER              = "header:";
    private static final String COL_SORT_TYPE           = "sortType:";
    private static final String COL_SORTABLE            = "sortable:";
    private static final String COL_WIDTH               = "width:";
    private static final String COL_EDITOR              = "editor:";
    private static final String COL_HIDDEN_TRUE         = "hidden:true";
    private static final String COL_NAME                = "'colName':";
    private static final String NAME                    = "'name':";
    private static final String DATA_INDEX                    = "dataIndex:";
    private static final String ID                    = "id:";
    private static final String MENU_DISABLED           = "menuDisabled:";
    private static final String EDITABLE               = "editable:";

    /**
     * CSS class prefixes for header and data cells. The upper-cased column name is appended, as in
     * x-grid3-col-PRICE, and every rule is scoped by the grid id.
     */
    private static final String HEADER_CLASS_PREFIX     = "x-grid3-hd-";
    private static final String COL_CLASS_PREFIX        = "x-grid3-col-";
    private static final String ROW_CLASS               = "x-grid3-row";
    private static final String STRIPE_ROW_CLASS        = "x-grid3-row-alt";

    // This array should match the COL_TYPE_* constants!
    private static final String[] COL_SORT_TYPES = new String[5];
    static {
        // Booleans and combo boxes sort as upper-cased strings, the same as plain text. Only
        // number and date columns get numeric and date sorting.
        COL_SORT_TYPES[COL_TYPE_STRING] = "Ext.grid.ColumnModel.asUCString";
        COL_SORT_TYPES[COL_TYPE_NUMBER] = "Ext.grid.ColumnModel.asFloat";
        COL_SORT_TYPES[COL_TYPE_BOOLEAN] = "Ext.grid.ColumnModel.asUCString";
        COL_SORT_TYPES[COL_TYPE_DATE] = "Ext.grid.ColumnModel.asDate";
        COL_SORT_TYPES[COL_TYPE_COMBOBOX] = "Ext.grid.ColumnModel.asUCString";
    }

    /**
     * Used with COL_EDITOR_SELECT only, for columns that have a values list. Column name and id
     * cf_grid_select0 yield new Ext.grid.GridEditor(new
     * Ext.form.ComboBox({transform:'cf_grid_select0',lazyRender:true,editable:false,
     * triggerAction: 'all'})).
     */
    private static final String EDITOR_OPEN   = "new Ext.grid.GridEditor(new Ext.form.";
    private static final String NEW_EDITOR_OPEN   = "new new Ext.form.";
    private static final String EDITOR_CLOSE  = "())";

    private static final String[] COL_EDITOR_TYPES = new String[5];
    static {
        COL_EDITOR_TYPES[COL_TYPE_STRING] = "TextField";
        COL_EDITOR_TYPES[COL_TYPE_NUMBER] = "NumberField";
        COL_EDITOR_TYPES[COL_TYPE_BOOLEAN] = "Checkbox";
        COL_EDITOR_TYPES[COL_TYPE_DATE] = "DateField";
        COL_EDITOR_TYPES[COL_TYPE_COMBOBOX] = "ComboBox";
    }

    /**
     * Client functions attached to every date column as renderer and convert. They work together
     * with the column's dateFormat entry.
     */
    private static final String DATE_FIELD_RENDERER_FUNC_NAME = "ColdFusion.Grid.formatDate";
    private static final String DATE_FIELD_CONVERT_FUNC_NAME = "ColdFusion.Grid.convertDate";

    // format used when writing Date values into the static data set; one per helper, since
    // SimpleDateFormat is not safe to share between requests
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMMM, dd yyyy HH:mm:ss");

    /**
     * Editor expressions chosen by column type in appendColumnModel. Date and combo-box editors
     * are built from a begin part plus a format string or select id plus an end part.
     */
    private static final String TEXT_FIELD_EDITOR  = "new Ext.form.TextField()";
    private static final String NUMBER_FIELD_EDITOR = "new Ext.form.NumberField()";
    private static final String BOOLEAN_EDITOR = "new Ext.form.Checkbox()";
    private static final String COMBOBOX_EDITOR_BEGIN   = "new Ext.form.ComboBox({triggerAction: 'all', transform:";
    private static final String COMBOBOX_EDITOR_END = ", lazyRender:true, editable:false,listClass: 'x-combo-list-small'})";
    private static final String DATE_FIELD_EDITOR  = "new Ext.form.DateField({ format:";
    /**
     * Ext date format applied when a date column has no mask.
     */
    private static final String DEFAULT_DATE_FORMAT = "m/d/y";

    /**
     * Cell-click info is emitted as an object with an appendKey flag and a colInfo array that
     * holds one entry per column, either null or an object with href and, when present, target and
     * hrefKey.
     */
    private static final String OPEN_CELL_CLICK_INFO   = "{'appendKey':";
    private static final String OPEN_CELL_CLICK_COLINFO = "colInfo:[";
    private static final String CELL_CLICK_COLINFO_HREF = "'href':";
    private static final String CELL_CLICK_COLINFO_HREFKEY = "'hrefKey':";
    private static final String CELL_CLICK_COLINFO_TARGET = "'target':";

    private static final String COL_EDITOR_SELECT = "ComboBox({transform:'";
    private static final String COL_EDITOR_SELECT_CLOSE = "',lazyRender:true,editable:false, triggerAction: 'all'}))";
    private static final String OPEN_GRID_INIT  = "ColdFusion.Grid.init(";
    /**
     * Prefix for the hidden select elements. Combined with the selectId counter it gives
     * cf_grid_select0, cf_grid_select1 and so on, one per select written by this helper.
     */
    private static final String SELECT_EDITOR_PREFIX = "cf_grid_select";

    private static final String COMMA  = ",";
    private static final String OPEN_SELECT_TAG  = "<select id='";
    private static final String END_SELECT_TAG = "' class='ygrid-editor'>";
    private static final String CLOSE_SELECT_TAG  = "</select>";
    private static final String OPEN_OPTION_TAG   = "<option value='";
    private static final String INFIX_OPTION_TAG  = "'>";
    private static final String CLOSE_OPTION_TAG  = "</option>";

    /**
     * These three strings frame a statement that stores new ColdFusion.Grid.Actions(gridId) in
     * ColdFusion.objectCache under the tag's id attribute.
     */
    private static final String OPEN_SET_ACTIONS = "ColdFusion.objectCache[";
    private static final String INFIX_SET_ACTIONS = "] = new ColdFusion.Grid.Actions(";
    private static final String CLOSE_SET_ACTIONS  = ");";

    /**
     * Fallback text colour for both data cells and headers when neither the column nor the tag
     * sets one.
     */
    private static final String DEFAULT_TEXT_COLOUR    = "#0B333C";
    private static final String DEFAULT_SELECT_COLOUR    = "#7FCDFE";

    /**
     * Base inline style for the grid container returned by getStyle. Height and width are appended
     * after it.
     */
    private static final String GRID_DIV_STYLE         = "border: 1px solid #cccccc; overflow: hidden;";

    /**
     * Placeholder replaced by the header icon's path. The image markup is prefixed to the header
     * text, which is empty when only an icon is given.
     */
    private static final String HEADER_IMG_SOURCE_HOLDER_KEY = "IMG_PLACE_HOLDER";
    private static final String HEADER_IMG_MARKUP = "<img style=\"background-repeat:no-repeat;overflow:hidden;margin-left:2px;vertical-align:middle;\" src=\""
                                                     + HEADER_IMG_SOURCE_HOLDER_KEY + "\"/>";
    /**
     * Declares the selection-model variable. generate writes it before the column model, which
     * lists it as its first element.
     */
    private static final String CONSTRUCT_CHECK_BOX_SELECTION_MODEL = " var " + SELECTION_MODEL +" = new Ext.grid.CheckboxSelectionModel();";


    /**
     * Assembler shared by every generation step. All script and markup goes into it, and it is
     * written out once at the end of generate.
     */
    private HtmlAssembler  htmlAssembler;
    private GridTag gridTag;
    /**
     * The tag's column list. generate may add a hidden CFGRIDROWINDEX entry, and every loop below
     * walks this list by index, so indexes line up with columnTypes and with the static row
     * layout.
     */
    private List columns;
    private PageContext pageContext;

    /**
     * True when the tag's select mode is EDIT (case-insensitive). Editors, onChange and the
     * underline and click rules all depend on it.
     */
    private boolean isEdit;
    /**
     * True when the tag has no bind, which means the rows are embedded in the page instead of
     * fetched through the bind.
     */
    private boolean isStatic;
    /**
     * Type code per column, filled by generateColumnModel and read by generateStaticDataSet, so
     * the column model must be built first.
     */
    private int[] columnTypes;
    // should appear on same page as gridTag!
    private StringBuffer selectEditorBuffer;
    /**
     * Counter giving each generated select a distinct id. It is incremented once per
     * appendSelectBuffer call.
     */
    private int selectId = 0;
    /**
     * Accumulated CSS rules, built in generateStyles and passed as one string argument to the init
     * call.
     */
    private StringBuffer styles = new StringBuffer();
    private String gridId;
    /**
     * Name of the generated onChange function. It stays null unless generateOnChangeFunction
     * creates one, and the init call appends it whatever its value.
     */
    private String onChangeFunction;
    /**
     * Data-bind processor. It is set only by generateDynamicDataSet, and generateInitCall reads
     * its event parameters only for dynamic grids.
     */
    private BindProcessor bindProcessor;
    private String checkBoxColumnModelVarName = null;
    /**
     * Names of every check-column variable declared for boolean columns, in column order. The init
     * call receives them as an array.
     */
    private List checkBoxColumnsList = new ArrayList();
    /**
     * Upper-cased name of the column that fills spare width, computed in generateInitCall.
     */
    private String autoExpandColumn = "";

    /**
     * Constructor
     *
     * @param gridTag The grid tag object
     * @param context The page context for this instance
     */
    public AjaxGridHelper(GridTag gridTag, PageContext context)
    {
        this.gridTag = gridTag;
        this.columns = gridTag.getColumns();
        this.pageContext = context;

        // The assembler comes from the page context. The grid id is derived from its id, so a
        // getId of 4 gives cfgrid4, and that id scopes all CSS rules and the Actions object.
        this.htmlAssembler = HtmlAssembler.getInstance(context, true);
        // set the grid id once, for convenience
        gridId = GRID_ID_PREFIX + htmlAssembler.getId();
    }

    /**
     * Leaves every tag-derived field null. generate, getGridId and the style steps rely on what
     * the other constructor sets.
     */
    AjaxGridHelper() {
    	
    }

    /**
     * Generate any import statements as required
     *
     * @param tagName  The tag name currently being processed
     * @param htmlAssembler The assembler for this tag
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler)
    {
        // Marks the page as using Ajax components, then registers the Ext stylesheets and the YUI,
        // Ext, cfajax and grid scripts in a fixed order, with the grid script last.
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
        htmlAssembler.importJS("/yui/animation/animation-min.js");
        htmlAssembler.importJS("/ext/adapter/yui/ext-yui-adapter.js");
        htmlAssembler.importJS("/ext/ext-all.js");
        htmlAssembler.importJS("/ext/source/widgets/DataView.js");
        htmlAssembler.importJS("/ext/source/widgets/SplitButton.js");
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(CFGRID_JS);
    }

    /**
     *  The grid ID
     *
     * @return The grid id
     */
    public String getGridId()
    {
        return gridId;
    }

    /**
     * Generates the Grid
     *
     * @param out The JSP writer being used
     */
    public void generate(JspWriter out) throws IOException, JspException
    {
        // Imports go in first, so the head the assembler writes at the end already contains them.
        AjaxImportTag.generateImports(GRIDTAG, htmlAssembler);

        // Percentages are refused for either dimension. getStyle always suffixes the height with
        // px, and the init call receives sizes with their units stripped, so neither can express a
        // percentage.
        if ( (gridTag.getWidth() != null && gridTag.getWidth().trim().endsWith("%")) ||
             (gridTag.getHeight() != null && gridTag.getHeight().trim().endsWith("%"))    )
        {
         	throw new HeightWidthInPercentageNotSupportedException();
        }

        // We add a column to get the grid row index to work
        // Normally this is done by the arrayreader but we do it
        // this way as we want the option of doing it without using the query tables.
        // This is required as we need a flag for it so we dont
        // show this in the grid but do show if in the bound function.
        //
        QueryTable query = gridTag.getQuery();
        // Adds a hidden CFGRIDROWINDEX column when findColumn does not return 0. The column is not
        // displayed, but it still gets a model entry, styles, click info and a value in each
        // static row.
        if ((query != null) && (query.findColumn("CFGRIDROWINDEX") != 0))
        {
            GridColumnData gridColData = new GridColumnData();
            gridColData.setName("CFGRIDROWINDEX");
            gridColData.setDisplay(false);

            columns.add(gridColData);
        }

        // Select mode is compared case-insensitively. The presence of a bind alone decides between
        // static and dynamic data.
        isEdit = gridTag.getSelectMode().equalsIgnoreCase("EDIT");
        isStatic = gridTag.getBind() == null;

        // some additional checks to things that can't be done via the TLD
        if (isStatic)
        {
            // Page size is refused on static grids, where every row is embedded in the page.
            if (gridTag.isPageSizeDefined())
            {
                throw new PageSizeNotAllowedForStaticGridException();
            }

        }
        else
        {   // only allowed group field on static grids
            // Grouping is accepted only on static grids. A dynamic grid with a non-empty group
            // field stops here, before any script is written.
            if ((gridTag.getGroupField() != null) && (gridTag.getGroupField().length() > 0))
            {
                throw new GroupFieldNotAllowedForDynamicGridException();
            }
        }

        // Note that the styles must be generated before the grid init function
        // so that they can be passed into the grid!
        generateStyles();

        // now the function call to construct the entire grid
        htmlAssembler.openScriptTag();
        // Registers the grid's Actions object in the client cache under the tag's id, e.g.
        // ColdFusion.objectCache['orders'] = new ColdFusion.Grid.Actions('cfgrid4');.
        htmlAssembler.appendContent(OPEN_SET_ACTIONS)
                     .appendContent(gridTag.getIdAttribute(), true)
                     .appendContent(INFIX_SET_ACTIONS)
                     .appendContent(gridId, true)
                     .appendContent(CLOSE_SET_ACTIONS);
        htmlAssembler.newLine();

        // openFunction returns the generated function's name. Everything appended until
        // closeFunction becomes that function's body, and the name is later registered to run on
        // page load.
        String initFn     = htmlAssembler.openFunction(GRIDTAG, "initAjaxGrid",
                                                        true, true, null);

        // The selection-model variable must be declared before the column model, which refers to
        // it as its first element.
        if (gridTag.isMultiRowSelect()) {
            htmlAssembler.appendContent(CONSTRUCT_CHECK_BOX_SELECTION_MODEL);
            htmlAssembler.newLine();
        }
        // This step also fills columnTypes, which the static data set reads, and declares the
        // boolean check-column variables listed in the init call.
        generateColumnModel(); // generate the column model first so it can be used by both dataset types

        // Exactly one store is declared under _cf_gridDataModel, either embedded rows or a bound
        // proxy.
        if (isStatic)
        {
            generateStaticDataSet();

        } else {
            generateDynamicDataSet();
        }

        generateOnChangeFunction(); // needs to be done before init call!
        // The init call comes last inside the function because it refers to the column model, the
        // store, the styles, the onChange name and the check-column list produced above.
        generateInitCall();
        htmlAssembler.newLine();

        // Sets triggerAction to 'all' as the default for every ComboBox on the page, not only this
        // grid's editors.
        htmlAssembler.appendContent("Ext.form.ComboBox.prototype.triggerAction = 'all'");
        htmlAssembler.appendContent(";");

        htmlAssembler.closeFunction();
        // The init function runs on page load, after the page's markup, including the select
        // elements written below, exists.
        htmlAssembler.setEventOnLoad(initFn);
        htmlAssembler.closeScriptTag();

        // now the drop down data - outside the script tags!
        if (selectEditorBuffer != null)
        {
            // Hidden select elements for combo-box editors are HTML, so they are written after the
            // script tag is closed.
            htmlAssembler.appendContent(selectEditorBuffer.toString());
        }

        // Head content (imports) is written before the body markup.
        htmlAssembler.writeHead(out);
        htmlAssembler.writeHtml(out);
    }

    /**
     * Generate any styles required for the grid
     *
     * @return A String containing the styles
     */
    public static String getStyle(GridTag gridTag)
    {
    	// Worked case: height 300 and width 400px give the base style followed by height:300px;
    	// and then width: with whatever checkValidCSSUnits returns. When that call returns null,
    	// the raw width is used.
    	StringBuffer style = new StringBuffer(GRID_DIV_STYLE);

        if (gridTag.getHeight() != null)
            style.append("height:").append(gridTag.getHeight()).append("px").append(';');

        String width = gridTag.getWidth();
        if (gridTag.getWidth() != null)
        {
            width = AjaxUtils.checkValidCSSUnits(gridTag.getWidth());
            if (width == null)
                width = gridTag.getWidth();
            style.append("width:").append(width).append(';');
        }

        return style.toString();
    }

    /**
     * Fallback width used when the tag gives none. It sums the widths of displayed columns and
     * stops before the last list entry.
     */
    private String calculateGridWidth()
    {
        int size = 0;

        //skip the rowindex ?...
        for (int i = 0; i < columns.size() - 1; i++)
        {
            GridColumnData column = (GridColumnData)columns.get(i);
            String width = column.getWidth();

            if (column.isDisplay())
            {
                if (width != null)
                {
                    try
                    {
                        size += Integer.parseInt(width);
                    }
                    catch (NumberFormatException e)
                    {
                        size += 100; //just use a safe value if we dont know the width;
                    }
                }
                else
                {
                    size += 100; //just use a safe value if we dont know the width;
                }
            }
        }
        return size + "";
    }

    /**
     * Builds two rules per column (cells and header), then the selected-row rule, then optional
     * row and stripe background rules, all prefixed with #gridId so they affect only this grid.
     */
    private void generateStyles()
    {
        int checkboxCount = 0;

        for (int i = 0; i < columns.size(); i++)
        {
            GridColumnData column = (GridColumnData) columns.get(i);

            if (column.getType() != null && column.getType().equalsIgnoreCase("BOOLEAN"))
            {
                checkboxCount ++;
            }

            // shouldnt need to escape quotes on name
            // the colour is on our numbered elements in the grid layout
            styles.append("#").append(gridId).append(" ")
                  .append(".").append(COL_CLASS_PREFIX).append(column.getName().toUpperCase())
                  .append('{');
            generateColumnStyle(column);
            styles.append('}').append(" ");

            // header styles too
            styles.append("#").append(gridId).append(" ")
                  .append(".").append(HEADER_CLASS_PREFIX).append(column.getName().toUpperCase())
                  .append('{');
            generateHeaderStyle(column);
            styles.append('}').append(" ");
        }

        // The selected-row background uses !important so it wins over the row background rules
        // added below.
        String selectColor = gridTag.getSelectColor() == null ? DEFAULT_SELECT_COLOUR : gridTag.getSelectColor();
        styles.append("#").append(gridId).append(" ")
              .append(SELECTED_COLOUR_CLASS)
              .append('{')
              .append("background-color").append(':')
              .append(selectColor).append(" ")
              .append("!important").append(';')
              .append("color").append(':')
              .append(SELECTED_BG_COLOUR_DEFAULT)
              .append('}')
              .append(" ");

        // add the bg colours to the row styles
        if (gridTag.getBgColor() != null)
        {
            addGridStyleProperty(ROW_CLASS, "background-color", gridTag.getBgColor());
        }
        if (gridTag.getStripeRowColor() != null)
        {
            addGridStyleProperty(STRIPE_ROW_CLASS, "background-color", gridTag.getStripeRowColor());
        }
    }

    /**
     * Adds a grid-scoped rule with one property, e.g. " #cfgrid4
     * .x-grid3-row{background-color:#eeeeee;} ".
     */
    private void addGridStyleProperty(String cssClass, String property, String value)
    {
        styles.append(" ").append("#").append(gridId).append(" ")
                          .append(".").append(cssClass)
                          .append('{');
        addStyleProperty(property, value, false);
        styles.append('}').append(" ");
    }

    /**
     * Column values override the tag's for colour, font and size. Italic and bold are switched on
     * when either the tag or the column sets them.
     */
    private void generateColumnStyle(GridColumnData column)
    {
        String colour   = column.getTextColor() == null ? gridTag.getTextColor()
                                                        : column.getTextColor();
        if (colour == null)
            colour = DEFAULT_TEXT_COLOUR;

        String font     = column.getFont() == null ? gridTag.getFont()
                                                  : column.getFont();
        String fontSize = column.getFontSize() == null ? gridTag.getFontSize()
                                                       : column.getFontSize();
        boolean isItalic = gridTag.isItalic() || column.isItalic();
        boolean isBold   = gridTag.isBold()   || column.isBold();

        generateTextStyle(colour, font, fontSize, isItalic, isBold);

        String backgroundColour = column.getBgColor();
        if (backgroundColour != null)
        {
            addStyleProperty("background-color", backgroundColour);
        }

        // Cells are underlined when the tag has an href, or when the column has one and the column
        // is not an editable select column.
        if (gridTag.getHref() != null ||
                (column.getHref() != null &&
                        (!column.isSelect() || !isEdit)))
        {
            // href means the cell should have an underline
            addStyleProperty("text-decoration", "underline");
        }
    }

    /**
     * Emits only the properties that have values. Colour is never null here, because both callers
     * fall back to DEFAULT_TEXT_COLOUR.
     */
    private void generateTextStyle(String colour, String font,
                              String fontSize, boolean isItalic, boolean isBold)
    {
        if (colour != null)
        {
            addStyleProperty("color", colour);
        }

        if (font != null)
        {
           // Quoting keeps multi-word families intact: Times New Roman becomes font-family:'Times
           // New Roman';.
           addStyleProperty("font-family", font, true); // font names can have spaces so we quote
        }

        if (fontSize != null)
        {
            addStyleProperty("font-size", fontSize);
        }

        if (isItalic)
        {
            addStyleProperty("font-style", "italic");
        }

        if (isBold)
        {
            addStyleProperty("font-weight", "bold");
        }
    }

    private void addStyleProperty(String property, String value)
    {
        addStyleProperty(property, value, false);
    }

    private void addStyleProperty(String property, String value, boolean quoteValue)
    {
        addStyleProperty(property, value, quoteValue, false);
    }

    /**
     * Writes property:value; into styles. quoteValue wraps the value in single quotes, and
     * important adds " !important" before the semicolon, e.g. color:red !important;.
     */
    private void addStyleProperty(String property, String value, boolean quoteValue, boolean important)
    {
        styles.append(property).append(':');
        if (quoteValue) {
            styles.append("'");
        }

        styles.append(value);

        if (quoteValue) {
            styles.append("'");
        }

        if (important) {
            styles.append(" ").append("!important");
        }
        styles.append(';');
    }

    /**
     * Same precedence as the cell style, but read from the header attributes of the column and the
     * tag.
     */
    private void generateHeaderStyle(GridColumnData column)
    {
        String colour   = column.getHeaderTextColor() == null ? gridTag.getColHeaderTextColor()
                                                              : column.getHeaderTextColor();
        if (colour == null)
            colour = DEFAULT_TEXT_COLOUR;

        String font     = column.getHeaderFont() == null ? gridTag.getColHeaderFont()
                                                         : column.getHeaderFont();
        String fontSize = column.getHeaderFontSize() == null ? gridTag.getColHeaderFontSize()
                                                             : column.getHeaderFontSize();
        boolean isItalic = gridTag.isColHeaderItalic() || column.isHeaderItalic();
        boolean isBold   = gridTag.isColHeaderBold()   || column.isHeaderBold();

        generateTextStyle(colour, font, fontSize, isItalic, isBold);
    }

    /**
     * Works out each column's type, records it in columnTypes, and appends one model entry per
     * column. Boolean columns get a check-column variable, written to the assembler straight away,
     * instead of an object literal.
     */
    private void generateColumnModel() throws JspException
    {
        QueryTable query = gridTag.getQuery();
        columnTypes = new int[columns.size()];
        StringBuffer columnModelsb = new StringBuffer();
        columnModelsb.append(AjaxGridHelper.OPEN_COL_MODEL);

        // if we're using multirow selction then the first element is the checkbox
        if (gridTag.isMultiRowSelect()) {
            columnModelsb.append(SELECTION_MODEL).append(',');
        }

        for (int i = 0; i < columns.size(); i++)
        {
            // Columns default to string when neither an explicit type nor a usable first-row value
            // decides otherwise.
            int colType  = COL_TYPE_STRING;
            GridColumnData column = (GridColumnData)columns.get(i);

            // Explicit types are matched case-insensitively. Any other value stops generation with
            // InvalidColumnTypeException.
            if (column.getType() != null)
            {
                if (column.getType().equalsIgnoreCase("string_noCase"))
                    colType = COL_TYPE_STRING;
                 else if (column.getType().equalsIgnoreCase("boolean"))
                    colType = COL_TYPE_BOOLEAN;
                 else if (column.getType().equalsIgnoreCase("numeric"))
                    colType = COL_TYPE_NUMBER;
                 else if (column.getType().equalsIgnoreCase("date"))
                    colType = COL_TYPE_DATE;
                 else if (column.getType().equalsIgnoreCase("combobox"))
                    colType = COL_TYPE_COMBOBOX;
                 else
                    throw new InvalidColumnTypeException(column.getType());
            }
            else if (query != null)
            {   // try to work out the type from the query
                // With no explicit type, the type is inferred from the first query row only, and
                // the cursor is rewound afterwards. A null or unrecognised value leaves the column
                // as string.
                query.beforeFirst();
                query.next();

                Object colValue = query.getObject(column.getName());
                query.beforeFirst();

                if (colValue != null)
                {
                    if (colValue instanceof String)
                    {
                        colType = COL_TYPE_STRING;
                    }
                    else if (colValue instanceof Number)
                    {
                        colType = COL_TYPE_NUMBER;
                    }
                    else if (colValue instanceof Boolean)
                    {
                        colType = COL_TYPE_BOOLEAN;
                    }
                    else if (colValue instanceof Date)
                    {
                        colType = COL_TYPE_DATE;
                    }
                }
            }

            // Stored by list index, so generateStaticDataSet can choose each value's format
            // without repeating this inference.
            columnTypes[i] = colType;

            // With multi-row select the selection model has already been written with its own
            // trailing comma, so only later columns add a separator here.
            if (i > 0)
                columnModelsb.append(',');

            int colWidth = 0;
            try
            {
                // A null or non-numeric width throws NumberFormatException, which leaves colWidth
                // at 0. The model entry then gets no width.
                colWidth = Integer.parseInt(column.getWidth());
            }
            catch (NumberFormatException nEx)
            {
            }

            // A column is editable only in EDIT mode and only when the column itself is
            // selectable.
            boolean isColumnEditable = (isEdit && column.isSelect());

            appendColumnModel(column, colType, true, isColumnEditable, colWidth, columnModelsb);
        }

        // The array is closed and appended only now. The check-column variables written during the
        // loop therefore come before the model that names them.
        columnModelsb.append(AjaxGridHelper.CLOSE_COL_MODEL);

        htmlAssembler.appendContent(columnModelsb.toString())
                     .newLine();
    }

    /**
     * Emits one column: either a CheckColumn variable declaration plus its name in the model, or
     * an object literal with header, names, sorting, date handling, editor, width and visibility.
     */
    private void appendColumnModel(GridColumnData column, int colType, boolean sort, boolean edit, int colWidth, StringBuffer columnModelsb)
    throws JspException {
        String headerIcon = column.getHeaderIcon();
        // if no header we use the column name (Grid requires headers!)
        // unless we have an icon to display, in which case we use an empty string
        String header = column.getHeader() == null ? (headerIcon == null ? column.getName() : "")
                                                   : column.getHeader();
        // An icon header becomes the image markup followed by the header text, so an icon with no
        // header gives the image alone.
        if (headerIcon != null) {
            header = AjaxGridHelper.HEADER_IMG_MARKUP.replace(AjaxGridHelper.HEADER_IMG_SOURCE_HOLDER_KEY, headerIcon) + header;
        }
        // Every id, name and dataIndex uses the upper-cased name, which matches the CSS class
        // suffixes and the group and sort field names.
        String ucColName = column.getName().toUpperCase();
        // boolean columns are written as a separate check column variable
        if (colType == AjaxGridHelper.COL_TYPE_BOOLEAN){
            // A column named active gives var _cf_checkBoxColumnModel_ACTIVE =new
            // ColdFusion.Grid.CheckColumn({...});. The field keeps only the latest name, while the
            // list keeps them all.
            checkBoxColumnModelVarName = "_cf_checkBoxColumnModel_" + ucColName;
            htmlAssembler.appendContent("var ")
                         .appendContent(checkBoxColumnModelVarName)
                         .appendContent(" =");
            htmlAssembler.appendContent(CHECK_BOX_INIT)
                         .appendContent(COL_HEADER)
                         .appendContent(header, true);
            htmlAssembler.appendContent(',').appendContent(DATA_INDEX).appendContent(ucColName, true);
            htmlAssembler.appendContent(',').appendContent(ID).appendContent(ucColName, true);
            htmlAssembler.appendContent(',').appendContent(NAME).appendContent(ucColName, true);
            htmlAssembler.appendContent(',').appendContent(COL_NAME).appendContent(ucColName, true);
            // menuDisabled is the inverse of the column's header-menu flag.
            htmlAssembler.appendContent(',').appendContent(MENU_DISABLED).appendContent(!column.isHeaderMenu());
            htmlAssembler.appendContent(',').appendContent(EDITABLE).appendContent(edit);
            if (!column.isDisplay())
                htmlAssembler.appendContent(',')
                          .appendContent(COL_HIDDEN_TRUE);
            if (colWidth > 0)
                htmlAssembler.appendContent(',')
                          .appendContent(COL_WIDTH).appendContent(String.valueOf(colWidth));
            htmlAssembler.appendContent("});");
            htmlAssembler.newLine();
            // The model lists the variable by name, not as an object literal.
            columnModelsb.append(checkBoxColumnModelVarName);
            checkBoxColumnsList.add(checkBoxColumnModelVarName);
        } else {
            // Non-boolean columns are written inline. The header goes through singleQuote, while
            // the upper-cased name is wrapped in quotes directly.
            columnModelsb.append('{');
            columnModelsb.append(AjaxGridHelper.COL_HEADER);
            HtmlAssembler.singleQuote(header, false, columnModelsb);
            columnModelsb.append(',').append(AjaxGridHelper.COL_NAME).append('\'' + ucColName + '\'');
            columnModelsb.append(',').append(AjaxGridHelper.ID).append('\'' + ucColName + '\'');
            columnModelsb.append(',').append(AjaxGridHelper.NAME).append('\'' + ucColName + '\'');
            columnModelsb.append(',').append(AjaxGridHelper.DATA_INDEX).append('\'' + ucColName + '\'');
            columnModelsb.append(',').append(AjaxGridHelper.MENU_DISABLED).append(!column.isHeaderMenu());

            // Alignment is passed trimmed and quoted only when the column sets it.
            if (column.getDataAlign()!=null)
                columnModelsb.append(',').append("align:").append('\'' + column.getDataAlign().trim()+'\'');
            // The only caller passes true, so every non-boolean column gets a sort type from
            // COL_SORT_TYPES and is sortable.
            if (sort)
            {
                columnModelsb.append(',');
                columnModelsb.append(AjaxGridHelper.COL_SORT_TYPE)
                             .append(AjaxGridHelper.COL_SORT_TYPES[colType]);
                columnModelsb.append(',');
                columnModelsb.append(AjaxGridHelper.COL_SORTABLE)
                             .append("true");
            }

            // date format for convert
            if (colType == AjaxGridHelper.COL_TYPE_DATE)
            {
                // Date columns carry the mask, or m/d/y, as dateFormat, together with the renderer
                // and convert functions.
                String mask = column.getMask() != null ? column.getMask() : DEFAULT_DATE_FORMAT;
                columnModelsb.append(',');
                columnModelsb.append("dateFormat:")
                             .append(HtmlAssembler.singleQuote(mask ));
                columnModelsb.append(',').append("type:")
                                           .append(HtmlAssembler.singleQuote("date" ));
                columnModelsb.append(',').append("renderer:")
                                           .append(DATE_FIELD_RENDERER_FUNC_NAME);
                columnModelsb.append(',').append("convert:")
                                  .append(DATE_FIELD_CONVERT_FUNC_NAME);


            }

            if (edit && column.isSelect())
            {
                  columnModelsb.append(',');
                  // A values list takes precedence over the column type. The editor becomes a
                  // ComboBox built from a hidden select with the generated id.
                  if (column.getValues() != null)
                  {
                      // handled the same as a string column, but using a combobox
                      String selectId = appendSelectBuffer(column) ;
                      columnModelsb.append(AjaxGridHelper.COL_EDITOR)
                          .append(EDITOR_OPEN)
                          .append(COL_EDITOR_SELECT).append(selectId)
                          .append(COL_EDITOR_SELECT_CLOSE);
                  } else {

                      // pick an editor matching the column type
                      switch (colType)
                      {
                          // Plain text columns get a text field editor.
                          case AjaxGridHelper.COL_TYPE_STRING:
                              columnModelsb.append(AjaxGridHelper.COL_EDITOR).append(TEXT_FIELD_EDITOR);
                              break;
                          case AjaxGridHelper.COL_TYPE_NUMBER:
                              columnModelsb.append(AjaxGridHelper.COL_EDITOR).append(NUMBER_FIELD_EDITOR);
                              break;
                          case AjaxGridHelper.COL_TYPE_BOOLEAN:
                              columnModelsb.append("renderer:").append("ColdFusion.Grid.formatBoolean").append(',');
                              columnModelsb.append(AjaxGridHelper.COL_EDITOR).append(BOOLEAN_EDITOR);
                              break;
                          // The date editor's format matches the field layout dateFormatter uses
                          // for static Date values.
                          case AjaxGridHelper.COL_TYPE_DATE:
                              columnModelsb.append(AjaxGridHelper.COL_EDITOR).append(DATE_FIELD_EDITOR)
                                                   .append( HtmlAssembler.singleQuote("F, j Y H:i:s") )
                                                   .append("})");
                              break;
                          // Combo-box columns without a values list still get their own select id.
                          // appendSelectBuffer then takes its bound branch and emits an empty
                          // hidden select.
                          case AjaxGridHelper.COL_TYPE_COMBOBOX:
                              String selectId = appendSelectBuffer(column);
                              columnModelsb.append(AjaxGridHelper.COL_EDITOR).append(COMBOBOX_EDITOR_BEGIN).append(selectId).append(COMBOBOX_EDITOR_END);
                              break;

                      }
                  }
            }

            // A width is written only when it parsed to a positive number.
            if (colWidth > 0)
            {
                columnModelsb.append(',');
                columnModelsb.append(AjaxGridHelper.COL_WIDTH).append(String.valueOf(colWidth));
            }

            // Hidden columns, including the row-index column, stay in the model but are marked
            // hidden.
            if (!column.isDisplay())
            {
                columnModelsb.append(',').append(AjaxGridHelper.COL_HIDDEN_TRUE);
            }

            columnModelsb.append('}');
        }

    }

    /**
     * Appends one select element to the buffer written after the script and returns its id. The id
     * is built from the prefix and the counter, so repeated calls give cf_grid_select0,
     * cf_grid_select1 and so on.
     */
    private String appendSelectBuffer(GridColumnData column) throws JspException
    {
        if (selectEditorBuffer == null)
            selectEditorBuffer = new StringBuffer();

        String selectIdString = AjaxGridHelper.SELECT_EDITOR_PREFIX + selectId;
        selectEditorBuffer.append('\n');
        selectEditorBuffer.append(AjaxGridHelper.OPEN_SELECT_TAG).append(selectIdString);

        if (column.getValues() != null)
        {
            // static select using the values in the tag
            String delimiter = column.getValuesDelimiter() == null ? AjaxGridHelper.COMMA : column.getValuesDelimiter();
            // StringTokenizer skips empty tokens. Values a,b with display Alpha,Beta give option a
            // showing Alpha and option b showing Beta, and values a,,b give only two options.
            StringTokenizer values        = new StringTokenizer(column.getValues(),        delimiter);
            StringTokenizer valuesDisplay = null;

            if (column.getValuesDisplay() != null)
            {
                valuesDisplay = new StringTokenizer(column.getValuesDisplay(), delimiter);
            }

            if(values != null)
            {
                selectEditorBuffer.append(AjaxGridHelper.END_SELECT_TAG);
                while (values.hasMoreTokens())
                {
                    String value = values.nextToken().trim();

                    // Display tokens are consumed in step with the value tokens. With fewer
                    // display tokens than values, nextToken throws NoSuchElementException.
                    String display = valuesDisplay == null ? value : valuesDisplay.nextToken().trim();
                    selectEditorBuffer.append(AjaxGridHelper.OPEN_OPTION_TAG)
                                      .append(value)
                                      .append(AjaxGridHelper.INFIX_OPTION_TAG)
                                      .append(display)
                                      .append(AjaxGridHelper.CLOSE_OPTION_TAG);
                }
            }

        } else {
            // bound
            String bind = ""; // no binds for now
            // its just some dummy js which the real stuff will get applied to later
            BindProcessor bindProcessor = new BindProcessor();
            // Without a values list, a local BindProcessor is run with an empty bind against the
            // select id, and the field bindProcessor is left untouched.
            bindProcessor.processBind(selectIdString, "true", null,
                                      bind, true, htmlAssembler, -1, pageContext);
            // The bound select is closed off hidden and with no options.
            selectEditorBuffer.append("' style='display: none;'>");
        }
        selectEditorBuffer.append(AjaxGridHelper.CLOSE_SELECT_TAG);
        // The counter is advanced only after the id has been used, so no two selects from this
        // helper share an id.
        selectId ++; // increment our counter;

        return selectIdString;
    }

    /**
     * Emits the cell-click object, e.g.
     * {'appendKey':true,colInfo:[{'href':'view.cfm','target':'_blank','hrefKey':0},null]}, with
     * one entry per column in list order.
     */
    private void generateCellClickInfo()
    {
        // need to build up an array as this allows specific cols
        htmlAssembler.appendContent(OPEN_CELL_CLICK_INFO)
                     .appendContent(gridTag.isAppendKey())
                     .appendContent(COMMA)
                     .appendContent(OPEN_CELL_CLICK_COLINFO);

        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
                htmlAssembler.appendContent(COMMA);

            GridColumnData column = (GridColumnData)columns.get(i);

            // In EDIT mode, selectable columns get null so that clicking them edits instead of
            // following a link.
            if (column.isSelect() && isEdit)
            {
                // no click info for select columns
                htmlAssembler.appendContent("null");
                continue;
            }

            // The column's href overrides the tag's. A column with neither gets null.
            String href = column.getHref() == null ? gridTag.getHref() : column.getHref();
            if (href != null)
            {   // we have some info

                htmlAssembler.appendContent('{');
                htmlAssembler.appendContent(AjaxGridHelper.CELL_CLICK_COLINFO_HREF).appendContent(href, true);

                String target = column.getTarget() == null ? gridTag.getTarget() : column.getTarget();
                if (target != null)
                {
                    htmlAssembler.appendContent(',');
                    htmlAssembler.appendContent(AjaxGridHelper.CELL_CLICK_COLINFO_TARGET).appendContent(target, true);
                }

                String hrefKey = column.getHrefKey() == null ? gridTag.getHrefKey() : column.getHrefKey();
                if (hrefKey != null)
                {
                    // hrefKey is turned into the index of the first column whose name matches it
                    // case-insensitively. With columns ID and NAME and hrefKey id it becomes 0. A
                    // key that matches no column is left out.
                    int hrefKeyCol = -1;

                    for (int j = 0; j < columns.size(); j++)
                    {
                        GridColumnData compareCol = (GridColumnData)columns.get(j);

                        if (compareCol.getName().equalsIgnoreCase(hrefKey))
                        {
                            hrefKeyCol = j;
                            break;
                        }
                    }

                    if (hrefKeyCol != -1)
                    {
                        htmlAssembler.appendContent(',');
                        htmlAssembler.appendContent(AjaxGridHelper.CELL_CLICK_COLINFO_HREFKEY).appendContent(hrefKeyCol);
                    }
                }

                htmlAssembler.appendContent('}');

            } else {
                htmlAssembler.appendContent("null");
            }

        }

        htmlAssembler.appendContent(']');
        htmlAssembler.appendContent('}');
    }

    /**
     * Writes every embedded row, then declares the store. The store is grouped when the tag names
     * a group field.
     */
    private void generateStaticDataSet()
    {
        QueryTable query = gridTag.getQuery();
        query.beforeFirst();
        htmlAssembler.appendContent(AjaxGridHelper.OPEN_DATA);
        // A positive maxRows caps the rows: maxRows 10 over 25 rows gives 10, and maxRows 0 writes
        // all 25.
        int rowCount = gridTag.getMaxRows()>0? Math.min(gridTag.getMaxRows(), query.getRowCount()) : query.getRowCount();

        for(int i = 0; i < rowCount; i++)
        {
            query.next();
            if (i > 0)
                htmlAssembler.appendContent(',');

            htmlAssembler.appendContent('[');

            // In multi-row select mode each row starts with false for the checkbox, which shifts
            // every column value one place to the right.
            if (gridTag.isMultiRowSelect()){
                htmlAssembler.appendContent("false");
            }

            for (int j = 0; j < columns.size(); j++)
            {
                GridColumnData column = (GridColumnData)columns.get(j);

                // A separator is needed before every value except the first of a row without the
                // checkbox slot.
                if (j > 0 || gridTag.isMultiRowSelect())
                    htmlAssembler.appendContent(',');


                Object value = query.getObject(column.getName());
                // A null value becomes an empty string before it is formatted by type.
                if (value == null)
                {
                    value = "";
                }

                // The type comes from columnTypes, so the column model must already have been
                // generated.
                switch (columnTypes[j]) {

                    case COL_TYPE_STRING:
                        // Strings are passed with the assembler's flag set. Numbers are written as
                        // their plain toString.
                        htmlAssembler.appendContent(value.toString(), true);
                        break;
                    case COL_TYPE_NUMBER:
                        htmlAssembler.appendContent(value.toString());
                        break;
                    case COL_TYPE_BOOLEAN:
                        // A string holding TRUE, FALSE, 1 or 0 is written bare. Any other string
                        // is passed with the flag set, and non-string values are written bare.
                        if (value instanceof String) {
                            String strValue = (String)value;
                            if (strValue.equalsIgnoreCase("TRUE") ||
                                    strValue.equalsIgnoreCase("FALSE") ||
                                    strValue.trim().equals("1")  ||
                                    strValue.trim().equals("0")) {
                                htmlAssembler.appendContent(value.toString());
                            } else {
                                htmlAssembler.appendContent(value.toString(), true);
                            }
                        } else {
                            htmlAssembler.appendContent(value.toString());
                        }
                        break;
                    case COL_TYPE_DATE:
                        String dateValue = "";
                        // Date objects use dateFormatter. Other values keep the text before the
                        // first space, and a text of the form YYYY-MM-DD hh:mm:ss becomes
                        // MM/DD/YYYY.
                        if (value instanceof Date) {
                            dateValue = dateFormatter.format((Date)value);
                        }
                        else {
                            //we have to do datetransformation here to ensure we have same format in Extjs 2.0 and ColdFusion.
                            dateValue = value.toString();
                            dateValue = dateValue.split(" ")[0];
                            String[] valueArray = dateValue.split("-");
                            // Text with fewer than three dash-separated parts, such as an already
                            // formatted date, is passed through unchanged.
                            if (valueArray.length >= 3) {
                                dateValue = valueArray[1] + '/' + valueArray[2] + '/' + valueArray[0];
                            }
                        }

                        htmlAssembler.appendContent(dateValue, true);
                        break;
                    case COL_TYPE_COMBOBOX:
                        htmlAssembler.appendContent(value.toString(), true);
                       break;
                }
            }

            htmlAssembler.appendContent(']');
        }

        // The query cursor is rewound so later readers of the query start from the first row.
        query.beforeFirst();
        htmlAssembler.appendContent(AjaxGridHelper.CLOSE_DATA);
        htmlAssembler.newLine();

        // The store sorts ascending on the first column that is not the group field, and both
        // names are upper-cased to match the column ids.
        if ((gridTag.getGroupField() != null) && (gridTag.getGroupField().length() > 0))
            {
                // The group field has to first be in the column model
                // we just check for this in the sort field function
                String sortField = determineSortFieldForGrouping(gridTag.getGroupField());

                // Using a group reader
                htmlAssembler.appendContent(CONSTRUCT_STATIC_GROUPROW_DATA_MODEL)
                             .appendContent("sortInfo:{field:")
                             .appendContent(sortField.toUpperCase(), true)
                             .appendContent(",direction: \"ASC\" },")
                             .appendContent("groupField: ")
                             .appendContent(gridTag.getGroupField().toUpperCase(), true)
                             .appendContent("});");
            }
        else
            {
                // Without grouping, the plain static store over _cf_gridData is used.
                htmlAssembler.appendContent(CONSTRUCT_STATIC_DATA_MODEL);
                htmlAssembler.newLine();
            }

    }

    /**
     * Configures a BindProcessor for the data bind, validates the bind, and writes a data function
     * whose body is the direct bound call. A store whose proxy wraps that function is then
     * declared.
     */
    private void generateDynamicDataSet() throws JspException
    {
        bindProcessor = new BindProcessor();
        // The grid name gives us a parameter to look up the grid
        bindProcessor.addBindToParam(GRIDNAME, "'" + gridTag.getIdAttribute() + "'");
        // Each callback, scope, argument, error-handler, proxy and reader name is bound to the
        // same-named parameter of the generated function.
        bindProcessor.addBindToParam(DATA_FN_CALLBACK, DATA_FN_CALLBACK);
        bindProcessor.addBindToParam(DATA_FN_SCOPE, DATA_FN_SCOPE);
        bindProcessor.addBindToParam(DATA_FN_ARG, DATA_FN_ARG);
        bindProcessor.addBindToParam(DATA_FN_ERROR_HANDLER, DATA_FN_ERROR_HANDLER);
        bindProcessor.addBindToParam(DATA_PROXY, DATA_PROXY);
        bindProcessor.addBindToParam(DATA_FN_READER, DATA_FN_READER);

        // Paging and sorting are reserved words, and the bind must mention all four.
        bindProcessor.addReservedWord(DATA_FN_PAGE);
        bindProcessor.addReservedWord(DATA_FN_PAGESIZE);
        bindProcessor.addReservedWord(DATA_FN_SORTCOL);
        bindProcessor.addReservedWord(DATA_FN_SORTDIR);

        // The processor writes nothing itself. The call it builds is emitted into the data
        // function by generateDirectCall below.
        bindProcessor.setOutput(false); // no output for processor; done external
        bindProcessor.setBindToFunction(true);
        bindProcessor.setErrorHandler(DATA_FN_ERROR_HANDLER);

        // The bind's type is known only after processBind, so the type check has to follow it.
        bindProcessor.processBind(LOAD_DATA_FN, "true",
                                  null, gridTag.getBind(), false,
                                  htmlAssembler, -1, pageContext);

        // Only cfc:, url: and javascript: binds are accepted for the data bind. Any other type is
        // rejected here.
        if (   (bindProcessor.getBindType() != BindProcessor.BIND_URL)
            && (bindProcessor.getBindType() != BindProcessor.BIND_CFC)
            && (bindProcessor.getBindType() != BindProcessor.BIND_JAVASCRIPT) )
        {
            // The bind type must be url, cfc or javascript. Any other type stops generation with
            // InvalidBindTypeException.
            throw new InvalidBindTypeException();
        }

        // Every unused reserved word is reported in one exception, as a comma-joined list.
        List unmatched = bindProcessor.getUnmatchedReservedWords();
        if (unmatched.size() > 0)
        {
            throw new MissingReservedWordsException("BIND", unmatched);
        }

        // Imports needed by the bind are registered before the function that uses them is written.
        bindProcessor.assembleImports(htmlAssembler);

        // The function takes DATA_FN_PARAMS as parameters. Its returned name is what the store's
        // proxy receives.
        String bindFunction = htmlAssembler.openFunction(GRIDTAG, DATA_FN,
                                                            true, true, DATA_FN_PARAMS);
        bindProcessor.generateDirectCall(htmlAssembler);
        htmlAssembler.closeFunction();

        // The store's proxy gets the tag's onError function name, or the literal null when the tag
        // sets none.
        String onErrorFn = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
        htmlAssembler.newLine();

        if ((gridTag.getGroupField() != null) && (gridTag.getGroupField().length() > 0))
            {
                // Not allowed on dynamic grids
                throw new AttributeNotSupportedException("cfgrid", "dynamic grid");
            }
        else
            {
                // The result reads: var _cf_gridDataModel = new Ext.data.Store({proxy:new
                // ColdFusion.Grid.ExtProxy(dataFn,onErr), reader:new
                // ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:true});.
                htmlAssembler.appendContent(AjaxGridHelper.OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL)
                             .appendContent(bindFunction)
                             .appendContent(AjaxGridHelper.COMMA)
                             .appendContent(onErrorFn)
                             .appendContent(AjaxGridHelper.CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL);
            }

    }

    /**
     * Checks that the group field names a column, then returns the first other column name.
     * Columns NAME and DEPT grouped by dept give NAME. A group column that is the only column
     * returns the group field itself.
     */
    private String determineSortFieldForGrouping(String groupField)
    {
        // the group field must be one of the columns;
        // the sort field is the first column that doesn't match it
        boolean isGroupFieldValid = false;

        for (int i = 0; i < columns.size(); i++)
        {
            GridColumnData column = (GridColumnData)columns.get(i);
            if (column.getName().equalsIgnoreCase(groupField))
            {
                isGroupFieldValid = true;
                break;
            }
        }

        // A group field that names no column stops generation with InvalidGroupFieldException.
        if (!isGroupFieldValid)
        {
            // bad group field!
            throw new InvalidGroupFieldException(groupField);
        }

        for (int i = 0; i < columns.size(); i ++)
        {
            GridColumnData column = (GridColumnData)columns.get(i);
            if (!column.getName().equalsIgnoreCase(groupField))
            {
                return column.getName();
            }
        }

        return groupField;
    }


    /**
     * Only editable grids with an onChange bind get a change function. Otherwise onChangeFunction
     * keeps its current value.
     */
    private void generateOnChangeFunction() throws JspException
    {
        String onChangeBind = gridTag.getOnChange();

        if (isEdit && onChangeBind != null)
        {
            BindProcessor onChangeProcessor = new BindProcessor();

            // The onChange bind must mention the action, row and changed reserved words.
            onChangeProcessor.addReservedWord(CHANGE_FN_ACTION);
            onChangeProcessor.addReservedWord(CHANGE_FN_ROW);
            onChangeProcessor.addReservedWord(CHANGE_FN_CHANGED);
            onChangeProcessor.setOutput(false);
            onChangeProcessor.setErrorHandler(CHANGE_FN_ERROR_HANDLER);
            onChangeProcessor.addBindToParam(CHANGE_FN_GRID, CHANGE_FN_GRID);
            onChangeProcessor.addBindToParam(CHANGE_FN_GRID_PROPERTIES, CHANGE_FN_GRID_PROPERTIES);

            onChangeProcessor.setBindToFunction(true);
            // The change call is sent with POST, passed as a quoted JavaScript string.
            onChangeProcessor.setHTTPMethod("'POST'");
            onChangeProcessor.processBind(CHANGE_FN_CALLBACK, null,
                                          null, onChangeBind, false,
                                          htmlAssembler, -1, pageContext);

            // The onChange bind must be url, cfc or javascript. Any other type throws
            // InvalidBindTypeForOnChangeException.
            if (   (onChangeProcessor.getBindType() != BindProcessor.BIND_URL)
                && (onChangeProcessor.getBindType() != BindProcessor.BIND_CFC)
                && (onChangeProcessor.getBindType() != BindProcessor.BIND_JAVASCRIPT) )
            {
                throw new InvalidBindTypeForOnChangeException();
            }

            List unmatched = onChangeProcessor.getUnmatchedReservedWords();
            if (unmatched.size() > 0)
            {
                throw new MissingReservedWordsException("ONCHANGE", unmatched);
            }

            htmlAssembler.newLine();

            // The returned name is stored so the init call can pass the change function to the
            // grid.
            onChangeFunction = htmlAssembler.openFunction(GRIDTAG, CHANGE_FN,
                                                              true, true, CHANGE_FN_PARAMS);
            onChangeProcessor.generateDirectCall(htmlAssembler);
            htmlAssembler.closeFunction();
        }
    }

    /**
     * Drops a trailing % or a two-letter CSS unit: 300px gives 300, 50% gives 50, 12 stays 12, and
     * 10vw stays 10vw. Null or blank input gives null.
     */
    private String stripUnitFromSize(String size)
    {
        // strips a trailing CSS unit (or %) from the size

        if ((size == null) || (size.trim().length() == 0))
        {
            return null;
        }

        char lastSizeChar = size.charAt(size.length() -1);
        if (Character.isDigit(lastSizeChar))
        {
            // no units
            return size;
        }
        else
        {
            if (lastSizeChar == '%')
            {
                // special case of % being only one at the end
                return size.substring(0, size.length() - 1);
            }

            // The last two characters are compared in lower case, so 300PX also gives 300.
            String sizeUnits = size.substring(size.length() - 2).toLowerCase();

            if (   sizeUnits.equals("px")
                || sizeUnits.equals("em")
                || sizeUnits.equals("ex")
                || sizeUnits.equals("in")
                || sizeUnits.equals("cm")
                || sizeUnits.equals("mm")
                || sizeUnits.equals("pt")
                || sizeUnits.equals("pc") )
            {
                return size.substring(0, size.length() - 2);
            }
            else
            {
                // just some other
                return size;
            }
        }
    }

    /**
     * Uses the first auto expand column, otherwise the first displayed column
     * whose auto expand hasn't been set
     */
    private String parseAutoExpandColumn()
    {
        // Returns the first column flagged auto-expand. Failing that, it returns the first
        // displayed column whose auto-expand was never set, or an empty string when neither
        // exists.
        String defaultColumn = "";

        for (int i = 0; i < columns.size(); i++)
        {
            GridColumnData column = (GridColumnData)columns.get(i);
            if (column.isAutoExpand())
                return column.getName();
        }

        for (int i = 0; i < columns.size(); i ++)
        {
            GridColumnData column = (GridColumnData)columns.get(i);
            if (column.isDisplay() && !column.hasAutoExpandBeenSet())
            {
                defaultColumn = column.getName();
                break;
            }
        }

        return defaultColumn;
    }

    /**
     * Emits the single ColdFusion.Grid.init call. Its arguments are positional, so any added or
     * reordered argument must change in step with the client function.
     */
    private void generateInitCall()
    {
        String height = gridTag.getHeight();
        if (height != null)
            height = stripUnitFromSize(height);

        // A tag width has its unit stripped. Without one, the width is the sum from
        // calculateGridWidth.
        String width = gridTag.getWidth();
        if (width != null)
        {
            width = stripUnitFromSize(width);
        }
        else
        {
            // auto generate this!
            width = calculateGridWidth();
        }

        htmlAssembler.newLine();
        // Upper-cased so it matches the column ids used in the model.
        autoExpandColumn = parseAutoExpandColumn().toUpperCase();

        // The order is: id, name, form id, dynamic flag, edit flag, bind-on-load, auto width,
        // auto-expand column, column model, store, width, height, stripe rows, styles, page size,
        // select-on-load and preserve-page-on-sort.
        htmlAssembler.appendContent(AjaxGridHelper.OPEN_GRID_INIT)
                     .appendContent(gridTag.getIdAttribute(), true)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getName(), true)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getParentFormTag().getIdAttribute(), true)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(!isStatic)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(isEdit)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getBindOnLoad())
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent( gridTag.getAutoWidth() )
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(autoExpandColumn, true)

                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(AjaxGridHelper.COL_MODEL)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(AjaxGridHelper.DATA_MODEL)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(width)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(height)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getStripeRows())
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(styles.toString(), true)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getPageSize())
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.isSelectOnLoad())
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.isPreservePageOnSort())
                     .appendContent(AjaxGridHelper.COMMA);
                     // we pass in the selction model only if they want the multi select mode!
        if (gridTag.isMultiRowSelect()){
            // The selection model is passed only in multi-row mode, otherwise null.
            htmlAssembler.appendContent(AjaxGridHelper.SELECTION_MODEL)
                     .appendContent(AjaxGridHelper.COMMA);
        } else {
            htmlAssembler.appendContent("null")
                     .appendContent(AjaxGridHelper.COMMA);
        }
        // The group field and the title are passed as the literal null when absent, and with the
        // flag set otherwise.
        htmlAssembler.appendContent(gridTag.isCollapsible())
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getGroupField() == null ? "null" : gridTag.getGroupField().toUpperCase(),
                                    gridTag.getGroupField() != null)
                     .appendContent(AjaxGridHelper.COMMA)
                     .appendContent(gridTag.getTitle() == null ? "null" : gridTag.getTitle(),
                                    gridTag.getTitle() != null)
                     .appendContent(AjaxGridHelper.COMMA);

        // button texts are only passed when insert / delete are enabled
        String insertText = null;
        // Button text is passed only when insert, or below delete, is enabled. Otherwise the value
        // is null and the flag is false.
        if (gridTag.isInsert())
        {
            insertText = gridTag.getInsertButton();
        }
	htmlAssembler.appendContent(insertText, insertText != null)
                     .appendContent(AjaxGridHelper.COMMA);

        String deleteText = null;
        if (gridTag.isDelete())
        {
            deleteText = gridTag.getDeleteButton();
        }
	htmlAssembler.appendContent(deleteText, deleteText != null)
                     .appendContent(AjaxGridHelper.COMMA);


        // Cell-click info, the onChange function name and the onError handler follow the button
        // texts.
        generateCellClickInfo();
        htmlAssembler.appendContent(AjaxGridHelper.COMMA);
        htmlAssembler.appendContent(onChangeFunction);
        htmlAssembler.appendContent(AjaxGridHelper.COMMA);

        String onError = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
        htmlAssembler.appendContent(onError)
                     .appendContent(AjaxGridHelper.COMMA);

        // The onLoad function name, or the literal null when absent.
        htmlAssembler.appendContent(gridTag.getOnLoad() != null ? gridTag.getOnLoad() : "null")
                     .appendContent(AjaxGridHelper.COMMA);

        // ArrayList.toString joins the names as [_cf_checkBoxColumnModel_ACTIVE,
        // _cf_checkBoxColumnModel_PAID], which reads as a JavaScript array of those variables.
        htmlAssembler.appendContent((checkBoxColumnsList.size() > 0) ?  checkBoxColumnsList.toString() : "null");

        // Only dynamic grids have a bindProcessor, so only they add the bind's event parameters as
        // a final argument.
        if (!isStatic)
        {
           htmlAssembler.appendContent(AjaxGridHelper.COMMA);
           htmlAssembler.appendContent(bindProcessor.getEventParams());
        }

        htmlAssembler.appendContent(");"); // end the init call
    }

    /**
     * MissingReservedWordsException
     */
    public class MissingReservedWordsException extends ApplicationException
    {
        /**
         * Comma-joined unused reserved words: the list cfgridpage and cfgridsortcolumn gives
         * cfgridpage,cfgridsortcolumn.
         */
        public String missingWords  = "";
        /**
         * Which tag attribute the words were missing from, either BIND or ONCHANGE.
         */
        public String attribute       = null;

        /**
         * An inner class, so it is created only from instance methods of this helper.
         */
        public MissingReservedWordsException(String attribute, List words)
        {
            this.attribute = attribute;

            for (int i = 0; i < words.size(); i ++)
            {
                if (i > 0)
                {
                    missingWords += COMMA;
                }
                missingWords += words.get(i);
            }
        }
    }


    /**
     * Column Type is invalid
     */

    public class InvalidColumnTypeException extends TagValidationException
    {
        /**
         * The unrecognised type text, kept exactly as the column gave it.
         */
        public String columnType;

        public InvalidColumnTypeException(String columnType)
        {
            this.columnType = columnType;
        }
    }

    public static class InsertionNotAllowedForStaticGridException
    extends ApplicationException
    {
    }


    /**
     * Thrown by generate when a bound grid names a non-empty group field.
     */
    public static class GroupFieldNotAllowedForDynamicGridException
    extends ApplicationException
    {
    }


    /**
     * Thrown by generate when a grid without a bind defines a page size.
     */
    public static class PageSizeNotAllowedForStaticGridException
    extends ApplicationException
    {

    }


    public static class selectModeEditNotAllowedForStaticGridException
    extends ApplicationException
    {

    }

    /**
     * Thrown by generate when the width or the height ends in %.
     */
    public static class HeightWidthInPercentageNotSupportedException
    extends ApplicationException
    {

    }

    public static class InvalidGroupFieldException
    extends ApplicationException
    {
        /**
         * The group field that matched no column name.
         */
        public String groupField;

        public InvalidGroupFieldException(String groupField)
        {
            this.groupField = groupField;
        }
    }


    /**
     * Thrown when the data bind is not url, cfc or javascript.
     */
    public static class InvalidBindTypeException
    extends ApplicationException
    {
    }

    /**
     * Thrown when the onChange bind is not url, cfc or javascript.
     */
    public static class InvalidBindTypeForOnChangeException
    extends ApplicationException
    {
    }
}
