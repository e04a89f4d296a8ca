/*
 * Shows a title-less dialog whose message fills the SSID into a string resource. Both buttons
 * share one click handler, which closes the dialog and reports whether yes was tapped.
 */
package com.elvadex.ear.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvadex.ear.R;

/**
 * Offers a found device's Wi-Fi; yes or no answers the listener once and closes the dialog.
 */
public class WifiSuggestionDlg extends Dialog implements View.OnClickListener {
    private final String ssid;
    private final WifiSuggestionResultListener listener;

    public WifiSuggestionDlg(Context context, String ssid, WifiSuggestionResultListener listener) {
        super(context);
        this.ssid = ssid;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wifi_suggestion);
        ((TextView) findViewById(R.id.tv_message)).setText(getContext().getString(R.string.wifi_suggestion, ssid));
        findViewById(R.id.btn_yes).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap that arrives after dismissal is ignored, so the listener hears one answer per
        // showing.
        if (!isShowing()) {
            return;
        }
        // Dismisses before calling the listener, so whatever the listener opens next does not
        // appear while this dialog is still showing.
        dismiss();
        listener.wifiSuggestionResult(v.getId() == R.id.btn_yes);
    }
}
