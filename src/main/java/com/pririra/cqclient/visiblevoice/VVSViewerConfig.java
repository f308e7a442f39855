/*
 * Holds the viewer's display settings with fixed defaults: transparency 0.7, font size 22, white,
 * normal weight, and auto-scroll 0. The string setters parse values given as text. Null input
 * leaves the current value unchanged, and unparseable values fall back to the default.
 */
package com.pririra.cqclient.visiblevoice;

import android.graphics.Color;
import android.graphics.Typeface;

public class VVSViewerConfig {
	private static final float VVS_DEFAULT_TRANSPARENCY = 0.7f;
	private static final int VVS_DEFAULT_AUTO_SCROLL_TIME = 0;
	private static final float VVS_BODY_DEFAULT_FONT_SIZE = 22f;
	private static final float VVS_HEADER_DEFAULT_FONT_SIZE = 22f;
	
	private float transparency = VVS_DEFAULT_TRANSPARENCY;
	private String header_title = null;
	
	private int bodyAutoScrollTime = VVS_DEFAULT_AUTO_SCROLL_TIME;
	private float bodyFontSize = VVS_BODY_DEFAULT_FONT_SIZE;
	private Typeface bodyFontType = Typeface.DEFAULT;
	private int bodyFontColor = Color.WHITE;
	
	private float headerFontSize = VVS_HEADER_DEFAULT_FONT_SIZE;
	private Typeface headerFontType = Typeface.DEFAULT;
	private int headerFontColor = Color.WHITE;
		
	public VVSViewerConfig() {
	}
	

	/**
	 * Scales by one tenth, so "7" gives 0.7 and "7.5" gives 0.75. A non-numeric string resets to
	 * 0.7, while null or empty keeps the current value.
	 */
	public void setTransparency(String alphaValue) {
		if (alphaValue != null && alphaValue.length() != 0) {
			try {
				float alpha = Float.valueOf(alphaValue);
				transparency = alpha * 0.1f;
			} catch (NumberFormatException e) {
				transparency = VVS_DEFAULT_TRANSPARENCY;
			}
		}
	}
	
	public float getTransparency() {
		return transparency;
	}

	/**
	 * Null or empty titles are ignored, so once a title is set it cannot be cleared.
	 */
	public void setHeaderTitle(String title) {
		if (title != null && title.length() != 0)
			header_title = title;
	}
	
	public String getHeaderTitle() {
		return header_title;
	}
	
	public void setBodyFontSize(float fontSize) {
		bodyFontSize = fontSize;
	}
	
	public float getBodyFontSize() {
		return bodyFontSize;
	}
	
	/**
	 * Only "B", in either case, selects bold. Any other non-null string resets to normal.
	 */
	public void setBodyFontType(String type) {
		if (type != null) {
			if (type.equalsIgnoreCase("B")) {
				bodyFontType = Typeface.DEFAULT_BOLD;
			} else {
				bodyFontType = Typeface.DEFAULT;
			}
		}
	}
	
	public Typeface getBodyFontType() {
		return bodyFontType;
	}
	
	/**
	 * Only exactly six characters are tried, prefixed with "#" for Color.parseColor, so "FF0000"
	 * gives red. Six characters that are not hex give white, and other lengths keep the current
	 * color.
	 */
	public void setBodyFontColor(String colorString) {
		if (colorString != null) {
			if (colorString.length() == 6) {
				String tmpColorString = "#";
				tmpColorString += colorString;
				try
				{
				    bodyFontColor = Color.parseColor(tmpColorString);
				}
				catch (IllegalArgumentException e)
				{
					bodyFontColor = Color.WHITE;
				}
			}
		}
	}
	
	public int getBodyFontColor() {
		return bodyFontColor;
	}
	
	/**
	 * No range check is applied; the default is 0.
	 */
	public void setAutoScrollTime(int time) {
		bodyAutoScrollTime = time;
	}
	
	public int getAutoScrollTime() {
		return bodyAutoScrollTime;
	}
	
	public void setHeaderFontSize(float fontSize) {
		headerFontSize = fontSize;
	}
	
	public float getHeaderFontSize() {
		return headerFontSize;
	}
	
	/**
	 * Uses the same "B" rule as the body font type.
	 */
	public void setHeaderFontType(String type) {
		if (type != null) {
			if (type.equalsIgnoreCase("B")) {
				headerFontType = Typeface.DEFAULT_BOLD;
			} else {
				headerFontType = Typeface.DEFAULT;
			}
		}
	}
	
	public Typeface getHeaderFontType() {
		return headerFontType;
	}
	
	/**
	 * Uses the same six-character rule as the body font color.
	 */
	public void setHeaderFontColor(String colorString) {
		if (colorString != null) {
			if (colorString.length() == 6) {
				String tmpColorString = "#";
				tmpColorString += colorString;
				try
				{
					headerFontColor = Color.parseColor(tmpColorString);
				}
				catch (IllegalArgumentException e)
				{
					headerFontColor = Color.WHITE;
				}
			}
		}
	}
	
	public int getHeaderFontColor() {
		return headerFontColor;
	}
}
