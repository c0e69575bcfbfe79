/*
 * Stand-in for the uni-app (Weex) host's module base class: only what this plug-in uses. The host
 * supplies the real class, sets mWXSDKInstance and forwards the activity's results to its modules.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    /** A hook for modules: the base class has nothing to do with the result. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** A hook for modules: the base class has nothing to do with the result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
