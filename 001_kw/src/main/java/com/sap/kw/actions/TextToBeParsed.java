/*
 * Rewrites HTML and THTML content so that it can be served through request handlers. Placeholders
 * in backticks are resolved or marked, a stylesheet link can be put in front of the closing head
 * tag, and reference attributes such as src, href and action become handler URLs that carry the
 * compound object's LOIO and class. parseAsThtml drives the main path: placeholder processing
 * first, then the optional CSS link, then processLinks. For each link, processLinks tries a fixed
 * chain of rewriters and merges in query parameters from the current request. The handler names
 * and compound object fields set by the constructor and setters are shared by every rewriter.
 * Other helpers extract body content or head styles, test for a frameset, insert a slide image,
 * rewrite url() references in CSS and replace characters 0x80 to 0x9F with typographic characters.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwWhereUsedList;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.links.KwServlet;

import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class provides static and non-static methods for working with HTML content.
 * The static methods are like utility functions that can be invoked without the burden of dealing 
 * with them as an imperative component.
 *
 * The non-static methods regards THTML content.  They are made non-static because of
 * the storage of the compound object loio and class, which is initialized on construction.
 */
public class TextToBeParsed {

    /**
     * Delimits THTML placeholders. All ph* patterns are built from keyQuotStr, so changing this
     * character changes every placeholder rule at once. It is not a regex metacharacter, which is
     * why it can be concatenated into the patterns unescaped.
     */
    private static final char keyQuot = '`';
    private static final String keyQuotStr = new String(new char[] {keyQuot});
    
    /** RegEx String defines valid characters for a filename */
    private static final String filePatternStr = "([\\p{Alnum}\\p{Space}_%\\-\\.])+";
    /**
     * Matches a CSS url(...) whose argument is quoted with either quote type and consists only of
     * file-name characters. So url('a b.gif') matches, but url('img/a.gif') and an unquoted
     * url(a.gif) do not. Whitespace is allowed around the parentheses.
     */
    private static final String urlPatternStr = "[uU][rR][lL](\\s)*\\((\\s)*['\"]" + filePatternStr + "['\"](\\s)*\\)";
    /** RegEx String defines valid reference attribute names for hmtl links */
    private static final String refAttrPatternStr = "(([sS][rR][cC])|([hH][rR][eE][fF])|([aA][cC][tT][iI][oO][nN])|([cC][oO][dD][eE][bB][aA][sS][eE])|([dD][aA][tT][aA])|([uU][sS][eE][mM][aA][pP])|([bB][aA][cC][kK][gG][rR][oO][uU][nN][dD]))";
    /** RegEx String defines the value for a reference attribute */
    private static final String refAttrValuePatternStr = "([^\'\"])+";
    /** RegEx String defines an open html tag that contains a valid reference attribute */
    private static final String openTagWithRefPatternStr = "[<][\\p{Alpha}]([^<>])*([\\p{Space}])" + refAttrPatternStr + "([\\p{Space}])*=([\\p{Space}])*((([\"'])([^\'\"])+([\"']))|(([^\'\"\\p{Space}])+([\\p{Space}/>])))";
    /**
     * Tag names are spelled with one character class per letter instead of a case-insensitive
     * flag, so <BODY>, <Body> and <body> all match. The opening-tag forms allow attributes but no
     * nested angle brackets.
     */
    private static final String bodyPatternStr = "<[Bb][Oo][Dd][Yy]([^<>])*>";
    private static final String bodyEndPatternStr = "</[Bb][Oo][Dd][Yy]>";
    private static final String headBeginPatternStr = "<[Hh][Ee][Aa][Dd]([^<>])*>";
    private static final String headEndPatternStr = "<[/][Hh][Ee][Aa][Dd]>";
    private static final String htmlEndPatternStr = "<[/][Hh][Tt][Mm][Ll]>";
    private static final String framesetPatternStr = "<[Ff][Rr][Aa][Mm][Ee][Ss][Ee][Tt]([^<>])*>";
    private static final String styleBeginPatternStr = "<[Ss][Tt][Yy][Ll][Ee]([^<>])*>";
    private static final String styleEndPatternStr = "<[/][Ss][Tt][Yy][Ll][Ee]>";
    /**
     * Matches a LINK tag only if it declares type=text/css, with or without quotes. A LINK without
     * that type attribute is therefore never picked up by extractCssStyles.
     */
    private static final String linkTagPatternStr = "<[Ll][Ii][Nn][Kk]([^<])+[Tt][Yy][Pp][Ee]([\\p{Space}])*[=]([\\p{Space}])*(['\"])?[Tt][Ee][Xx][Tt][/][Cc][Ss][Ss](['\"])?([^<])+([/])?>";

    /**
     * Requires at least one non-backtick character. An empty placeholder (two adjacent backticks)
     * or an if-block with an empty branch therefore never matches.
     */
    private static final String phFreePatternStr = "([^" + keyQuotStr + "])+";
    private static final String phPatternStr = keyQuotStr + phFreePatternStr + keyQuotStr;
    /**
     * The if keyword must be lowercase and followed by exactly one whitespace character.
     * phProcessIfElseEnd and phProcessIfEnd rely on that fixed prefix of four characters
     * (backtick, i, f, whitespace) to cut out the condition.
     */
    private static final String phIfPatternStr = keyQuotStr + "[i][f][\\s]" + phFreePatternStr + keyQuotStr;
    private static final String phElsePatternStr = keyQuotStr + "[e][l][s][e]" + keyQuotStr;
    private static final String phEndPatternStr = keyQuotStr + "[e][n][d]" + keyQuotStr;
    /**
     * Matches a whole if/else/end block in one go. No part may contain a backtick, so another
     * placeholder inside a branch stops the block from matching, and it is later marked as
     * unsupported.
     */
    private static final String phIfElseEndPatternStr = phIfPatternStr + phFreePatternStr + phElsePatternStr + phFreePatternStr + phEndPatternStr;
    private static final String phIfEndPatternStr = phIfPatternStr + phFreePatternStr + phEndPatternStr;
    /**
     * Only keys made of letters, digits and underscores count. phProcessKey resolves just
     * url_Content among them.
     */
    private static final String phKeyPatternStr = keyQuotStr + "([\\p{Alnum}_])+" + keyQuotStr;

