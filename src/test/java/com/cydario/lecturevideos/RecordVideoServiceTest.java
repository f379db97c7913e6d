/*
 * Robolectric tests drive RecordVideoService through a Messenger bound to it, then read back the
 * recording's files, the broadcasts sent to the notes apps' receivers and the last notification.
 * setUp registers codecs that copy their input to their output, so the .h264 file holds the
 * converted YUV frames byte for byte. Each test creates a fresh service and writes under a
 * temporary folder at one base path plus .h264, .fs and .3gp. assertRedChunks checks the .fs size
 * list against the .h264 bytes, and the last test checks Bitmap2YUV directly on a 4 x 2 picture.
 */
package com.cydario.lecturevideos;

import static com.cydario.lecturevideos.HostExample.MESSAGE_BIND_ASHMEM;
import static com.cydario.lecturevideos.HostExample.MESSAGE_START_RECORDING;
import static com.cydario.lecturevideos.HostExample.MESSAGE_STOP_RECORDING;
import static com.cydario.lecturevideos.HostExample.MESSAGE_VIDEO_FRAME;
import static com.cydario.lecturevideos.HostExample.MESSAGE_SETUP;
import static com.cydario.lecturevideos.HostExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.cydario.lecturevideos.stubs.StandInCodecs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoServiceTest {
    /**
     * A 16 x 8 picture at rate 5, so each YUV 4:2:0 frame is 16 * 8 * 3 / 2 = 192 bytes; RED is
     * written as 0xRRGGBB.
     */
    private static final int WIDTH = 16, HEIGHT = 8, RATE = 5, RED = 0xff0000;
    /* red in BT.601: Y, U, V */
    static final int RED_Y = 82, RED_U = 90, RED_V = 240;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceController<RecordVideoService> service;
    private String base;

    @Before
    public void setUp() {
        // The codecs are registered before the service is created, with planar offered before
        // semi-planar. Because they copy input to output, assertRedChunks can read frame bytes
        // straight from the .h264 file.
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        service = Robolectric.buildService(RecordVideoService.class).create();
        // A path without an extension; the tests append .h264, .fs and .3gp to it.
        base = new File(folder.getRoot(), "recording").getPath();
    }

    /** The STATUS extras sent to one of the notes apps' receivers, in order. */
    private List<Integer> statuses(String component) {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            // Intents for other components are skipped. A missing STATUS extra reads as -2, which
            // can never match an expected 0 or 1.
            if (intent.getComponent().flattenToString().equals(component)) statuses.add(intent.getIntExtra("STATUS", -2));
        }
        return statuses;
    }

    private CharSequence notificationText() {
        List<Notification> notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the newest notification counts, so this reads the service's latest state text; an
        // empty list throws IndexOutOfBoundsException.
        return notifications.get(notifications.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Checks base.fs against base.h264 and that each chunk (with the copying codec, a YUV frame) is red. */
    private int assertRedChunks(int stride, int sliceHeight) throws Exception {
        byte[] video = Files.readAllBytes(Paths.get(base + ".h264"));
        // The .fs file starts with width, height and rate as big-endian ints, followed by one int
        // per chunk of the .h264 file.
        DataInputStream sizes = new DataInputStream(new FileInputStream(base + ".fs"));
        assertEquals(WIDTH, sizes.readInt());
        assertEquals(HEIGHT, sizes.readInt());
        assertEquals(RATE, sizes.readInt());
        int offset = 0, chunks = 0;
        while (sizes.available() > 0) {
            int size = sizes.readInt();
            // Each chunk is one padded frame: with stride 16 and slice height 8, that is 128 luma
            // bytes plus 64 chroma bytes, 192 in all.
            assertEquals(stride * sliceHeight * 3 / 2, size);
            // Samples the first and last luma bytes, the first chroma byte and the frame's last
            // byte. Planar and semi-planar layouts both put a U there first and a V last.
            assertEquals(RED_Y, video[offset] & 0xff);
            assertEquals(RED_Y, video[offset + stride * sliceHeight - 1] & 0xff);
            assertEquals(RED_U, video[offset + stride * sliceHeight] & 0xff);
            assertEquals(RED_V, video[offset + size - 1] & 0xff);
            offset += size;
            chunks++;
        }
        // The sizes must add up to the whole .h264 length, so no bytes lie outside a listed chunk.
        assertEquals(video.length, offset);
        return chunks;
    }

    @Test
    public void recordsFramesAsH264WithFrameSizesAndAudio() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Messenger messenger = HostExample.record(service, base, WIDTH, HEIGHT, RED, RATE, Duration.ofSeconds(2));

        assertEquals(application.getString(R.string.notification_recording_active), notificationText().toString());
        // Reaches the service's handler through the Messenger's private target and the inner
        // class's outer reference, then the audio encoder's MediaRecorder, so the recorder's
        // settings can be checked.
        Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(messenger, "mTarget"), "this$0");
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "audioEncoder"), "mediaRecorder");
        ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(196608, recorder.getAudioEncodingBitRate());
        FileDescriptor output = recorder.getOutputFileDescriptor();
        int fd = ReflectionHelpers.getField(output, "fd");
        // Resolves the recorder's descriptor through /proc/self/fd to prove that it writes the
        // .3gp file at the same base path.
        assertEquals(new File(base + ".3gp").getCanonicalPath(), Paths.get("/proc/self/fd/" + fd).toRealPath().toString());

        send(messenger, MESSAGE_STOP_RECORDING, null);
        // A two-second recording must yield 2 * RATE + 1 = 11 chunks.
        assertEquals(2 * RATE + 1, assertRedChunks(WIDTH, HEIGHT));
        assertTrue(new File(base + ".3gp").exists());
        for (String component : new String[] {RecordVideoService.COMPONENT_STATUS_CHANGED_LECTURENOTES, RecordVideoService.COMPONENT_STATUS_CHANGED_LECTURENOTESTRIAL}) {
            // Each notes app's receiver gets the status sequence 0, 1, 0.
            assertEquals(List.of(0, 1, 0), statuses(component));
        }
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void recordsFramesSharedThroughAFileDescriptor() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File frame = folder.newFile("frame");
        Files.write(frame.toPath(), HostExample.pixels(WIDTH, HEIGHT, RED));
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));
        send(messenger, MESSAGE_SETUP, HostExample.setup(base, WIDTH, HEIGHT, RATE));
        Bundle bind = new Bundle();
        // The frame file is handed over read-write under FILE_DESCRIPTOR. The red chunks that
        // follow show the service read its pixels from there.
        bind.putParcelable("FILE_DESCRIPTOR", ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_WRITE));
        send(messenger, MESSAGE_BIND_ASHMEM, bind);
        // This frame message carries no pixels, so the bound file supplies the frame; it is sent
        // before recording starts.
        send(messenger, MESSAGE_VIDEO_FRAME, null);
        send(messenger, MESSAGE_START_RECORDING, null);
        // Idling the main looper for one second must yield RATE + 1 = 6 chunks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(messenger, MESSAGE_STOP_RECORDING, null);
        assertEquals(RATE + 1, assertRedChunks(WIDTH, HEIGHT));
    }

    @Test
    public void withoutRecordAudioPermissionNothingIsRecordedAndTheNotificationSaysSo() throws Exception {
        // RECORD_AUDIO is not granted here, so none of the three files may exist and only status 0
        // is broadcast.
        HostExample.record(service, base, WIDTH, HEIGHT, RED, RATE, Duration.ofSeconds(1));
        for (String extension : new String[] {".h264", ".fs", ".3gp"}) {
            assertFalse(new File(base + extension).exists());
        }
        assertEquals(application.getString(R.string.notification_recording_failed), notificationText().toString());
        assertEquals(List.of(0), statuses(RecordVideoService.COMPONENT_STATUS_CHANGED_LECTURENOTES));
    }

    @Test
    public void recordingStopsByItselfAfterTheWaitingTimeWithoutANewFrame() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));
        Bundle setup = HostExample.setup(base, WIDTH, HEIGHT, RATE);
        // With a waiting time of 1000 ms the recording ends by itself, so the chunk count is only
        // bounded, RATE to RATE + 2, rather than exact.
        setup.putInt("RECORDING_WAITING_TIME", 1000);
        send(messenger, MESSAGE_SETUP, setup);
        HostExample.record(service, base, WIDTH, HEIGHT, RED, RATE, Duration.ofSeconds(2));
        assertEquals(List.of(0, 1, 0), statuses(RecordVideoService.COMPONENT_STATUS_CHANGED_LECTURENOTES));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        long length = new File(base + ".h264").length();
        int chunks = assertRedChunks(WIDTH, HEIGHT);
        assertTrue(chunks >= RATE && chunks <= RATE + 2);
        // Two more idle seconds must not grow the .h264 file, so nothing is written after the
        // stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(length, new File(base + ".h264").length());
    }

    @Test
    public void anOutputThatCannotBeOpenedEndsTheRecordingAndClosesTheOpenedOnes() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Messenger messenger = new Messenger(service.get().onBind(new Intent()));
        send(messenger, MESSAGE_SETUP, HostExample.setup(base, WIDTH, HEIGHT, RATE));
        Bundle audio = new Bundle();
        // The audio path lies in a directory that does not exist, so opening it fails when
        // recording starts.
        audio.putString("AUDIO_FILENAME", new File(folder.getRoot(), "missing" + File.separator + "recording.3gp").getPath());
        send(messenger, MESSAGE_SETUP, audio);
        send(messenger, MESSAGE_START_RECORDING, null);
        assertEquals(List.of(0, 1, 0), statuses(RecordVideoService.COMPONENT_STATUS_CHANGED_LECTURENOTES));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        List<String> open = new ArrayList<>();
        // Resolves every open descriptor of the process to its target; one closed during the
        // listing throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
            }
        }
        // After the failed start, the .h264 file must no longer be open.
        assertFalse(open.contains(new File(base + ".h264").getCanonicalPath()));
    }

    @Test
    public void stoppingARecorderThatRecordedNothingStillReleasesIt() throws Exception {
        // The AudioEncoder writes to a RandomAccessContent opened read-write, at 44100 Hz and bit
        // rate 196608.
        AudioEncoder audioEncoder = new AudioEncoder(new RandomAccessContent(folder.newFile("audio.3gp"), "rw"), 44100, 196608);
        assertTrue(audioEncoder.start());
        // as a device's recorder does when it got no data yet
        MediaRecorder mediaRecorder = new MediaRecorder(application) {
            @Override public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        ReflectionHelpers.setField(audioEncoder, "mediaRecorder", mediaRecorder);
        // stop must still release the recorder and mark the encoder stopped despite the exception.
        audioEncoder.stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertFalse(audioEncoder.isRunning());
    }

    @Test
    public void convertersGiveBt601PlanarAndSemiPlanarAndSwapUV() {
        // 4 x 2 pixels: a red 2 x 2 block, then a blue one
        byte[] rgba = new byte[4 * 2 * 4];
        for (int y = 0; y < 2; y++) {
            // HostExample.pixels gives 4 bytes per pixel, so each 2-pixel run is 8 bytes and each
            // row is 16.
            System.arraycopy(HostExample.pixels(2, 1, RED), 0, rgba, y * 16, 8);
            System.arraycopy(HostExample.pixels(2, 1, 0x0000ff), 0, rgba, y * 16 + 8, 8);
        }
        // Luma per pixel is 82 for red and 41 for blue.
        byte[] luma = {82, 82, 41, 41, 82, 82, 41, 41};
        byte[] yuv = new byte[12];
        Bitmap2YUV.convertBitmap2YUV420Planar(rgba, 4, 2, 4, 2, yuv);
        // Planar layout holds one U per 2 x 2 block (90 red, 240 blue), then one V per block (240
        // red, 110 blue).
        assertArrayEquals(concat(luma, (byte) 90, (byte) 240, (byte) 240, (byte) 110), yuv);
        Bitmap2YUV.convertBitmap2YVU420Planar(rgba, 4, 2, 4, 2, yuv);
        // YVU planar puts the V plane before the U plane.
        assertArrayEquals(concat(luma, (byte) 240, (byte) 110, (byte) 90, (byte) 240), yuv);
        Bitmap2YUV.convertBitmap2YUV(rgba, 4, 2, 4, 2, yuv);
        // Semi-planar interleaves pairs, red (90, 240) then blue (240, 110), which here gives the
        // same bytes as planar.
        assertArrayEquals(concat(luma, (byte) 90, (byte) 240, (byte) 240, (byte) 110), yuv);
        Bitmap2YUV.convertBitmap2YVU(rgba, 4, 2, 4, 2, yuv);
        // YVU semi-planar swaps each pair: 240, 90 for red and 110, 240 for blue.
        assertArrayEquals(concat(luma, (byte) 240, (byte) 90, (byte) 110, (byte) 240), yuv);
        // a stride and slice height beyond the picture leave their padding alone
        byte[] padded = new byte[6 * 4 * 3 / 2];
        Bitmap2YUV.convertBitmap2YUV420Planar(rgba, 4, 2, 6, 4, padded);
        // Row 1 starts at stride 6, so padded[6] is a red pixel at 82. padded[4] lies past row 0's
        // 4 pixels and stays 0.
        assertEquals(82, padded[6] & 0xff);
        assertEquals(0, padded[4]);
        // Chroma starts after 6 * 4 = 24 luma bytes. The V plane follows a U plane of (6 / 2) * (4
        // / 2) = 6 bytes, so index 30 holds red's V of 240.
        assertEquals(90, padded[24] & 0xff);
        assertEquals(240, padded[24 + 6] & 0xff);
    }

    /**
     * Builds the expected buffer: the luma bytes followed by the given chroma bytes.
     */
    static byte[] concat(byte[] luma, byte... chroma) {
        byte[] all = new byte[luma.length + chroma.length];
        System.arraycopy(luma, 0, all, 0, luma.length);
        System.arraycopy(chroma, 0, all, luma.length, chroma.length);
        return all;
    }
}
