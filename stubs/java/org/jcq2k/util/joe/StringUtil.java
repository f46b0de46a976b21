/*
 * Stand-in for org.jcq2k.util.joe.StringUtil of the jcq2k ICQ library: only
 * toPrintableString, which Icq2k uses to log received contacts.
 */
package org.jcq2k.util.joe;

public class StringUtil
{
    /** The string in double quotes, control characters escaped; "null" for null. */
    public static String toPrintableString(String s)
    {
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r') sb.append("\\r");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\t') sb.append("\\t");
            else if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 32 || c == 127) sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
