// Stand-in for the uni-app runtime's page instance: the host program gives its activity and
// delivers global events to JS.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
