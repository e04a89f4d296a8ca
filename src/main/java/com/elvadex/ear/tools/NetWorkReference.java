/*
 * Registers a ConnectivityManager callback for Wi-Fi networks and forwards each availability or
 * loss to the one StatusInterface set, as true or false. Callbacks arrive on a system thread and
 * are posted to the main looper, so onStatus always runs on the main thread. getInstance keeps one
 * instance per application context, and registration happens once per instance, in the
 * constructor.
 */
package com.elvadex.ear.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches Wi-Fi and tells its listener when it comes up (true) or goes away (false), on the
 * main thread.
 */
public class NetWorkReference {
    private static NetWorkReference instance;
    private final Context appContext;
    /**
     * Bound to the main looper, so everything posted runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StatusInterface statusInterface;

    public interface StatusInterface {
        void onStatus(boolean status);
    }

    /** One per application: it watches that application's connectivity. */
    public static synchronized NetWorkReference getInstance(Context context) {
        // Comparing with the application context lets activities or services of one application
        // share a single instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new NetWorkReference(context.getApplicationContext());
        }
        return instance;
    }

    private NetWorkReference(Context context) {
        appContext = context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // When Wi-Fi is already up at registration, onAvailable follows soon after, and each Wi-Fi
        // network brings its own onAvailable and onLost.
        cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                report(true);
            }

            @Override
            public void onLost(Network network) {
                report(false);
            }
        });
    }

    private void report(final boolean status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when the event came; events posted
                // while no listener is set are dropped.
                if (statusInterface != null) {
                    statusInterface.onStatus(status);
                }
            }
        });
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops delivery.
     */
    public void setOnStatusInterface(StatusInterface statusInterface) {
        this.statusInterface = statusInterface;
    }
}
