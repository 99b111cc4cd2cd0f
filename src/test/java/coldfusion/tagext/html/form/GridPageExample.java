package coldfusion.tagext.html.form;

import coldfusion.sql.QueryTable;

import java.util.Date;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Stands in for the page's runtime: it gives the tags a page context over a mock request and
 * response, calls them as a compiled page would, and prints the page that the response holds.
 */
public class GridPageExample
{
    /**
     * Runs a page of one form tag around the grid tags.
     *
     * @param grids The grid tags, given their attributes and columns
     * @return The page that the response holds
     */
    public static String runPage(GridTag[] grids) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The tests expect every script and stylesheet path to start with this context path.
        request.setContextPath("/app");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext pageContext = new MockPageContext(new MockServletContext(), request, response);

        FormTag form = new FormTag();
        form.setName("staffForm");
        form.setPageContext(pageContext);
        form.setParent(null);
        form.doStartTag();
        for (int i = 0; i < grids.length; i++)
        {
            grids[i].setPageContext(pageContext);
            // Each grid sits inside the form and runs start then end before the next grid does, as
            // nested tags do on a page. The form ends only after all the grids.
            grids[i].setParent(form);
            grids[i].doStartTag();
            grids[i].doEndTag();
        }
        form.doEndTag();
        // Flushing moves the tags' buffered output into the mock response. Reading the response
        // before this can miss the page.
        pageContext.getOut().flush();
        return response.getContentAsString();
    }

    /**
     * @param name The column name
     * @param type The column type, or null
     * @return A column as the page gives it
     */
    public static GridColumnData column(String name, String type)
    {
        GridColumnData column = new GridColumnData();
        column.setName(name);
        column.setType(type);
        return column;
    }

    /**
     * @return The grid of the example page: staff from a static query
     */
    public static GridTag staffGrid()
    {
        GridTag grid = new GridTag();
        grid.setName("staff");
        grid.setWidth("400px");
        grid.setTitle("Staff");
        grid.getColumns().add(column("name", null));
        grid.getColumns().add(column("salary", null));
        grid.getColumns().add(column("active", "boolean"));
        grid.getColumns().add(column("started", null));
        // The rows mix a Boolean with the string "false", and a Date with two date-string formats.
        // Ann O'Neil's apostrophe must be escaped in script.
        grid.setQuery(new QueryTable(new String[] {"NAME", "SALARY", "ACTIVE", "STARTED", "CFGRIDROWINDEX"}, new Object[][] {
            {"Ann O'Neil", new Integer(52000), Boolean.TRUE, new Date(0), new Integer(1)},
            {"Bob Lee", new Integer(48000), "false", "2021-03-04 09:00:00", new Integer(2)},
            {"Cy Diaz", new Integer(51000), Boolean.FALSE, "2020-01-02", new Integer(3)}}));
        return grid;
    }

    /**
     * Prints the example page.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(runPage(new GridTag[] {staffGrid()}));
    }
}
