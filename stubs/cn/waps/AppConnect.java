/*
 * Stand-in for the Waps SDK's AppConnect, an ad and points (billing) service that no registry here
 * serves. Its ads are plain placeholders; its online parameters start unset and its points wallet
 * starts unpaid, at 0 points: only a test's own call to setConfig or setPoints changes them. The
 * offer wall gives no points.
 */
package cn.waps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AppConnect {
	private static final String CURRENCY_NAME = "points";
	private static AppConnect instance;

	private final Map<String, String> config = new HashMap<String, String>();
	private int points = 0;
	private AlertDialog popAd;
	private TextView banner;

	public static AppConnect getInstance(String appId, String channel, Context context) {
		instance = new AppConnect();
		return instance;
	}

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	/** For tests: sets an online parameter. */
	public void setConfig(String key, String value) {
		config.put(key, value);
	}

	/** For tests: sets the points total of the wallet. */
	public void setPoints(int points) {
		this.points = points;
	}

	public String getConfig(String key, String defaultValue) {
		String value = config.get(key);
		return value == null ? defaultValue : value;
	}

	public void initPopAd(Context context) {
		popAd = new AlertDialog.Builder(context).setMessage("Pop ad").create();
	}

	public void showPopAd(Context context) {
		if (popAd != null) {
			popAd.show();
		}
	}

	public void showBannerAd(Context context, LinearLayout layout) {
		if (banner != null) {
			layout.removeView(banner);
		}
		banner = new TextView(context);
		banner.setText("Banner ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0x15, 0x65, 0xc0));
		layout.addView(banner, 0);
	}

	public void getPoints(UpdatePointsListener listener) {
		listener.getUpdatePoints(CURRENCY_NAME, points);
	}

	public void spendPoints(int amount, UpdatePointsListener listener) {
		if (amount > points) {
			listener.getUpdatePointsFailed("Not enough points: " + points + " < " + amount);
			return;
		}
		points -= amount;
		listener.getUpdatePoints(CURRENCY_NAME, points);
	}

	public void showAppOffers(Context context) {
		new AlertDialog.Builder(context).setTitle("Offer wall")
				.setMessage("No offers").show();
	}

	public void close() {
		if (popAd != null) {
			popAd.dismiss();
		}
		instance = null;
	}
}
