/*
 * Exposes share features to uni-app script as module methods; every method except clearShareFile
 * replies through a callback. shareFile forwards a package name, a path and a flag to
 * ShareUtil.shareFile and returns its result code. getShareFile asks ShareUtil for the file
 * delivered by the host activity's intent. After a successful read, getShareFile resets that
 * intent's action to MAIN and clears its data, and clearShareFile does the same on demand.
 */
package com.bravara.uniapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bravara.uniapp.share.ShareUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class ShareModule extends UniModule {
    String TAG = "ShareModule";
    private static boolean startRecord = false;

    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        // Logs the options and, only when a callback is given, replies {"code":"success"}.
        Log.e(this.TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void shareFile(JSONObject options, UniJSCallback callback) {
        String packetName = options.getString("packetName");
        String filePath = options.getString("filePath");
        // fastjson's getBooleanValue yields false when "wxShare" is absent, while missing strings
        // arrive as null and are passed on unchanged.
        boolean wxShare = options.getBooleanValue("wxShare");
        int resCode = ShareUtil.shareFile(this.mUniSDKInstance.getContext(), packetName, filePath, wxShare);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", "finish");
            data.put("data", filePath);
            // The reply echoes the requested path next to ShareUtil's integer result code, with
            // "msg" always "finish".
            data.put("code", resCode);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getShareFile(UniJSCallback callback) {
        if (this.mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) this.mUniSDKInstance.getContext();
            List<String> resList = ShareUtil.readFileFromShare(activity);
            JSONObject pathData = new JSONObject();
            // At least two entries are required: index 0 is the file path and index 1 is the file
            // name.
            if (resList.size() > 1) {
                pathData.put("filePath", resList.get(0));
                pathData.put("fileName", resList.get(1));
                callback.invoke(pathData);
                // Consume the share intent so it is not delivered again
                activity.getIntent().setAction(Intent.ACTION_MAIN);
                activity.getIntent().setData(null);
                return;
            }
        }
        // Reached when the context is not an Activity or the list is too short; the callback still
        // receives both keys, as empty strings.
        JSONObject pathData = new JSONObject();
        pathData.put("filePath", "");
        pathData.put("fileName", "");
        callback.invoke(pathData);
    }

    @UniJSMethod(uiThread = true)
    public void clearShareFile() {
        if (this.mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) this.mUniSDKInstance.getContext();
            activity.getIntent().setAction(Intent.ACTION_MAIN);
            activity.getIntent().setData(null);
        }
    }
}
