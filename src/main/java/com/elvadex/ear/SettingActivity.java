/*
 * Settings screen showing the app version and the device firmware version, with links to help,
 * language and privacy screens. In onCreate it registers with MyEarMsgClient for device messages
 * and with LanguageUtil for language changes, and onDestroy removes both. A language change sets a
 * static flag; onResume then recreates the activity, and the new onCreate applies the language and
 * clears the flag. The firmware text is refreshed on resume and on device-info, disconnect and
 * connect-failed callbacks.
 */
package com.elvadex.ear;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.ear.mytcpsocket.Ear;
import com.elvadex.ear.mytcpsocket.IOMsgListsener;
import com.elvadex.ear.mytcpsocket.MyEarMsgClient;

public class SettingActivity extends CheckPermission implements IOMsgListsener, LanguageInterface {
	private static final String TAG="setting";
	TextView tv_ver,tv_productver;
	/**
	 * Static so the flag outlives the instance that recreate() discards and is seen by the next
	 * one.
	 */
	private static boolean languageChanged=false;
	@Override
	public void languageChanged() {
		Log.i(TAG,"languageChanged");
		 languageChanged = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		// Applied before super.onCreate and setContentView so the rebuilt layout uses the new
		// language, and cleared so later creations skip it.
		if(languageChanged) {
			languageChanged=false;
			Log.i(TAG,"setLanguage");
			LanguageUtil.setLanguage(this);
		}
		LanguageUtil.addLanguageInterfaceListen(this);
		super.onCreate(savedInstanceState,true);
		setContentView(R.layout.activity_setting);
        tv_productver = findViewById(R.id.tv_productver);
		tv_ver = findViewById(R.id.tv_ver);
		initAppVersion();
		MyEarMsgClient.getInstance().addIoMsgListsener(this);
	}
	public void help(View view){
		Intent it = new Intent(this,NoteActivity.class);
		startActivity(it);
	}
	public void onBack(View v) {
		finish();
	}

	public void language(View view) {
		startActivity(new Intent(this,LanguageListActivity.class));
	}

	public void privacy(View view) {
		startActivity(new Intent(this,PrivacyActivity.class));
	}

	/**
	 * Shows "v" plus versionName, for example "1.2" becomes "v1.2"; if the package lookup fails it
	 * shows a single space.
	 */
	void initAppVersion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String ver=" ";
		if(packageInfo!=null) {
		 ver="v"+packageInfo.versionName;
		}
		tv_ver.setText(ver);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		// A null firmware version shows the note_loading text until the device reports one.
		tv_productver.setText(Ear.getInstance().getFmVersion()==null?getString(R.string.note_loading):Ear.getInstance().getFmVersion());
		if(languageChanged) {
			Log.i(TAG,"recreate");
			// The flag stays set here; the recreated instance's onCreate clears it, which prevents
			// an endless recreate loop.
			recreate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG,"onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy");
		MyEarMsgClient.getInstance().removeIoMsgListsener(this);
		LanguageUtil.removeLanguageInterfaceListen(this);
		super.onDestroy();
	}

	@Override
	public void onReceivedDevicedInfo(String wifiSsid) {
		// The text is set through runOnUiThread so the TextView is only touched on the UI thread,
		// whichever thread delivers this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_productver.setText(Ear.getInstance().getFmVersion()==null?getString(R.string.note_loading):Ear.getInstance().getFmVersion());
			}
		});
	}

	/**
	 * Battery, attribute, crop and connect events are not shown on this screen.
	 */
	@Override
	public void onReceivedBatteryInfo(int battery) {

	}

	@Override
	public void onReceivedAttrValue(int type, int value) {

	}

	@Override
	public void onReceivedImgCrop(int x, int y, int width, int height) {

	}

	@Override
	public void onDisconected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_productver.setText(Ear.getInstance().getFmVersion()==null?getString(R.string.note_loading):Ear.getInstance().getFmVersion());
			}
		});
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onConnectFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_productver.setText(Ear.getInstance().getFmVersion()==null?getString(R.string.note_loading):Ear.getInstance().getFmVersion());
			}
		});
	}
}
