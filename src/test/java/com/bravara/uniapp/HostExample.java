/*
 * Drives the app's modules under Robolectric as the uni-app runtime would, and serves as the
 * helper that the other tests build on. run() dispatches each -Dargs word in order, and every
 * other entry point ends in print, which both logs the event and appends it to events. call starts
 * a host on demand, caches one module per class name until the next start, and runs the looper
 * once so that posted callbacks are printed. await polls events while idleFor keeps the main
 * looper and started activities drained. Audio comes from microphone(), whose per-recorder
 * counters feed delivered().
 */
package com.bravara.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import gateway.NlsGateway;
import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/**
 * The start: does the uni-app host's part under Robolectric and no more. It starts the host
 * activity, creates each module as the runtime does, runs the JS calls given in -Dargs and prints
 * every callback, global event and started activity as JSON. README.md lists the arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** Everything printed so far, as {"from": ..., "data": ...}. */
    final List<JSONObject> events = new ArrayList<>();
    /**
     * Keyed by module class name; start clears it so new modules bind to the new instance.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * One-element arrays so the source can update them; each recorder counts from the start of the
     * PCM.
     */
    private final Map<AudioRecord, long[]> microphones = new HashMap<>();
    /**
     * Null until the first start; call creates a MAIN host when needed.
     */
    private UniSDKInstance instance;

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no -Dargs the split gives one empty word, which matches no branch.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            // Split only at the first '='; a bare word yields one element, which only the
            // module-call branch accepts.
            String[] arg = args[i].split("=", 2);
            if (arg[0].equals("share")) {
                start(sendIntent(new File(arg[1])));
            } else if (arg[0].equals("send")) {
                send(new File(arg[1]));
            } else if (arg[0].equals("audio")) {
                microphone(Files.readAllBytes(new File(arg[1]).toPath()));
            } else if (arg[0].equals("apps")) {
                installApps(arg[1].split(","));
            } else if (arg[0].equals("gateway")) {
                print("gateway", new JSONObject().fluentPut("url", "ws://localhost:" + NlsGateway.start(Integer.parseInt(arg[1])) + "/ws/v1"));
            } else if (arg[0].equals("wait")) {
                idleFor(Long.parseLong(arg[1]));
            } else if (arg[0].contains(".")) {
                // A following word that starts with '{' is that call's options and is skipped by
                // ++i, so the JSON must hold no whitespace.
                boolean hasOptions = i + 1 < args.length && args[i + 1].startsWith("{");
                call(arg[0], hasOptions ? JSON.parseObject(args[++i]) : new JSONObject());
            }
        }
    }

    static Intent sendIntent(File file) {
        // A file: uri, not a content uri, so ShareUtil's file-scheme checks apply.
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** Starts the host activity with this intent and gives the modules an instance for it. */
    void start(Intent intent) {
        // setup() runs create, start and resume, so the activity sees the intent at once.
        Activity host = Robolectric.buildActivity(PandoraEntryActivity.class, intent).setup().get();
        modules.clear();
        // Global events such as recognizeEvent or recordEvent are printed under their event name.
        instance = new UniSDKInstance(host) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print(eventName, params);
            }
        };
    }

    /** Shares the file to the app as Android does: SendActivity gets ACTION_SEND with its uri. */
    void send(File file) {
        Activity activity = Robolectric.buildActivity(SendActivity.class, sendIntent(file)).setup().get();
        // Where readFileFromShare writes the copy, under the shared file's name.
        File copy = new File(activity.getExternalFilesDir(null), file.getName());
        print("send", new JSONObject().fluentPut("copy", copy.exists() ? copy.getPath() : null));
        // Prints the activities that SendActivity started, such as the host.
        printStarted();
    }

    /** Runs a JS call the way the uni-app runtime does; callbacks are printed. */
    void call(String target, JSONObject options) throws Exception {
        if (instance == null) {
            start(new Intent(Intent.ACTION_MAIN));
        }
        // For "ShareModule.shareFile", name[0] is "ShareModule", loaded from com.bravara.uniapp,
        // and name[1] is "shareFile".
        String[] name = target.split("\\.");
        UniModule module = modules.get(name[0]);
        if (module == null) {
            module = (UniModule) Class.forName("com.bravara.uniapp." + name[0]).getConstructor().newInstance();
            module.mUniSDKInstance = instance;
            modules.put(name[0], module);
        }
        // The first annotated public method with that name is used, whatever its parameters.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] params = new Object[method.getParameterCount()];
                for (int i = 0; i < params.length; i++) {
                    // Each UniJSCallback parameter prints under the call's target; every other
                    // parameter gets the same options object, which may be null.
                    UniJSCallback callback = data -> print(target, data);
                    params[i] = method.getParameterTypes()[i] == UniJSCallback.class ? callback : options;
                }
                method.invoke(module, params);
                idleFor(0);
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + target);
    }

    /** Installs apps, "package" or "package/Activity", each with an activity for ACTION_SEND. */
    void installApps(String... apps) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String app : apps) {
            // "org.example.mail" becomes org.example.mail/.ShareActivity.
            ComponentName component = ComponentName.unflattenFromString(app.contains("/") ? app : app + "/.ShareActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("*/*");
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** AudioRecord reads this PCM (16-bit mono; a WAV's header is skipped) at a microphone's pace, then silence. */
    void microphone(byte[] audio) {
        // "RIFF" marks a WAV file, and its 44-byte canonical header is skipped.
        int skip = new String(audio, 0, Math.min(4, audio.length)).equals("RIFF") ? 44 : 0;
        byte[] pcm = Arrays.copyOfRange(audio, Math.min(skip, audio.length), audio.length);
        // Applies to every AudioRecord created from now on.
        ShadowAudioRecord.setSourceProvider(record -> {
            long[] read = microphones.computeIfAbsent(record, r -> new long[1]);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                    // Waits as long as the samples take to play: 3200 bytes at 16000 Hz park 3200
                    // × 500,000,000 / 16000 ns, which is 100 ms.
                    LockSupport.parkNanos(size * 500_000_000L / record.getSampleRate());
                    // Past the end n is 0, and the zero fill below turns the rest into silence; a
                    // read never comes back short.
                    int n = (int) Math.max(0, Math.min(size, pcm.length - read[0]));
                    System.arraycopy(pcm, (int) Math.min(read[0], pcm.length), buffer, offset, n);
                    Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
                    // Advances by size, not n, so delivered() counts silence too.
                    read[0] += size;
                    return size;
                }
            };
        });
    }

    /** The bytes that the microphones have delivered so far. */
    long delivered() {
        return microphones.values().stream().mapToLong(read -> read[0]).sum();
    }

    /** Runs the main looper, so that posted events reach JS, for this long. */
    void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // idle() runs what has been posted to the main thread; the 10 ms sleep lets background
            // threads progress, and ms = 0 still runs one round.
            shadowOf(Looper.getMainLooper()).idle();
            printStarted();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to 20 s for an event from this source that passes the test, and returns its data. */
    JSONObject await(String from, Predicate<JSONObject> test) throws InterruptedException {
        // Counts idleFor rounds, so real time can pass 20 s; each round rescans from the first
        // event, so an event matched by an earlier await can match again.
        for (int waited = 0; waited < 20_000; waited += 20) {
            for (JSONObject event : events) {
                if (event.getString("from").equals(from) && test.test(event.getJSONObject("data"))) {
                    return event.getJSONObject("data");
                }
            }
            idleFor(20);
        }
        throw new AssertionError("no such " + from + " in " + events);
    }

    private void printStarted() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A chooser wraps the target in EXTRA_INTENT, so type and stream are read from the
            // inner intent.
            Intent shared = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            print("started", new JSONObject().fluentPut("intent", intent.toString())
                    .fluentPut("type", shared.getType()).fluentPut("stream", String.valueOf(shared.getParcelableExtra(Intent.EXTRA_STREAM))));
        }
    }

    private void print(String from, Object data) {
        // An ordered JSONObject, so "from" prints before "data".
        JSONObject event = new JSONObject(true).fluentPut("from", from).fluentPut("data", data);
        events.add(event);
        System.out.println(event.toJSONString());
    }
}
