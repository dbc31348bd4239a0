/*
 * Three constants, each carrying a fixed int index from 1 to 3 exposed as a field and through
 * index(), plus a bundle key string for passing one.
 */
package com.talvavo.apps.util;

public enum ActivityAction {
    FROM_SEARCH(1),
    FROM_TRACK(2),
    FROM_STORE(3);
    
    public final int index;
    
    ActivityAction (int index){
    	this.index = index;
    }
    
    public int index(){
        return index;
    }
    
	public static final String BUNDLE_KEY_ACTIVITY_ACTION = "com.talvavo.app.ACTIVITY_ACTION";
}
