/*
 * Application class that, when created, publishes itself through static fields so any code can
 * reach a Context, sets debug switches, passes the application context to CustomCrashHandler and
 * counts started activities through lifecycle callbacks. MultiDex is installed in
 * attachBaseContext, which runs before onCreate. The static helpers decode a file or stream as GBK
 * text, read a process name from /proc and install a TLS socket factory for HttpsURLConnection.
 * initBugly starts CrashReport and uploads the saved crash files as one report.
 */
package com.elvadex.ear;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.anythink.core.api.ATSDK;
import com.elvadex.ear.mytcpsocket.L;
import com.elvadex.ear.utils.ActivityManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class App extends Application {
    /**
     * Set in onCreate. getInstance and GetApp both return it, and both give null before onCreate
     * has run.
     */
    private static App instance;
    private static Context mContext;
    private GlobalConfigDelegate globalCofDelegate;
    protected static Application appContext;

    public static App getInstance() {
        return instance;
    }
    public static App GetApp(){return instance;}

    /**
     * Goes up on each start and down on each stop, so it counts activities that are between
     * onStart and onStop. Starting A then B gives 2, and stopping A leaves 1.
     */
    private int activityNumber=0;

    public static Context getAppContext() {
        return appContext;}

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化管理类
        ActivityManager.getInstance().init(this);
        appContext = this;
        mContext = this;
        instance=this;

        L.isDebug=true;
        ATSDK.setNetworkLogDebug(true);

        // 自定义异常处理
        CustomCrashHandler.getInstance().setCustomCrashHanler(getApplicationContext());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                L.d("YWK", activity.getLocalClassName() + "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityNumber++;
                L.d("YWK", activity.getLocalClassName() + "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            /**
             * activity在屏幕全部不可见后 执行
             * @param activity
             */
            @Override
            public void onActivityStopped(Activity activity) {
                activityNumber--;
                L.d("YWK", activity.getLocalClassName() + "onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time onCreate initialises libraries.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Needs onCreate to have run, because mContext is null until then.
     */
    public static String getResourceString(int id) {
        return mContext.getResources().getString(id);
    }

    public static void ignoreSSLHandshake() {
        try {
            // Use the platform's default trust managers to validate certificate chains
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Install the default trust managers
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Becomes the process-wide default for HttpsURLConnection objects created after this
            // call. If any step throws, the exception is swallowed and the old default stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    public static interface GlobalConfigDelegate {
        public void OnInit();
    }

    public void setGlobalCofDelegate(GlobalConfigDelegate cofDelegate) {
        globalCofDelegate = cofDelegate;
    }

    public GlobalConfigDelegate getGlobalCofDelegate() {
        return globalCofDelegate;
    }

    //bugly
    void initBugly() {
        CrashReport.initCrashReport(this, "YOUR_BUGLY_CRASH_APP_ID", false);
        try {
            // If getExternalFilesDir returns null, the NullPointerException is caught below and
            // only printed.
            String crashDir = getContext().getExternalFilesDir("").toString() + File.separator + "crash" + File.separator;
            File f = new File(crashDir);
            String msg = "";
            if (f.exists()) {
                String crashPath = f.getAbsolutePath();
                String[] crashFiles = f.list();
                for (int i = 0; i < crashFiles.length; i++) {
                    String crashFile = crashFiles[i];
                    // Each file's text is followed by CRLF, the end marker and another CRLF, so N
                    // files give N marked blocks in the order File.list returns them.
                    msg += getString(crashPath + File.separator + crashFile) + "\r\n-------end--------\r\n";
                }
            }
            // Even an empty file adds its marker, so any file that is read makes msg non-empty and
            // triggers a report.
            if (msg.length() > 0)
                CrashReport.postCatchedException(new Throwable(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file, hands decoding to the stream overload below, then closes the stream. The
     * text comes back GBK-decoded with every line ending turned into a newline.
     */
    public static String getString(String fileName) {
        File file = new File(fileName);
        FileInputStream instream = null;
        try {
            instream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        String text = getString(instream);
        try {
            instream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String getString(InputStream instream) {
        InputStreamReader inputreader = null;
        try {
            inputreader = new InputStreamReader(instream, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line = "";
        StringBuffer stringBuffer = new StringBuffer("");
        try {
            // readLine drops CR, LF or CRLF, and a newline is appended after every line. So the
            // bytes a, CR, LF, b come back as a, newline, b, newline, and an empty stream returns
            // an empty string.
            while ((line = buffreader.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 返回字符串
        return stringBuffer.toString();
    }

    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // cmdline separates arguments with NUL bytes, so readLine returns the whole file. trim
            // strips the trailing NULs along with any other characters at or below a space.
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only after a Throwable. An empty cmdline has already returned null above,
        // because readLine gives null.
        return null;
    }
}
