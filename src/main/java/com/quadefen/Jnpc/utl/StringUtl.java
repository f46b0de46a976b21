/*
 * Splits strings at one character without regular expressions, keeping every empty part.
 */
package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

public class StringUtl
{
	// split "1.3.6.1" at '.' into its parts
	public static String[] split(String str, char separator)
	{
		ArrayList parts = new ArrayList();
		int start = 0;
		int pos;
		while( (pos = str.indexOf(separator, start)) != -1 )
		{
			parts.add(str.substring(start, pos));
			start = pos + 1;
		}
		// The text after the last separator is always added, so "1.3." gives "1", "3" and "", and
		// a string without the separator gives a single part.
		parts.add(str.substring(start));
		return (String[])parts.toArray(new String[parts.size()]);
	}
}
