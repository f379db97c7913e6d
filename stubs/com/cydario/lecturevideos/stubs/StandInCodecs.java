/*
 * Stand-in for the device's media codecs, not part of the app: an H.264 ("video/avc") and an AAC
 * ("audio/mp4a-latm") encoder and decoder, registered with Robolectric's ShadowMediaCodecList and
 * ShadowMediaCodec. Each copies its input to its output, so what an encoder is given is what the
 * file holds and what the decoder gives back.
 */
package com.cydario.lecturevideos.stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StandInCodecs {
    public static final String VIDEO_ENCODER = "stand.in.avc.encoder";
    public static final String VIDEO_DECODER = "stand.in.avc.decoder";
    public static final String AUDIO_ENCODER = "stand.in.aac.encoder";
    public static final String AUDIO_DECODER = "stand.in.aac.decoder";
    /* room for a YUV 4:2:0 frame of up to 1280 x 720 */
    private static final int VIDEO_BUFFER_SIZE = 1280 * 720 * 3 / 2;
    /* one AAC sample as the extractor reads it, and its decoded bytes */
    public static final int AUDIO_BUFFER_SIZE = 4096;

    private StandInCodecs() { }

    /** Registers the four codecs; the video encoder offers the given YUV 4:2:0 colour formats in that order. */
    public static void register(int... videoColorFormats) {
        ShadowMediaCodecList.addCodec(codec(VIDEO_ENCODER, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), true, videoColorFormats));
        ShadowMediaCodecList.addCodec(codec(VIDEO_DECODER, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), false,
                CodecCapabilities.COLOR_FormatYUV420Planar));
        ShadowMediaCodecList.addCodec(codec(AUDIO_ENCODER, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), true));
        ShadowMediaCodecList.addCodec(codec(AUDIO_DECODER, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), false));
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(VIDEO_BUFFER_SIZE, VIDEO_BUFFER_SIZE, StandInCodecs::copy);
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, StandInCodecs::copy);
        ShadowMediaCodec.addEncoder(VIDEO_ENCODER, video);
        ShadowMediaCodec.addDecoder(VIDEO_DECODER, video);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.addEncoder(AUDIO_ENCODER, audio);
        ShadowMediaCodec.addDecoder(AUDIO_DECODER, audio);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
    }

    private static android.media.MediaCodecInfo codec(String name, MediaFormat format, boolean encoder, int... colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        if (colorFormats.length > 0) capabilities.setColorFormats(colorFormats);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities.build()).build();
    }

    private static void copy(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
        out.put(in);
    }
}