    /**
     * Pattern objects are immutable and thread-safe. Each call creates its own Matcher, so these
     * static patterns can be shared by all instances.
     */
    private static final Pattern filePattern = Pattern.compile(filePatternStr);
    private static final Pattern urlPattern = Pattern.compile(urlPatternStr);
    private static final Pattern refAttrPattern = Pattern.compile(refAttrPatternStr);
    private static final Pattern refValuePattern = Pattern.compile(refAttrValuePatternStr);
    private static final Pattern refPattern = Pattern.compile(openTagWithRefPatternStr);
    private static final Pattern bodyPattern = Pattern.compile(bodyPatternStr);
    private static final Pattern bodyEndPattern = Pattern.compile(bodyEndPatternStr);
    private static final Pattern headBeginPattern = Pattern.compile(headBeginPatternStr);
    private static final Pattern headEndPattern = Pattern.compile(headEndPatternStr);
    private static final Pattern htmlEndPattern = Pattern.compile(htmlEndPatternStr);
    private static final Pattern framesetPattern = Pattern.compile(framesetPatternStr);
    private static final Pattern styleBeginPattern = Pattern.compile(styleBeginPatternStr);
    private static final Pattern styleEndPattern = Pattern.compile(styleEndPatternStr);
    private static final Pattern linkTagPattern = Pattern.compile(linkTagPatternStr);

    private static final Pattern phPattern = Pattern.compile(phPatternStr);
    private static final Pattern phIfElseEndPattern = Pattern.compile(phIfElseEndPatternStr);
    private static final Pattern phIfEndPattern = Pattern.compile(phIfEndPatternStr);
    private static final Pattern phKeyPattern = Pattern.compile(phKeyPatternStr);

    /**
     * phMarkOtherNotSupported puts this text back between backticks around an unresolved
     * placeholder. The marked text therefore still counts as a placeholder for hasPlaceholders.
     */
    private static final String PH_NOT_SUPPORTED_MSG = "THTML parsing error. Placeholder not suported: ";

    /**
     * The only condition the if-blocks recognize. A block with this condition is reduced to its
     * then-branch; any other condition leaves the block for phMarkOtherNotSupported.
     */
    private static final String GENERAL_STRUCTSWITCH = "general_StructSwitch";
  
    /**
     * Also used by replaceKwLink to detect the create command, which is the one command that gets
     * where-used parameters appended.
     */
    private static final String KWSYM_CREATE = "~KWSYM~CREATE";

