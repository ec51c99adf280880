// Stand-in for the cocos2d-x engine (a host, not rebuilt here): hands back the
// activity that registered itself.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        // This stub only stores the activity. The engine's init does further setup.
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
