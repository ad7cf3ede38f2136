/*
 * Holds public int constants that other code reads by name; only no_thumbnail is set in a static
 * initializer rather than inline.
 */
package com.elmera.jpegviewer;

/**
 * Drawable resource ids.
 *
 */
public final class ResourceIds {

	public final static int android = 2130837504;

	public static final int ic_action_discard = 2130837505;

	public static final int list_selector = 2130837507;

	public final static int no_thumbnail;

	public static final int rectangle = 2130837509;

	static {
		no_thumbnail = 2130837508;
	}
}
