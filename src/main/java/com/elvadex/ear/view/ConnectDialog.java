package com.elvadex.ear.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.elvadex.ear.R;

/**
 * Asks the user to join the device's Wi-Fi: one button opens the Wi-Fi settings (the screen's
 * device(View)), the other closes the dialog.
 */
public class ConnectDialog extends Dialog {

    public ConnectDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connect);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
