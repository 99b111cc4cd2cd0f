package coldfusion.tagext.html.form;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.ajax.AjaxGridHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The grid tag: a grid of rows and columns inside a form, filled from a query or through a bind.
 * The page gives it its attributes and fills getColumns() with GridColumnData; doEndTag writes
 * the grid's part of the page.
 */
public class GridTag extends TagSupport
{
    /**
     * The page adds GridColumnData here in column order. getColumns returns this same list, so
     * anything added through it is what doEndTag renders.
     */
    private List columns = new ArrayList();
    private String name;
    private QueryTable query;
    private String bind;
    private boolean bindOnLoad = true;
    /**
     * Browse by default. The tests set edit to get cell editors and an onChange function.
     */
    private String selectMode = "browse";
    private boolean multiRowSelect;
    private String width;
    private String height;
    private boolean autoWidth;
    /**
     * Minus one means every row, since zero or less shows all. A static grid set to 2 shows only
     * its first two query rows.
     */
    private int maxRows = -1;
    private String groupField;
    private boolean collapsible;
    private String title;
    private boolean insert;
    /**
     * The default texts. The init call carries null in their place unless insert or delete is set.
     */
    private String insertButton = "Insert";
    private boolean delete;
    private String deleteButton = "Delete";
    private String onChange;
    private String onLoad;
    private boolean selectOnLoad = true;
    private boolean preservePageOnSort;
    private boolean stripeRows;
    private String stripeRowColor;
    private String bgColor;
    private String selectColor;
    private String textColor;
    private String font;
    private String fontSize;
    private boolean italic;
    private boolean bold;
    private String colHeaderTextColor;
    private String colHeaderFont;
    private String colHeaderFontSize;
    private boolean colHeaderItalic;
    private boolean colHeaderBold;
    private String href;
    private String target;
    private String hrefKey;
    /**
     * On by default, and written into the init call as 'appendKey':true even when no href is
     * given.
     */
    private boolean appendKey = true;
    /**
     * Ten rows unless set. pageSizeDefined, not the value, records that the attribute was given,
     * so explicitly setting 10 still counts as given, and a static grid refuses any given page
     * size.
     */
    private int pageSize = 10;
    private boolean pageSizeDefined;
    /**
     * onErrorSet records that the attribute was given, even when the value is null. An unset
     * handler is written as null into the data proxy.
     */
    private String onError;
    private boolean onErrorSet;

    /**
     * Writes the grid's container and then the grid's imports and script.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() throws JspException
    {
        // A new helper for each end tag. It works from this tag's attributes and columns, so all
        // of them must be set before doEndTag runs.
        AjaxGridHelper helper = new AjaxGridHelper(this, pageContext);
        JspWriter out = pageContext.getOut();
        try
        {
            // The div and the generated script take the grid id from the same helper, so the
            // script finds this container. It is written ahead of the imports and script.
            out.write("<div id=\"" + helper.getGridId() + "\" style=\"" + AjaxGridHelper.getStyle(this) + "\"></div>");
            helper.generate(out);
        }
        catch (IOException e)
        {
            // doEndTag may throw only JspException, so a write failure is wrapped with the
            // IOException as its cause.
            throw new JspException(e);
        }
        // The rest of the page after the grid is still evaluated.
        return EVAL_PAGE;
    }

    /**
     * @return The columns, a list of GridColumnData that the page fills
     */
    public List getColumns()
    {
        return columns;
    }

    /**
     * @return The id attribute, else the name
     */
    public String getIdAttribute()
    {
        // Null when neither id nor name is set.
        return getId() != null ? getId() : name;
    }

    /**
     * @return The form tag that encloses the grid
     */
    public FormTag getParentFormTag()
    {
        // Null when the grid is not nested in a form tag, because findAncestorWithClass then finds
        // no ancestor.
        return (FormTag) findAncestorWithClass(this, FormTag.class);
    }

