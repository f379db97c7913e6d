/*
 * Re-encodes one video stream and one audio stream into an MPEG-4 file. VideoDecoder and
 * AudioDecoder supply decoded frames and PCM chunks, which are fed into an AVC encoder and an AAC
 * encoder, and the encoded output goes to a MediaMuxer. start() must run first: it opens the
 * decoders, picks and starts the encoders, and creates the muxer. Each later multiplex() call
 * moves one video frame, plus enough audio to reach that frame's timestamp. stop() drains both
 * encoders to end of stream and finalizes the file. All methods share the codec objects, the frame
 * buffers, the per-stream end-of-stream flags and the retry counters, and the muxer is started
 * only once both tracks exist.
 */
package com.cydario.lecturevideos;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.nio.ByteBuffer;

public class VideoAudioMuxer {

    private static final String TAG = "LectureVideos";
    private static final boolean log = false;

    private static final String videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * Retry limits for a missing audio input buffer. With legacy encoding a single miss ends the
     * attempt; otherwise up to ten misses are tried. The counter keeps its value on return, and
     * multiplex() reads it to see whether the last chunk was refused.
     */
    private static final int audioInMaxBufferNotAvailableLegacyEncoding = 1;
    private static final int audioInMaxBufferNotAvailable = 10;
    /**
     * Microseconds each dequeueInputBuffer call waits. With the 10 ms sleep between misses, ten
     * misses cost at most about 10 × 5 ms + 9 × 10 ms = 140 ms.
     */
    private static final long audioInTimeOutUs = 5000L;

    /**
     * Consecutive "try again later" results tolerated on the video side before a loop gives up.
     * The same limit serves input and output.
     */
    private static final int videoMaxBufferNotAvailable = 10;
    /**
     * Microsecond timeout for both dequeueInputBuffer and dequeueOutputBuffer on the video
     * encoder.
     */
    private static final long videoTimeOutUs = 5000L;

    /**
     * Consecutive empty polls of the audio encoder's output before encodeAudioOut stops waiting.
     * At that point it also marks audio output as ended.
     */
    private static final int audioOutMaxBufferNotAvailable = 10;
    /**
     * Microsecond timeout for dequeueOutputBuffer on the audio encoder.
     */
    private static final long audioOutTimeOutUs = 5000L;

    private final String containerFilename;
    private final RandomAccessContent videoRandomAccessContent;
    private final int videoSkipEncoders;
    /**
     * Not final because start() may round it down to a multiple of 16 for one encoder. The colour
     * converters and the encoder format then use the reduced value.
     */
    private int width;
    private int height;
    private final int frameRate;
    private final int keyIFrameInterval;
    private final int videoBitRate;
    private final RandomAccessContent audioRandomAccessContent;
    private final int audioSkipEncoders;
    private final boolean audioLegacyEncoding;
    private final int samplingRate;
    private final int audioBitRate;
    private final RandomAccessContent frameSizeRandomAccessContent;
    /**
     * Upper bound on the frames multiplex() will produce. It is compared against numberOfFrames,
     * which counts frames actually queued into the encoder.
     */
    private final int totalNumberOfFrames;
    private final int videoSkipDecoders;
    private final int audioSkipDecoders;
    /**
     * Subtracted from the end of the frame range in the constructor. The arithmetic there treats
     * it as milliseconds at frameRate frames per second.
     */
    private final int offsetTime;

    private VideoDecoder videoDecoder = null;
    private AudioDecoder audioDecoder = null;
    /**
     * Receives each decoded frame from videoDecoder.decode. It is sized stride × sliceHeight × 4
     * bytes and is never shrunk. In the tail phase of multiplex() its last contents are encoded
     * again as the repeated frame.
     */
    private byte[] outputFrame = null;
    /**
     * 100 KiB staging buffer for decoded PCM, shared between audioDecoder.decode and
     * encodeAudioIn. Its position is taken as the count of valid bytes.
     */
    private ByteBuffer output = null;
    private MediaCodec videoEncoder = null;
    /**
     * Holds the configure-time format until the encoder reports INFO_OUTPUT_FORMAT_CHANGED, then
     * holds the encoder's output format. Whichever value is current when the track is first added
     * goes into the muxer.
     */
    private MediaFormat videoFormat = null;
    private MediaCodec audioEncoder = null;
    private MediaFormat audioFormat = null;
    private MediaMuxer muxer = null;
    /**
     * Encoder input colour format; 0 means none of the accepted YUV 4:2:0 formats was found.
     */
    private int colorFormat = 0;
    /**
     * Row pitch and padded height of the encoder's input frame. They start as width and height,
     * with optional 16-alignment, and are replaced by the encoder's output-format values. Together
     * they decide frameSize and whether decoder output can be passed through unconverted.
     */
    private int stride = 0;
    private int sliceHeight = 0;
    /**
     * Bytes queued per video frame: a full luma plane plus two chroma planes at half width and
     * half height.
     */
    private int frameSize = 0;
    /**
     * Caller's request to swap chroma order. It only takes effect through swapUVInternal, which
     * also requires one named encoder and semi-planar input.
     */
    private boolean swapUV = true;
    private boolean swapUVInternal = false;
    /**
     * Planar or semi-planar layout of the encoder input, derived from colorFormat. It picks the
     * converter in encodeVideo and takes part in the pass-through comparison with the decoder.
     */
    private MediaCodecInfoSupplement.CodecCapabilities.ColorYUV colorYUV = MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar;
    /**
     * True means RGB frames from the decoder must be converted to YUV here. False means the
     * decoder already writes the encoder's exact YUV layout and frames are copied as they are.
     */
    private boolean transformRGBToYUV = true;
    /**
     * Only filled below API 21. From API 21 on, buffers are fetched per index with
     * getInputBuffer/getOutputBuffer instead.
     */
    private ByteBuffer[] videoEncoderInputBuffers = null;
    private ByteBuffer[] videoEncoderOutputBuffers = null;
    private ByteBuffer[] audioEncoderInputBuffers = null;
    private ByteBuffer[] audioEncoderOutputBuffers = null;
    /**
     * Reused by every dequeueOutputBuffer call, video and audio alike, so its fields are valid
     * only until the next dequeue.
     */
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * YUV frame handed to the video encoder. It is grown whenever frameSize grows after a format
     * change.
     */
    private byte[] inputFrame = null;
    /**
     * Consecutive "try again later" counts for each direction of each encoder. They are reset to 0
     * whenever a buffer or status other than a timeout arrives.
     */
    private int sawVideoInputBufferNotAvailable = 0;
    private int sawVideoOutputBufferNotAvailable = 0;
    private int sawAudioInputBufferNotAvailable = 0;
    private int sawAudioOutputBufferNotAvailable = 0;
    /**
     * End-of-stream flags per direction. Once set, the matching encode method skips that
     * direction. Any exception inside an encode method sets them as well, so a failed encoder is
     * not touched again.
     */
    private boolean sawVideoInputEOS = false;
    private boolean sawVideoOutputEOS = false;
    private boolean sawAudioInputEOS = false;
    private boolean sawAudioOutputEOS = false;
    /**
     * Muxer track indices; -1 means the track has not been added yet. No sample is written until
     * both indices are set.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Frames queued into the video encoder so far. It also serves as the next presentation-time
     * index and as the progress counter checked by multiplex().
     */
    private int numberOfFrames = 0;
    /**
     * Frame index after which the tail phase of multiplex() starts, repeating the last decoded
     * frame instead of decoding new ones.
     */
    private final int totalNumberOfFramesMinusOffsetTimeFrames;

