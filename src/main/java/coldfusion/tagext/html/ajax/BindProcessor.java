package coldfusion.tagext.html.ajax;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Parses a bind and writes the script that runs it. A bind is cfc: with a dotted component path
 * and a method call, url: with a URL, or javascript: with a function call; their arguments and
 * query values may hold references in braces, each either a reserved word, which stands for the
 * parameter of that name, or a page element, {[form:]element[.attribute][@event]}. Anything else
 * is a plain bind expression.
 */
public class BindProcessor
{
    /**
     * Each prefix's position plus 1 is its bind type, matching BIND_CFC, BIND_URL and
     * BIND_JAVASCRIPT, so the order must not change.
     */
    private static final String[] PREFIXES = {"cfc:", "url:", "javascript:"};

    static final int BIND_NONE       = 0;
    static final int BIND_CFC        = 1;
    static final int BIND_URL        = 2;
    static final int BIND_JAVASCRIPT = 3;
    static final int BIND_EXPRESSION = 4;

    /**
     * Reserved words keep the order they were added in, and getUnmatchedReservedWords returns them
     * in that order.
     */
    private List reservedWords = new ArrayList();
    private List matchedReservedWords = new ArrayList();
    private List bindToParams = new ArrayList();
    private List events = new ArrayList();
    private boolean output = true;
    private boolean bindToFunction;
    private String errorHandler;
    private String httpMethod;

    private int bindType = BIND_NONE;
    private String bindTo;
    private String target;
    private String method;
    private String args = "";

    /**
     * @param word A reserved word, which a reference {word} in the bind, in any case, names
     */
    public void addReservedWord(String word)
    {
        reservedWords.add(word);
    }

    /**
     * @param name  The name of a value handed to bindTo with the result
     * @param value The value as script: a quoted literal or a variable name
     */
    public void addBindToParam(String name, String value)
    {
        bindToParams.add(HtmlAssembler.singleQuote(name) + ":" + value);
    }

    /**
     * @param output Whether processBind writes the call itself
     */
    public void setOutput(boolean output)
    {
        this.output = output;
    }

    /**
     * @param bindToFunction Whether bindTo is a script function, rather than an element id
     */
    public void setBindToFunction(boolean bindToFunction)
    {
        this.bindToFunction = bindToFunction;
    }