    /**
     * @return The number of rows a page of a bound grid
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * @param pageSize The number of rows a page of a bound grid
     */
    public void setPageSize(int pageSize)
    {
        // The flag is set on every call, whatever the value.
        this.pageSize = pageSize;
        this.pageSizeDefined = true;
    }

    /**
     * @return Whether the page size was set
     */
    public boolean isPageSizeDefined()
    {
        return pageSizeDefined;
    }

    /**
     * @return The script function that handles an error of the bind
     */
    public String getOnError()
    {
        return onError;
    }

    /**
     * @param onError The script function that handles an error of the bind
     */
    public void setOnError(String onError)
    {
        // Set even for a null handler, so isOnErrorSet can tell a given attribute from an absent
        // one.
        this.onError = onError;
        this.onErrorSet = true;
    }

    /**
     * @return Whether onError was set
     */
    public boolean isOnErrorSet()
    {
        return onErrorSet;
    }

    /**
     * @return The grid name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name The grid name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return The query that fills a grid with no bind
     */
    public QueryTable getQuery()
    {
        return query;
    }

    /**
     * @param query The query that fills a grid with no bind
     */
    public void setQuery(QueryTable query)
    {
        this.query = query;
    }

    /**
     * @return The bind that fills the grid: cfc:, url: or javascript:
     */
    public String getBind()
    {
        return bind;
    }

    /**
     * @param bind The bind that fills the grid: cfc:, url: or javascript:
     */
    public void setBind(String bind)
    {
        // The prefix is matched regardless of case; the tests use both CFC: and cfc:. A bind with
        // none of the three prefixes is refused.
        this.bind = bind;
    }

    /**
     * @return Whether the bind runs when the page loads
     */
    public boolean getBindOnLoad()
    {
        return bindOnLoad;
    }

    /**
     * @param bindOnLoad Whether the bind runs when the page loads
     */
    public void setBindOnLoad(boolean bindOnLoad)
    {
        this.bindOnLoad = bindOnLoad;
    }

    /**
     * @return The select mode: browse or edit; edit makes the grid editable
     */
    public String getSelectMode()
    {
        return selectMode;
    }

    /**
     * @param selectMode The select mode: browse or edit; edit makes the grid editable
     */
    public void setSelectMode(String selectMode)
    {
        this.selectMode = selectMode;
    }

    /**
     * @return Whether rows are selected with checkboxes, several at a time
     */
    public boolean isMultiRowSelect()
    {
        return multiRowSelect;
    }

    /**
     * @param multiRowSelect Whether rows are selected with checkboxes, several at a time
     */
    public void setMultiRowSelect(boolean multiRowSelect)
    {
        this.multiRowSelect = multiRowSelect;
    }

    /**
     * @return The width
     */
    public String getWidth()
    {
        return width;
    }

    /**
     * @param width The width
     */
    public void setWidth(String width)
    {
        // May carry a unit. The style keeps it and the init call drops it, so 30em gives 30. A
        // percentage is refused. Null lets the width be summed from the columns.
        this.width = width;
    }

    /**
     * @return The height
     */
    public String getHeight()
    {
        return height;
    }

    /**
     * @param height The height
     */
    public void setHeight(String height)
    {
        // 250pt reaches the init call as 250. A percentage is refused, even when padded with
        // spaces.
        this.height = height;
    }

    /**
     * @return Whether the columns share the grid's width
     */
    public boolean getAutoWidth()
    {
        return autoWidth;
    }

    /**
     * @param autoWidth Whether the columns share the grid's width
     */
    public void setAutoWidth(boolean autoWidth)
    {
        this.autoWidth = autoWidth;
    }

    /**
     * @return The most rows that a static grid shows; zero or less shows all
     */
    public int getMaxRows()
    {
        return maxRows;
    }

    /**
     * @param maxRows The most rows that a static grid shows; zero or less shows all
     */
    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    /**
     * @return The column that a static grid groups its rows on
     */
    public String getGroupField()
    {
        return groupField;
    }

