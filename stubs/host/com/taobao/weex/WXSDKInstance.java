/*
 * Stand-in for the uni-app (Weex) host's page instance: only what this plug-in calls. The host
 * supplies the real class; this one is compiled against and left out of the built jar.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
