/*
 * Offers four actions: clear the cache and relaunch with a "login" extra, relaunch with that extra
 * only, clear the cache and relaunch without it, or just close. Each relaunch cancels the dialog,
 * starts the main activity of a fixed package by explicit class name, and then kills the current
 * process. The order matters: the cache is cleared and the launch request is sent before the
 * process ends.
 */
package com.minevel.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;

public class ResetDialog extends Dialog{

    Context context;
    Button clearCache,reloadApp,signOut,closeButton;
    public ResetDialog(Context context) {
        super(context,R.style.SocialShare);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.resetdialog);	      
        UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

        ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
        primaryBackground.getPaint().setColor(GlobalSettings.mpc);

        mainLayout.setBackgroundDrawable(primaryBackground);

        clearCache = (Button) findViewById(R.id.clearCache);
        reloadApp = (Button) findViewById(R.id.reloadApp);
        signOut = (Button) findViewById(R.id.signOut);
        closeButton = (Button) findViewById(R.id.CloseButton);

        // Phones scale a 40 px base height by ratioForImages, so a ratio of 1.5 gives 60; tablets
        // use a fixed 70. All four buttons share this height.
        int size = !GlobalSettings.deviceIsTablet?(int)(40*GlobalSettings.ratioForImages):70;
        (clearCache.getLayoutParams()).height = size;
        (reloadApp.getLayoutParams()).height = size;
        (signOut.getLayoutParams()).height = size;
        (closeButton.getLayoutParams()).height = size;

        clearCache.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The cache is cleared first, so the relaunched app starts without the cached
                // data.
                GlobalSettings.myDbHelper.clearCache();
                ResetDialog.this.cancel();

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.minevel.Catalyst", "com.minevel.Catalyst.Main");
                // The "login" extra is the only difference between the relaunch intents of this
                // button and of signOut.
                i.putExtra("login", true);
                context.startActivity(i);

                // Ending this process right after the launch request discards in-memory state such
                // as GlobalSettings, so the started activity begins in a fresh process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }); // end clckListener

        reloadApp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ResetDialog.this.cancel();

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.minevel.Catalyst", "com.minevel.Catalyst.Main");
                i.putExtra("login", true);
                context.startActivity(i);

                // The relaunch keeps the cache and only restarts the process, so cached data
                // survives.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }); // end clckListener

        signOut.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // This follows the same steps as clearCache, except that its intent carries no
                // "login" extra.
                GlobalSettings.myDbHelper.clearCache();
                ResetDialog.this.cancel();

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.minevel.Catalyst", "com.minevel.Catalyst.Main");               
                context.startActivity(i);

                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }); // end clckListener


        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Closing only cancels the dialog; no data is cleared and nothing is relaunched.
                ResetDialog.this.cancel();
            }

        }); // end clckListener
    }
}
