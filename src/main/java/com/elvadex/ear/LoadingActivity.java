/*
 * Launch screen that gates ads on a stored privacy agreement and then moves on to MainActivity.
 * privacyCheck reads the "AGREE" flag from the "file" preferences. If the flag is set, it
 * initialises the ad platform and posts message 2 to load the splash ad; if not, it shows a
 * privacy dialog whose agree button does the same after saving the flag. The splash callbacks then
 * leave for MainActivity on either error or dismiss. A separate timer path posts message 0, which
 * starts MainActivity only while canJump is set and the activity is not paused.
 */
package com.elvadex.ear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.ear.ad.AdManagerFactory;
import com.elvadex.ear.ad.IAdManager;
import com.elvadex.ear.ad.ISplashAdCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends CheckPermission {
	private static final String TAG = "launch";
	Timer launchTimer;
	/**
	 * Set true only by LaunchTimerTask; message 0 needs both this and isPause == false before it
	 * starts MainActivity.
	 */
	public boolean canJump = false;
	public boolean isPause = false;
	WifiManager wifiManager;
	IAdManager adManager;
	FrameLayout container;
	private WeakReference<Activity> loadingActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState,true);
		loadingActivity = new WeakReference<Activity>(this);
		// Runs before setContentView, so any locale it applies is already in place when the layout
		// is inflated.
		LanguageUtil.getSystemDefaultLanguage(this);
		LanguageUtil.setLanguage(this);
		setContentView(R.layout.activity_loading);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		container = this.findViewById(R.id.splash_ad_container);
		adManager = AdManagerFactory.getAdManager();
		privacyCheck(this);

	}
	/**
	 * Both the error and the dismiss callback clear the container and jump, so the activity leaves
	 * whether or not an ad was shown; load and show only log.
	 */
	private void splashAd(){
		Log.i(TAG,"splashAd");
		adManager.loadSplashAd(this, container, new ISplashAdCallback() {
			@Override
			public void onAdShow(String adSource) {
				Log.i(TAG,"splash onAdShow:"+adSource);
			}

			@Override
			public void onAdLoad(String adSource) {
				Log.i(TAG,"splash onAdLoad:"+adSource);
			}

			@Override
			public void onAdError(int adSource, String reason, String message) {
				Log.e(TAG,"splash onAdError:"+adSource+" "+reason+" "+message);
				if(container!=null) {
					container.removeAllViews();
					container.setVisibility(View.GONE);
				}
				jumpToMainActivity();
			}

			@Override
			public void onAdDismiss(String adSource) {
				Log.i(TAG,"splash onAdDismiss:"+adSource);
				if(container!=null) {
					container.removeAllViews();
					container.setVisibility(View.GONE);
				}
				jumpToMainActivity();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// While this is true, message 0 is consumed without starting MainActivity.
		this.isPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		this.isPause = false;
		// Re-posts a jump that was dropped while paused: the timer sets canJump and posts 0 in the
		// background, the handler discards it, and this resend completes it on return.
		if (canJump) {
			this.handler.sendEmptyMessageDelayed(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy");

		// Drop any queued jump or splash-ad load so MainActivity is not started after this
		// activity is destroyed.
		handler.removeMessages(0);
		handler.removeMessages(2);
		// adManager can be null if onCreate did not get as far as assigning it.
		if(adManager!=null)
		adManager.destroySplash();
		super.onDestroy();
	}

	/**
	 * Main-looper handler, so messages posted from the Timer thread run on the UI thread: 0 starts
	 * MainActivity when allowed, 1 enables Wi-Fi and then queues 0, and 2 loads the splash ad.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Clearing pending 0 and 1 first means several posts of 0 start MainActivity only
				// once.
				handler.removeMessages(1);
				handler.removeMessages(0);
				if (canJump && !isPause) {
					startActivity(MainActivity.class);
					if (loadingActivity.get() != null) {
						// Cancelling the timer before finish stops it from posting another jump
						// afterwards.
						if (launchTimer != null) {
							launchTimer.cancel();
							launchTimer = null;
						}
						finish();
					}
				}
			} else if (msg.what == 1) {
				handler.removeMessages(0);
				handler.removeMessages(1);
				wifiManager.setWifiEnabled(true);
				handler.sendEmptyMessageDelayed(0, 0);
			}else if (msg.what == 2) {
				splashAd();
			}
		};
	};

	/**
	 * Runs on the Timer's own thread, so it only sets the flag and hands the actual jump to the
	 * main-thread handler.
	 */
	class LaunchTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG,"launchTimer.schedule");
			canJump = true;
			handler.sendEmptyMessageDelayed(0, 0);
		}

	}

	Dialog dialog;

	/**
	 * Saves the agreement so later launches skip the dialog in privacyCheck, then follows the same
	 * init-and-load path as an already agreed start.
	 */
	public void onClickAgree(View view) {
		dialog.dismiss();
		getSharedPreferences("file", MODE_PRIVATE).edit().putBoolean("AGREE", true).apply();
		Log.i(TAG,"initAdPlatform");
		AdManagerFactory.initAdPlatform(getApplicationContext());
		// The splash ad is loaded 500 ms after ad-platform initialisation, through message 2.
		handler.sendEmptyMessageDelayed(2,500);
	}

	public void onClickDisagree(View view) {
		// Ends the whole process, so the app cannot be used without agreeing.
		System.exit(0);
	}

	public void showPrivacy(String url) {
		View privacy = LayoutInflater.from(LoadingActivity.this).inflate(R.layout.dialog_privacy_show, null);
		((TextView )privacy.findViewById(R.id.tv_title)).setText(R.string.privacy_title);
		TextView tv = privacy.findViewById(R.id.tv_content);
		tv.setText(R.string.privacy);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// show() creates the dialog window first; its content is then replaced by the inflated
		// privacy view.
		dialog = builder.show();
		dialog.setContentView(privacy);
		DisplayMetrics dm = new DisplayMetrics();
		//获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// The dialog is sized to five sixths of the screen, for example 1080×2400 pixels gives
		// 900×2000.
		layoutParams.width=dm.widthPixels*5/6;
		layoutParams.height=dm.heightPixels*5/6;
		dialog.getWindow().setAttributes(layoutParams);
		// Not cancelable, so back or an outside tap cannot dismiss it; only the agree or disagree
		// handlers close it.
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Returns null when the asset cannot be opened.
	 */
	public String initAssets(String privacy) {
		String content = null;
		try {
			content = getString(getAssets().open(privacy));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Each line is appended with "\n", so CRLF becomes LF and the result always ends in a newline;
	 * an empty stream gives "", and a read error returns whatever was read before it.
	 */
	public static String getString(InputStream inputStream) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer("");
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public void privacyCheck(Activity activity) {
		// Defaults to false, so the first launch shows the dialog.
		Boolean agreed = getSharedPreferences("file", MODE_PRIVATE).getBoolean("AGREE", false);
		if (agreed) {
			Log.i(TAG,"initAdPlatform");
			AdManagerFactory.initAdPlatform(getApplicationContext());
			handler.sendEmptyMessageDelayed(2,500);
		} else {
			showPrivacy("privacy.txt");
		}
	}

	public void jumpToMainActivity() {
		Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing means back from MainActivity does not return to the splash screen.
		finish();
	}
}
