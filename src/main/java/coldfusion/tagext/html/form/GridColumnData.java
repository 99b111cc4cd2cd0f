package coldfusion.tagext.html.form;

/**
 * One column of a grid, as the page gives it to the grid tag.
 */
public class GridColumnData
{
    /**
     * Every value is kept as given; this class checks nothing and adds no default beyond the field
     * initialisers.
     */
    private String name;
    private String header;
    private String headerIcon;
    /**
     * The width stays the string it was given; it is not parsed as a number here.
     */
    private String width;
    private String type;
    /**
     * display, select and headerMenu start as true, so a column is shown, editable and has a
     * header menu unless set otherwise.
     */
    private boolean display = true;
    private boolean select = true;
    private boolean headerMenu = true;
    private String textColor;
    private String font;
    private String fontSize;
    /**
     * italic, bold, headerItalic and headerBold start as false.
     */
    private boolean italic;
    private boolean bold;
    private String bgColor;
    private String href;
    private String target;
    private String hrefKey;
    private String headerTextColor;
    private String headerFont;
    private String headerFontSize;
    private boolean headerItalic;
    private boolean headerBold;
    private String dataAlign;
    private String mask;
    /**
     * values and valuesDisplay are each kept as one delimited string. Their entries are meant to
     * pair up in order.
     */
    private String values;
    private String valuesDisplay;
    /**
     * This stays null until set. The comma default is left to whoever reads it.
     */
    private String valuesDelimiter;
    private boolean autoExpand;
    /**
     * Needed because false in autoExpand cannot tell an explicit false from never set.
     */
    private boolean autoExpandSet;

    /**
     * @return The column name, which is also the query column it shows
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name The column name, which is also the query column it shows
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return The header text; the name when there is neither header nor icon
     */
    public String getHeader()
    {
        return header;
    }

    /**
     * @param header The header text; the name when there is neither header nor icon
     */
    public void setHeader(String header)
    {
        this.header = header;
    }

    /**
     * @return The URL of an icon shown before the header text
     */
    public String getHeaderIcon()
    {
        return headerIcon;
    }

    /**
     * @param headerIcon The URL of an icon shown before the header text
     */
    public void setHeaderIcon(String headerIcon)
    {
        this.headerIcon = headerIcon;
    }

    /**
     * @return The width in pixels
     */
    public String getWidth()
    {
        return width;
    }

    /**
     * @param width The width in pixels
     */
    public void setWidth(String width)
    {
        this.width = width;
    }

    /**
     * @return The column type: string_noCase, numeric, boolean, date or combobox
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type The column type: string_noCase, numeric, boolean, date or combobox
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return Whether the column is shown
     */
    public boolean isDisplay()
    {
        return display;
    }

    /**
     * @param display Whether the column is shown
     */
    public void setDisplay(boolean display)
    {
        this.display = display;
    }

    /**
     * @return Whether the column can be edited in an edit grid
     */
    public boolean isSelect()
    {
        return select;
    }

    /**
     * @param select Whether the column can be edited in an edit grid
     */
    public void setSelect(boolean select)
    {
        this.select = select;
    }

    /**
     * @return Whether the header has its menu
     */
    public boolean isHeaderMenu()
    {
        return headerMenu;
    }

    /**
     * @param headerMenu Whether the header has its menu
     */
    public void setHeaderMenu(boolean headerMenu)
    {
        this.headerMenu = headerMenu;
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
     * @return The background colour
     */
    public String getBgColor()
    {
        return bgColor;
    }

    /**
     * @param bgColor The background colour
     */
    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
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
     * @return The header text colour
     */
    public String getHeaderTextColor()
    {
        return headerTextColor;
    }

    /**
     * @param headerTextColor The header text colour
     */
    public void setHeaderTextColor(String headerTextColor)
    {
        this.headerTextColor = headerTextColor;
    }

    /**
     * @return The header font family
     */
    public String getHeaderFont()
    {
        return headerFont;
    }

    /**
     * @param headerFont The header font family
     */
    public void setHeaderFont(String headerFont)
    {
        this.headerFont = headerFont;
    }

    /**
     * @return The header font size
     */
    public String getHeaderFontSize()
    {
        return headerFontSize;
    }

    /**
     * @param headerFontSize The header font size
     */
    public void setHeaderFontSize(String headerFontSize)
    {
        this.headerFontSize = headerFontSize;
    }

    /**
     * @return Whether the header text is italic
     */
    public boolean isHeaderItalic()
    {
        return headerItalic;
    }

    /**
     * @param headerItalic Whether the header text is italic
     */
    public void setHeaderItalic(boolean headerItalic)
    {
        this.headerItalic = headerItalic;
    }

    /**
     * @return Whether the header text is bold
     */
    public boolean isHeaderBold()
    {
        return headerBold;
    }

    /**
     * @param headerBold Whether the header text is bold
     */
    public void setHeaderBold(boolean headerBold)
    {
        this.headerBold = headerBold;
    }

    /**
     * @return The alignment of the cells: left, center or right
     */
    public String getDataAlign()
    {
        return dataAlign;
    }

    /**
     * @param dataAlign The alignment of the cells: left, center or right
     */
    public void setDataAlign(String dataAlign)
    {
        this.dataAlign = dataAlign;
    }

    /**
     * @return The date format of a date column
     */
    public String getMask()
    {
        return mask;
    }

    /**
     * @param mask The date format of a date column
     */
    public void setMask(String mask)
    {
        this.mask = mask;
    }

    /**
     * @return The values that an edited cell can take, for a select list
     */
    public String getValues()
    {
        return values;
    }

    /**
     * @param values The values that an edited cell can take, for a select list
     */
    public void setValues(String values)
    {
        this.values = values;
    }

    /**
     * @return The texts shown for the values
     */
    public String getValuesDisplay()
    {
        return valuesDisplay;
    }

    /**
     * @param valuesDisplay The texts shown for the values
     */
    public void setValuesDisplay(String valuesDisplay)
    {
        this.valuesDisplay = valuesDisplay;
    }

    /**
     * @return The delimiter of values and valuesDisplay; a comma when not set
     */
    public String getValuesDelimiter()
    {
        return valuesDelimiter;
    }

    /**
     * @param valuesDelimiter The delimiter of values and valuesDisplay; a comma when not set
     */
    public void setValuesDelimiter(String valuesDelimiter)
    {
        this.valuesDelimiter = valuesDelimiter;
    }

    /**
     * @return Whether the column takes the grid's spare width
     */
    public boolean isAutoExpand()
    {
        return autoExpand;
    }

    /**
     * @param autoExpand Whether the column takes the grid's spare width
     */
    public void setAutoExpand(boolean autoExpand)
    {
        this.autoExpand = autoExpand;
        // This is set even when autoExpand is false, so hasAutoExpandBeenSet tells an explicit
        // false from the default.
        this.autoExpandSet = true;
    }

    /**
     * @return Whether setAutoExpand was called for this column
     */
    public boolean hasAutoExpandBeenSet()
    {
        return autoExpandSet;
    }
}
