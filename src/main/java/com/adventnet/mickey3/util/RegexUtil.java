/*
 * Builds regular expression strings by wrapping patterns in capturing, non-capturing, optional or
 * alternative groups, plus a command-line check of one case-insensitive pattern against the first
 * argument.
 */
package com.adventnet.mickey3.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil
{
    public static void main(String[] args)
    {
	String regex = "d1sheet\\d{1}";
	Pattern p    = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
	Matcher m    = p.matcher(args[0]);
	boolean matches = m.matches();
	// group(0) is read only after a successful match, since Matcher throws when no match was made.
	System.out.println(matches + "  " + (matches ? m.group(0) : "") + "-");
	System.out.println("OVER");
    }
 
    public static final String SPACE     = "\\s+";
    public static final String OPT_SPACE = "\\s*";

    public static final String WORD = GROUP("[^\\s]+");

    public static String GROUP(String pattern)
    {
	return '(' + pattern + ')';
    }

    public static String _GROUP(String pattern)
    {
	return "(?:" + pattern + ")";
    }

    public static String OPT(String pattern)
    {
	return "(?:" + pattern + ")?";
    }

    /**
     * Needs at least one pattern; each is wrapped non-capturing, so OR("a","bc") yields
     * (?:a)|(?:bc).
     */
    public static String OR(String... pattern)
    {
	StringBuilder buff = new StringBuilder(_GROUP(pattern[0]));
	for (int i=1; i < pattern.length; i++)
	  {
	     buff.append('|').append(_GROUP(pattern[i]));
	  }
	return buff.toString();
    }
 

}
