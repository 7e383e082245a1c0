/*
 * A title-less dialog whose two buttons share one click handler. Rate opens the app's store
 * listing through a market URI built from the activity's package name, but only when some
 * installed app can handle it. Either button then closes the dialog.
 */
package com.selvanex.bodyweightdiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks the user to rate the app: Rate opens the store listing, Later closes.
 */
public class MessageDialogBox extends Dialog implements View.OnClickListener {
    /**
     * The activity is kept apart from the dialog's context because it supplies the package name
     * and the package manager, and it starts the store intent.
     */
    private final Activity activity;

    public MessageDialogBox(Activity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; Android rejects it
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messagedialogbox);
        findViewById(R.id.rate).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            // resolveActivity returns null when no store app is installed, so the intent is
            // skipped instead of failing to start.
            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivity(intent);
        }
        // The dialog is dismissed for both buttons, including a Rate tap that found no store.
        dismiss();
    }
}
