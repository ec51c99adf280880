// Stand-in for the cocos2d-x engine (a host, not rebuilt here): the activity
// registers itself with Cocos2dxHelper when it is created.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub only registers the activity. The engine's onCreate also sets up its rendering
        // view and native side.
        Cocos2dxHelper.init(this);
    }
}