    /**
     * @param groupField The column that a static grid groups its rows on
     */
    public void setGroupField(String groupField)
    {
        // Matched to a column regardless of case, so Name groups on NAME. A name that matches no
        // column is refused, and a bound grid may not group at all.
        this.groupField = groupField;
    }

    /**
     * @return Whether the grid can be collapsed
     */
    public boolean isCollapsible()
    {
        return collapsible;
    }

    /**
     * @param collapsible Whether the grid can be collapsed
     */
    public void setCollapsible(boolean collapsible)
    {
        this.collapsible = collapsible;
    }

    /**
     * @return The title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title The title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @return Whether rows can be inserted
     */
    public boolean isInsert()
    {
        return insert;
    }

    /**
     * @param insert Whether rows can be inserted
     */
    public void setInsert(boolean insert)
    {
        this.insert = insert;
    }

    /**
     * @return The text of the insert button
     */
    public String getInsertButton()
    {
        return insertButton;
    }

    /**
     * @param insertButton The text of the insert button
     */
    public void setInsertButton(String insertButton)
    {
        this.insertButton = insertButton;
    }

    /**
     * @return Whether rows can be deleted
     */
    public boolean isDelete()
    {
        return delete;
    }

    /**
     * @param delete Whether rows can be deleted
     */
    public void setDelete(boolean delete)
    {
        this.delete = delete;
    }

    /**
     * @return The text of the delete button
     */
    public String getDeleteButton()
    {
        return deleteButton;
    }

    /**
     * @param deleteButton The text of the delete button
     */
    public void setDeleteButton(String deleteButton)
    {
        this.deleteButton = deleteButton;
    }

    /**
     * @return The bind that an edit grid sends its changes to
     */
    public String getOnChange()
    {
        return onChange;
    }

    /**
     * @param onChange The bind that an edit grid sends its changes to
     */
    public void setOnChange(String onChange)
    {
        this.onChange = onChange;
    }

    /**
     * @return The script function run once the grid has loaded
     */
    public String getOnLoad()
    {
        return onLoad;
    }

    /**
     * @param onLoad The script function run once the grid has loaded
     */
    public void setOnLoad(String onLoad)
    {
        this.onLoad = onLoad;
    }

    /**
     * @return Whether the first row is selected when the grid loads
     */
    public boolean isSelectOnLoad()
    {
        return selectOnLoad;
    }

    /**
     * @param selectOnLoad Whether the first row is selected when the grid loads
     */
    public void setSelectOnLoad(boolean selectOnLoad)
    {
        this.selectOnLoad = selectOnLoad;
    }

    /**
     * @return Whether a sort keeps the page that is shown
     */
    public boolean isPreservePageOnSort()
    {
        return preservePageOnSort;
    }

    /**
     * @param preservePageOnSort Whether a sort keeps the page that is shown
     */
    public void setPreservePageOnSort(boolean preservePageOnSort)
    {
        this.preservePageOnSort = preservePageOnSort;
    }

    /**
     * @return Whether alternate rows are striped
     */
    public boolean getStripeRows()
    {
        return stripeRows;
    }

    /**
     * @param stripeRows Whether alternate rows are striped
     */
    public void setStripeRows(boolean stripeRows)
    {
        this.stripeRows = stripeRows;
    }

    /**
     * @return The colour of the striped rows
     */
    public String getStripeRowColor()
    {
        return stripeRowColor;
    }

    /**
     * @param stripeRowColor The colour of the striped rows
     */
    public void setStripeRowColor(String stripeRowColor)
    {
        this.stripeRowColor = stripeRowColor;
    }

    /**
     * @return The row background colour
     */
    public String getBgColor()
    {
        return bgColor;
    }

    /**
     * @param bgColor The row background colour
     */
    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    /**
     * @return The background colour of the selected row
     */
    public String getSelectColor()
    {
        return selectColor;
    }

    /**
     * @param selectColor The background colour of the selected row
     */
    public void setSelectColor(String selectColor)
    {
        // Written with !important, so the selected row keeps this colour over the row and stripe
        // backgrounds.
        this.selectColor = selectColor;
    }

