package com.sap.kw.access;

import com.sap.kw.basics.TableSortHelper;

/**
 *  Implements an attribute for search parameters with a set of possible values.
 */

public class KwSearchAttribute
{
    /**
     *  Flag whether only the description or description and key of a value shall be delivered.
     */
    private final static boolean showOnlyDesc = false;

    private String name;
    private String desc;
    private String[][] values;

    /* constructor */
    KwSearchAttribute(String name, String desc)
    {
        this.name   = name;
        this.desc   = desc;
        values      = null;
    }

    /**
     *  Sets the value set.
     *  The keys are the first element in each row, the descriptions are in the second column
     *  and are handled below.
     */
    void setValues(String[][] values)
    {
        // With null input the existing values, which may still be null, are kept.
        if (values==null)
            return;

        this.values = values;
        // The rows are sorted by the description column before the texts are rewritten, so the
        // rows keep their sorted order.
        TableSortHelper.sortEmptyKeysFirst(values, 1);
        boolean thereIsNoDesc = true;
        int     maxLength     = 0;
        int     i;

        // is there any description differing from its key?
        for (i=0; i<values.length; i++) {
            // thereIsNoDesc stays true only if every description equals its key. maxLength is the
            // longest raw description, measured before escaping.
            thereIsNoDesc = thereIsNoDesc && values[i][0].equals(values[i][1]);
            if (maxLength<values[i][1].length()) maxLength=values[i][1].length();
        }

        // Only the description column is escaped and rewritten here; the keys are left as they
        // are.
        if (thereIsNoDesc) {
            // use the result as it is. There is no way to show key/desc, even if parameter says so
            for (i=0; i<values.length; i++) {
                // escape '<' (60) and '>' (62) as HTML entities
                String desc = convert(values[i][1],  60, "&lt;");
                desc = convert(desc,  62, "&gt;");
                values[i][1] = desc;
            }
        }
        else if (!showOnlyDesc) {
            // build small report for key/texts
            for (i=0; i<values.length; i++) {
                // escape '<' (60) and '>' (62) as HTML entities
                String key  = convert(values[i][0], 60, "&lt;");
                       key  = convert(key,  62, "&gt;");
                String desc = convert(values[i][1],  60, "&lt;");
                       desc = convert(desc,  62, "&gt;");
                // The padding uses the raw length, so escaped entities do not add extra padding.
                // For example, with maxLength 5, description "ab" and key "K1", the result is
                // "ab&nbsp;&nbsp;&nbsp;|K1".
                values[i][1] = desc + blank(maxLength-values[i][1].length()) + "|" + key;
            }
        }
    }

    /**
     *  Returns the name of this field.
     */
    public String getName ()
    {
        return name;
    }

    /**
     *  Returns the description of the search field in the users language
     */
    public String getDesc ()
    {
        return desc;
    }

    /**
     *  Returns the list of values or null if there is no values table.
     */
    public String[][] getValues()
    {
        return values;
    }

    /**
     *  Returns whether a non-empty value set exists.
     */
    public boolean hasValues()
    {
        return values != null && values.length != 0;
    }


    /**
     *  Returns a string where all occurrences of character <code>ch</code> are replaced by string <code>rep</code>.
     *
     *  @param  text    the text to work on
     *  @param  ch      the character code, eg. '&quot;' or '\''
     *  @param  rep     the replacement string, eg. &quot;&lt;&quot;
     */
    private String convert(String text, int ch, String rep)
    {
        // no occurence ?
        int spos = text.indexOf(ch);
        // Text without the character is returned as the same object.
        if (spos==-1)
            return  text;

        // create result
        String result = text.substring(0,spos) + rep;

        // loop for next occurences
        int epos = text.indexOf(ch, spos+1);
        while (epos!=-1) {
            // append non relevant part and one rep. string
            result += text.substring(spos+1,epos) + rep;
            spos = epos;
            epos = text.indexOf(ch, spos+1);
        }

        // spos points at the last match here, so the tail after it is appended.
        return result + text.substring(spos+1);
    }

    /**
     *  Returns a string of <code>len</code> html blanks, &quot;&amp;nbsp;&quot;
     */
    private String blank(int len)
    {
        // Six characters are reserved per "&nbsp;". A zero or negative len yields an empty string.
        StringBuffer buf = new StringBuffer((len+1)*6);
        while (len>0) {
            buf.append("&nbsp;");
            len--;
        }
        return buf.toString();
    }
}
