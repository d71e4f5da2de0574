/*
 * Records mono 16-bit audio at 22050 Hz, encodes it to MP3 through SimpleLame on its own thread,
 * and streams the frames to a timestamped file in the app's external files directory. initRecorder
 * has to succeed first; startRecord then opens the file and starts the loop thread. stopRecord,
 * resetRecord and release clear the volatile startRecord flag, and the loop then flushes and
 * closes the file. Progress goes to the listener as codes: 0 error, 1 initialised, 2 pause, resume
 * or reset, 3 finished, 5 input level.
 */
package com.bravara.uniapp.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.buihha.audiorecorder.PCMFormat;
import com.buihha.audiorecorder.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoiceRecord {
    /**
     * Created lazily by the first getInstance call; the public constructor still allows other
     * instances.
     */
    private static VoiceRecord instance_ = null;
    private static final String LOG_TAG = "VoiceRecordUtil";
    private final int SAMPLE_RATE = 22050;
    private final int MAX_QUEUE_SIZE = 2500;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;
    // Set on the UI thread and read by the recording thread's loop.
    private volatile boolean startRecord = false, isPause = false, isResetting = false;
    private AudioRecord record = null;
    private Thread recordThread;
    /**
     * Bytes requested per read, set by initAudioRecorder.
     */
    private int miniBufferSize = 0;
    private byte[] buffer;
    private FileOutputStream fout;
    private byte[] mp3Buffer;
    private OnRecognizeListener onRecognizeListener = null;
    /**
     * Hold the current recording's files and are set back to empty once its thread ends.
     */
    private String voicePath = "", wavPath = "", mp3Path = "";
    private boolean isInit = false;
    static {
        // Loads the mp3lame native library once, when the class is first used, before any
        // SimpleLame call.
        System.loadLibrary("mp3lame");
    }

    public VoiceRecord() {

    }

    public static VoiceRecord getInstance() {
        if (instance_ == null) {
            instance_ = new VoiceRecord();
        }
        return instance_;
    }

    // 初始化 录音器
    public void initRecorder(Context context, OnRecognizeListener listener) {
        // 初始化 接口
        this.mContext = context;
        this.onRecognizeListener = listener;

        // A repeat call reports success without rebuilding anything, though the context and
        // listener passed in still replace the old ones.
        if (isInit) {
            callback(1, "Audio Record initialize ok!");
        } else if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback(0, "Error PERMISSION_GRANTED RECORD_AUDIO");
        } else {
            try {
                initAudioRecorder();
            } catch (IOException e) {
                callback(0, "Audio Record can't initialize!");
                // The failure is reported to the listener first and then rethrown unchecked.
                throw new RuntimeException(e);
            }
            Log.i(LOG_TAG, "Record init okay");
            mHandlerThread = new HandlerThread("process_thread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            // Set only after the recorder and handler thread exist, so a failed init can be
            // retried.
            isInit = true;
            callback(1, "Audio Record initialize ok!");
        }

    }

    private void initAudioRecorder() throws IOException {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, PCMFormat.PCM_16BIT.getAudioFormat());
        // Halving the byte size gives 16-bit samples, which are then rounded up to a multiple of
        // 160; for example minSize 1764 gives 882, then 960, so miniBufferSize is 1920 bytes.
        int frameSize = minSize / 2;
        final int MP3_FRAME_SIZE = 160; //每帧数据大小
        //确保所有的已编码的数据为完整帧，由于mp3的帧大小通常是固定的，等于数据读取大小整数倍
        if (frameSize % MP3_FRAME_SIZE != 0) {
            frameSize += (MP3_FRAME_SIZE - frameSize % MP3_FRAME_SIZE);
            Log.d(LOG_TAG, "Frame size: " + frameSize);
        }
        miniBufferSize = frameSize * 2;
        // Without the permission this returns early, leaving record and both buffers unset.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                PCMFormat.PCM_16BIT.getAudioFormat(), miniBufferSize);
        buffer = new byte[miniBufferSize];
        // Sized from the read buffer; a 1920-byte buffer gives 7200 + 1920 * 2 * 1.25 = 12000
        // bytes.
        mp3Buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
        // The encoder is set up once here and reused by every recording.
        SimpleLame.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32);
    }

    public void release() {
        // A recording in progress ends, and its thread finishes, before the recorder is released.
        startRecord = false;
        // Joining lets the loop flush and close the current file before the recorder goes away.
        awaitRecordThread();
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
        isInit = false;
    }

    public void startRecord() {
        if (!isInit) {
            callback(0, "Audio Record 未初始化!");
            return;
        }
        // A call made while already recording does nothing.
        if (!startRecord) {
            // The last recording's thread ends first, so no two loops share a recorder or file.
            awaitRecordThread();
            startRecord = true;
            // 录音文件保存路径
            String wavFileName = "voice_" + System.currentTimeMillis() + ".wav";
            wavPath = mContext.getExternalFilesDir(null).getPath() + File.separator + wavFileName;
            // 录音文件临时文件
            String voiceFileName = "voice_tmp.pcm";
            voicePath = mContext.getExternalFilesDir(null).getPath() + File.separator + voiceFileName;

            String mp3FileName = "voice_" + System.currentTimeMillis() + ".mp3";
            mp3Path = mContext.getExternalFilesDir(null).getPath() + File.separator + mp3FileName;
            if (!TextUtils.isEmpty(mp3Path)) {
                try {
                    fout = new FileOutputStream(mp3Path);
                    Log.e(LOG_TAG, "open voice file " + mp3Path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Clearing the flag lets a later call try again.
                    startRecord = false;
                    callback(0, "Audio Record can't open " + mp3Path);
                    return;
                }
            }
            isPause = false;
            startRecordThread();
        }
    }

    public void stopRecord() {
        if (!isInit) {
            callback(0, "Audio Record 未初始化!");
            return;
        }
        // The recorder stops at once; the loop sees the cleared flag after its current read and
        // then finishes the file.
        if (startRecord) {
            startRecord = false;
            record.stop();
        }
    }

    /**
     * While paused, the loop only sleeps in 50 ms steps, so stopping AudioRecord here leaves no
     * read pending.
     */
    public void pauseRecord() {
        isPause = true;
        record.stop();
        callback(2, "pause");
    }

    public void resumeRecord() {
        isPause = false;
        // Capture restarts and the loop resumes reading on its next pass.
        record.startRecording();
        callback(2, "resume");
    }

    public void resetRecord() {
        // Set before the flag is cleared, so the loop sees it when it ends and deletes the files
        // rather than reporting a finish.
        isResetting = true;
        startRecord = false;
        record.stop();
    }

    private void awaitRecordThread() {
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private void startRecordThread() {
        recordThread = new Thread(() -> {
            // Capture starts on this thread, which also takes audio priority for its reads.
            record.startRecording();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // The loop ends when stopRecord, resetRecord or release clears startRecord, or a write
            // fails. The output file is then closed and the listener notified from this thread.
            while (startRecord) {
                if (isPause) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                // cnt counts bytes, so a 1920-byte read yields 960 samples, each built from two
                // bytes in little-endian order.
                int cnt = record.read(buffer, 0, buffer.length);
                short[] shortData = new short[cnt / 2];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortData);
                // The same array serves as both channels because the input is mono.
                int cbBytes = SimpleLame.encode(shortData, shortData, shortData.length, mp3Buffer);
                if (cbBytes < 0) {
                    // A negative result skips writing this chunk and reporting its level.
                    continue;
                }
                try {
                    fout.write(mp3Buffer, 0, cbBytes);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Unable to write to file");
                    // The recording ends with the error, and the finish message names no file.
                    callback(0, "Unable to write to file " + mp3Path);
                    // Clearing the path keeps it out of the finish message.
                    mp3Path = "";
                    startRecord = false;
                }

                // One level reading is sent per chunk that was written.
                calculateDb(shortData);
            }
            // Stopping again covers every way out of the loop, including a failed write.
            record.stop();

            // 关闭输出流
            if (fout != null) {
                try {
                    // The encoder's last frames end this file, so none of them lead the next one.
                    fout.write(mp3Buffer, 0, SimpleLame.flush(mp3Buffer));
                    fout.close();
                    // After a reset, the MP3, voicePath and wavPath files are deleted and code 2
                    // "reset" is reported instead of the finish message.
                    if (isResetting) {
                        new File(mp3Path).delete();
                        new File(voicePath).delete();
                        new File(wavPath).delete();
                        callback(2, "reset");
                    } else {
                        String callbackMsg = "识别任务结束";
                        if (!mp3Path.isEmpty()) {
                            callbackMsg += ",音频保存路径：" + mp3Path;
                        }
                        callback(3, callbackMsg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the next startRecord begins from a fresh state.
            fout = null;
            isPause = false;
            isResetting = false;
            voicePath = "";
            wavPath = "";
            mp3Path = "";
        });
        recordThread.start();
    }

    /**
     * Averages the squared samples, takes 10 * log10(1 + mean) and divides by 100, capped at 1;
     * samples all at 100 give a mean of 10000, about 40 dB, reported as 0.40. An empty chunk
     * divides zero by zero and yields NaN.
     */
    private void calculateDb(short[] audioData) {
        double sum = 0;
        for (short data : audioData) {
            sum += data * data;
        }
        double amplitude = sum / audioData.length;
        double db = 10 * Math.log10(1 + amplitude);
        callback(5, String.valueOf(Math.min(db / 100, 1.0)));
    }

    /**
     * The message is dropped when there is no listener or the context is not an Activity;
     * otherwise it is delivered on the UI thread.
     */
    private void callback(int code, String info) {
        // 回调到主线程
        if (onRecognizeListener != null && mContext instanceof Activity)
            ((Activity) mContext).runOnUiThread(() -> onRecognizeListener.recognize(code, info));
    }

    // 录音接口
    public interface OnRecognizeListener {
        /**
         * Receives a status code and its text; code 5 carries the level as a decimal string.
         */
        void recognize(int code, String info);
    }


}