    /**
     * @return The text colour
     */
    public String getTextColor()
    {
        return textColor;
    }

    /**
     * @param textColor The text colour
     */
    public void setTextColor(String textColor)
    {
        this.textColor = textColor;
    }

    /**
     * @return The font family
     */
    public String getFont()
    {
        return font;
    }

    /**
     * @param font The font family
     */
    public void setFont(String font)
    {
        // The grid's text settings apply to every column's cells, and a column's own settings are
        // added after them. A font name is quoted in the style.
        this.font = font;
    }

    /**
     * @return The font size
     */
    public String getFontSize()
    {
        return fontSize;
    }

    /**
     * @param fontSize The font size
     */
    public void setFontSize(String fontSize)
    {
        this.fontSize = fontSize;
    }

    /**
     * @return Whether the text is italic
     */
    public boolean isItalic()
    {
        return italic;
    }

    /**
     * @param italic Whether the text is italic
     */
    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    /**
     * @return Whether the text is bold
     */
    public boolean isBold()
    {
        return bold;
    }

    /**
     * @param bold Whether the text is bold
     */
    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    /**
     * @return The header text colour
     */
    public String getColHeaderTextColor()
    {
        return colHeaderTextColor;
    }

    /**
     * @param colHeaderTextColor The header text colour
     */
    public void setColHeaderTextColor(String colHeaderTextColor)
    {
        // Header settings apply to every column header, and a column's own header font is added to
        // them.
        this.colHeaderTextColor = colHeaderTextColor;
    }

    /**
     * @return The header font family
     */
    public String getColHeaderFont()
    {
        return colHeaderFont;
    }

    /**
     * @param colHeaderFont The header font family
     */
    public void setColHeaderFont(String colHeaderFont)
    {
        this.colHeaderFont = colHeaderFont;
    }

    /**
     * @return The header font size
     */
    public String getColHeaderFontSize()
    {
        return colHeaderFontSize;
    }

    /**
     * @param colHeaderFontSize The header font size
     */
    public void setColHeaderFontSize(String colHeaderFontSize)
    {
        this.colHeaderFontSize = colHeaderFontSize;
    }

    /**
     * @return Whether the header text is italic
     */
    public boolean isColHeaderItalic()
    {
        return colHeaderItalic;
    }

    /**
     * @param colHeaderItalic Whether the header text is italic
     */
    public void setColHeaderItalic(boolean colHeaderItalic)
    {
        this.colHeaderItalic = colHeaderItalic;
    }

    /**
     * @return Whether the header text is bold
     */
    public boolean isColHeaderBold()
    {
        return colHeaderBold;
    }

    /**
     * @param colHeaderBold Whether the header text is bold
     */
    public void setColHeaderBold(boolean colHeaderBold)
    {
        this.colHeaderBold = colHeaderBold;
    }

    /**
     * @return The URL that a click on a cell opens
     */
    public String getHref()
    {
        return href;
    }

    /**
     * @param href The URL that a click on a cell opens
     */
    public void setHref(String href)
    {
        // Columns without their own href use this one. Every linked column takes the grid's
        // target.
        this.href = href;
    }

    /**
     * @return The frame or window that the href opens in
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * @param target The frame or window that the href opens in
     */
    public void setTarget(String target)
    {
        this.target = target;
    }

    /**
     * @return The column whose value is appended to the href
     */
    public String getHrefKey()
    {
        return hrefKey;
    }

    /**
     * @param hrefKey The column whose value is appended to the href
     */
    public void setHrefKey(String hrefKey)
    {
        this.hrefKey = hrefKey;
    }

    /**
     * @return Whether the key is appended to the href
     */
    public boolean isAppendKey()
    {
        return appendKey;
    }

    /**
     * @param appendKey Whether the key is appended to the href
     */
    public void setAppendKey(boolean appendKey)
    {
        this.appendKey = appendKey;
    }
}
