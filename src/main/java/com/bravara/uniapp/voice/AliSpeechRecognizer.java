/*
 * Keeps one shared recognizer that records 16 kHz mono 16-bit PCM and streams it to the NLS
 * recognizer on a background thread, with results posted to the listener on the UI thread. onInit
 * must find RECORD_AUDIO granted before startRecognize will run. startRecognize builds the
 * recorder and starts recognize(), which owns the recorder, recognizer and client until its
 * finally block. The main thread steers that thread only through volatile flags: stopRequested
 * ends the send loop, isPause makes it sleep, and isFailed is set by the gateway's onFail.
 */
package com.bravara.uniapp.voice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nls.client.protocol.InputFormatEnum;
import com.alibaba.nls.client.protocol.NlsClient;
import com.alibaba.nls.client.protocol.SampleRateEnum;
import com.alibaba.nls.client.protocol.asr.SpeechRecognizer;
import com.alibaba.nls.client.protocol.asr.SpeechRecognizerListener;
import com.alibaba.nls.client.protocol.asr.SpeechRecognizerResponse;

import java.util.Arrays;
import java.util.Map;

/**
 * Streams the microphone to the NLS speech recognition gateway. Codes are 0 for error or failure,
 * 1 for initialized, 2 for pause or resume, 3 for the final result text and 4 for an intermediate
 * result text.
 */
public class AliSpeechRecognizer {
    /**
     * Created lazily by getInstance and never cleared, so release and later onInit calls reuse one
     * object and its params.
     */
    private static AliSpeechRecognizer instance_ = null;
    private static final String LOG_TAG = "AliSpeechRecognizer";
    /**
     * Must agree with the SAMPLE_RATE_16K given to the recognizer.
     */
    private final int SAMPLE_RATE = 16000;
    // 100 ms of 16-bit mono audio in each frame sent
    private final int FRAME_SIZE = 3200;
    private Activity mActivity;
    private String appKey, appToken;
    private JSONObject params = new JSONObject();
    private OnVoiceRecognizeListener onVoiceRecognizeListener = null;
    private AudioRecord record = null;
    /**
     * Written on one thread and read on the other, which is why they are volatile.
     */
    private volatile boolean isRunning = false, stopRequested = false, isPause = false, isFailed = false;
    /**
     * Set only by onInit and cleared by release; checkInit gates start and stop on it.
     */
    private boolean isInit = false;

    public static AliSpeechRecognizer getInstance() {
        if (instance_ == null) {
            instance_ = new AliSpeechRecognizer();
        }
        return instance_;
    }

    public void onInit(Activity activity, String appKey, String appToken, OnVoiceRecognizeListener listener) {
        this.mActivity = activity;
        this.appKey = appKey;
        this.appToken = appToken;
        this.onVoiceRecognizeListener = listener;
        // The permission is only checked, not requested; if it is denied, start later reports that
        // the recognizer is not initialized.
        isInit = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (isInit) {
            callback(1, "Speech recognizer initialize ok!");
        } else {
            callback(0, "Error PERMISSION_GRANTED RECORD_AUDIO");
        }
    }

    /**
     * "url" is the gateway's address; every other option goes to the recognition request.
     */
    public void setParams(JSONObject options) {
        // Read once when a recognition thread begins, so new options take effect at the next
        // startRecognize.
        params = options;
    }

