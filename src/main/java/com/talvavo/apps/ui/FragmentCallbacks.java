package com.talvavo.apps.ui;

/**
 * Implementers return true only when they consumed the back press.
 */
public interface FragmentCallbacks
{
	/**
	* return true if handled back event, return false if back key press was not 
	* handled.
	*/
	public abstract boolean onBackPressed();
}
