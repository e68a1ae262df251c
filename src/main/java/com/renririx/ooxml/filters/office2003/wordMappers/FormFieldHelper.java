/*
 * Reads a check box's state and font size out of a form field's data block through FontInfo; a
 * block without the expected marker gives false and 10.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

public class FormFieldHelper
{

	public static boolean isCheckBoxChecked(byte[] data)
	{
		FontInfo fontInfo =new FontInfo(data);
		if(fontInfo.kind != 25)
			return fontInfo.kind > 0;
		else
			return fontInfo.index > 0;
	}

	public static int getFontSize(byte[] data)
	{

		FontInfo fontInfo = new FontInfo(data);
		if(fontInfo.fontSize>=2 && fontInfo.fontSize<=3168)
		{
			return(fontInfo.fontSize / 2);
		}
		else
			return 10;
	}

}
