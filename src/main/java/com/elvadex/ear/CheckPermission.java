/*
 * Abstract Activity base that, during onCreate, hides the title bar and makes the status bar
 * transparent with content drawn under it. The two-argument overload chooses light or dark icons.
 * It also gives subclasses layout click handlers, screen measurement, a one-at-a-time dialog that
 * sends the user to this app's settings page, and a double-press exit that kills the process.
 */
package com.elvadex.ear;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.elvadex.ear.tools.Configuration;

import java.io.File;

abstract public class CheckPermission extends Activity {
    private static boolean isNeedCheck = true;
    protected String[] needPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CHANGE_WIFI_STATE,Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    public boolean isShowPermissionDialog;
    long pressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The one-argument path uses dark status-bar icons (darkStatusIcons = true). Screens with a
        // dark header call the two-argument overload with false.
        onCreate(savedInstanceState, true);
    }

    protected void onCreate(Bundle savedInstanceState, boolean darkStatusIcons) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before setContentView, because the
        // requestWindowFeature call inside throws once content has been set.
        onCreate(darkStatusIcons);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a View so layouts can bind it through android:onClick. close and device follow the
     * same pattern.
     */
    public void photo(View v) {
        startActivity(PhotoActivity.class);
    }

    public void close(View v) {
        this.finish();
    }

    public void device(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    public void startActivity(final Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    public void checkFile() {
        File file = new File(Configuration.PATH);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories of Configuration.PATH.
            file.mkdirs();
        }
    }

    /**
     * result needs at least four slots: width and height in pixels, densityDpi, then the shorter
     * side minus 40. A 1080x2340 display yields 1080, 2340, its dpi, and 1040.
     */
    public void obtainWide(int[] result) {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int wide = outMetrics.widthPixels;
        result[0] = wide;
        int height = outMetrics.heightPixels;
        result[1] = height;
        result[2] = outMetrics.densityDpi;
        result[3] = Math.min(wide, height) - 40;
    }

    /**
     * True only when every entry is PERMISSION_GRANTED. An empty array also returns true.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void onCreate(boolean darkStatusIcons) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 取消半透明状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 内容延伸到状态栏下方，darkStatusIcons 为 true 时状态栏使用深色图标
        int flags = darkStatusIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // setStatusBarColor takes effect only when this flag is set and FLAG_TRANSLUCENT_STATUS is
        // cleared, as done above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
    }
    /**
     * 显示提示信息
     */
    protected void showMissingPermissionDialog() {
        // The flag stops repeated calls from stacking dialogs. It is cleared on dismiss, or right
        // away if building or showing the dialog fails.
        if(isShowPermissionDialog) {
            return;
        }
        try {
            isShowPermissionDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_tips));
            builder.setMessage(getString(R.string.str_permission_storage));
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(getString(R.string.str_setting), new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startAppSettings();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowPermissionDialog = false;
                }
            });
            // The dialog is not cancelable, so only the two buttons close it. Either button
            // dismisses it, and the dismiss listener then resets the flag.
            builder.setCancelable(false);
            builder.show();
        } catch (Throwable e) {
            isShowPermissionDialog = false;
            e.printStackTrace();
        }
    }
    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's own details page rather than the general settings
            // list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Double-press exit; this is not the framework's onBackPressed, so subclasses must call it
     * themselves. pressTime starts at 0, so the first press always shows the toast. A second press
     * at 11500 after one at 10000 gives 1500, which is not above 2000, so the whole process is
     * killed.
     */
    protected void onBackPress() {
        if(System.currentTimeMillis() - pressTime > 2000) {
            pressTime = System.currentTimeMillis();
            Toast.makeText(this, this.getResources().getString(R.string.exit), Toast.LENGTH_LONG).show();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