    public VideoAudioMuxer(String containerFilename, RandomAccessContent videoRandomAccessContent, int videoSkipEncoders, int width, int height, int frameRate, int keyIFrameInterval, int videoBitRate,
                           boolean swapUV, RandomAccessContent audioRandomAccessContent, int audioSkipEncoders, boolean audioLegacyEncoding, int samplingRate, int audioBitRate,
                           RandomAccessContent frameSizeRandomAccessContent, int totalNumberOfFrames, int videoSkipDecoders, int audioSkipDecoders, int offsetTime) {
        this.containerFilename = containerFilename;
        this.videoRandomAccessContent = videoRandomAccessContent;
        this.videoSkipEncoders = videoSkipEncoders;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.keyIFrameInterval = keyIFrameInterval;
        this.videoBitRate = videoBitRate;
        this.swapUV = swapUV;
        this.audioRandomAccessContent = audioRandomAccessContent;
        this.audioSkipEncoders = audioSkipEncoders;
        this.audioLegacyEncoding = audioLegacyEncoding;
        this.samplingRate = samplingRate;
        this.audioBitRate = audioBitRate;
        this.frameSizeRandomAccessContent = frameSizeRandomAccessContent;
        this.totalNumberOfFrames = totalNumberOfFrames;
        this.videoSkipDecoders = videoSkipDecoders;
        this.audioSkipDecoders = audioSkipDecoders;
        this.offsetTime = offsetTime;
        // Integer arithmetic, truncating. Example: totalNumberOfFrames 1000, frameRate 25,
        // offsetTime 2000 gives 25 × 2000 / 1000 = 50, so 950 frames are decoded and the last 50
        // repeat the final image.
        totalNumberOfFramesMinusOffsetTimeFrames = totalNumberOfFrames - frameRate * offsetTime / 1000;
    }

