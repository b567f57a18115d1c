/*
 * Stand-in for Crosswalk's XWalkActivity, which no registry here serves. The web runtime is the
 * host's own, so it is ready at once: onXWalkReady() is called once, on the first onResume, after
 * onCreate has run.
 */
package org.xwalk.core;

import android.app.Activity;

public abstract class XWalkActivity extends Activity {
	private boolean xwalkReady = false;

	protected abstract void onXWalkReady();

	@Override
	protected void onResume() {
		super.onResume();
		if (!xwalkReady) {
			xwalkReady = true;
			onXWalkReady();
		}
	}
}
