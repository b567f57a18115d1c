/*
 * Robolectric tests drive MainActivity against the AppConnect and Crosswalk stubs, so ads, points
 * and the web view are all the stubs' placeholders. Each test launches the activity, then sets
 * AppConnect's online parameters or points through its static singleton. It then moves time
 * forward by idling the main looper and checks the views and the dialogs that ShadowAlertDialog
 * recorded. The helpers rely on a fixed view tree: the content view's first child is the
 * XWalkView, whose child 0 is the WebView and child 1 the banner row.
 */
package com.dranevex.ailisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.waps.AppConnect;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Masking the visibility with all three flags and comparing to the mask checks that every one
	 * is set, whatever other bits are present.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void launchShowsThePageInTheXWalkView() {
		// setupActivity runs create, start and resume, and the stub XWalkActivity calls
		// onXWalkReady on that first resume, so the page load has already happened here.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		XWalkView xwalkView = (XWalkView) content.getChildAt(0);
		// The stub XWalkView adds its WebView as child 0 in its constructor.
		WebView webView = (WebView) xwalkView.getChildAt(0);
		assertEquals("file:///android_asset/www/index.html",
				shadowOf(webView).getLastLoadedUrl());
		assertTrue(xwalkView.getChildAt(1) instanceof LinearLayout);
		assertEquals("Ailisi", activity.getString(R.string.appname));
	}

	@Test
	public void fullscreenHidesTheBarsAgainOnlyWhenAsked() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View decorView = activity.getWindow().getDecorView();
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);

		// Each barsComeBack imitates the system showing the bars. With fullscreen off the activity
		// must leave the flags clear; with it on it must set them again.
		activity.setIsFullscreen(false);
		barsComeBack(decorView);
		assertEquals(0, decorView.getSystemUiVisibility() & IMMERSIVE);

		activity.setIsFullscreen(true);
		barsComeBack(decorView);
		assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);
	}

	@Test
	public void adsShowOneSecondAfterLaunchWhenTheirParametersAreOne() {
		// The 900 ms and 200 ms idles bracket a one-second delay: nothing at 900 ms, and both ads
		// by 1100 ms.
		MainActivity activity = launch("1", "1").get();
		idle(900);
		assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
		assertEquals(0, bannerRow(activity).getChildCount());

		idle(200);
		assertTrue(popAd().isShowing());
		// Two children: the stub's banner TextView, inserted at index 0, and the remove-ads
		// button.
		assertEquals(2, bannerRow(activity).getChildCount());
		assertEquals("去广告", removeADButton(activity).getText().toString());
	}

	@Test
	public void noAdsWhenTheirParametersAreZero() {
		MainActivity activity = launch("0", "0").get();
		// An hour of idling with both parameters "0" must produce neither the pop ad nor the
		// banner.
		idle(60 * 60 * 1000);
		assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
		assertEquals(0, bannerRow(activity).getChildCount());
	}

	@Test
	public void adsRepeatEveryIntervalWithOneButton() {
		MainActivity activity = launch("1", "1").get();
		AppConnect.getInstance(activity).setConfig("showADInterval", "2");
		idle(1000);
		// Tolerance is 2000 ms because untilNextTick polls in one-second steps.
		assertEquals(2 * 60 * 1000, untilNextTick(), 2000);

		// The tick already scheduled keeps its 2-minute delay. The test then expects the
		// unparsable "soon" to give 5 minutes for the tick after that.
		AppConnect.getInstance(activity).setConfig("showADInterval", "soon");
		assertEquals(2 * 60 * 1000, untilNextTick(), 2000);
		assertEquals(5 * 60 * 1000, untilNextTick(), 2000);
		// The stub replaces its banner instead of adding another, so a duplicate button from a
		// repeated tick would make this 3.
		assertEquals(2, bannerRow(activity).getChildCount());
		assertNotNull(removeADButton(activity));
	}

	@Test
	public void spendingPointsRemovesAdsForGood() {
		MainActivity activity = launchWithPoints(100);
		idle(1000);
		// findViewWithTag compares with equals, so the boxed Integer 1234 matches an Integer tag
		// of the same value.
		removeADButton(activity).performClick();
		assertEquals("去掉广告吗？", shadowOf(latestDialog()).getTitle().toString());
		// The stub's spendPoints takes 100 from 100 and reports success, which must save REMOVE_AD
		// as "T" and hide the row.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals("T", activity.getConfig("REMOVE_AD"));
		assertEquals(View.GONE, bannerRow(activity).getVisibility());
		popAd().dismiss();
		idle(60 * 60 * 1000);
		assertFalse(popAd().isShowing());

		// A fresh launch with both parameters "1" must add no dialog and no banner, so the saved
		// REMOVE_AD outlives the first activity.
		int shown = ShadowAlertDialog.getShownDialogs().size();
		MainActivity again = launch("1", "1").get();
		idle(60 * 60 * 1000);
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(0, bannerRow(again).getChildCount());
	}

	@Test
	public void tooFewPointsOpenTheOfferWall() {
		MainActivity activity = launch("1", "1").get();
		idle(1000);
		removeADButton(activity).performClick();
		// The stub wallet starts at 0 points, hence 0 in the title against the 100 needed.
		assertEquals("当前积分：0 不足100 是否免费获取？",
				shadowOf(latestDialog()).getTitle().toString());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Offer wall", shadowOf(latestDialog()).getTitle().toString());
		// The stub offer wall grants nothing, so REMOVE_AD stays at the empty string that
		// getConfig gives for unset keys.
		assertEquals("", activity.getConfig("REMOVE_AD"));
	}

	@Test
	public void aFailedSpendShowsItsErrorAndKeepsTheAds() {
		MainActivity activity = launchWithPoints(100);
		idle(1000);
		// The activity saw 100 points at resume, so the spend is still offered. The stub then
		// fails with its own message, which must appear as a toast.
		AppConnect.getInstance(activity).setPoints(0);
		removeADButton(activity).performClick();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Not enough points: 0 < 100", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, bannerRow(activity).getVisibility());
	}

	@Test
	public void backAsksBeforeExitingAndCancelKeepsTheApp() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.onBackPressed();
		AlertDialog dialog = latestDialog();
		assertEquals("确定退出吗？", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void destroyClosesAppConnectAndStopsTheAds() {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		AppConnect appConnect = AppConnect.getInstance(controller.get());
		controller.destroy();
		// The stub's close nulls the singleton, so getInstance builds a new object only if destroy
		// called close.
		assertNotSame(appConnect, AppConnect.getInstance(controller.get()));
		// Message code 1 on adHandler must be removed so no ad tick runs after destroy.
		assertFalse(controller.get().adHandler.hasMessages(1));
	}

	@Test
	public void settingsReadBackAndAreEmptyWhenUnset() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.saveConfig("name", "value"));
		assertEquals("value", activity.getConfig("name"));
		assertEquals("", activity.getConfig("unset"));
	}

	/**
	 * The parameters are set after setup, so they take effect only where the activity reads them
	 * later, at its ad ticks.
	 */
	private static ActivityController<MainActivity> launch(String isShowPopAD,
			String isShowBanner) {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		AppConnect.getInstance(controller.get()).setConfig("isShowPopAD", isShowPopAD);
		AppConnect.getInstance(controller.get()).setConfig("isShowBanner", isShowBanner);
		return controller;
	}

	/** The points are reported to the app when it comes back to the front. */
	private static MainActivity launchWithPoints(int points) {
		ActivityController<MainActivity> controller = launch("1", "1");
		AppConnect.getInstance(controller.get()).setPoints(points);
		// Pausing and resuming makes the activity query points again. The stub XWalkActivity's
		// flag is already set, so onXWalkReady does not run twice.
		controller.pause().resume();
		return controller.get();
	}

	/** Dismisses the pop ad and returns how long the next tick takes to show it again. */
	private static long untilNextTick() {
		popAd().dismiss();
		long start = SystemClock.uptimeMillis();
		// The one-hour cap ends the loop when no tick comes. The returned hour then fails the
		// caller's assertion instead of hanging.
		while (!popAd().isShowing() && SystemClock.uptimeMillis() - start < 60 * 60 * 1000) {
			idle(1000);
		}
		return SystemClock.uptimeMillis() - start;
	}

	private static void barsComeBack(View decorView) {
		decorView.setSystemUiVisibility(0);
		// Setting the flags alone notifies no one. The dispatch delivers the change to the
		// activity's visibility listener.
		decorView.dispatchSystemUiVisibilityChanged(0);
	}

	private static LinearLayout bannerRow(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	private static Button removeADButton(MainActivity activity) {
		return (Button) bannerRow(activity).findViewWithTag(1234);
	}

	private static AlertDialog popAd() {
		// Returns the first recorded dialog whose message is the stub's "Pop ad", and fails the
		// test when there is none instead of returning null.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& "Pop ad".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no pop ad was shown");
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs tasks posted now, so work a button handler posts completes before the caller
		// asserts.
		idle(0);
	}

	private static void idle(long millis) {
		// idleFor advances the main looper's clock by millis and runs every task that falls due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
