/*
 * Starts the Capacitor bridge with the app's own plugins and lets the score view hide and restore
 * the system bars.
 */
package com.solrivia.spino;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where BridgeActivity builds the bridge
        // from the registered list.
        registerPlugin(NotebookPlugin.class);
        registerPlugin(CloudBackupPlugin.class);
        registerPlugin(DriveNotebookPlugin.class);
        registerPlugin(DriveBackupAccountPlugin.class);
        registerPlugin(DriveMediaPlugin.class);
        registerPlugin(DriveArchivePlugin.class);
        registerPlugin(MediaSharePlugin.class);
        registerPlugin(MediaTrimPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** Hides the system bars while the score is shown fullscreen and shows them again after. */
    public void setScoreFullscreen(boolean enabled) {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (enabled) {
            // While the bars are hidden, a swipe shows them briefly and then they hide again.
            bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            bars.hide(WindowInsetsCompat.Type.systemBars());
        } else bars.show(WindowInsetsCompat.Type.systemBars());
    }
}