    /**
     * Order matters: the audio decoder must be started before the audio format is built, because
     * the channel count is read from it. The muxer is created last, so isRunning() only reports
     * true after every other step succeeded. Any exception or error returns false, including a
     * null codec info when no encoder supports a MIME type; objects created up to that point stay
     * assigned for stop() to release.
     */
    public boolean start() {
        try {
            videoDecoder = new VideoDecoder(videoRandomAccessContent, frameSizeRandomAccessContent, totalNumberOfFrames, videoSkipDecoders, offsetTime);
            // Whenever the decoder's output layout changes, it is compared again with the
            // encoder's input layout. This keeps the decoder-side YUV→RGB and the encoder-side
            // RGB→YUV conversions switched on or off together.
            videoDecoder.setOnOutputFormatChangedListener(new VideoDecoder.OnOutputFormatChangedListener() {
                @Override
                public void onOutputFormatChanged() {
                    // Pass-through is allowed only when layout, chroma order, stride and slice
                    // height all match exactly; otherwise both conversions run.
                    if (videoDecoder.getColorYUV() == colorYUV && videoDecoder.getSwapUVInternal() == swapUVInternal &&
                            videoDecoder.getStride() == stride && videoDecoder.getSliceHeight() == sliceHeight) {
                        videoDecoder.setTransformYUVToRGB(false);
                        transformRGBToYUV = false;
                    } else { // re-evaluate
                        videoDecoder.setTransformYUVToRGB(true);
                        transformRGBToYUV = true;
                    }
                }
            });
            videoDecoder.start();
            // Rewinds the video decoder to time 0 before the first multiplex() call reads frames.
            videoDecoder.seekTo(0);
            audioDecoder = new AudioDecoder(audioRandomAccessContent, audioSkipDecoders);
            audioDecoder.start();
            MediaCodecInfo[] mediaCodecInfos;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 on, the list is built directly. Older releases only offer
                // index-based access, which the loop copies into the same array shape.
                MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                mediaCodecInfos = mediaCodecList.getCodecInfos();
            } else {
                int numberOfCodecs = MediaCodecList.getCodecCount();
                mediaCodecInfos = new MediaCodecInfo[numberOfCodecs];
                for (int i = 0; i < numberOfCodecs; i++) {
                    mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
                }
            }
            // Encoder choice: only encoders whose names contain a dot are counted, and the first
            // videoSkipEncoders of them are passed over. Example with videoSkipEncoders = 1 and
            // dotted encoders A then B: B is chosen. With only A present, A is kept as the
            // fallback. A dot-less encoder becomes the fallback only if no dotted one was skipped
            // before or after it.
            MediaCodecInfo videoMediaCodecInfo = null;
            MediaCodecInfo videoMediaCodecInfoAPI = null;
            int numberOfEncodersOfMimeTypeFound = 0;
            // The loop stops as soon as an encoder is chosen; later entries are not examined.
            for (int i = 0; videoMediaCodecInfo == null && i < mediaCodecInfos.length; i++) {
                MediaCodecInfo mediaCodecInfo = mediaCodecInfos[i];
                if (mediaCodecInfo.isEncoder()) {
                    String[] types = mediaCodecInfo.getSupportedTypes();
                    boolean foundMimeType = false;
                    for (int j = 0; !foundMimeType && j < types.length; j++) {
                        foundMimeType = types[j].equals(videoMimeType);
                    }
                    if (foundMimeType) {
                        if (mediaCodecInfo.getName().contains(".")) {
                            numberOfEncodersOfMimeTypeFound++;
                            if (numberOfEncodersOfMimeTypeFound > videoSkipEncoders) {
                                videoMediaCodecInfo = mediaCodecInfo;
                            } else {
                                videoMediaCodecInfoAPI = mediaCodecInfo;
                            }
                        } else {
                            // Only the first dot-less match is kept; a later skipped dotted
                            // encoder still overwrites it.
                            if (videoMediaCodecInfoAPI == null) {
                                videoMediaCodecInfoAPI = mediaCodecInfo;
                            }
                        }
                    }
                }
            }
            // If fewer dotted encoders exist than the skip count allows, the fallback is used. If
            // that is null as well, getName throws and start() returns false.
            if (videoMediaCodecInfo == null) {
                videoMediaCodecInfo = videoMediaCodecInfoAPI;
            }
            String videoCodecName = videoMediaCodecInfo.getName();
            MediaCodecInfo.CodecCapabilities codecCapabilities = videoMediaCodecInfo.getCapabilitiesForType(videoMimeType);
            colorFormat = 0;
            // Takes the first colour format in the encoder's own preference order that is one of
            // the five YUV 4:2:0 formats handled by Bitmap2YUV. If none matches, colorFormat stays
            // 0 and colorYUV keeps its previous value.
            for (int i = 0; colorFormat == 0 && i < codecCapabilities.colorFormats.length; i++) {
                int format = codecCapabilities.colorFormats[i];
                // For the two named encoders, the fully planar format is passed over. A later
                // semi-planar or packed entry in their list is chosen instead.
                if (videoCodecName.equals("OMX.SEC.avc.enc") && format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    continue;
                }
                if (videoCodecName.equals("OMX.rk.video_encoder.avc") && format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    continue;
                }
                if (
                        format == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar ||
                                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar ||
                                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    colorFormat = format;
                    // Only the two planar variants map to Planar; the packed-semi-planar and TI
                    // formats are treated as semi-planar.
                    colorYUV = ((format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) || (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ?
                            MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar :
                            MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
                }
            }
            if (videoCodecName.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                // Ducati H264 encoder handles only multiple of 16 width
                width = (width >> 4) << 4; // num & 111110000 to get multiple of 16
            }
            // fake video format with input size, will be replaced by output size after encoding:
            stride = width;
            sliceHeight = height;
            // Encoders with this name prefix get stride and slice height rounded up to 16.
            // Example: 1366 × 768 becomes stride (1366 + 15) / 16 × 16 = 1376 with slice height
            // 768.
            if (videoCodecName.startsWith("OMX.Nvidia.")) {
                // align stride and slice height to multiples of 16:
                stride = (stride + 15) / 16 * 16;
                sliceHeight = (sliceHeight + 15) / 16 * 16;
            }
            // The chroma swap is applied only for one named encoder taking standard semi-planar
            // input. It then selects the YVU converters in encodeVideo and takes part in the
            // pass-through comparison.
            swapUVInternal = swapUV && videoCodecName.equals("OMX.SEC.avc.enc") && colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            // Built with the possibly truncated width but the original height. Stride and slice
            // height are passed separately, so padding is described to the encoder.
            videoFormat = MediaFormat.createVideoFormat(videoMimeType, width, height);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyIFrameInterval);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoFormat.setInteger(MediaFormat.KEY_STRIDE, stride);
            videoFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, sliceHeight);
            videoEncoder = MediaCodec.createByCodecName(videoCodecName);
            // Configured without a surface, so frames are supplied through input ByteBuffers.
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder.start();
            // First pass-through check, made after the encoder has fixed its layout. If the
            // decoder's current layout already matches, no conversion is done on either side until
            // a format change says otherwise.
            if (videoDecoder.getColorYUV() == colorYUV && videoDecoder.getSwapUVInternal() == swapUVInternal &&
                    videoDecoder.getStride() == stride && videoDecoder.getSliceHeight() == sliceHeight) {
                videoDecoder.setTransformYUVToRGB(false);
                transformRGBToYUV = false;
            }
            // Same selection rule as for video, applied to AAC encoders with audioSkipEncoders.
            MediaCodecInfo audioMediaCodecInfo = null;
            MediaCodecInfo audioMediaCodecInfoAPI = null;
            numberOfEncodersOfMimeTypeFound = 0;
            for (int i = 0; audioMediaCodecInfo == null && i < mediaCodecInfos.length; i++) {
                MediaCodecInfo mediaCodecInfo = mediaCodecInfos[i];
                if (mediaCodecInfo.isEncoder()) {
                    String[] types = mediaCodecInfo.getSupportedTypes();
                    boolean foundMimeType = false;
                    for (int j = 0; !foundMimeType && j < types.length; j++) {
                        foundMimeType = types[j].equals(audioMimeType);
                    }
                    if (foundMimeType) {
                        if (mediaCodecInfo.getName().contains(".")) {
                            numberOfEncodersOfMimeTypeFound++;
                            if (numberOfEncodersOfMimeTypeFound > audioSkipEncoders) {
                                audioMediaCodecInfo = mediaCodecInfo;
                            } else {
                                audioMediaCodecInfoAPI = mediaCodecInfo;
                            }
                        } else {
                            if (audioMediaCodecInfoAPI == null) {
                                audioMediaCodecInfoAPI = mediaCodecInfo;
                            }
                        }
                    }
                }
            }
            if (audioMediaCodecInfo == null) {
                audioMediaCodecInfo = audioMediaCodecInfoAPI;
            }
            String audioCodecName = audioMediaCodecInfo.getName();
            // Sampling rate comes from the caller, while the channel count comes from the started
            // audio decoder. Encoder and decoder therefore agree on interleaving.
            audioFormat = MediaFormat.createAudioFormat(audioMimeType, samplingRate, audioDecoder.getChannelCount());
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
            audioEncoder = MediaCodec.createByCodecName(audioCodecName);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
            // Below API 21 the buffer arrays must be fetched once after start(). The output arrays
            // are refreshed later on INFO_OUTPUT_BUFFERS_CHANGED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoEncoderInputBuffers = null;
                videoEncoderOutputBuffers = null;
                audioEncoderInputBuffers = null;
                audioEncoderOutputBuffers = null;
            } else {
                videoEncoderInputBuffers = videoEncoder.getInputBuffers();
                videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                audioEncoderInputBuffers = audioEncoder.getInputBuffers();
                audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
            }
            bufferInfo = new MediaCodec.BufferInfo();
            outputFrame = new byte[stride * sliceHeight * 4]; // 4 bytes per pixel
            // YUV 4:2:0: luma plane plus chroma at quarter resolution
            frameSize = stride * sliceHeight + ((stride / 2) * 2) * (sliceHeight / 2);
            // Example: stride 1280 and slice height 720 give 921600 + (640 × 2) × 360 = 1382400
            // bytes. An odd stride such as 1281 rounds the chroma width down the same way.
            inputFrame = new byte[frameSize];
            // 100 KiB is the upper bound for one decoded audio chunk. Its position is reset by the
            // decoder and read back as a length in encodeAudioIn.
            output = ByteBuffer.allocate(100*1024);
            // Counters and flags are cleared so that a fresh start() begins with no pending
            // retries and no stream marked as ended.
            sawVideoInputBufferNotAvailable = 0;
            sawVideoOutputBufferNotAvailable = 0;
            sawVideoInputEOS = false;
            sawVideoOutputEOS = false;
            numberOfFrames = 0;
            sawAudioInputBufferNotAvailable = 0;
            sawAudioOutputBufferNotAvailable = 0;
            sawAudioInputEOS = false;
            sawAudioOutputEOS = false;
            // Created last so that isRunning() turns true only once everything else is in place.
            // Tracks are added later, on the first encoder output.
            muxer = new MediaMuxer(containerFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (Exception | Error e) {
            return false;
        }
    }

