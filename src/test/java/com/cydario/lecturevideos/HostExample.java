package com.cydario.lecturevideos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SharedMemory;
import android.system.OsConstants;

import com.cydario.lecturevideos.stubs.StandInCodecs;
import com.cydario.lecturevideos.stubs.StandInMediaExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * The host's part, under Robolectric: Android's launcher starts LectureVideos, then the notes app
 * records frames through RecordVideoService and has MultiplexVideoAudioActivity make an MP4 of
 * them. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final int MESSAGE_SETUP = 1;
    static final int MESSAGE_BIND_ASHMEM = 2;
    static final int MESSAGE_VIDEO_FRAME = 4;
    static final int MESSAGE_START_RECORDING = 5;
    static final int MESSAGE_STOP_RECORDING = 7;
    static final String ACTION_MULTIPLEX_VIDEO_AUDIO = "com.cydario.lecturevideos.action.MULTIPLEX_VIDEO_AUDIO";
    static final int FRAME_RATE = 5;
    static final int AUDIO_SAMPLING_RATE = 44100;
    static final int AUDIO_BIT_RATE = 196608;

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("folder");
        if (folder == null) folder = Files.createTempDirectory("recording").toString();
        int color = Integer.parseInt(System.getProperty("color", "ff0000"), 16);
        int width = Integer.parseInt(System.getProperty("width", "320"));
        int height = Integer.parseInt(System.getProperty("height", "240"));
        int seconds = Integer.parseInt(System.getProperty("seconds", "3"));
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandInCodecs.register(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        // 1. the launcher
        LectureVideosTest.installNotesApp(LectureVideos.COMPONENT_LECTURENOTES);
        Robolectric.buildActivity(LectureVideos.class).setup();
        Intent started = shadowOf(application).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("launcher: " + (started != null ? "started " + started
                : dialog != null ? "dialog: " + shadowOf(dialog).getMessage() : "nothing"));

        // 2. the notes app records
        String base = folder + File.separator + "recording";
        ServiceController<RecordVideoService> service = Robolectric.buildService(RecordVideoService.class).create();
        Messenger messenger = record(service, base, width, height, color, FRAME_RATE, Duration.ofSeconds(seconds));
        send(messenger, MESSAGE_STOP_RECORDING, null);
        File audio = new File(base + ".3gp");
        if (audio.exists()) writeMicrophone(audio, seconds);
        for (String extension : new String[] {".h264", ".fs", ".3gp"}) {
            File file = new File(base + extension);
            System.out.println("recorded: " + file + (file.exists() ? " " + file.length() + " bytes" : " missing"));
        }

        // 3. the notes app has the recording multiplexed
        Activity activity = multiplex(new File(base), multiplexIntent(new File(base), width, height, FRAME_RATE), Runnable::run).get();
        Intent result = shadowOf(activity).getResultIntent();
        File container = new File(base + ".mp4");
        System.out.println("multiplex: result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + ", uri " + (result != null ? result.getData() : null)
                + ", container " + (container.exists() ? container.length() + " bytes" : "missing"));
    }

    /** Sends one message as the notes app does and lets the service handle it. */
    static void send(Messenger messenger, int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        if (data != null) message.setData(data);
        messenger.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pixels that the notes app draws: one colour (0xRRGGBB), RGBA in memory. */
    static byte[] pixels(int width, int height, int color) {
        byte[] pixels = new byte[width * height * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            pixels[i] = (byte) (color >> 16);
            pixels[i + 1] = (byte) (color >> 8);
            pixels[i + 2] = (byte) color;
            pixels[i + 3] = (byte) 0xff;
        }
        return pixels;
    }

    static Bundle setup(String base, int width, int height, int frameRate) {
        Bundle setup = new Bundle();
        setup.putString("FILENAME", base);
        setup.putInt("VIDEO_WIDTH", width);
        setup.putInt("VIDEO_HEIGHT", height);
        setup.putInt("VIDEO_FRAME_RATE", frameRate);
        return setup;
    }

    /** Binds the service, shares a frame of the colour and records for the given time; returns the Messenger. */
    static Messenger record(ServiceController<RecordVideoService> service, String base, int width, int height, int color, int frameRate, Duration duration) throws Exception {
        Messenger messenger = new Messenger(service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), RecordVideoService.class)));
        send(messenger, MESSAGE_SETUP, setup(base, width, height, frameRate));
        Bundle bind = new Bundle();
        // SharedMemory can't be empty: for a size of 0 the app gets one byte, and its own checks decide
        SharedMemory sharedMemory = SharedMemory.create("frame", Math.max(width * height * 4, 1));
        ByteBuffer buffer = sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, sharedMemory.getSize());
        buffer.put(pixels(width, height, color));
        bind.putParcelable("SHARED_MEMORY", sharedMemory);
        send(messenger, MESSAGE_BIND_ASHMEM, bind);
        send(messenger, MESSAGE_VIDEO_FRAME, null);
        send(messenger, MESSAGE_START_RECORDING, null);
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return messenger;
    }

    /** Robolectric's MediaRecorder records nothing: stands in for the microphone with AAC bytes of the given length. */
    static void writeMicrophone(File audio, int seconds) throws Exception {
        byte[] bytes = new byte[seconds * AUDIO_BIT_RATE / 8];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        try (FileOutputStream output = new FileOutputStream(audio)) {
            output.write(bytes);
        }
    }

    /** The intent with which the notes app starts the activity on a recording at base. */
    static Intent multiplexIntent(File base, int width, int height, int frameRate) {
        return new Intent(ACTION_MULTIPLEX_VIDEO_AUDIO).setType(ContentTools.MIMETYPE_MP4)
                .setClass(RuntimeEnvironment.getApplication(), MultiplexVideoAudioActivity.class)
                .putExtras(setup(base.getPath(), width, height, frameRate));
    }

    /** Starts the activity with the intent on a recording at base, and lets it run to its end. */
    static ActivityController<MultiplexVideoAudioActivity> multiplex(File base, Intent intent, Executor executor) throws Exception {
        File audio = new File(base + ".3gp");
        if (audio.exists()) StandInMediaExtractor.addAudioFile(audio, AUDIO_SAMPLING_RATE, 2, AUDIO_BIT_RATE);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<MultiplexVideoAudioActivity> controller = Robolectric.buildActivity(MultiplexVideoAudioActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
