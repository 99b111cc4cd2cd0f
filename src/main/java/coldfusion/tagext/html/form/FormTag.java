package coldfusion.tagext.html.form;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The form tag: writes a form element around its body, which holds the form's controls and grids.
 */
public class FormTag extends TagSupport
{
    private String name;

    /**
     * @return The form name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name The form name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return The id attribute, else the name
     */
    public String getIdAttribute()
    {
        // getId is the id attribute held by TagSupport.
        return getId() != null ? getId() : name;
    }

    /**
     * Writes the opening form element.
     *
     * @return EVAL_BODY_INCLUDE
     */
    public int doStartTag() throws JspException
    {
        // With no name, the name attribute repeats the id. With neither set, both attributes read
        // null.
        write("<form id=\"" + getIdAttribute() + "\" name=\"" + (name == null ? getIdAttribute() : name) + "\">");
        // The body is written as it is, between the opening and closing elements.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Closes the form element.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() throws JspException
    {
        write("</form>");
        return EVAL_PAGE;
    }

    private void write(String text) throws JspException
    {
        try
        {
            pageContext.getOut().write(text);
        }
        catch (IOException e)
        {
            // The IOException is wrapped because the tag methods may only throw JspException.
            throw new JspException(e);
        }
    }
}
