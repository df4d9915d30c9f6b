/*
 * Two theme colours, each keeping a fixed string that getValue returns.
 */
package com.qualetia;

public enum ThemeColor{
	THEME_COLOR_WHITE("d8ffffff"),
	THEME_COLOR_BLACK("a0000000");
	private String themeColor = "";
	
	private ThemeColor(String c){
		themeColor = c;
	}
	
	public String getValue(){
		return themeColor;
	}
};
