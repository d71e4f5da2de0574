/*
 * Lets uni-app script drive the shared AliSpeechRecognizer singleton and receive its results as
 * global "recognizeEvent" events. initVoiceRecognize is the only place the key, token and listener
 * are handed over; the other methods forward to the singleton with no checks of their own.
 */
package com.bravara.uniapp;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bravara.uniapp.voice.AliSpeechRecognizer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class VoiceRecognizeModule extends UniModule {
    String TAG = "VoiceRecognizeModule";
    /**
     * Each result is logged and wrapped as {"code", "data"}; the lambda reads mUniSDKInstance when
     * it fires, so events go to this module's instance.
     */
    private AliSpeechRecognizer.OnVoiceRecognizeListener onVoiceRecognizeListener = (code, data) -> {
        Log.e(this.TAG, data);
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("data", data);
        this.mUniSDKInstance.fireGlobalEventCallback("recognizeEvent", object);
    };

    @UniJSMethod(uiThread = true)
    public void initVoiceRecognize(JSONObject params) {
        String appKey = params.getString("appKey");
        String appToken = params.getString("appToken");
        // With a non-Activity context the recognizer is not initialized and no listener is
        // attached.
        if (this.mUniSDKInstance.getContext() instanceof Activity) {
            AliSpeechRecognizer.getInstance().onInit((Activity) this.mUniSDKInstance.getContext(), appKey, appToken, this.onVoiceRecognizeListener);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setVoiceRecognizeParams(JSONObject options) {
        AliSpeechRecognizer.getInstance().setParams(options);
    }

    @UniJSMethod(uiThread = true)
    public void startVoiceRecognize() {
        AliSpeechRecognizer.getInstance().startRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void stopVoiceRecognize() {
        AliSpeechRecognizer.getInstance().stopRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void startPauseRecognize() {
        // Maps to pauseRecognize; stopResumeRecognize below maps to resumeRecognize.
        AliSpeechRecognizer.getInstance().pauseRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void stopResumeRecognize() {
        AliSpeechRecognizer.getInstance().resumeRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void releaseRecognize() {
        AliSpeechRecognizer.getInstance().release();
    }
}
