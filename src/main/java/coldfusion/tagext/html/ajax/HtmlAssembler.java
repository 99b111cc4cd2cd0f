package coldfusion.tagext.html.ajax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Gathers what one page's ajax tags write: the imports of the page's head, once each, and the
 * markup and script of each tag.
 */
public class HtmlAssembler
{
    /**
     * Keying by class name in request scope lets all tags of one request share one assembler.
     */
    private static final String REQUEST_KEY = HtmlAssembler.class.getName();

    private static final String SCRIPT_ROOT = "/scripts/ajax";

    private String contextPath;
    private int id = 0;
    private List imports = new ArrayList();
    /**
     * Counts the imports already written, so repeated writeHead calls write each import once.
     */
    private int importsWritten = 0;
    private boolean ajaxComponent;
    private boolean contextScriptWritten;
    private StringBuffer content = new StringBuffer();

    private HtmlAssembler(String contextPath)
    {
        this.contextPath = contextPath;
    }

    /**
     * The assembler of the page's request, which the page's tags share.
     *
     * @param pageContext The page context
     * @param create      Whether to make the assembler when the request has none yet
     * @return The assembler, or null when there is none and create is false
     */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean create)
    {
        HtmlAssembler assembler = (HtmlAssembler) pageContext.getAttribute(REQUEST_KEY, PageContext.REQUEST_SCOPE);
        if (assembler == null && create)
        {
            assembler = new HtmlAssembler(((HttpServletRequest) pageContext.getRequest()).getContextPath());
            pageContext.setAttribute(REQUEST_KEY, assembler, PageContext.REQUEST_SCOPE);
        }
        return assembler;
    }

    /**
     * @return The page's next number, for ids and function names that are unique on the page
     */
    public int getId()
    {
        // Post-increment: the first call returns 0.
        return id++;
    }

    /**
     * Imports a stylesheet under the script root, once a page.
     *
     * @param path The stylesheet's path under the script root
     */
    public void importStylesheet(String path)
    {
        // The path should start with '/', e.g. "/ctx" + "/scripts/ajax" + "/grid.css".
        addImport("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + contextPath + SCRIPT_ROOT + path + "\"/>");
    }

    /**
     * Imports a script under the script root, once a page.
     *
     * @param path The script's path under the script root
     */
    public void importJS(String path)
    {
        addImport("<script type=\"text/javascript\" src=\"" + contextPath + SCRIPT_ROOT + path + "\"></script>");
    }

    private void addImport(String element)
    {
        // Duplicates are found by the whole element text. A script and a stylesheet with the same
        // path are both kept.
        if (!imports.contains(element))
        {
            imports.add(element);
        }
    }

    /**
     * @param ajaxComponent Whether the page holds an ajax component, whose scripts are then told
     *                      the context path and the script root
     */
    public void setAjaxComponent(boolean ajaxComponent)
    {
        this.ajaxComponent = ajaxComponent;
    }

    /**
     * Opens a script element.
     */
    public void openScriptTag()
    {
        content.append("<script type=\"text/javascript\">");
        newLine();
    }

    /**
     * Closes the script element.
     */
    public void closeScriptTag()
    {
        newLine();
        content.append("</script>");
    }

    /**
     * Starts a new line.
     */
    public void newLine()
    {
        content.append('\n');
    }

    /**
     * @param value The text to append as it is; null is written as the script literal null
     * @return This assembler
     */
    public HtmlAssembler appendContent(String value)
    {
        content.append(value);
        return this;
    }

    /**
     * @param value The text to append
     * @param quote Whether to write it as a single-quoted script string
     * @return This assembler
     */
    public HtmlAssembler appendContent(String value, boolean quote)
    {
        if (quote)
        {
            // Quoted text here is never HTML-escaped.
            singleQuote(value, false, content);
        }
        else
        {
            content.append(value);
        }
        return this;
    }

    /**
     * @param value The boolean to append as a script literal
     * @return This assembler
     */
    public HtmlAssembler appendContent(boolean value)
    {
        content.append(value);
        return this;
    }

    /**
     * @param value The character to append
     * @return This assembler
     */
    public HtmlAssembler appendContent(char value)
    {
        content.append(value);
        return this;
    }

    /**
     * @param value The number to append
     * @return This assembler
     */
    public HtmlAssembler appendContent(int value)
    {
        content.append(value);
        return this;
    }

    /**
     * Opens a script function whose name is unique on the page.
     *
     * @param tagName       The tag that the function belongs to
     * @param name          The name that the function's name is made from
     * @param newLineBefore Whether to start a new line before the function
     * @param newLineAfter  Whether to start a new line after the opening brace
     * @param params        The parameter names, or null for none
     * @return The function's name
     */
    public String openFunction(String tagName, String name, boolean newLineBefore, boolean newLineAfter, String[] params)
    {
        // Only the tag name is lowercased. Tag "CFGRID", name "init" and id 3 give
        // _cf_cfgrid_init_3.
        String functionName = "_cf_" + tagName.toLowerCase() + "_" + name + "_" + getId();
        if (newLineBefore)
            newLine();
        content.append("function ").append(functionName).append('(');
        // Null params write an empty parameter list.
        for (int i = 0; params != null && i < params.length; i++)
        {
            if (i > 0)
                content.append(',');
            content.append(params[i]);
        }
        content.append(')').append('{');
        if (newLineAfter)
            newLine();
        return functionName;
    }

    /**
     * Closes the function that openFunction opened.
     */
    public void closeFunction()
    {
        newLine();
        content.append('}');
        newLine();
    }

    /**
     * Registers a function to run once the page has loaded.
     *
     * @param functionName The function's name
     */
    public void setEventOnLoad(String functionName)
    {
        content.append("ColdFusion.Event.registerOnLoad(").append(functionName).append(");");
    }

    /**
     * Writes the imports that were not yet written on this page, after the script that tells the
     * imported scripts the context path and the script root once a page, when the page holds an
     * ajax component.
     *
     * @param out The JSP writer being used
     */
    public void writeHead(JspWriter out) throws IOException
    {
        // This is written once a page, before the imports, so the variables exist when the
        // imported scripts load.
        if (ajaxComponent && !contextScriptWritten)
        {
            out.write("<script type=\"text/javascript\">_cf_contextpath=" + singleQuote(contextPath)
                      + ";_cf_ajaxscriptsrc=" + singleQuote(contextPath + SCRIPT_ROOT) + ";</script>\n");
            contextScriptWritten = true;
        }
        // Starts at importsWritten, so imports added after an earlier call are written by the next
        // one.
        for (; importsWritten < imports.size(); importsWritten++)
        {
            out.write(imports.get(importsWritten) + "\n");
        }
    }

    /**
     * Writes what was appended since the last write, and empties it.
     *
     * @param out The JSP writer being used
     */
    public void writeHtml(JspWriter out) throws IOException
    {
        out.write(content.toString());
        // Emptied so that the next writeHtml writes only new content.
        content.setLength(0);
    }

    /**
     * @param value The text
     * @return The text as a single-quoted script string
     */
    public static String singleQuote(String value)
    {
        return singleQuote(value, false, new StringBuffer()).toString();
    }

    /**
     * Appends the text as a single-quoted script string, with backslash, quote and line breaks
     * escaped.
     *
     * @param value      The text
     * @param escapeHtml Whether to write the characters &lt; &gt; &amp; and " as character references
     * @param sb         The buffer to append to
     * @return The buffer
     */
    public static StringBuffer singleQuote(String value, boolean escapeHtml, StringBuffer sb)
    {
        sb.append('\'');
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Each character is looked at once, so nothing is escaped twice; it's gives 'it\'s'.
            // Line separators other than \n and \r pass as they are.
            if (c == '\\' || c == '\'')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (escapeHtml && "<>&\"".indexOf(c) >= 0)
                sb.append("&#").append((int) c).append(';');
            else
                sb.append(c);
        }
        return sb.append('\'');
    }
}
