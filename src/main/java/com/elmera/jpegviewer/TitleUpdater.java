package com.elmera.jpegviewer;

import android.app.Activity;
import android.text.Html;

/**
 * Updates the activity title with the page name and, if enabled, the
 * colour space of the page.
 *
 */
class TitleUpdater implements Runnable {
	final ViewerController controller;
	private final String title;
	private final Activity activity;
	private final JpegViewer renderer;

	TitleUpdater(final ViewerController controller, final JpegViewer renderer, final Activity activity, final String title) {
		this.controller = controller;
		this.renderer = renderer;
		this.activity = activity;
		this.title = title;
	}

	@Override
	public void run() {
		// When Global.hasAdobeLut is set, a grey suffix names the colour space the renderer uses.
		// Html.fromHtml turns the font and small tags into styled text.
		if (Global.hasAdobeLut) {
			final String suffix;
			if (renderer.useAdobeLut)
				suffix = "  <font color=#808080><small>Adobe RGB</small></font>";
			else
				suffix = "  <font color=#808080><small>sRGB</small></font>";
			activity.setTitle(Html.fromHtml(title + suffix));
		} else
			activity.setTitle(title);
	}
}
