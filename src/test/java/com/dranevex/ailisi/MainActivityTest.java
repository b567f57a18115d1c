package com.dranevex.ailisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsThePageInTheXWalkView() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		XWalkView xwalkView = (XWalkView) content.getChildAt(0);
		WebView webView = (WebView) xwalkView.getChildAt(0);
		assertEquals("file:///android_asset/www/index.html",
				Shadows.shadowOf(webView).getLastLoadedUrl());
		assertTrue(xwalkView.getChildAt(1) instanceof LinearLayout);
		assertEquals("Ailisi", activity.getString(R.string.appname));
	}
}
