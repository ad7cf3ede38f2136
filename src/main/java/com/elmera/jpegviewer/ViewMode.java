package com.elmera.jpegviewer;

/**
 * Whether a single page or a zoomed page is shown.
 *
 */
enum ViewMode {

	/**
	 * SINGLE_VIEW swipes between pages, and ZOOMED_VIEW pans and zooms one page.
	 */
	SINGLE_VIEW,

	ZOOMED_VIEW
}