    /**
     * Feeds one frame, or end of stream when b is null, into the video encoder and then takes at
     * most one result from its output. It returns true while output end of stream has not yet been
     * reached. Once output EOS is set or an exception occurs, both video flags are set and false
     * is returned.
     */
    public boolean encodeVideo(byte[] b) {
        if (videoEncoder != null) {
            try {
                if (!sawVideoInputEOS) {
                    boolean encodeAgain;
                    // Snapshot of the frame count, restored on each retry.
                    int numberOfFramesBefore = numberOfFrames;
                    do {
                        encodeAgain = false;
                        // Waits up to 5 ms. A negative index other than INFO_TRY_AGAIN_LATER ends
                        // the loop without queuing anything.
                        int inputBufferIndex = videoEncoder.dequeueInputBuffer(videoTimeOutUs);
                        if (inputBufferIndex >= 0) {
                            sawVideoInputBufferNotAvailable = 0;
                            ByteBuffer inputBuffer;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = videoEncoder.getInputBuffer(inputBufferIndex);
                            } else {
                                inputBuffer = videoEncoderInputBuffers[inputBufferIndex];
                            }
                            int size = 0;
                            long frameTime = 0;
                            // A null frame makes this call queue an empty buffer flagged as end of
                            // stream instead of image data.
                            if (b != null) {
                                // The converter is chosen by planar versus semi-planar layout and
                                // by chroma order. Each writes stride × sliceHeight luma followed
                                // by chroma into inputFrame.
                                if (transformRGBToYUV) {
                                    if (colorYUV == MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar) {
                                        if (swapUVInternal) {
                                            Bitmap2YUV.convertBitmap2YVU420Planar(b, width, height, stride, sliceHeight, inputFrame);
                                        } else {
                                            Bitmap2YUV.convertBitmap2YUV420Planar(b, width, height, stride, sliceHeight, inputFrame);
                                        }
                                    } else {
                                        if (swapUVInternal) {
                                            Bitmap2YUV.convertBitmap2YVU(b, width, height, stride, sliceHeight, inputFrame);
                                        } else {
                                            Bitmap2YUV.convertBitmap2YUV(b, width, height, stride, sliceHeight, inputFrame);
                                        }
                                    }
                                } else {
                                    // Pass-through case: the decoder already produced the
                                    // encoder's YUV layout, so bytes are copied, capped at the
                                    // shorter of the two arrays.
                                    System.arraycopy(b, 0, inputFrame, 0, Math.min(inputFrame.length, b.length));
                                }
                                // The buffer is cleared first so put() starts at offset 0,
                                // matching the offset given to queueInputBuffer.
                                inputBuffer.clear();
                                inputBuffer.put(inputFrame);
                                // The whole inputFrame length is queued even when a pass-through
                                // copy was shorter.
                                size = frameSize;
                                // Timestamps come from the frame count, not from the decoder.
                                // Example: frame 30 at 25 fps gives 30 × 1000000 / 25 = 1200000
                                // µs. The counter is incremented only after a buffer was obtained.
                                frameTime = numberOfFrames * 1000000L / frameRate;
                                numberOfFrames++;
                            } else {
                                sawVideoInputEOS = true;
                            }
                            videoEncoder.queueInputBuffer(inputBufferIndex,
                                    0,
                                    size,
                                    frameTime,
                                    sawVideoInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        } else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Retries wait 10 ms each. After ten consecutive misses the loop ends,
                            // and the frame is dropped without counting it.
                            encodeAgain = true;
                            sawVideoInputBufferNotAvailable++;
                            if (sawVideoInputBufferNotAvailable < videoMaxBufferNotAvailable) {
                                numberOfFrames = numberOfFramesBefore;
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            }
                        }
                    } while (encodeAgain && sawVideoInputBufferNotAvailable < videoMaxBufferNotAvailable && !sawVideoInputEOS);
                }
                // Takes at most one encoded buffer or one status change per call. The loop repeats
                // only while the encoder reports INFO_TRY_AGAIN_LATER, up to ten times.
                if (!sawVideoOutputEOS) {
                    boolean encodeAgain;
                    do {
                        encodeAgain = false;
                        int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, videoTimeOutUs);
                        if (outputBufferIndex >= 0) {
                            sawVideoOutputBufferNotAvailable = 0;
                            // A dequeued buffer with size 0 is taken as the end of the video
                            // stream.
                            if (bufferInfo.size > 0) {
                                ByteBuffer outputBuffer;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                } else {
                                    outputBuffer = videoEncoderOutputBuffers[outputBufferIndex];
                                }
                                // Restricts the buffer to the valid bytes reported in bufferInfo
                                // before it is handed to the muxer.
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                // The track is added on first output if no format change was seen
                                // before it. The muxer is started by whichever stream adds the
                                // second track.
                                if (videoTrackIndex == -1) {
                                    videoTrackIndex = muxer.addTrack(videoFormat);
                                    if (audioTrackIndex != -1) {
                                        muxer.start();
                                    }
                                }
                                // Codec-config buffers are not written as samples. Samples
                                // produced before both tracks exist are released without being
                                // written.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    if (videoTrackIndex != -1 && audioTrackIndex != -1) {
                                        muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                                    }
                                }
                            } else {
                                sawVideoOutputEOS = true;
                            }
                            // Released without rendering in every case, including after the
                            // end-of-stream marker.
                            videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                            sawVideoOutputBufferNotAvailable = 0;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The encoder's real output format replaces the configure-time one. It
                            // is used for the track if none was added yet.
                            videoFormat = videoEncoder.getOutputFormat();
                            if (videoTrackIndex == -1) {
                                videoTrackIndex = muxer.addTrack(videoFormat);
                                if (audioTrackIndex != -1) {
                                    muxer.start();
                                }
                            }
                            sawVideoOutputBufferNotAvailable = 0;
                            // make sure stride and sliceHeight are > 0:
                            if (videoFormat.containsKey(MediaFormat.KEY_STRIDE) && videoFormat.getInteger(MediaFormat.KEY_STRIDE) > 0) {
                                stride = videoFormat.getInteger(MediaFormat.KEY_STRIDE);
                            } else {
                                if (videoFormat.containsKey(MediaFormat.KEY_WIDTH) && videoFormat.getInteger(MediaFormat.KEY_WIDTH) > 0) {
                                    stride = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                                }
                            }
                            if (videoFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && videoFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) > 0) {
                                sliceHeight = videoFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                            } else {
                                if (videoFormat.containsKey(MediaFormat.KEY_HEIGHT) && videoFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0) {
                                    sliceHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                }
                            }
                            // make sure outputFrame is big enough (we do not resize and shrink):
                            if (stride * sliceHeight * 4 > outputFrame.length) {
                                outputFrame = new byte[stride * sliceHeight * 4];
                            }
                            // make sure inputFrame is big enough (we do not resize and shrink):
                            int newFrameSize = stride * sliceHeight + ((stride / 2) * 2) * (sliceHeight / 2);
                            if (newFrameSize > frameSize) {
                                frameSize = newFrameSize;
                                inputFrame = new byte[frameSize];
                            }
                            // A reported colour format outside the five supported YUV 4:2:0
                            // formats is ignored, and the previous colorFormat and colorYUV
                            // remain.
                            if (videoFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                                switch (videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                        colorFormat = videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                        colorYUV = ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ?
                                                MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar :
                                                MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
                                        // The pass-through decision is refreshed after the
                                        // encoder's layout may have changed, keeping decoder and
                                        // encoder conversions switched together.
                                        if (videoDecoder.getColorYUV() == colorYUV && videoDecoder.getSwapUVInternal() == swapUVInternal &&
                                                videoDecoder.getStride() == stride && videoDecoder.getSliceHeight() == sliceHeight) {
                                            videoDecoder.setTransformYUVToRGB(false);
                                            transformRGBToYUV = false;
                                        } else { // re-evaluate
                                            videoDecoder.setTransformYUVToRGB(true);
                                            transformRGBToYUV = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encodeAgain = true;
                            sawVideoOutputBufferNotAvailable++;
                            if (sawVideoOutputBufferNotAvailable < videoMaxBufferNotAvailable) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            }
                        }
                    } while (encodeAgain && sawVideoOutputBufferNotAvailable < videoMaxBufferNotAvailable && !sawVideoOutputEOS);
                    // Reached whenever output EOS was not already set on entry, even if this call
                    // just set it.
                    return true;
                }
            } catch (Exception | Error e) {
            }
            // Reached after an exception or when output EOS was already set on entry. From then on
            // both video directions count as finished.
            sawVideoInputEOS = true;
            sawVideoOutputEOS = true;
        }
        return false;
    }

    /**
     * Used by stop() to flush the video encoder: it queues one end-of-stream marker, then takes at
     * most one output result per call. Unlike encodeVideo(byte[]), ten empty output polls in a row
     * also mark output as ended, which guarantees that stop()'s drain loop finishes.
     */
    public boolean encodeVideo() {
        if (videoEncoder != null) {
            try {
                if (!sawVideoInputEOS) {
                    boolean encodeAgain;
                    int numberOfFramesBefore = numberOfFrames;
                    do {
                        encodeAgain = false;
                        int inputBufferIndex = videoEncoder.dequeueInputBuffer(videoTimeOutUs);
                        if (inputBufferIndex >= 0) {
                            sawVideoInputBufferNotAvailable = 0;
                            // Set before queuing so that the loop condition ends the input phase
                            // right after the marker is sent.
                            sawVideoInputEOS = true;
                            videoEncoder.queueInputBuffer(inputBufferIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encodeAgain = true;
                            sawVideoInputBufferNotAvailable++;
                            if (sawVideoInputBufferNotAvailable < videoMaxBufferNotAvailable) {
                                numberOfFrames = numberOfFramesBefore;
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            }
                        }
                    } while (encodeAgain && sawVideoInputBufferNotAvailable < videoMaxBufferNotAvailable && !sawVideoInputEOS);
                }
                // Same output handling as encodeVideo(byte[]): one buffer or status per call, a
                // zero-size buffer as end of stream, and track registration and muxer start on the
                // first output.
                if (!sawVideoOutputEOS) {
                    boolean encodeAgain;
                    do {
                        encodeAgain = false;
                        int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, videoTimeOutUs);
                        if (outputBufferIndex >= 0) {
                            sawVideoOutputBufferNotAvailable = 0;
                            if (bufferInfo.size > 0) {
                                ByteBuffer outputBuffer;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                } else {
                                    outputBuffer = videoEncoderOutputBuffers[outputBufferIndex];
                                }
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                if (videoTrackIndex == -1) {
                                    videoTrackIndex = muxer.addTrack(videoFormat);
                                    if (audioTrackIndex != -1) {
                                        muxer.start();
                                    }
                                }
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    if (videoTrackIndex != -1 && audioTrackIndex != -1) {
                                        muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                                    }
                                }
                            } else {
                                sawVideoOutputEOS = true;
                            }
                            videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                            sawVideoOutputBufferNotAvailable = 0;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            videoFormat = videoEncoder.getOutputFormat();
                            if (videoTrackIndex == -1) {
                                videoTrackIndex = muxer.addTrack(videoFormat);
                                if (audioTrackIndex != -1) {
                                    muxer.start();
                                }
                            }
                            sawVideoOutputBufferNotAvailable = 0;
                            // make sure stride and sliceHeight are > 0:
                            if (videoFormat.containsKey(MediaFormat.KEY_STRIDE) && videoFormat.getInteger(MediaFormat.KEY_STRIDE) > 0) {
                                stride = videoFormat.getInteger(MediaFormat.KEY_STRIDE);
                            } else {
                                if (videoFormat.containsKey(MediaFormat.KEY_WIDTH) && videoFormat.getInteger(MediaFormat.KEY_WIDTH) > 0) {
                                    stride = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                                }
                            }
                            if (videoFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && videoFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) > 0) {
                                sliceHeight = videoFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                            } else {
                                if (videoFormat.containsKey(MediaFormat.KEY_HEIGHT) && videoFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0) {
                                    sliceHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                }
                            }
                            // make sure outputFrame is big enough (we do not resize and shrink):
                            if (stride * sliceHeight * 4 > outputFrame.length) {
                                outputFrame = new byte[stride * sliceHeight * 4];
                            }
                            // make sure inputFrame is big enough (we do not resize and shrink):
                            int newFrameSize = stride * sliceHeight + ((stride / 2) * 2) * (sliceHeight / 2);
                            if (newFrameSize > frameSize) {
                                frameSize = newFrameSize;
                                inputFrame = new byte[frameSize];
                            }
                            if (videoFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                                switch (videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                        colorFormat = videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                        colorYUV = ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ?
                                                MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar :
                                                MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
                                        if (videoDecoder.getColorYUV() == colorYUV && videoDecoder.getSwapUVInternal() == swapUVInternal &&
                                                videoDecoder.getStride() == stride && videoDecoder.getSliceHeight() == sliceHeight) {
                                            videoDecoder.setTransformYUVToRGB(false);
                                            transformRGBToYUV = false;
                                        } else { // re-evaluate
                                            videoDecoder.setTransformYUVToRGB(true);
                                            transformRGBToYUV = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encodeAgain = true;
                            sawVideoOutputBufferNotAvailable++;
                            if (sawVideoOutputBufferNotAvailable < videoMaxBufferNotAvailable) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            } else {
                                // Declares output finished after ten consecutive empty polls, so a
                                // silent encoder cannot keep stop() looping forever.
                                sawVideoOutputEOS = true;
                            }
                        }
                    } while (encodeAgain && sawVideoOutputBufferNotAvailable < videoMaxBufferNotAvailable && !sawVideoOutputEOS);
                    // Returned whenever output EOS was not set on entry. stop() keeps calling
                    // until it was.
                    return true;
                }
            } catch (Exception | Error e) {
            }
            // Failure or an already finished stream: both flags are set and false is returned,
            // which also ends stop()'s loop.
            sawVideoInputEOS = true;
            sawVideoOutputEOS = true;
        }
        return false;
    }

    /**
     * Queues one PCM chunk into the audio encoder. The chunk is the bytes from 0 to the current
     * position of outputBuffer, stamped with outputTime in microseconds; a null buffer sends end
     * of stream with time 0. It returns true both when the chunk was queued and when retries ran
     * out. Callers tell the two apart by whether sawAudioInputBufferNotAvailable is still nonzero.
     */
    public boolean encodeAudioIn(ByteBuffer outputBuffer, long outputTime) {
        if (audioEncoder != null) {
            try {
                if (!sawAudioInputEOS) {
                    boolean encodeAgain;
                    do {
                        encodeAgain = false;
                        int inputBufferIndex = audioEncoder.dequeueInputBuffer(audioInTimeOutUs);
                        if (inputBufferIndex >= 0) {
                            sawAudioInputBufferNotAvailable = 0;
                            ByteBuffer inputBuffer;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
                            } else {
                                inputBuffer = audioEncoderInputBuffers[inputBufferIndex];
                            }
                            int audioInputLength = 0;
                            if (outputBuffer != null) {
                                // The position left by the decoder is read as the data length.
                                // Position and limit are then reset so that put() copies exactly
                                // those bytes.
                                audioInputLength = outputBuffer.position();
                                outputBuffer.position(0);
                                outputBuffer.limit(audioInputLength);
                                inputBuffer.clear();
                                inputBuffer.put(outputBuffer);
                            } else {
                                sawAudioInputEOS = true;
                                outputTime = 0;
                            }
                            audioEncoder.queueInputBuffer(inputBufferIndex,
                                    0,
                                    audioInputLength,
                                    outputTime,
                                    sawAudioInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        } else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encodeAgain = true;
                            sawAudioInputBufferNotAvailable++;
                            // In legacy mode the limit is 1, so the first miss returns at once
                            // without sleeping. multiplex() then drains output and tries the same
                            // chunk again.
                            if (sawAudioInputBufferNotAvailable < (audioLegacyEncoding ? audioInMaxBufferNotAvailableLegacyEncoding : audioInMaxBufferNotAvailable)) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Returns right after one chunk has been queued, or after a negative
                        // status that is not INFO_TRY_AGAIN_LATER.
                        if (!encodeAgain) {
                            return true;
                        }
                    } while ((audioLegacyEncoding ? (sawAudioInputBufferNotAvailable < audioInMaxBufferNotAvailableLegacyEncoding) : true) && sawAudioInputBufferNotAvailable < audioInMaxBufferNotAvailable && !sawAudioInputEOS);
                    return true;
                }
            } catch (Exception | Error e) {
            }
            // Only input is marked as ended; the output side is left for encodeAudioOut to drain.
            sawAudioInputEOS = true;
        }
        return false;
    }

    /**
     * Takes at most one encoded AAC buffer or one status change from the audio encoder and writes
     * the buffer to the muxer once both tracks exist. It returns true until output EOS was already
     * set on entry. Ten consecutive empty polls mark output as ended.
     */
    public boolean encodeAudioOut() {
        if (audioEncoder != null) {
            try {
                if (!sawAudioOutputEOS) {
                    boolean encodeAgain;
                    do {
                        encodeAgain = false;
                        // bufferInfo is shared with the video path, which is fine because each
                        // dequeue refills it before it is read.
                        int outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, audioOutTimeOutUs);
                        if (outputBufferIndex >= 0) {
                            sawAudioOutputBufferNotAvailable = 0;
                            if (bufferInfo.size > 0) {
                                ByteBuffer outputBuffer;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                                } else {
                                    outputBuffer = audioEncoderOutputBuffers[outputBufferIndex];
                                }
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                // First audio output adds the audio track. If the video track
                                // already exists, this call starts the muxer.
                                if (audioTrackIndex == -1) {
                                    audioTrackIndex = muxer.addTrack(audioFormat);
                                    if (videoTrackIndex != -1) {
                                        muxer.start();
                                    }
                                }
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    if (videoTrackIndex != -1 && audioTrackIndex != -1) {
                                        muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                                    }
                                }
                            } else {
                                // A zero-size buffer is taken as the end of the audio stream.
                                sawAudioOutputEOS = true;
                            }
                            audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                            sawAudioOutputBufferNotAvailable = 0;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The encoder's reported output format replaces the configured one
                            // before the track is added.
                            audioFormat = audioEncoder.getOutputFormat();
                            if (audioTrackIndex == -1) {
                                audioTrackIndex = muxer.addTrack(audioFormat);
                                if (videoTrackIndex != -1) {
                                    muxer.start();
                                }
                            }
                            sawAudioOutputBufferNotAvailable = 0;
                        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            encodeAgain = true;
                            sawAudioOutputBufferNotAvailable++;
                            if (sawAudioOutputBufferNotAvailable < audioOutMaxBufferNotAvailable) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // Do nothing
                                }
                            } else {
                                // Ten empty polls in a row end the audio output stream. Later
                                // calls then fall through and return false.
                                sawAudioOutputEOS = true;
                            }
                        }
                        // Any dequeued buffer or status other than a timeout ends the call after
                        // one step.
                        if (!encodeAgain) {
                            return true;
                        }
                    } while (sawAudioOutputBufferNotAvailable < audioOutMaxBufferNotAvailable && !sawAudioOutputEOS);
                    return true;
                }
            } catch (Exception | Error e) {
            }
            // After an exception or an already finished stream, output stays marked as ended and
            // false is returned.
            sawAudioOutputEOS = true;
        }
        return false;
    }

    /**
     * Advances the file by one video frame. It encodes either the next decoded frame or, in the
     * tail phase, the last decoded one again, and then pulls audio until the audio decoder's time
     * reaches that frame's time. It returns false once numberOfFrames reaches totalNumberOfFrames,
     * when start() did not succeed, on a decoder failure or on an exception. Callers are expected
     * to loop until false and then call stop().
     */
    public boolean multiplex() {
        // numberOfFrames grows only when encodeVideo actually queued a frame, so a call whose
        // frame could not be queued leaves the count unchanged.
        if (videoDecoder != null && audioDecoder != null && videoEncoder != null && audioEncoder != null && muxer != null && numberOfFrames < totalNumberOfFrames) {
            try {
                boolean success = true;
                // On the very first call, audio is primed: the decoder is read until it produces
                // data or ends, and that first chunk is encoded before any video.
                if (numberOfFrames == 0) {
                    success = audioDecoder.decode(output);
                    // A zero position means the decoder returned no PCM yet, so it is asked again.
                    while (success && !audioDecoder.isInputEOS() && output.position() == 0) { // wait until the decoder delivers audio data
                        success = audioDecoder.decode(output);
                    }
                    if (success && !audioDecoder.isInputEOS() && !sawAudioInputEOS) {
                        success = encodeAudioIn(output, audioDecoder.getTimeUs());
                        if (success && !sawAudioOutputEOS) {
                            success = encodeAudioOut();
                        }
                    }
                }
                if (success) {
                    // Tail phase: once the decoded frame range is used up, the last image in
                    // outputFrame is encoded again to fill the remaining frames.
                    if (numberOfFrames >= totalNumberOfFramesMinusOffsetTimeFrames) { // remaining frames: encode the last decoded frame again
                        if (!sawVideoOutputEOS) {
                            // provide image into encoder
                            encodeVideo(outputFrame);
                        }
                        // Target audio time runs past the last decoded frame by one frame period
                        // per repeated frame. Example: threshold 950, numberOfFrames 951, 25 fps
                        // gives decoder time + (951 − 950 + 1) × 40000 = +80000 µs. numberOfFrames
                        // was already incremented by encodeVideo above.
                        long videoTimeUs = videoDecoder.getTimeUs() + (numberOfFrames - totalNumberOfFramesMinusOffsetTimeFrames + 1) * 1000000L / frameRate;
                        long audioTimeUs = audioDecoder.getTimeUs();
                        boolean audioInputWasFed = false;
                        // Audio is decoded and fed until it catches up with the video time or its
                        // input ends, keeping both tracks interleaved by time.
                        while (success && !audioDecoder.isInputEOS() && audioTimeUs < videoTimeUs) {
                            // read Audio from decoder
                            success = audioDecoder.decode(output);
                            audioTimeUs = audioDecoder.getTimeUs();
                            // A decoder at end of input contributes no chunk; the loop condition
                            // then stops.
                            if (success && !audioDecoder.isInputEOS()) {
                                if (!sawAudioInputEOS) {
                                    // provide Audio into encoder
                                    success = encodeAudioIn(output, audioTimeUs);
                                    audioInputWasFed = true;
                                    // Legacy mode feeds without draining. Only when the encoder
                                    // refused the chunk, shown by a nonzero miss counter, is one
                                    // output buffer taken and the same chunk offered again.
                                    if (audioLegacyEncoding) {
                                        if (success && sawAudioInputBufferNotAvailable >= audioInMaxBufferNotAvailableLegacyEncoding) {
                                            if (!sawAudioOutputEOS) {
                                                // get Audio from encoder
                                                success = encodeAudioOut();
                                                if (success && !sawAudioInputEOS) {
                                                    // try again input:
                                                    success = encodeAudioIn(output, audioTimeUs);
                                                    audioInputWasFed = true;
                                                } else {
                                                    // The retry was skipped because the output or input
                                                    // side has ended, so no final drain is needed for
                                                    // this chunk.
                                                    audioInputWasFed = false;
                                                }
                                            }
                                        }
                                    } else {
                                        // Non-legacy mode takes one output buffer after every
                                        // chunk, so input and output stay balanced.
                                        if (success) { // always output
                                            if (!sawAudioOutputEOS) {
                                                // get Audio from encoder
                                                success = encodeAudioOut();
                                                audioInputWasFed = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (success) {
                            // If the last chunk was queued without a following drain, one output
                            // buffer is taken so that encoded audio keeps flowing.
                            if (audioInputWasFed) { // output
                                if (!sawAudioOutputEOS) {
                                    // get Audio from encoder
                                    success = encodeAudioOut();
                                }
                            }
                        }
                    } else {
                        // read frame from decoder
                        success = videoDecoder.decode(outputFrame);
                        // Video decoding at end of input ends this call with success still true,
                        // without feeding audio.
                        if (success && !videoDecoder.isInputEOS()) {
                            if (!sawVideoOutputEOS) {
                                // provide frame into encoder
                                encodeVideo(outputFrame);
                            }
                            // Audio is pulled up to the presentation time of the frame just
                            // decoded, as reported by the decoder.
                            long videoTimeUs = videoDecoder.getTimeUs();
                            long audioTimeUs = audioDecoder.getTimeUs();
                            boolean audioInputWasFed = false;
                            // Same catch-up loop as in the tail phase, bounded by the decoded
                            // frame's time instead of a synthetic one.
                            while (success && !audioDecoder.isInputEOS() && audioTimeUs < videoTimeUs) {
                                // read Audio from decoder
                                success = audioDecoder.decode(output);
                                audioTimeUs = audioDecoder.getTimeUs();
                                if (success && !audioDecoder.isInputEOS()) {
                                    if (!sawAudioInputEOS) {
                                        // provide Audio into encoder
                                        success = encodeAudioIn(output, audioTimeUs);
                                        audioInputWasFed = true;
                                        // Legacy mode: drain and retry only after a refused chunk.
                                        if (audioLegacyEncoding) {
                                            if (success && sawAudioInputBufferNotAvailable >= audioInMaxBufferNotAvailableLegacyEncoding) {
                                                if (!sawAudioOutputEOS) {
                                                    // get Audio from encoder
                                                    success = encodeAudioOut();
                                                    if (success && !sawAudioInputEOS) {
                                                        // try again input:
                                                        success = encodeAudioIn(output, audioTimeUs);
                                                        audioInputWasFed = true;
                                                    } else {
                                                        audioInputWasFed = false;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Non-legacy mode: one drain after every queued chunk.
                                            if (success) { // always output
                                                if (!sawAudioOutputEOS) {
                                                    // get Audio from encoder
                                                    success = encodeAudioOut();
                                                    audioInputWasFed = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (success) {
                                // The final drain covers a chunk that was queued but not yet
                                // followed by an output read.
                                if (audioInputWasFed) { // output
                                    if (!sawAudioOutputEOS) {
                                        // get Audio from encoder
                                        success = encodeAudioOut();
                                    }
                                }
                            }
                        }
                    }
                }
                // The result of encodeVideo is not part of success; only decoder and audio encoder
                // results are.
                return success;
            } catch (Exception | Error e) {
            }
        }
        return false;
    }

    /**
     * Tears down in a fixed order: both decoders first, then the video encoder drained to end of
     * stream, then the audio encoder drained, then the muxer stopped. Every stop or release
     * failure is swallowed, and the field stays set only when its release threw. Once success
     * turns false, the remaining drain loops are skipped, but the codecs and muxer are still
     * stopped and released.
     */
    public boolean stop() {
        boolean success = true;
        if (videoDecoder != null) {
            success &= videoDecoder.stop();
        }
        // Decoders are cleared even if their stop failed, so a later multiplex() call returns
        // false immediately.
        videoDecoder = null;
        if (audioDecoder != null) {
            success &= audioDecoder.stop();
        }
        audioDecoder = null;
        if (videoEncoder != null) {
            // Repeated calls send the end-of-stream marker once and then pull output until the
            // encoder signals the end or goes silent for ten polls.
            while (success && !sawVideoOutputEOS) {
                success &= encodeVideo();
            }
            try {
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            } catch (Exception | Error e) {
            }
        }
        if (audioEncoder != null) {
            // End of stream is queued so that the encoder flushes its buffered audio; the loop
            // then ends on the zero-size end buffer or after ten empty polls.
            if (!sawAudioInputEOS) {
                encodeAudioIn(null, 0);
            }
            while (success && !sawAudioOutputEOS) {
                success &= encodeAudioOut();
            }
            try {
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            } catch (Exception | Error e) {
            }
        }
        if (muxer != null) {
            try {
                // Stopping the muxer writes the final container structure; it runs after both
                // encoders have delivered their last samples.
                muxer.stop();
                muxer.release();
                muxer = null;
            } catch (Exception | Error e) {
            }
        }
        // True only if both decoders stopped cleanly and every drain call returned true.
        return success;
    }

    /**
     * True from the end of a successful start() until stop() has released the muxer. It stays true
     * if the muxer's stop or release threw.
     */
    public boolean isRunning() {
        return muxer != null;
    }
}
