package com.cydario.lecturevideos;

import static com.cydario.lecturevideos.RecordVideoServiceTest.RED_U;
import static com.cydario.lecturevideos.RecordVideoServiceTest.RED_V;
import static com.cydario.lecturevideos.RecordVideoServiceTest.RED_Y;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.cydario.lecturevideos.stubs.StandInCodecs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MultiplexVideoAudioActivityTest {
    /**
     * SECONDS is 10 / 5 = 2, and FRAME_SIZE is the 4:2:0 size 16 × 8 × 3 / 2 = 192: 128 luma
     * bytes, then 32 U and 32 V.
     */
    private static final int WIDTH = 16, HEIGHT = 8, RATE = 5, FRAMES = 10, SECONDS = FRAMES / RATE;
    private static final int FRAME_SIZE = WIDTH * HEIGHT * 3 / 2;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A recording as RecordVideoService leaves it with the copying codec: planar red frames, their sizes, audio bytes. */
    private File recording() throws Exception {
        // The planes lie at Y 0..127, U 128..159 and V 160..191. The size file holds width, height
        // and rate, then one size per frame, which is the layout VideoDecoder.start and seekTo
        // read.
        File base = new File(folder.getRoot(), "recording");
        byte[] frame = new byte[FRAME_SIZE];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) RED_Y);
        Arrays.fill(frame, WIDTH * HEIGHT, WIDTH * HEIGHT * 5 / 4, (byte) RED_U);
        Arrays.fill(frame, WIDTH * HEIGHT * 5 / 4, FRAME_SIZE, (byte) RED_V);
        try (FileOutputStream video = new FileOutputStream(base + ".h264");
             DataOutputStream sizes = new DataOutputStream(new FileOutputStream(base + ".fs"))) {
            sizes.writeInt(WIDTH);
            sizes.writeInt(HEIGHT);
            sizes.writeInt(RATE);
            for (int i = 0; i < FRAMES; i++) {
                video.write(frame);
                sizes.writeInt(FRAME_SIZE);
            }
        }
        // At 196608 bit/s, two seconds give 2 × 196608 / 8 = 49152 audio bytes.
        HostExample.writeMicrophone(new File(base + ".3gp"), SECONDS);
        return base;
    }

    /** Splits the muxed samples into video frames equal to expected and the audio bytes between them. */
    private static int countFrames(byte[] container, byte[] expected, ByteArrayOutputStream audio) {
        // Scans greedily: a full match counts as a frame and is skipped as a whole, and every
        // other byte is appended to audio in order.
        int frames = 0;
        for (int i = 0; i < container.length; ) {
            if (i + expected.length <= container.length && Arrays.equals(container, i, i + expected.length, expected, 0, expected.length)) {
                frames++;
                i += expected.length;
            } else {
                audio.write(container[i++]);
            }
        }
        return frames;
    }

    @Test
    public void multiplexesRecordingIntoMp4AndReturnsItsUri() throws Exception {
        // the encoder takes semi-planar frames, the decoder gives planar ones: YUV -> RGBA -> YUV
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Planar);
        File base = recording();
        Activity activity = HostExample.multiplex(base, HostExample.multiplexIntent(base, WIDTH, HEIGHT, RATE), Runnable::run).get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Advancement);
        // The bar's maximum is the frame count, while its progress stops one below it, at 9.
        assertEquals(FRAMES, ((Advancement) dialog).getMax());
        assertEquals(FRAMES - 1, ((Advancement) dialog).getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File container = new File(base + ".mp4");
        assertEquals(Uri.fromFile(container), result.getData());
        assertEquals("video/mp4", result.getType());

        // The encoder's semi-planar input comes out unchanged: 128 luma bytes, then 32 interleaved
        // U,V pairs filling bytes 128..191.
        byte[] frame = new byte[FRAME_SIZE];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) RED_Y);
        for (int i = WIDTH * HEIGHT; i < FRAME_SIZE; i += 2) {
            frame[i] = (byte) RED_U;
            frame[i + 1] = (byte) (RED_V - 1);/* 240 -> (255, 1, 0) -> 239 */
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        assertEquals(FRAMES, countFrames(Files.readAllBytes(container.toPath()), frame, audio));
        byte[] recorded = Files.readAllBytes(new File(base + ".3gp").toPath());
        // Up to two audio buffers at the end may be missing; what is present must equal the start
        // of the recorded bytes.
        assertTrue(audio.size() >= recorded.length - 2 * StandInCodecs.AUDIO_BUFFER_SIZE);
        assertArrayEquals(Arrays.copyOf(recorded, audio.size()), audio.toByteArray());
    }

    @Test
    public void writesTheContainerToAGivenUri() throws Exception {
        // With planar registered alone, frames pass unchanged, so the first 192 bytes of the .h264
        // file are the expected frame.
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420Planar);
        File base = recording();
        File target = new File(folder.getRoot(), "target.mp4");
        Intent intent = HostExample.multiplexIntent(base, WIDTH, HEIGHT, RATE).putExtra("CONTAINER_URI", Uri.fromFile(target).toString());
        Activity activity = HostExample.multiplex(base, intent, Runnable::run).get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(target), shadowOf(activity).getResultIntent().getData());
        byte[] frame = Arrays.copyOf(Files.readAllBytes(new File(base + ".h264").toPath()), FRAME_SIZE);
        assertEquals(FRAMES, countFrames(Files.readAllBytes(target.toPath()), frame, new ByteArrayOutputStream()));
        // With CONTAINER_URI given, no container appears in the default places.
        assertFalse(new File(activity.getExternalFilesDir(null), "video.mp4").exists());
        assertFalse(new File(base + ".mp4").exists());
    }

    @Test
    public void aMissingInputFileShowsAnErrorAndCancels() throws Exception {
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420Planar);
        File base = recording();
        // Without the size file the work fails: a toast, a cancelled result, and no progress
        // dialog was ever created.
        assertTrue(new File(base + ".fs").delete());
        Activity activity = HostExample.multiplex(base, HostExample.multiplexIntent(base, WIDTH, HEIGHT, RATE), Runnable::run).get();
        assertTrue(ShadowToast.getTextOfLatestToast().toString()
                .endsWith(activity.getString(R.string.general_cannot_multiplex_toast)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheWorkAndCancels() throws Exception {
        // The work runs on a single-thread executor, so the encoder callback can block while this
        // thread drives the main looper.
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420Planar);
        // a slow device encoder: its first frame waits until the work is cancelled (AsyncTask.cancel interrupts it)
        CountDownLatch encoding = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        ShadowMediaCodec.addEncoder(StandInCodecs.VIDEO_ENCODER, new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> {
            encoding.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                cancelled.countDown();
            }
            out.put(in);
        }));
        File base = recording();
        ActivityController<MultiplexVideoAudioActivity> controller =
                HostExample.multiplex(base, HostExample.multiplexIntent(base, WIDTH, HEIGHT, RATE), Executors.newSingleThreadExecutor());
        // Waits until the first frame has reached the encoder, so the cancel is sure to arrive
        // mid-work.
        assertTrue(encoding.await(10, TimeUnit.SECONDS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the cancel reaches the activity while the encoder still holds the first frame
        dialog.onBackPressed();
        // Delivers the cancel to the activity before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(base + ".mp4").exists());
    }

    @Test
    public void anAudioDecoderThatGivesAnEmptyBufferFirstStillHasItsAudioMultiplexed() throws Exception {
        StandInCodecs.register(CodecCapabilities.COLOR_FormatYUV420Planar);
        // as a device's AAC decoder may do for its first sample: an empty buffer, not the end
        int[] samples = {0};
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(
                StandInCodecs.AUDIO_BUFFER_SIZE, StandInCodecs.AUDIO_BUFFER_SIZE, (in, out) -> {
                    if (samples[0]++ > 0) out.put(in);
                }));
        File base = recording();
        Activity activity = HostExample.multiplex(base, HostExample.multiplexIntent(base, WIDTH, HEIGHT, RATE), Runnable::run).get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] frame = Arrays.copyOf(Files.readAllBytes(new File(base + ".h264").toPath()), FRAME_SIZE);
        assertEquals(FRAMES, countFrames(Files.readAllBytes(new File(base + ".mp4").toPath()), frame, audio));
        byte[] recorded = Files.readAllBytes(new File(base + ".3gp").toPath());
        // The first AUDIO_BUFFER_SIZE bytes are lost to the empty buffer, and up to three buffers
        // may be missing in all. The audio found must equal the recording from that offset on.
        assertTrue(audio.size() >= recorded.length - 3 * StandInCodecs.AUDIO_BUFFER_SIZE);
        assertArrayEquals(Arrays.copyOfRange(recorded, StandInCodecs.AUDIO_BUFFER_SIZE, StandInCodecs.AUDIO_BUFFER_SIZE + audio.size()), audio.toByteArray());
    }

    @Test
    public void aUriEndingWithinAnIntEndsTheContentAsAFileDoes() throws Exception {
        File sizes = folder.newFile("sizes");
        // The first four bytes form the big-endian int 16; the two left over cannot make an int,
        // so the next readInt throws EOFException.
        Files.write(sizes.toPath(), new byte[] {0, 0, 0, 16, 0, 8});
        RandomAccessContent content = new RandomAccessContent(RuntimeEnvironment.getApplication(), Uri.fromFile(sizes), "r");
        assertEquals(16, content.readInt());
        assertThrows(EOFException.class, content::readInt);
    }

    @Test
    public void convertersGiveRgbaFromPlanarAndSemiPlanarAndSwapUV() {
        // 4 x 2 pixels: a red 2 x 2 block (82, 90, 240), then a blue one (41, 240, 110)
        byte[] luma = {82, 82, 41, 41, 82, 82, 41, 41};
        byte[] red = {(byte) 255, 1, 0, (byte) 255}, blue = {0, 0, (byte) 255, (byte) 255};
        byte[] expected = new byte[4 * 2 * 4];
        // Columns 0 and 1 of each row are red and columns 2 and 3 are blue.
        for (int pixel = 0; pixel < 8; pixel++) System.arraycopy(pixel % 4 < 2 ? red : blue, 0, expected, pixel * 4, 4);
        byte[] rgba = new byte[expected.length];
        YUV2Bitmap.convertYUV420Planar2Bitmap(RecordVideoServiceTest.concat(luma, (byte) 90, (byte) 240, (byte) 240, (byte) 110), 4, 2, 4, 2, rgba);
        assertArrayEquals(expected, rgba);
        rgba = new byte[expected.length];
        YUV2Bitmap.convertYVU420Planar2Bitmap(RecordVideoServiceTest.concat(luma, (byte) 240, (byte) 110, (byte) 90, (byte) 240), 4, 2, 4, 2, rgba);
        assertArrayEquals(expected, rgba);
        rgba = new byte[expected.length];
        YUV2Bitmap.convertYUV2Bitmap(RecordVideoServiceTest.concat(luma, (byte) 90, (byte) 240, (byte) 240, (byte) 110), 4, 2, 4, 2, rgba);
        assertArrayEquals(expected, rgba);
        rgba = new byte[expected.length];
        YUV2Bitmap.convertYVU2Bitmap(RecordVideoServiceTest.concat(luma, (byte) 240, (byte) 90, (byte) 110, (byte) 240), 4, 2, 4, 2, rgba);
        assertArrayEquals(expected, rgba);
    }
}
