/*
 * Stand-in for the uni-app (Weex) host's call-back into the page's JavaScript: only what this
 * plug-in calls. The host hands in the real one.
 */
package com.taobao.weex.bridge;

/**
 * Omits the one-shot invoke method that Weex provides.
 */
public interface JSCallback {
    /** Hands data to the page's function, which stays usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
