// Stand-in for the uni-app runtime's JS callback, which the host program supplies and hands in.
package io.dcloud.feature.uniapp.bridge;

/**
 * Lacks invokeAndKeepAlive, which uni-app's interface also has.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