    /**
     * Order matters twice here. The static block maps translations by array index (0 HOME, 7
     * SEARCH, 10 SYNC, 12 CREATE, 13 EDIT, 14 STRUCT_EDIT, 15 PROPS). In the alternation built
     * from this array, the earlier alternative wins when several match at the same position; an
     * alternative matches only a whole command, so STRUCT does not match STRUCT_EDIT.
     */
    private static final String[] IKS1_PROCESSING_COMMANDS = { "~KWSYM~HOME", "~KWSYM~STANDARD", "~KWSYM~IMAGES", "~KWSYM~CUST1", "~KWSYM~STRUCT", "~KWSYM~BANNER", "~KWSYM~CONTEXT", "~KWSYM~SEARCH", "~KWSYM~STRUCT_SWITCH", "~KWSYM~SWITCH", "~KWSYM~SYNC", "~KWSYM~CUST1", KWSYM_CREATE, "~KWSYM~EDIT", "~KWSYM~STRUCT_EDIT", "~KWSYM~PROPS" }; 
    /**
     * Maps a command found in a link to the handler that replaces it. For commands with no entry,
     * such as ~KWSYM~STANDARD or ~KWSYM~BANNER, getProperty returns null, and processLinks reports
     * the link as unsupported.
     */
    private static Properties iks1ToIks2CmdMap;
    private static String iks1ProcCommandsPatternStr;
    /**
     * Compiled once in the static block from IKS1_PROCESSING_COMMANDS. findIks1ProcessingCommand
     * uses find, so a command can sit anywhere in the URL.
     */
    private static Pattern iks1ProcCommandsPattern;
    static {
        iks1ProcCommandsPatternStr = "";
        iks1ProcCommandsPattern = null;
        // Builds "(~KWSYM~HOME(?!\w))|(~KWSYM~STANDARD(?!\w))|..."; the command texts contain no
        // regex metacharacters, so they are used unescaped.
        for (int i = 0; i < IKS1_PROCESSING_COMMANDS.length; i++) {
            if (i != 0) {
                iks1ProcCommandsPatternStr += "|";
            }    
            iks1ProcCommandsPatternStr += "(" + IKS1_PROCESSING_COMMANDS[i] + "(?!\\w))";
        }
        iks1ProcCommandsPattern = Pattern.compile(iks1ProcCommandsPatternStr);    
        iks1ToIks2CmdMap = new Properties(); 
        // The first character of each handler constant is dropped and .sap is appended, the same
        // handler form the constructor uses. Entries 14 and 15 share the attributes handler.
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[0], ActionsConstants.TOPNAVIGATION.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[7], ActionsConstants.SEARCH.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[10], ActionsConstants.CONTENTSYNC.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[12], ActionsConstants.SELECTCLASS.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[13], ActionsConstants.EDITCONTENT.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[14], ActionsConstants.SHOWATTRIBUTES.substring(1) + ".sap");
        iks1ToIks2CmdMap.setProperty(IKS1_PROCESSING_COMMANDS[15], ActionsConstants.SHOWATTRIBUTES.substring(1) + ".sap");
    }
    
    /** Performs regsub of control character encoding
        @param str  string to be substituted 
        @return  string with substituted characters
     */
    public static String convertControlChars( String str )
    {
        // Works on a same-length copy and replaces characters in place, so indices stay aligned.
        // Only the code points listed in the switch change; 0x81, 0x8D, 0x8F, 0x90 and 0x9D, like
        // every other character, pass through untouched. A null argument throws
        // NullPointerException from the StringBuffer constructor.
        StringBuffer sb = new StringBuffer( str );

        int len = sb.length();
        for ( int i = 0; i < len; ++i )
        {
            char c = sb.charAt( i );
            switch ( c )
            {
                case 0x80:
                    sb.setCharAt( i, (char) 0x20AC );
                    break; // 0x20AC = €
                case 0x82:
                    sb.setCharAt( i, (char) 0x201A ); 
                    break; // 0x201A = ‚
                case 0x83:
                    sb.setCharAt( i, (char) 0x0192 ); 
                    break; // 0x0192 = ƒ
                case 0x84:
                    sb.setCharAt( i, (char) 0x201E ); 
                    break; // 0x201E = „
                case 0x85:
                    sb.setCharAt( i, (char) 0x2026 ); 
                    break; // 0x2026 = …
                case 0x86:
                    sb.setCharAt( i, (char) 0x2020 ); 
                    break; // 0x2020 = †
                case 0x87:
                    sb.setCharAt( i, (char) 0x2021 ); 
                    break; // 0x2021 = ‡
                case 0x88:
                    sb.setCharAt( i, (char) 0x02C6 ); 
                    break; // 0x02C6 = ˆ
                case 0x89:
                    sb.setCharAt( i, (char) 0x2030 ); 
                    break; // 0x2030 = ‰
                case 0x8A:
                    sb.setCharAt( i, (char) 0x0160 ); 
                    break; // 0x0160 = Š
                case 0x8B:
                    sb.setCharAt( i, (char) 0x2039 ); 
                    break; // 0x2039 = ‹
                case 0x8C:
                    sb.setCharAt( i, (char) 0x0152 ); 
                    break; // 0x0152 = Œ
                case 0x8E:
                    sb.setCharAt( i, (char) 0x017D ); 
                    break; // 0x017D = Ž
                case 0x91:
                    sb.setCharAt( i, (char) 0x2018 ); 
                    break; // 0x2018 = ‘
                case 0x92:
                    sb.setCharAt( i, (char) 0x2019 ); 
                    break; // 0x2019 = ’
                case 0x93:
                    sb.setCharAt( i, (char) 0x201C ); 
                    break; // 0x201C = “
                case 0x94:
                    sb.setCharAt( i, (char) 0x201D ); 
                    break; // 0x201D = ”
                case 0x95:
                    sb.setCharAt( i, (char) 0x2022 ); 
                    break; // 0x2022 = •
                case 0x96:
                    sb.setCharAt( i, (char) 0x2013 ); 
                    break; // 0x2013 = –
                case 0x97:
                    sb.setCharAt( i, (char) 0x2014 ); 
                    break; // 0x2014 = —
                case 0x98:
                    sb.setCharAt( i, (char) 0x02DC ); 
                    break; // 0x02DC = ˜
                case 0x99:
                    sb.setCharAt( i, (char) 0x2122 ); 
                    break; // 0x2122 = ™
                case 0x9A:
                    sb.setCharAt( i, (char) 0x0161 ); 
                    break; // 0x0161 = š
                case 0x9B:
                    sb.setCharAt( i, (char) 0x203A ); 
                    break; // 0x203A = ›
                case 0x9C:
                    sb.setCharAt( i, (char) 0x0153 ); 
                    break; // 0x0153 = œ
                case 0x9E:
                    sb.setCharAt( i, (char) 0x017E ); 
                    break; // 0x017E = ž
                case 0x9F:
                    sb.setCharAt( i, (char) 0x0178 ); 
                    break; // 0x0178 = Ÿ
            }
        }
        return sb.toString();
    }

    /**
     * LOIO of the compound object the content belongs to. makeCompLink puts it into every
     * component link, and replaceKwLink uses it for the where-used lookup of a create command.
     */
    private String compoundObjLoio;
    /**
     * Class of the compound object, used beside compoundObjLoio in component links and in the
     * where-used lookup.
     */
    private String compoundObjClass;
    /** Handler to be used in generated html. */
    private String componentHandler;
    /** Handler to be used in generated html. */
    private String linkHandler;
    /** Handler to be used in generated html. */
    private String formActionHandler;
    /** Handler to be used in generated html. */
    private String newNavigationHandler;
    /** Used for generation of where used link. */
    private String userId;

  /**
   * Constructs the object with proper handlers: <ul>
   * <li>componentHandler for links to additional objects like images, css style sheets, ...
   * <li>linkHandler for ordinary links (e.g. href="KW/doc1.html")
   */
  public TextToBeParsed(String compoundObjLoio, String compoundObjClass)
  {
      this.compoundObjLoio = compoundObjLoio;
      this.compoundObjClass = compoundObjClass;
      // Each default handler is an action constant without its first character, followed by .sap.
      // Because of the .sap, links built from these handlers are skipped by isSapIks2Link if
      // processLinks meets them again.
      componentHandler = ActionsConstants.GET_COMPONENT.substring(1) + ".sap";
      linkHandler = ActionsConstants.CONTENTSHOW.substring(1) + ".sap";
      formActionHandler = ActionsConstants.NAV_LOGONURL.substring(1) + ".sap";
      newNavigationHandler = ActionsConstants.NEWNAVIGATION.substring(1) + ".sap";
      // Without a user id, create commands are mapped to their handler without the where-used
      // parameters.
      userId = null;
  }

    /** Used for where-used list. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /**
     * Handlers changed by these setters apply only to later calls. If a new handler lacks .sap,
     * links built from it are no longer skipped by isSapIks2Link.
     */
    public void setComponentHandler(String newHandler) {
        componentHandler = newHandler;
    }
    
    public void setLinkHandler(String newHandler) {
        linkHandler = newHandler;
    }
    
    public void setFormActionHandler(String newHandler) {
        formActionHandler = newHandler;
    }

    public void setNewNavigationHandler(String newHandler) {
        newNavigationHandler = newHandler;
    }
    
    /**
     * Processes css: replaces references to subcomponents using component handler.
     */
    public String parseAsCss(String css)
    {
        // Each url('file') whose argument is a bare file name becomes url('component link'). Other
        // url() forms and the rest of the CSS are copied unchanged.
        Matcher urlMatcher = urlPattern.matcher(css); 
        StringBuffer cssOut = new StringBuffer();
        boolean replacementDone = false;
        while (urlMatcher.find()) {
            // Replacing double quotes by single ones lets indexOf find whichever quote comes
            // first. Example: in url( "a.gif" ) the quote is at index 5, so the file search starts
            // at 6 and yields a.gif.
            String url = css.substring(urlMatcher.start(), urlMatcher.end());        
            Matcher fileMatcher = filePattern.matcher(url);
            // the file name starts after the opening quote
            if (fileMatcher.find(url.replace('"', '\'').indexOf('\'') + 1)) {
                String file = makeCompLink(url.substring(fileMatcher.start(), fileMatcher.end()));
                urlMatcher.appendReplacement(cssOut, "url('" + file + "')");
                replacementDone = true;
            }
        }
        // appendTail belongs only after an appendReplacement has run. When nothing was rewritten,
        // cssOut stays empty and the length check below returns the input as it was. The other
        // rewriting methods use the same scheme.
        if (replacementDone) {
            urlMatcher.appendTail(cssOut);
        }
        if (cssOut.length() > 0) {
            css = cssOut.toString();
        }
        return css;
    }
    
    /**
     * Produces string with slide html. Extract body content and add slide
     * reference <img> inside table cell.
     */
    public String addSlide(String html, String slideUrl) { 
        // Only the first opening body tag is used. The bordered table with the slide image goes
        // right after that tag, in front of the existing body content; html without a body tag is
        // returned unchanged.
        Matcher bodyMatcher = bodyPattern.matcher(html); 
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        if (bodyMatcher.find()) {
            String bodyAndImg = "";
            bodyAndImg += html.substring(bodyMatcher.start(), bodyMatcher.end());
            bodyAndImg += "\n<table BORDER=\"2\" CELLSPACING=\"0\" CELLPADDING=\"0\" VSPACE=\"0\" HSPACE=\"0\"><tr><td>\n";
            bodyAndImg += "<img SRC=\"" + slideUrl + "\" BORDER=\"0\">\n";
            bodyAndImg += "</td></tr></table>\n";
            // quoteReplacement keeps any $ or backslash in slideUrl literal instead of treating it
            // as a group reference.
            bodyMatcher.appendReplacement(textOut, Matcher.quoteReplacement(bodyAndImg));
            replacementDone = true;
        }
        if (replacementDone) {
            bodyMatcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            html = textOut.toString();
        }        
        return html;
    }

    /**
     * Processes THTML page: parses placeholders, links, and images.
     */
    public String parseAsThtml(String thtml, KwHttpRequest kwQuery, String cssId, String cssClass, String contentHandler, KwShell kwShell, ActionMessages messages) throws GeneralSecurityException
    {
        // Placeholders go first, so url_Content already holds the content handler when
        // processLinks looks at the surrounding attribute. Unsupported placeholders are also
        // marked before processLinks makes its final placeholder check.
        String html = processPlaceholders(thtml, contentHandler);
        // The stylesheet link is added only when both id and class are given. It is inserted
        // before link processing; with the default component handler its href contains .sap, so
        // processLinks leaves it alone.
        if (cssId != null && cssClass != null) {
            html = insertCssLink(html, cssId, cssClass);
        }
        html = processLinks(html, kwQuery, kwShell, messages);
        return html;        
    }
    
    /**
     * Extracts body content from html.
     * In next order looks for tags:
     * <li> &lt;body&gt; &lt;\body&gt; 
	 * <li> &lt;html&gt;
     * @return body content or whole html stating with &lt;html&gt; tag.
     */ 
    public String extractBody(String html) {
        String bodyContent = html;
        
        Matcher startTag = bodyPattern.matcher(html);
        Matcher endBodyTag = bodyEndPattern.matcher(html);
        int notFound = -1;        
        // contentBegin is the index just after the opening body tag. contentEnd is the index of
        // the last content character before </body>, or, when there is no </body>, before </html>.
        // Example: for <body>x</body>, begin is 6 and the closing tag starts at 7, so end is 6 and
        // the result is x.
        int contentBegin = startTag.find() ? startTag.end() : notFound;
        int contentEnd = endBodyTag.find() ? endBodyTag.start() - 1 : notFound;
        if (contentEnd == notFound) {
            Matcher endHtmlTag = htmlEndPattern.matcher(html);
            contentEnd = endHtmlTag.find() ? endHtmlTag.start() - 1 : notFound;
        }
            
        // An opening body tag with neither closing tag takes everything up to the end of the
        // string.
        if (contentBegin > notFound && contentEnd == notFound) {
            contentEnd = html.length() - 1;
        }
        
        // Without an opening body tag, or when the closing tag lies before it, neither branch
        // applies and the whole html is returned.
        if ( (notFound < contentBegin) && (contentBegin <= contentEnd) ) {
            bodyContent = html.substring(contentBegin, contentEnd + 1);
        }
        else if ( (contentBegin != notFound) && ( contentBegin == contentEnd + 1) ) {
            bodyContent = "";
        }
        return bodyContent; 
    }
    
    /**
     * Extracts STYLE tags and text/css LINK tags including contents of STYLE.
     * Searches for HEAD, STYLE, and LINK only inside HEAD.
     * Comments inside STYLE tag are not removed.
     * @param html content.
     * @return STYLE tags including contents if present, otherwise empty string.
     */
    public String extractCssStyles(String html) { 
        StringBuffer css = new StringBuffer();
        Matcher headBegin = headBeginPattern.matcher(html);
        Matcher headEnd = headEndPattern.matcher(html);
        // Only the first head start and the first head end are compared, and only when the start
        // comes first. Otherwise the result is the empty string, and the STYLE and LINK searches
        // then run only inside that head section.
        if (headBegin.find() && headEnd.find() && (headBegin.start() < headEnd.start())) {
            html = html.substring(headBegin.start(), headEnd.end());
            Matcher styleBegin = styleBeginPattern.matcher(html);
            Matcher styleEnd = styleEndPattern.matcher(html);
            // styleBegin.find() continues after its previous match, while styleEnd.find(int)
            // resets and searches from the end of the current opening tag. Each STYLE element is
            // therefore paired with the next closing tag, and a STYLE without one ends the loop.
            while (styleBegin.find() && styleEnd.find(styleBegin.end())) {
                css.append(html.substring(styleBegin.start(), styleEnd.end()));
            }
            // LINK tags are appended after all STYLE elements, so the output groups the two kinds
            // rather than keeping document order.
            Matcher link = linkTagPattern.matcher(html);
            while (link.find()) {
                String tag = html.substring(link.start(), link.end());
                // A self-closing tag becomes an opening tag by dropping the slash. Example: <link
                // type=text/css href=x/> becomes <link type=text/css href=x>.
                if (tag.endsWith("/>")) {
                    css.append(tag.substring(0, tag.length() - 2));
                    css.append(">");
                } else {
                    css.append(html.substring(link.start(), link.end()));
                }
            }
        }
        return css.toString();
    }
    
    /**
     * Checks if document has FRAMESET tag. For now it just looks for &lt;frameset&gt 
     * string, it does not check whether it is inside &lt;head&gt or not.
     * @param html content.
     * @return <code>true</code> if html contains FRAMESET otherwise, <code>false</code>.
     */
    public boolean hasFrameset(String html) {
        Matcher matcher = framesetPattern.matcher(html);
        return matcher.find();
    }
    
    /**
     * Goes through links in html and replaces them with correct links; 
     * <ul> <li>SAPIrExtHelp links are replaced with hand made KWQuery link. 
     * <li>File links are replaced with proper component get links. 
     * <li>Links to standard.asp are replaced with their SAPIrExtHelp part. 
     * <li>Old KWQuery links and KW IKS1 processing commands are replaced with
     * appropriate IKS2 processing commands. 
     * <li>Messages are added to the specified message array.  
     * @param html whole html content.
     * @param kwQuery current KwQuery.
     * @param kwShell shell. 
     * @param messages are used to issue GUI messages to the user.
     * @return the processed html.
     */
    public String processLinks(String html, KwHttpRequest kwQuery, KwShell kwShell, ActionMessages messages) 
            throws GeneralSecurityException {
        String result = html;
        // The matcher runs over result, which still holds the same text as html during the loop.
        // Offsets from the match are therefore valid in html, and offsets inside attr are relative
        // to the match start.
        Matcher refMatcher = refPattern.matcher(result);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        while (refMatcher.find()) {
            int attrStart = refMatcher.start();
            int attrEnd = refMatcher.end();
            // attr runs from the tag's opening angle bracket through the reference attribute
            // value. The text before valueStart and after valueEnd is kept when the value is
            // swapped.
            String attr = html.substring(attrStart, attrEnd);
            Matcher attrNameMatcher = refAttrPattern.matcher(attr);
            attrNameMatcher.find();
            String attrName = attr.substring(attrNameMatcher.start(), attrNameMatcher.end());
            // The value starts at the first non-whitespace character after the equals sign that
            // follows the attribute name.
            int eqPos = attr.indexOf("=", attrNameMatcher.end());
            int attrValBegin = eqPos + 1;
            while (Character.isWhitespace(attr.charAt(attrValBegin))) {
                attrValBegin++;
            }
            Matcher valMatcher = refValuePattern.matcher(attr);
            // For a quoted value attrValBegin points at the quote, which the value pattern cannot
            // match, so find moves on and the value runs up to the closing quote. Example: for src
            // = "a.gif" the value found is a.gif.
            valMatcher.find(attrValBegin);
            int valueStart = valMatcher.start();
            int valueEnd = valMatcher.end();
            String value = attr.substring(valueStart, valueEnd);
            // for links without question mark an encoded %3f is turned into ?
            value = decode(value); 
            String path = value;
            String query = null;
            int len = value.length();
            // Splits at the first question mark. Example: a.html?x=1 gives path a.html and query
            // x=1. A trailing mark, as in a.html?, is only stripped and query stays null.
            int qPos = value.indexOf("?");
            if (qPos == len - 1) {
                path = value.substring(0, len - 1);
            } else if (qPos > -1) {
                path = value.substring(0, qPos);
                query = value.substring(qPos + 1);
            }
            
            String fragmentId = null;
            boolean fragmentOnly = false;
            // The fragment is cut from the query if there is one, otherwise from the path.
            // Example: a.html?x=1#s gives query x=1 and fragment s, and a.html?#s ends with no
            // query. #top sets path to null and marks the link fragment-only.
            if (query != null) {
                int fiPos = query.indexOf("#");
                if (fiPos != -1) {
                    if (fiPos > 0) {
                        fragmentId = query.substring(fiPos + 1);
                        query = query.substring(0, fiPos);
                    } else if (fiPos == 0) {
                        fragmentId = query.substring(1);
                        query = null;
                    }
                }
            } else {
                int fiPos = path.indexOf("#");
                if (fiPos != -1) {
                    if (fiPos > 0) {
                        fragmentId = path.substring(fiPos + 1);
                        path = path.substring(0, fiPos);
                    } else if (fiPos == 0) {
                        fragmentId = path.substring(1);
                        path = null;
                        fragmentOnly = true;
                    }
                }
            }
            if (path != null) {
                // Backslash-separated paths such as ..\KW\doc.html reach the rewriters as
                // ../KW/doc.html.
                path = path.replace('\\', '/');
            }
            
            KwHttpRequest origQuery = new KwHttpRequest(query);
            // Absolute URLs, mailto links and links that already point at a .sap handler stay as
            // they are and raise no warning.
            if (!isAbsoluteLink(path) && !isMailtoLink(path) && !isSapIks2Link(path)) {
                String replacement = null;
                // The rewriters are tried in order, and the first non-null result wins. A
                // fragment-only link takes the request's original URL; otherwise the chain tries
                // standard-icon links, then bare file names, then SAPIrExtHelp pages, then /KW/
                // paths.
                if (fragmentOnly) {
                    replacement = kwQuery.getOriginalURL();
                }                
                if (replacement == null) {
                    replacement = replaceStdIconLink(path);
                }
                if (replacement == null) {
                    replacement = replaceSingleFile(path);
                }
                if (replacement == null) {
                    replacement = replaceSAPIrExtHelpLink(attrName, path, kwShell);
                }
                if (replacement == null) {
                    replacement = replaceKwLink(attrName, path, kwShell);
                } 
                if (replacement != null) {
                    if (!fragmentOnly) {
                        // True when the replacement itself carries &_COMP=, as makeCompLink's
                        // links do. For any other replacement, _COMP is removed from the merged
                        // query below.
                        boolean compParamAdded = replacement.indexOf("&_COMP=") > -1;
                        qPos = replacement.indexOf("?");
                        KwHttpRequest repQuery = origQuery;
                        // The function returns only path as replacement
                        if (qPos == -1) {
                            // A path-only replacement gets the link's own query parameters plus
                            // those of the current request.
                            repQuery.addParams(kwQuery);
                        } else { // The function returns path[?query] as replacement. 
                            // Parameters are added in this order: those in the replacement, then
                            // those from the original link, then those from the current request.
                            repQuery = new KwHttpRequest(replacement.substring(qPos + 1));
                            replacement = replacement.substring(0, qPos);
                            // Here all parameters should be add to repQuery:
                            repQuery.addParams(origQuery);
                            repQuery.addParams(kwQuery);
                        }
                        if (!compParamAdded) {
                            repQuery.removeParameter("_COMP");
                        }
                        // A question mark is added before whatever getQuery returns, and the
                        // result replaces the path-only replacement.
                        replacement += "?" + repQuery.getQuery();
                    }// else only fragment -> no query part and no replacements are needed
                    // The fragment follows the query. For fragment-only links it follows the
                    // request's original URL unchanged.
                    if (fragmentId != null && fragmentId.length() > 0) {
                        replacement += "#" + fragmentId;
                    }
                    // quoteReplacement keeps $ and backslashes in the new URL literal. The rest of
                    // the tag text is put back around it.
                    refMatcher.appendReplacement(textOut, Matcher.quoteReplacement(attr.substring(0, valueStart) + replacement + attr.substring(valueEnd))); 
                    replacementDone = true; 
                } else {
                    // A relative link that no rewriter handles stays unchanged in the output and
                    // adds one warning for each occurrence.
                    messages.addMessage(new ActionMessage("actions", ActionMessage.WARNING, "info.unsupported.url.found"));
                }
            }
        }
        if (replacementDone) {
            refMatcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            result = textOut.toString();
        }
        // Placeholders left by processPlaceholders are still wrapped in backticks. Any marked or
        // unresolved placeholder therefore gives one warning for the whole page.
        if (hasPlaceholders(result)) {
            messages.addMessage(new ActionMessage("actions", ActionMessage.WARNING, "info.unsupported.placeholder"));
        }
        return result;
    }

    /**
     * Decodes only URLs with no literal question mark, and only the first %3f or %3F after index 0
     * becomes one. Example: doc.html%3Fa=1 becomes doc.html?a=1, while a %3f at index 0 is kept.
     */
    private String decode(String url) {
        String result = url;
        int qPos = url.indexOf("?");
        if (qPos == -1) {
            String lowCasedUrl = url.toLowerCase();
            int qPosEnc = lowCasedUrl.indexOf("%3f");
            if (qPosEnc > 0) {
                result = url.substring(0, qPosEnc) + "?" + url.substring(qPosEnc + 3);
            }
        }
        return result;
    }
    
    /**
     * The standard.asp test ignores case, but replaceStdIconLink then needs /SAPIrExtHelp in exact
     * case. A null path gives false.
     */
    private boolean isStdIconLink(String path) {
        String lowCasedPath = path;
        if (path != null) {
            lowCasedPath = path.toLowerCase();
        }
        return ((path != null) && (lowCasedPath.indexOf("/standard.asp") > -1));
    }

    /**
     * Any scheme separator counts, wherever it appears in the path. A null path gives false, which
     * is what fragment-only links have.
     */
    private boolean isAbsoluteLink(String path) {
        return ((path != null) && (path.indexOf("://") > -1));
    }

    private boolean isMailtoLink(String path) {
        return ((path != null) && (path.startsWith("mailto:"))); // mailto: must be first (the only) protocol in href 
    }
    
    /**
     * Case-sensitive test for .sap anywhere in the path. A null path gives false.
     */
    private boolean isSapIks2Link(String path) {
        return ((path != null) && (path.indexOf(".sap") > -1));
    }
    
    private boolean isIks1ProcessingCommand(String url) { 
        return findIks1ProcessingCommand(url) != null;
    }
    
    /**
     * Returns the first command found scanning left to right, as its exact matched text, which is
     * the key form used in iks1ToIks2CmdMap.
     */
    private String findIks1ProcessingCommand(String url) { 
        String result = null;
        Matcher matcher = iks1ProcCommandsPattern.matcher(url);
        if (matcher.find()) {
            result = url.substring(matcher.start(), matcher.end());            
        }
        return result;
    }
    
    /**
     * Any two backticks with text between them count, whether or not that text was meant as a
     * placeholder.
     */
    private boolean hasPlaceholders(String html) {
        Matcher matcher = phPattern.matcher(html);
        return matcher.find();
    }

    /**
     * Example: /web/standard.asp/SAPIrExtHelp/i.gif yields /SAPIrExtHelp/i.gif. Without
     * /SAPIrExtHelp the result is null and the next rewriter is tried. The result is a path only,
     * so processLinks appends the link and request parameters.
     */
    private String replaceStdIconLink(String url) {
        String result = null;
        if (isStdIconLink(url)) {
            int idx = url.indexOf("/SAPIrExtHelp");
            if (idx > -1) {
                result = url.substring(idx);
            }
        }
        return result;
    }

    /**
     * Only a path made entirely of file-name characters qualifies; the length of the first match
     * is compared with the path length. Example: logo.gif becomes a component link, but
     * img/logo.gif does not, because the slash ends the match. An empty path finds no match and
     * gives null.
     */
    private String replaceSingleFile(String url) {
        String result = null;
        Matcher fileMatcher = filePattern.matcher(url);
        if (fileMatcher.find()) {
            String file = url.substring(fileMatcher.start(), fileMatcher.end());
            if (file.length() == url.length()) {
                result = makeCompLink(file);                
            }
        }
        return result;
    }
    
    /**
     * /SAPIrExtHelp must come before .asp; it is matched case-sensitively, .asp in any case. The
     * class is the name before .asp, upper-cased, so /SAPIrExtHelp/pages/doc.asp gives DOC. A
     * structure class in an href becomes a new-navigation link with _SCLASS and _SEQNUM=0; any
     * other case gets the attribute's handler with _CLASS.
     */
    private String replaceSAPIrExtHelpLink(String attr, String url, KwShell kwShell) throws GeneralSecurityException {
        String result = null;
        int idxRoot = url.indexOf("/SAPIrExtHelp");
        String lowCasedUrl = url.toLowerCase();
        int idxAsp = lowCasedUrl.indexOf(".asp");
        if ((idxRoot > -1) && (idxAsp > -1) && (idxRoot < idxAsp)) {
            int idxSlash = url.lastIndexOf("/", idxAsp);
            String objClass = url.substring(idxSlash + 1, idxAsp).toUpperCase();
            String lowCasedAttr = attr.toLowerCase();
            if (KwShell.isStruct(objClass) && lowCasedAttr.equals("href")) {
                result = this.newNavigationHandler;
                result += "?_SCLASS=" + objClass;
                result += "&_SEQNUM=0";
            } else {
                result = getHandlerFromAttribute(attr);
                result += "?_CLASS=" + objClass;
            }
        }
        return result;
    }

    private String replaceKwLink(String attr, String url, KwShell kwShell) throws GeneralSecurityException {
        String result = null;
        String kw = "/KW/";
        int idxKW = url.indexOf(kw);
        if ((idxKW > -1) && (idxKW != url.length() - 1)) {
            // A processing command anywhere in the path takes precedence over the plain /KW/
            // conversion. A command with no map entry gives null, which processLinks reports as
            // unsupported.
            String iks1Cmd = findIks1ProcessingCommand(url); 
            if (iks1Cmd == null) {
                String handler = getHandlerFromAttribute(attr);
                result = KwServlet.servletPathToKwQuery(url.substring(idxKW + kw.length() - 1), handler, handler);                
            } else {
                result = iks1ToIks2CmdMap.getProperty(iks1Cmd);
                // For the create command the new object is placed by its single where-used entry.
                // Zero or several entries throw a RuntimeException, which aborts the whole page.
                // The parameters are joined with "&amp;", the HTML-escaped form, since the link is
                // written into markup.
                if (KWSYM_CREATE.equals(iks1Cmd) && (this.userId != null)) {
                    KwWhereUsedList whereused = kwShell.getWhereUsedListSimple(this.userId, this.compoundObjClass, this.compoundObjLoio);
                    if (whereused.getLength() != 1) {
                        throw new RuntimeException("Onfo Object must be used in exactly one structure or directory");
                    }
                    KwInfoObject strucOrDir = whereused.getStrucObject(0);
                    result = result + "?_LOIO=" + strucOrDir.getObjId() + "&amp;" + "_CLASS" + "=" + strucOrDir.getObjClass();
                }
            }
        }
        return result;
    }
    
    /**
     * Case-insensitive: href gives the link handler, action the form action handler, and any other
     * name, such as src or background, the component handler.
     */
    private String getHandlerFromAttribute(String attr) {
        String result = this.componentHandler;
        attr = attr.toLowerCase();
        if (attr.equals("href")) {
            result = this.linkHandler;
        } else if (attr.equals("action")) {
            result = this.formActionHandler;
        } else {
            result = this.componentHandler;
        }
        return result;
    }
    
    /**
     * Inserts a css link in front of the closing head tag.
     */
    private String insertCssLink(String html, String cssId, String cssClass) {
        // Only the first closing head tag gets the link in front of it. html without </head> is
        // returned unchanged.
        Matcher headEndMatcher = headEndPattern.matcher(html);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        if (headEndMatcher.find()) {
            String newHeadEnd = 
                makeCssLink(cssId, cssClass).toString() + 
                html.substring(headEndMatcher.start(), headEndMatcher.end());
            headEndMatcher.appendReplacement(textOut, newHeadEnd);
            replacementDone = true;
        }
        
        if (replacementDone) {
            headEndMatcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            html = textOut.toString();
        }        
        return html;
    }

    /**
     * The supported forms must be resolved before phMarkOtherNotSupported runs, because that step
     * wraps every remaining backtick pair, the supported ones included.
     */
    private String processPlaceholders(String thtml, String contentHandler) {
        String result = phProcessIfElseEnd(thtml);
        result = phProcessIfEnd(result);
        result = phProcessKey(result, contentHandler);
        result = phMarkOtherNotSupported(result);
        return result;
    }

    /**
     * Keeps only the then-branch of a block whose condition is general_StructSwitch. Example: `if
     * general_StructSwitch`A`else`B`end` becomes A. Blocks with any other condition are copied
     * unchanged by the next appendReplacement or by appendTail.
     */
    private String phProcessIfElseEnd(String thtml) {
        String result = thtml;
        Matcher matcher = phIfElseEndPattern.matcher(result);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        while (matcher.find()) {
            int matchStart = matcher.start();
            // condEnd is the backtick that closes the if-part, and matchStart + 4 skips the
            // backtick, i, f and the whitespace character. Offsets into thtml are valid because
            // the matcher scans the same text.
            int condEnd = thtml.indexOf(keyQuotStr, matchStart + 1);
            String cond = thtml.substring(matchStart + 4, condEnd); 
            if (cond.equals(GENERAL_STRUCTSWITCH)) {
                // elsePos is the backtick that opens the else-part, so the else-branch and the end
                // marker are dropped together with the rest of the match.
                int elsePos = thtml.indexOf(keyQuotStr, condEnd + 1);
                matcher.appendReplacement(textOut, Matcher.quoteReplacement(thtml.substring(condEnd + 1, elsePos)));
                replacementDone = true;
            }
        }
        if (replacementDone) {
            matcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            result = textOut.toString();
        }        
        return result;
    }

    /**
     * Same scheme without an else part: `if general_StructSwitch`A`end` becomes A, and other
     * conditions are left as they are.
     */
    private String phProcessIfEnd(String thtml) {
        String result = thtml;
        Matcher matcher = phIfEndPattern.matcher(result);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        while (matcher.find()) {
            int matchStart = matcher.start();
            int condEnd = thtml.indexOf(keyQuotStr, matchStart + 1);
            String cond = thtml.substring(matchStart + 4, condEnd); 
            if (cond.equals(GENERAL_STRUCTSWITCH)) {
                int endPos = thtml.indexOf(keyQuotStr, condEnd + 1);
                matcher.appendReplacement(textOut, Matcher.quoteReplacement(thtml.substring(condEnd + 1, endPos)));
                replacementDone = true;
            }
        }

        if (replacementDone) {
            matcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            result = textOut.toString();
        }        
        return result;
    }

    /**
     * Each remaining backtick pair is rewritten as backtick, PH_NOT_SUPPORTED_MSG, the placeholder
     * text, backtick. The error then shows in the page, and the backticks stay for
     * hasPlaceholders.
     */
    private String phMarkOtherNotSupported(String thtml) {
        String result = thtml;
        Matcher matcher = phPattern.matcher(result);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        while (matcher.find()) {
            String ph = thtml.substring(matcher.start() + 1, matcher.end() - 1);
            matcher.appendReplacement(textOut, Matcher.quoteReplacement(keyQuotStr + PH_NOT_SUPPORTED_MSG + ph + keyQuotStr));
            replacementDone = true;
        }
        if (replacementDone) {
            matcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            result = textOut.toString();
        }        
        return result;
    }
    
    /**
     * Only the key url_Content is replaced, by contentHandler. Other keys stay as they are and are
     * marked by phMarkOtherNotSupported.
     */
    private String phProcessKey(String thtml, String contentHandler) {
        String result = thtml;
        Matcher matcher = phKeyPattern.matcher(result);
        StringBuffer textOut = new StringBuffer();
        boolean replacementDone = false;
        while (matcher.find()) {
            String key = thtml.substring(matcher.start() + 1, matcher.end() - 1);
            if (key.equals("url_Content")) {
                matcher.appendReplacement(textOut, contentHandler);
                replacementDone = true;
            }
        }

        if (replacementDone) {
            matcher.appendTail(textOut);
        }
        if (textOut.length() > 0) {
            result = textOut.toString();
        }        
        return result;
    }
	
    private StringBuffer makeCssLink(String cssId, String cssClass) {
        StringBuffer link = new StringBuffer("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        link.append(componentHandler);
        link.append("?");
        link.append("_CLASS");
        link.append("=");
        link.append(cssClass);
        link.append("&");
        link.append("_LOIO");
        link.append("=");
        link.append(cssId);
        link.append("\">");
        return link;
    }
    
    /**
     * Builds H?_LOIO=L&_CLASS=K&_COMP=name from the component handler and the compound object
     * fields, with the name appended as it stands. processLinks checks for the &_COMP= text to
     * decide whether to keep the _COMP parameter.
     */
    private String makeCompLink(String compName) {
        StringBuffer link = new StringBuffer(componentHandler);
        link.append("?");
        link.append("_LOIO");
        link.append("=");
        link.append(compoundObjLoio);
        link.append("&");
        link.append("_CLASS");
        link.append("=");
        link.append(compoundObjClass);
        link.append("&");
        link.append("_COMP");
        link.append("=");
        link.append(compName);
        return link.toString();
    }
}
