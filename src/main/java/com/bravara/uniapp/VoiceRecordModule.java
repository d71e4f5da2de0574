/*
 * Lets uni-app script drive the shared VoiceRecord singleton, with each callback from it delivered
 * as a global "recordEvent" event. initVoiceRecord is the only method that passes the Activity and
 * listener in. The start, stop, pause, resume, reset and release methods just forward to the
 * singleton, and all of them except reset and release log their own name first.
 */
package com.bravara.uniapp;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bravara.uniapp.voice.VoiceRecord;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class VoiceRecordModule extends UniModule {
    String TAG = "VoiceRecordModule";
    /**
     * Wraps each code and data pair as {"code", "data"} after logging the data; mUniSDKInstance is
     * read when the callback fires.
     */
    private VoiceRecord.OnRecognizeListener onRecognizeListener = (code, data) -> {
        Log.e(this.TAG, data);
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("data", data);
        this.mUniSDKInstance.fireGlobalEventCallback("recordEvent", object);
    };

    @UniJSMethod(uiThread = true)
    public void initVoiceRecord() {
        Log.e(this.TAG, "initVoiceRecord");
        // If the context is not an Activity, initRecorder is skipped and no listener is
        // registered.
        if (this.mUniSDKInstance.getContext() instanceof Activity) {
            VoiceRecord.getInstance().initRecorder((Activity) this.mUniSDKInstance.getContext(), this.onRecognizeListener);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startVoiceRecord() {
        Log.e(this.TAG, "startVoiceRecord");
        VoiceRecord.getInstance().startRecord();
    }

    @UniJSMethod(uiThread = true)
    public void stopVoiceRecord() {
        Log.e(this.TAG, "stopVoiceRecord");
        VoiceRecord.getInstance().stopRecord();
    }

    @UniJSMethod(uiThread = true)
    public void pauseVoiceRecord() {
        Log.e(this.TAG, "pauseVoiceRecord");
        VoiceRecord.getInstance().pauseRecord();
    }

    @UniJSMethod(uiThread = true)
    public void resumeVoiceRecord() {
        Log.e(this.TAG, "resumeVoiceRecord");
        VoiceRecord.getInstance().resumeRecord();
    }

    @UniJSMethod(uiThread = true)
    public void resetVoiceRecord() {
        VoiceRecord.getInstance().resetRecord();
    }

    @UniJSMethod(uiThread = true)
    public void releaseVoiceRecord() {
        VoiceRecord.getInstance().release();
    }
}
