/*
 * Checks both directions of sharing through HostExample: files received by SendActivity, and
 * ShareModule's bridge methods for answering, sending and handing over the received file. Each
 * test gets a new HostExample, so its event list starts empty.
 */
package com.bravara.uniapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {
    /**
     * JUnit builds a new instance for each test, so the index-based checks on events count only
     * this test's events.
     */
    private final HostExample host = new HostExample();

    private static File file(String name, String text) throws Exception {
        // Each file gets its own temporary folder, so equal names do not clash.
        File file = new File(Files.createTempDirectory("shared").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void receivedShareIsCopiedAndOpensTheHost() throws Exception {
        File shared = file("notes.txt", "shared text");
        host.send(shared);
        File copy = new File(host.await("send", data -> true).getString("copy"));
        assertEquals("notes.txt", copy.getName());
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(copy.toPath()));
        // SendActivity goes on to start the host activity.
        assertTrue(host.await("started", data -> true).getString("intent").contains("io.dcloud.PandoraEntryActivity"));

        // Deleted so the next check shows that an ACTION_VIEW intent makes no new copy.
        copy.delete();
        Intent view = HostExample.sendIntent(shared).setAction(Intent.ACTION_VIEW);
        Activity activity = Robolectric.buildActivity(SendActivity.class, view).setup().get();
        assertFalse(new File(activity.getExternalFilesDir(null), "notes.txt").exists());

        // A stream from the app's own private folder is not copied out
        File secret = new File(activity.getFilesDir(), "notes.txt");
        // This path lies inside the data folder, so isPrivate's file-scheme check refuses it.
        Files.copy(shared.toPath(), secret.toPath());
        host.send(secret);
        // The predicate skips the first send event, which did have a copy.
        host.await("send", data -> data.getString("copy") == null);
    }

    @Test
    public void bridgeAnswersSuccess() throws Exception {
        host.call("ShareModule.testAsyncFunc", new JSONObject());
        assertEquals("success", host.await("ShareModule.testAsyncFunc", data -> true).getString("code"));
    }

    @Test
    public void shareFileHandsTheFileToTheTargetApp() throws Exception {
        File file = file("photo.png", "not really a png");
        host.installApps("org.example.mail");
        host.call("ShareModule.shareFile", new JSONObject().fluentPut("packetName", "org.example.mail").fluentPut("filePath", file.getPath()));
        assertEquals(1, host.await("ShareModule.shareFile", data -> true).getIntValue("code"));
        JSONObject started = host.await("started", data -> true);
        // MimeTypeMap derives the type from the .png extension.
        assertEquals("image/png", started.getString("type"));
        Uri uri = Uri.parse(started.getString("stream"));
        // Reading the FileProvider uri through the resolver proves that it serves the file's
        // bytes.
        byte[] read = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
        assertArrayEquals(Files.readAllBytes(file.toPath()), read);

        host.call("ShareModule.shareFile", new JSONObject().fluentPut("filePath", file.getPath() + ".missing"));
        // The predicate skips the earlier code 1 answer.
        assertEquals(0, host.await("ShareModule.shareFile", data -> data.getIntValue("code") != 1).getIntValue("code"));
        host.call("ShareModule.shareFile", new JSONObject().fluentPut("wxShare", true).fluentPut("filePath", file.getPath()));
        // wxShare targets a fixed component that is not installed here, so the code is -1.
        host.await("ShareModule.shareFile", data -> data.getIntValue("code") == -1);
    }

    @Test
    public void getShareFileAnswersTheReceivedFileOnce() throws Exception {
        host.start(HostExample.sendIntent(file("song.mp3", "music")));
        host.call("ShareModule.getShareFile", null);
        JSONObject first = host.await("ShareModule.getShareFile", data -> true);
        assertEquals("song.mp3", first.getString("fileName"));
        assertEquals("music", Files.readString(new File(first.getString("filePath")).toPath()));
        host.call("ShareModule.getShareFile", null);
        // Only the two getShareFile answers are printed; the second has an empty filePath because
        // the file is handed over once.
        assertEquals(2, host.events.size());
        assertEquals("", host.events.get(1).getJSONObject("data").getString("filePath"));

        host.start(HostExample.sendIntent(file("other.txt", "x")));
        // Cleared before the first getShareFile, so the new host's file is never answered.
        host.call("ShareModule.clearShareFile", null);
        host.call("ShareModule.getShareFile", null);
        assertEquals("", host.events.get(2).getJSONObject("data").getString("fileName"));
    }
}
