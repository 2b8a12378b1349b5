/*
 * Dims the screen after 15 seconds without user input and restores the brightness on the next
 * touch. initDimHander creates the Handler and the Runnable, which saves the system brightness in
 * mBrightness and writes 10. onUserInteraction reposts the timer and writes the saved value back.
 * initDimHander must run before onStart, onStop or any input, since all three use its Handler.
 */
package com.braratra.tabletmenuiopos;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private ContentResolver mContentResolver;
    /**
     * -1 means the screen is not dimmed; any other value is the brightness to restore.
     */
    private int mBrightness = -1;

    private Handler mHandler;
    private Runnable mInactiveRun;

    public void initDimHander() {
        mContentResolver = this.getContentResolver();

        mHandler = new Handler();
        mInactiveRun = new Runnable() {
            @Override
            public void run() {
                if(mBrightness == -1) {
                    try {
                        mBrightness = Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
                    } catch (Settings.SettingNotFoundException e) {
                        // Falls back to 50 when the setting cannot be read, so a later restore
                        // still has a value to write.
                        mBrightness = 50;
                    }

                    Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, 10);
                }
            }
        };

        startHandler();
    }

    public void stopHandler() {
        mHandler.removeCallbacks(mInactiveRun);
    }

    public void startHandler(){
        mHandler.postDelayed(mInactiveRun, 15000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // From API 23, the timer starts only once write-settings access is granted; until then the
        // settings screen opens and nothing dims.
        if(Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.putExtra("extra_prefs_show_button_bar", true);
                startActivity(intent);
            }
            else {
                startHandler();
            }
        }
        else {
            startHandler();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopHandler();
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        stopHandler();//stop first and then start
        startHandler();

        // Restores only after a dim, then resets to -1 so the next timeout saves a fresh value.
        if(mBrightness > -1) {
            Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, mBrightness);
            mBrightness = -1;
        }
    }
}
