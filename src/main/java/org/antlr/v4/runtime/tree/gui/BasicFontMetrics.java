/*
 * Estimates text width and line height from per-character widths stored in thousandths of the font
 * size, kept in protected fields for subclasses to fill; characters above 255 or with zero width
 * use the width of 'm'.
 */
package org.antlr.v4.runtime.tree.gui;

public abstract class BasicFontMetrics
{
	// no unicode >255
	public static final int MAX_CHAR = 255;

	protected int[] widths = new int[MAX_CHAR + 1];

	protected int maxCharHeight;


	public double getWidth(String s, int fontSize)
	{
		char[] chars = s.toCharArray();
		double width = 0;
		for (char aChar : chars)
		{
			width += getWidth(aChar, fontSize);
		}
		return width;
	}

	public double getWidth(char c, int fontSize)
	{
		if (c <= MAX_CHAR && widths[c] != 0)
		{
			// For example, a stored width of 600 at font size 10 gives 6.0.
			return (widths[c] / 1000.0) * fontSize;
		}

		// dummy value
		return (widths['m'] / 1000.0) * fontSize;
	}

	public double getLineHeight(int fontSize)
	{
		return (maxCharHeight / 1000.0) * fontSize;
	}
}