    public void startRecognize() {
        // isRunning stays true until the thread's finally block, so a start while a task runs is
        // ignored without a callback.
        if (!checkInit() || isRunning) {
            return;
        }
        // When the platform minimum is below one frame, the 3200-byte frame size is used, so one
        // read can fill a whole frame.
        int size = Math.max(FRAME_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        // Published before the thread starts so pause and resume can reach it; recording itself
        // begins on the thread.
        record = audio;
        isRunning = true;
        // Reset here so a stopRequested left by stop or release, or an isFailed left by onFail,
        // does not end the new loop at once.
        stopRequested = false;
        isPause = false;
        isFailed = false;
        // The recorder is passed in, so the thread keeps its own reference after the field is
        // nulled.
        new Thread(() -> recognize(audio), "recognize_thread").start();
    }

    public void stopRecognize() {
        if (checkInit()) {
            // Only a request: the loop sees it after its current read, up to one 100 ms frame
            // later, and the final text follows as code 3.
            stopRequested = true;
        }
    }

    public void pauseRecognize() {
        // A local copy, because the thread may null the field between the check and the use.
        AudioRecord audio = record;
        if (audio != null) {
            // Set before stop so the loop's next turn sleeps instead of reading a stopped
            // recorder.
            isPause = true;
            audio.stop();
            callback(2, "pause");
        }
    }

    public void resumeRecognize() {
        AudioRecord audio = record;
        if (audio != null) {
            // Recording restarts before isPause clears, so the loop reads again only from a
            // running recorder.
            audio.startRecording();
            isPause = false;
            callback(2, "resume");
        }
    }

    /**
     * The recognition thread lets go of the microphone and the connection when it ends.
     */
    public void release() {
        // Does not wait for the thread; with isInit cleared, start and stop report not initialized
        // until onInit runs again.
        stopRequested = true;
        isInit = false;
    }

    // Runs on the recognition thread: sends what the microphone reads until stopped, then waits
    // for the final result.
    private void recognize(AudioRecord audio) {
        String url = params.getString("url");
        // Without a "url" option the token-only constructor is used.
        NlsClient client = url == null ? new NlsClient(appToken) : new NlsClient(url, appToken);
        SpeechRecognizer recognizer = null;
        try {
            recognizer = new SpeechRecognizer(client, new SpeechRecognizerListener() {
                @Override
                public void onRecognitionResultChanged(SpeechRecognizerResponse response) {
                    callback(4, response.getRecognizedText());
                }

                @Override
                public void onRecognitionCompleted(SpeechRecognizerResponse response) {
                    callback(3, response.getRecognizedText());
                }

                @Override
                public void onStarted(SpeechRecognizerResponse response) {
                    Log.i(LOG_TAG, "started task " + response.getTaskId());
                }

                @Override
                public void onFail(SpeechRecognizerResponse response) {
                    // Set before the callback so the send loop ends and recognizer.stop() is
                    // skipped.
                    isFailed = true;
                    callback(0, response.getStatusText());
                }
            });
            recognizer.setAppKey(appKey);
            recognizer.setFormat(InputFormatEnum.PCM);
            recognizer.setSampleRate(SampleRateEnum.SAMPLE_RATE_16K);
            recognizer.setEnableIntermediateResult(true);
            // Every option except "url" goes to the request as a custom parameter.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (!"url".equals(param.getKey())) {
                    recognizer.addCustomedParam(param.getKey(), param.getValue());
                }
            }
            recognizer.start();
            // Recording begins only after recognizer.start() returns.
            audio.startRecording();
            byte[] buffer = new byte[FRAME_SIZE];
            while (!stopRequested && !isFailed) {
                if (isPause) {
                    Thread.sleep(50);
                    continue;
                }
                // A full frame is 3200 bytes, 100 ms at 32000 bytes a second; only positive counts
                // are sent, trimmed so bytes left from an earlier frame are not resent.
                int cnt = audio.read(buffer, 0, buffer.length);
                if (cnt > 0) {
                    recognizer.send(Arrays.copyOf(buffer, cnt));
                }
            }
            audio.stop();
            if (!isFailed) {
                recognizer.stop();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "recognition failed", e);
            // Any exception, including an interrupted sleep, becomes code 0; a null message
            // reaches the listener as "".
            callback(0, e.getMessage());
        } finally {
            // Nulled first so pause and resume stop touching the recorder before it is released.
            record = null;
            audio.release();
            isRunning = false;
            if (recognizer != null) {
                recognizer.close();
            }
            client.shutdown();
        }
    }

    private boolean checkInit() {
        if (!isInit) {
            // Sent on every call made before a successful onInit.
            callback(0, "Speech recognizer 未初始化!");
        }
        return isInit;
    }

    // Delivered on the main thread, as VoiceRecord does.
    private void callback(int code, String info) {
        // With no activity or no listener, the callback is dropped.
        if (onVoiceRecognizeListener != null && mActivity != null)
            mActivity.runOnUiThread(() -> onVoiceRecognizeListener.onVoiceRecognize(code, info == null ? "" : info));
    }

    public interface OnVoiceRecognizeListener {
        void onVoiceRecognize(int code, String data);
    }
}
