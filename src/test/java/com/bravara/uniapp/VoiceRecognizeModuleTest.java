/*
 * Runs VoiceRecognizeModule and AliSpeechRecognizer against a local NlsGateway, fed by
 * HostExample's microphone, and checks the codes that reach recognizeEvent. The @After hook
 * releases the shared recognizer because it outlives each test.
 */
package com.bravara.uniapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.bravara.uniapp.voice.AliSpeechRecognizer;

import gateway.NlsGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizeModuleTest {
    private final HostExample host = new HostExample();

    @After
    public void release() {
        // Ends any running recognition and clears isInit, so the next test starts uninitialized.
        AliSpeechRecognizer.getInstance().release();
    }

    private void init(String appKey) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // One second of tone at the recognizer's 16 kHz, then silence.
        host.microphone(VoiceRecordModuleTest.tone(16000));
        host.call("VoiceRecognizeModule.initVoiceRecognize", new JSONObject().fluentPut("appKey", appKey).fluentPut("appToken", "token"));
        // The gateway's port is chosen at start; the url goes to the client, not into the request.
        host.call("VoiceRecognizeModule.setVoiceRecognizeParams", new JSONObject().fluentPut("url", "ws://localhost:" + NlsGateway.start(0) + "/ws/v1"));
    }

    @Test
    public void recognizesThroughTheGateway() throws Exception {
        init("key");
        host.await("recognizeEvent", data -> data.getIntValue("code") == 1);
        host.call("VoiceRecognizeModule.startVoiceRecognize", null);
        // An intermediate result shows that audio reached the gateway.
        host.await("recognizeEvent", data -> data.getIntValue("code") == 4);
        host.call("VoiceRecognizeModule.startPauseRecognize", null);
        host.await("recognizeEvent", data -> data.getString("data").equals("pause"));
        host.call("VoiceRecognizeModule.stopResumeRecognize", null);
        host.await("recognizeEvent", data -> data.getString("data").equals("resume"));
        host.idleFor(500);
        host.call("VoiceRecognizeModule.stopVoiceRecognize", null);
        String result = host.await("recognizeEvent", data -> data.getIntValue("code") == 3).getString("data");
        // 16 kHz 16-bit mono is 32000 bytes a second, so 64000 delivered bytes give "heard 2000 ms
        // of audio"; no reads happen while paused.
        assertEquals("heard " + host.delivered() * 1000 / 32000 + " ms of audio", result);
    }

    @Test
    public void reportsStartBeforeInitAndFailedTask() throws Exception {
        // No permission has been granted yet, so init answers code 0.
        host.call("VoiceRecognizeModule.initVoiceRecognize", new JSONObject().fluentPut("appKey", "key"));
        host.await("recognizeEvent", data -> data.getIntValue("code") == 0 && data.getString("data").contains("RECORD_AUDIO"));
        host.call("VoiceRecognizeModule.startVoiceRecognize", null);
        host.await("recognizeEvent", data -> data.getIntValue("code") == 0 && data.getString("data").contains("未初始化"));
        // A null appKey lets the gateway fail the task, and onFail reports its status text.
        init(null);
        host.call("VoiceRecognizeModule.startVoiceRecognize", null);
        host.await("recognizeEvent", data -> data.getString("data").equals("Gateway:APPKEY_MISSING:the request has no appkey"));
    }
}