    /**
     * @param errorHandler The script function that handles an error of the bind
     */
    public void setErrorHandler(String errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    /**
     * @param httpMethod The HTTP method of cfc: and url: requests, as a script literal
     */
    public void setHTTPMethod(String httpMethod)
    {
        this.httpMethod = httpMethod;
    }

    /**
     * Parses the bind, and writes its call when output is on.
     *
     * @param bindTo        The script function, or element id, that receives the result
     * @param bindToAttr    The attribute of the element that receives the result
     * @param bindToEvent   The event of the bindTo element
     * @param bind          The bind; an empty bind writes nothing
     * @param bindOnLoad    Whether the bind runs when the page loads
     * @param htmlAssembler The assembler of the page
     * @param delay         The delay before the bind runs
     * @param pageContext   The page context, whose request gives the context path
     */
    public void processBind(String bindTo, String bindToAttr, String bindToEvent, String bind,
                            boolean bindOnLoad, HtmlAssembler htmlAssembler, int delay,
                            PageContext pageContext)
    {
        this.bindTo = bindTo;
        // A null bind counts as empty and gives BIND_NONE. Any other text is a plain expression
        // unless a prefix matches below.
        String body = bind == null ? "" : bind.trim();
        bindType = body.length() == 0 ? BIND_NONE : BIND_EXPRESSION;

        for (int i = 0; i < PREFIXES.length; i++)
        {
            // Prefixes match in any case, so "CFC:" counts as cfc:.
            if (body.regionMatches(true, 0, PREFIXES[i], 0, PREFIXES[i].length()))
            {
                bindType = i + 1;
                body = body.substring(PREFIXES[i].length()).trim();
                break;
            }
        }

        if (bindType == BIND_URL)
        {
            // The whole url: body becomes one script string. "a.cfm?id={id}" gives
            // 'a.cfm?id='+encodeURIComponent(ColdFusion.Bind.getElementValue('id',null,'value'))+''.
            target = toScript(body, true);
        }
        else if (bindType == BIND_CFC || bindType == BIND_JAVASCRIPT)
        {
            int open = body.indexOf('(');
            // The last ')' keeps nested calls inside the arguments. With no ')' after the '(', the
            // arguments run to the end of the body.
            int close = body.lastIndexOf(')');
            target = open < 0 ? body : body.substring(0, open).trim();
            if (open >= 0)
            {
                args = toScript(body.substring(open + 1, close > open ? close : body.length()), false);
            }
            if (bindType == BIND_CFC)
            {
                // the component's URL under the context path, and the method to call on it
                int dot = target.lastIndexOf('.');
                method = HtmlAssembler.singleQuote(target.substring(dot + 1));
                target = HtmlAssembler.singleQuote(((HttpServletRequest) pageContext.getRequest()).getContextPath()
                                                   + "/" + target.substring(0, dot).replace('.', '/') + ".cfc");
            }
        }

        // With output off, only the parsed state is kept, and generateDirectCall can write the
        // call later.
        if (output)
        {
            generateDirectCall(htmlAssembler);
        }
    }

    /**
     * Replaces each reference in braces with its script. With quoteLiterals the text between
     * references is quoted and the parts are joined as one script string, the references URL
     * encoded; else that text stays as written.
     */
    private String toScript(String text, boolean quoteLiterals)
    {
        StringBuffer script = new StringBuffer();
        int start = 0;
        int open;
        int close;
        // The loop stops at the first '{' with no '}' after it; that brace and the rest stay
        // literal text. The first '}' after a '{' ends the reference.
        while ((open = text.indexOf('{', start)) >= 0 && (close = text.indexOf('}', open)) > 0)
        {
            String reference = reference(text.substring(open + 1, close).trim());
            if (quoteLiterals)
            {
                HtmlAssembler.singleQuote(text.substring(start, open), false, script);
                // Every literal is quoted, even an empty one, so "{a}" gives
                // ''+encodeURIComponent(a)+''.
                script.append("+encodeURIComponent(").append(reference).append(")+");
            }
            else
            {
                // Unquoted text such as the commas between arguments is copied as written.
                script.append(text.substring(start, open)).append(reference);
            }
            start = close + 1;
        }
        if (quoteLiterals)
        {
            return HtmlAssembler.singleQuote(text.substring(start), false, script).toString();
        }
        return script.append(text.substring(start)).toString();
    }

    /**
     * The script of one reference: a reserved word's parameter, else the current value of the
     * page element, whose event is then noted for getEventParams.
     */
    private String reference(String reference)
    {
        for (int i = 0; i < reservedWords.size(); i++)
        {
            String word = (String) reservedWords.get(i);
            // A reference matches a reserved word in any case, but the word is returned as it was
            // added.
            if (word.equalsIgnoreCase(reference))
            {
                // Every match is recorded, so a word referenced twice is listed twice. removeAll
                // still drops both.
                matchedReservedWords.add(word);
                return word;
            }
        }

        String element = reference;
        // This is the script literal null, meaning no form, not a quoted string.
        String form = "null";
        String attribute = "value";
        String event = "change";
        // The parts are cut in this order: @event, then form:, then .attribute.
        // "f:e.checked@click" gives form 'f', element 'e', attribute 'checked' and event 'click'.
        // Only the first '@', ':' and '.' split.
        int at = element.indexOf('@');
        if (at >= 0)
        {
            event = element.substring(at + 1);
            element = element.substring(0, at);
        }
        int colon = element.indexOf(':');
        if (colon >= 0)
        {
            form = HtmlAssembler.singleQuote(element.substring(0, colon));
            element = element.substring(colon + 1);
        }
        int dot = element.indexOf('.');
        if (dot >= 0)
        {
            attribute = element.substring(dot + 1);
            element = element.substring(0, dot);
        }
        element = HtmlAssembler.singleQuote(element);
        // One entry is added for each element reference, duplicates included.
        events.add("{'id':" + element + ",'form':" + form + ",'event':" + HtmlAssembler.singleQuote(event) + "}");
        return "ColdFusion.Bind.getElementValue(" + element + "," + form + "," + HtmlAssembler.singleQuote(attribute) + ")";
    }

    /**
     * @return 1 for a cfc: bind, 2 for url:, 3 for javascript:, 4 for a plain bind expression and
     *         0 for an empty bind
     */
    public int getBindType()
    {
        return bindType;
    }

    /**
     * @return The reserved words that the bind never names, in the order they were added
     */
    public List getUnmatchedReservedWords()
    {
        // This works on a copy, so reservedWords itself stays unchanged.
        List unmatched = new ArrayList(reservedWords);
        unmatched.removeAll(matchedReservedWords);
        return unmatched;
    }

    /**
     * @return A script array literal naming each page element of the bind with its event
     */
    public String getEventParams()
    {
        return "[" + join(events) + "]";
    }

    private static String join(List items)
    {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
                joined.append(',');
            joined.append(items.get(i));
        }
        return joined.toString();
    }

    /**
     * Imports the script that the bind's calls need.
     *
     * @param htmlAssembler The assembler of the page
     */
    public void assembleImports(HtmlAssembler htmlAssembler)
    {
        htmlAssembler.importJS("/package/cfajax.js");
    }

    /**
     * Writes the statement that runs the bind now and hands the result to bindTo, with the
     * bindTo params and the error handler: a javascript: bind calls its function, a cfc: or url:
     * bind makes its request through the ajax script. An empty bind or a plain expression writes
     * nothing.
     *
     * @param htmlAssembler The assembler of the page
     */
    public void generateDirectCall(HtmlAssembler htmlAssembler)
    {
        // Each param is already 'name':value, so this gives e.g. {'row':r}. With no params it
        // gives {}.
        String params = "{" + join(bindToParams) + "}";
        // An element id is wrapped in an element setter; a function name is called as it stands.
        String receiver = bindToFunction ? bindTo
                                         : "ColdFusion.Bind.elementSetter(" + HtmlAssembler.singleQuote(bindTo) + ")";
        // A null errorHandler is written as the script literal null.
        String handOn = "," + params + "," + errorHandler + ");";

        if (bindType == BIND_JAVASCRIPT)
        {
            htmlAssembler.appendContent(receiver + "(" + target + "(" + args + ")" + handOn);
        }
        else if (bindType == BIND_CFC || bindType == BIND_URL)
        {
            // Only cfc: binds set method; for a url: bind on a new processor it is written as
            // null. httpMethod is null until setHTTPMethod is called.
            htmlAssembler.appendContent("ColdFusion.Ajax.bindRequest({'url':" + target + ",'method':" + method
                                        + ",'args':[" + args + "],'httpMethod':" + httpMethod + "}," + receiver + handOn);
        }
    }
}
