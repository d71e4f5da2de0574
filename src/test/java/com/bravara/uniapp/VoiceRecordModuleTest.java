/*
 * Checks VoiceRecordModule and the VoiceRecord singleton against HostExample's microphone: level
 * events while sound plays, pause and resume notices, and a finished MP3 whose size matches the
 * audio delivered. A second test covers calls made before init, a release during recording, and an
 * output folder that cannot hold files.
 */
package com.bravara.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.bravara.uniapp.voice.VoiceRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordModuleTest {
    private final HostExample host = new HostExample();

    /** A second of a 440 Hz tone, 16-bit mono. */
    static byte[] tone(int rate) {
        // Two bytes per sample, so one second takes 2 × rate bytes, in little-endian order as
        // 16-bit PCM expects.
        ByteBuffer pcm = ByteBuffer.allocate(2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return pcm.array();
    }

    private static double level(JSONObject data) {
        // Gives -1 for events that are not code 5, so checks like > 0.7 or == 0 never match them.
        return data.getIntValue("code") == 5 ? data.getDoubleValue("data") : -1;
    }

    @After
    public void release() {
        // The singleton outlives each test, so it is released here.
        VoiceRecord.getInstance().release();
    }

    @Test
    public void recordsTheVoiceToMp3() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Dividing delivered() by 44100 below means 22050 two-byte samples a second.
        host.microphone(tone(22050));
        host.call("VoiceRecordModule.initVoiceRecord", null);
        host.await("recordEvent", data -> data.getIntValue("code") == 1);
        host.call("VoiceRecordModule.startVoiceRecord", null);
        host.await("recordEvent", data -> level(data) > 0.7);
        host.call("VoiceRecordModule.pauseVoiceRecord", null);
        host.await("recordEvent", data -> data.getString("data").equals("pause"));
        host.call("VoiceRecordModule.resumeVoiceRecord", null);
        host.await("recordEvent", data -> data.getString("data").equals("resume"));
        // The level falls to 0 once the tone has run out and silence is read.
        host.await("recordEvent", data -> level(data) == 0);
        host.call("VoiceRecordModule.stopVoiceRecord", null);
        String done = host.await("recordEvent", data -> data.getIntValue("code") == 3).getString("data");
        // The path starts at the first '/' of the message.
        byte[] mp3 = Files.readAllBytes(Paths.get(done.substring(done.indexOf('/'))));
        // MPEG-2 layer III frames at a constant 32 kbit/s: 4000 bytes a second
        assertEquals(0xfff3, ((mp3[0] & 0xff) << 8 | (mp3[1] & 0xff)));
        // With 88200 bytes delivered, 2.0 s of audio, the MP3 must hold between 7200 and 8800
        // bytes.
        assertEquals(host.delivered() / 44100.0, mp3.length / 4000.0, 0.2);

        host.call("VoiceRecordModule.startVoiceRecord", null);
        // Reset right after a start is answered with "reset".
        host.call("VoiceRecordModule.resetVoiceRecord", null);
        host.await("recordEvent", data -> data.getString("data").equals("reset"));
    }

    @Test
    public void reportsStartBeforeInitAndMissingPermission() throws Exception {
        host.call("VoiceRecordModule.initVoiceRecord", null);
        host.await("recordEvent", data -> data.getIntValue("code") == 0 && data.getString("data").contains("RECORD_AUDIO"));
        host.call("VoiceRecordModule.startVoiceRecord", null);
        // The second error differs from the permission error because start reports the missing
        // init.
        host.await("recordEvent", data -> data.getIntValue("code") == 0 && !data.getString("data").contains("RECORD_AUDIO"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.microphone(tone(22050));
        host.call("VoiceRecordModule.initVoiceRecord", null);
        host.call("VoiceRecordModule.startVoiceRecord", null);
        host.await("recordEvent", data -> level(data) > 0.7);
        // Releasing a running recording still finishes it with code 3 and a non-empty file.
        host.call("VoiceRecordModule.releaseVoiceRecord", null);
        String done = host.await("recordEvent", data -> data.getIntValue("code") == 3).getString("data");
        assertTrue(new File(done.substring(done.indexOf('/'))).length() > 0);

        // The recordings' folder is a file, so no MP3 can be opened in it
        host.call("VoiceRecordModule.initVoiceRecord", null);
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The folder is emptied and replaced by a plain file of the same name.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.createNewFile();
        host.call("VoiceRecordModule.startVoiceRecord", null);
        host.await("recordEvent", data -> data.getString("data").startsWith("Audio Record can't open"));
    }
}
