/*
 * Four widget kinds, each tied to a fixed integer code from 0 to 3 returned by getValue.
 */
package com.qualetia;

public enum WidgetBtnType {
    WIDGET_TYPE_LIGHT(0),
    WIDGET_TYPE_SOCKET(1),
    WIDGET_TYPE_DIMMER(2),
    WIDGET_TYPE_SWITCH(3),
	;

    private int type;
   
    private WidgetBtnType(int type) {
        this.type = type;
    }

    public int getValue(){
		return this.type;
	}
   
}
