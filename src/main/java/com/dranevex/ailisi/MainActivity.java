/*
 * Hosts a Crosswalk web view that loads a bundled page, and runs an ad cycle on top of it. Once
 * the web engine is ready, onXWalkReady builds the view with a bottom banner container, and
 * initADConfig schedules a handler message. Each time that message fires, popup and banner ads are
 * shown as the online config allows, and the message is rescheduled. A button in the banner lets
 * the user spend points to remove ads. The points callback then saves a flag in shared
 * preferences, which stops any further scheduling.
 */
package com.dranevex.ailisi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsListener;

import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkView;

/**
 * Also receives the ad SDK's point callbacks, which update the cached total and finish an ad
 * removal.
 */
public class MainActivity extends XWalkActivity implements
		UpdatePointsListener {
	private LinearLayout bannerLayout;
	/**
	 * Last total reported by getUpdatePoints; it is compared with removeADPoint when the remove-ad
	 * button is clicked.
	 */
	private int currentPoint = 0;
	/**
	 * Point cost of removing ads, overwritten from the online config "removeADPoints" whenever the
	 * banner is shown.
	 */
	private int removeADPoint = 100;
	/**
	 * Set only when the user confirms spending, so the following points callback is treated as the
	 * spend result.
	 */
	private boolean isSpendPoint = false;
	/**
	 * Delay in milliseconds before the first ad message.
	 */
	private final long START_TIME = 1000;
	/**
	 * Immersive-sticky flags, applied on resume and again whenever the status bar reappears.
	 */
	private final int SYSTEM_UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the SDK connection with the app id before any lifecycle callback uses the
		// single-argument getInstance.
		AppConnect.getInstance("YOUR_WAPS_APP_ID", "waps", this);
	}

	@Override
	protected void onXWalkReady() {
		// Runs only once the Crosswalk runtime is available, which is why the view is built here
		// rather than in onCreate.
		AppConnect.getInstance(this).initPopAd(this);
		initADConfig();
		XWalkView xwalkView = new XWalkView(this);
		xwalkView.loadUrl("file:///android_asset/www/index.html");
		// The null check stops a repeated ready callback from adding a second banner container.
		if (bannerLayout == null) {
			// 初始化Banner条幅
			bannerLayout = new LinearLayout(this);
			bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
			bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM);
			// The banner is a child of the web view, so it sits over the page instead of taking
			// layout space.
			xwalkView.addView(bannerLayout);
		}
		setContentView(xwalkView);
	}

	@Override
	public void onResume() {
		super.onResume();
		enterFullscreen();
		AppConnect.getInstance(this).getPoints(this); // 取出当前用户的积分信息。
	}

	private void enterFullscreen() {
		// Reapplies the flags only on API 19+ and only when the window already carries
		// FLAG_FULLSCREEN.
		if (isKitkatOrNewer() && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			getWindow().getDecorView().setSystemUiVisibility(
					SYSTEM_UI_OPTIONS);
		}

	}

	/**
	 * Passing false installs nothing and does not remove a listener that is already set.
	 */
	public void setIsFullscreen(boolean isFullscreen) {
		if (isFullscreen && isKitkatOrNewer()) {
			setSystemUiVisibilityChangeListener();
		}
	}

	private void setSystemUiVisibilityChangeListener() {
		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The fullscreen bit being cleared means the bars came back, so they are hidden
				// again.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView
							.setSystemUiVisibility(SYSTEM_UI_OPTIONS);
				}
			}
		});
	}

	private boolean isKitkatOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle("确定退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.finish();
								// Exiting the process after finish also discards any pending ad
								// message.
								System.exit(0);
							}

						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						}).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing message 1 keeps the ad cycle from firing into a destroyed activity.
		adHandler.removeMessages(1);
		AppConnect.getInstance(this).close();
	}

	private void initADConfig() {
		// A missing key reads as "", so ads run unless "T" was saved after a successful spend.
		if (!"T".equals(getConfig("REMOVE_AD"))) {
			adHandler.sendEmptyMessageDelayed(1, START_TIME);
		}
	}

	/*
	 * showPopAD 用于展示插屏广告，是否展示由在线配置 isShowPopAD 决定。
	 */
	private void showPopAD() {
		String isShowPopAD = AppConnect.getInstance(this).getConfig(
				"isShowPopAD", "0");
		// The default "0" keeps the popup hidden when the config is absent.
		if ("1".equals(isShowPopAD)) {
			showRemoveADButton();
			AppConnect.getInstance(this).showPopAd(this);
		}
	}

	/*
	 * showBannerAD 用于展示Banner广告，是否展示由在线配置 isShowBanner 决定。
	 */
	private void showBannerAD() {
		// 读取相应的Banner广告开关参数。
		String isShowBanner = AppConnect.getInstance(this).getConfig(
				"isShowBanner", "0");
		if ("1".equals(isShowBanner)) {
			// 展示 Banner广告
			AppConnect.getInstance(this).showBannerAd(this, bannerLayout);
			removeADPoint = Integer.parseInt(AppConnect.getInstance(this)
					.getConfig("removeADPoints", "100"));
			showRemoveADButton();
		}
	}

	// 去广告按钮
	private void showRemoveADButton() {
		if (bannerLayout != null) {
			// Tag 1234 marks the button, so the popup and banner calls on every cycle reuse it
			// instead of adding duplicates.
			View v = bannerLayout.findViewWithTag(1234);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			} else {
				Button removeADBtn = new Button(this);
				removeADBtn.setText("去广告");
				removeADBtn.setTextColor(Color.WHITE);
				removeADBtn.setBackgroundColor(Color.TRANSPARENT);
				removeADBtn.setTag(1234);

				removeADBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Example: with 80 points and a cost of 100, the second dialog
								// offers the free-points wall instead.
								if (currentPoint >= removeADPoint) {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle("去掉广告吗？")
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// 消费积分
															isSpendPoint = true;
															// The result arrives through getUpdatePoints or
															// getUpdatePointsFailed.
															AppConnect
																	.getInstance(
																			MainActivity.this)
																	.spendPoints(
																			removeADPoint,
																			MainActivity.this);
														}
													}).show();
								} else {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(
													"当前积分："
															+ currentPoint
															+ " 不足"
															+ removeADPoint
															+ " 是否免费获取？")
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															AppConnect
																	.getInstance(
																			MainActivity.this)
																	.showAppOffers(
																			MainActivity.this);
														}
													}).show();
								}
							}
						});
					}
				});
				bannerLayout.addView(removeADBtn);
			}
		}
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		currentPoint = pointTotal;
		// 消费积分成功后，去广告
		if (isSpendPoint) {
			saveConfig("REMOVE_AD", "T");
			if (bannerLayout != null) {
				bannerLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// Shows the SDK's error text as given; isSpendPoint is left unchanged.
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	// 处理广告展示
	Handler adHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!"T".equals(getConfig("REMOVE_AD"))) {
				showPopAD();
				showBannerAD();
				String showADInterval = AppConnect.getInstance(
						MainActivity.this).getConfig("showADInterval", "5");
				// The interval is in minutes: "10" gives 600000 ms, and an unparsable value keeps
				// the 300000 ms default.
				long time = 5 * 60 * 1000;
				try {
					time = Long.parseLong(showADInterval) * 60 * 1000;
				} catch (Exception e) {

				}
				adHandler.sendEmptyMessageDelayed(1, time);
			}
		};
	};

	public boolean saveConfig(String strKey, String strValue) {
		// saveConfig and getConfig share the private "sharedInfo" file; commit writes
		// synchronously and returns whether it succeeded.
		SharedPreferences setting = getSharedPreferences("sharedInfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(strKey, strValue);
		return editor.commit();
	}

	public String getConfig(String strKey) {
		SharedPreferences setting = getSharedPreferences("sharedInfo",
				Context.MODE_PRIVATE);
		// An absent key yields "", which callers treat as not set.
		return setting.getString(strKey, "");
	}

}
