package coldfusion.sql;

/**
 * The result of a query: named columns and rows of values, read through a cursor that starts
 * before the first row.
 */
public class QueryTable
{
    private String[] columnNames;
    private Object[][] rows;
    private int cursor = -1;

    /**
     * Constructor
     *
     * @param columnNames The column names, in order
     * @param rows        The rows, each holding one value a column in the same order
     */
    public QueryTable(String[] columnNames, Object[][] rows)
    {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    /**
     * Moves the cursor before the first row.
     */
    public void beforeFirst()
    {
        cursor = -1;
    }

    /**
     * Moves the cursor to the next row.
     *
     * @return true when the cursor is on a row, false when it has passed the last one
     */
    public boolean next()
    {
        // The cursor stops one past the last row, so further calls keep returning false and never
        // move it further. With 2 rows it goes -1, 0, 1, 2 and then stays at 2.
        if (cursor < rows.length)
        {
            cursor++;
        }
        return cursor < rows.length;
    }

    /**
     * The position of a column, its name matched case-insensitively.
     *
     * @param column The column name
     * @return The position counted from 1, or 0 when there is no such column
     */
    public int findColumn(String column)
    {
        for (int i = 0; i < columnNames.length; i++)
        {
            if (columnNames[i].equalsIgnoreCase(column))
            {
                // Positions count from 1, so that 0 can mean there is no such column.
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The value of a column in the row that the cursor is on.
     *
     * @param column The column name, matched case-insensitively
     * @return The value, or null when the cursor is on no row or there is no such column
     */
    public Object getObject(String column)
    {
        int index = findColumn(column);
        // A cursor before the first row (-1) or past the last (rows.length) gives null instead of
        // an index error.
        if (cursor < 0 || cursor >= rows.length || index == 0)
        {
            return null;
        }
        return rows[cursor][index - 1];
    }

    /**
     * The number of rows
     *
     * @return The number of rows
     */
    public int getRowCount()
    {
        return rows.length;
    }
}
