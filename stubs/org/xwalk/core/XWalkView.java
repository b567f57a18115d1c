/*
 * Stand-in for Crosswalk's XWalkView, which no registry here serves: a FrameLayout that shows its
 * page in the host's own android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	private final WebView webView;

	public XWalkView(Context context) {
		super(context);
		webView = new WebView(context);
		addView(webView);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
}
