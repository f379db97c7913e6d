/*
 * Encodes a series of frames into H.264 with Android's MediaCodec, appending each encoded chunk to
 * one RandomAccessContent and writing to a second one the width, height and frame rate, then one
 * int per chunk giving its byte length. The caller calls start() once to pick and configure an
 * encoder, then encode(Bitmap) or encode(byte[]) per frame; a null frame or encode() ends the
 * input, and stop() drains the remaining output and releases the codec. All encode methods share
 * the stride, slice height, frame size and color layout set in start(), which an output format
 * change can revise, plus two end-of-stream flags.
 */
package com.cydario.lecturevideos;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoEncoder {
	private static final boolean log = false;
	private static final String TAG = "LectureVideos";
	private static final String mimeType = "video/avc"; // H.264 Advanced Video
	/**
	 * Each dequeue call waits at most 5000 µs, that is 5 ms, for a buffer.
	 */
	private static final long timeOutUs = 5000L;  // in microseconds
	/**
	 * Limit on consecutive INFO_TRY_AGAIN_LATER results per phase; with the 5 ms timeout and a 10
	 * ms sleep after each of the first nine, one phase can wait about 10 × 5 + 9 × 10 = 140 ms.
	 */
	private static final int maxBufferNotAvailable = 10;
	private final RandomAccessContent videoRandomAccessContent;
	private final RandomAccessContent frameSizeRandomAccessContent;
	/**
	 * Number of matching encoders whose names contain a dot that start() passes over before
	 * choosing one.
	 */
	private final int skipEncoders;
	private final int frameRate;    // frames per second
	private final int keyIFrameInterval;    // seconds between I-frames
	private final int bitRate;
	/**
	 * Null until start() succeeds and again after a failed start or a successful release in
	 * stop(); isRunning() reports exactly this.
	 */
	private MediaCodec encoder = null;
	/**
	 * Not final because start() may round it down for one encoder, and the converters receive this
	 * adjusted value.
	 */
	private int width;
	private int height;
	/**
	 * Zero means no supported YUV 420 format has been found yet; start() and an output format
	 * change set it.
	 */
	private int colorFormat = 0;
	/**
	 * Row pitch and padded plane height of the input frame; both start equal to width and height
	 * and can be padded or replaced later.
	 */
	private int stride = 0;
	private int sliceHeight = 0;
	/**
	 * Byte length of one converted input frame; it only ever grows, and inputFrame is reallocated
	 * to match.
	 */
	private int frameSize = 0;
	/**
	 * The caller's request; it takes effect only through swapUVInternal.
	 */
	private boolean swapUV = true;
	private boolean swapUVInternal = false;
	/**
	 * Chooses between the planar and the semi-planar converter in the encode methods.
	 */
	private MediaCodecInfoSupplement.CodecCapabilities.ColorYUV colorYUV = MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar;
	/**
	 * Filled only below Lollipop; newer releases fetch each buffer by index instead.
	 */
	private ByteBuffer[] encoderInputBuffers = null;
	private ByteBuffer[] encoderOutputBuffers = null;
	private MediaCodec.BufferInfo bufferInfo = null;
	/**
	 * Scratch array reused for every frame, so conversion allocates nothing per call.
	 */
	private byte[] inputFrame = null;
	/**
	 * Count consecutive try-again results; each resets only when a real buffer or a format or
	 * buffer change arrives.
	 */
	private int sawInputBufferNotAvailable = 0;
	private int sawOutputBufferNotAvailable = 0;
	/**
	 * Once set, the matching phase is skipped; with output ended, every encode call returns false.
	 */
	private boolean sawInputEOS = false;
	private boolean sawOutputEOS = false;
	/**
	 * Frames queued so far, used as the time base for presentation timestamps.
	 */
	private int numberOfFrames = 0;

	/**
	 * Only stores the settings; no codec is created until start() is called.
	 */
	public VideoEncoder(final RandomAccessContent videoRandomAccessContent, final int skipEncoders, final int width, final int height, final int frameRate, final int keyIFrameInterval, final int bitRate, final boolean swapUV, final RandomAccessContent frameSizeRandomAccessContent) {
		this.videoRandomAccessContent = videoRandomAccessContent;
		this.skipEncoders = skipEncoders;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.keyIFrameInterval = keyIFrameInterval;
		this.bitRate = bitRate;
		this.swapUV = swapUV;
		this.frameSizeRandomAccessContent = frameSizeRandomAccessContent;
	}
	/**
	 * Returns true when an encoder was created, configured and started and the header was written;
	 * any exception or error leaves the object with both streams ended and returns false.
	 */
	public boolean start() {
		try {
			MediaCodecInfo codecInfo = null;
			MediaCodecInfo backupCodecInfo = null;
			final MediaCodecInfo[] codecInfos;
			// Lollipop and later list codecs through a MediaCodecList instance; older releases
			// only offer the static count-and-index calls.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
				codecInfos = codecList.getCodecInfos();
			} else {
				final int numberOfCodecInfos = MediaCodecList.getCodecCount();
				codecInfos = new MediaCodecInfo[numberOfCodecInfos];
				for (int i = 0; i < numberOfCodecInfos; i++) {
					codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
				}
			}
			// skip the first skipEncoders matching encoders whose names contain a dot
			int numberOfEncoders = 0;
			int index = 0;
			while (codecInfo == null && index < codecInfos.length) {
				if (codecInfos[index].isEncoder()) {
					final String[] types = codecInfos[index].getSupportedTypes();
					boolean iscodec = false;
					int j = 0;
					// Stops at the first supported type equal to video/avc.
					while (!iscodec && j < types.length) {
						final String type = types[j];
						iscodec = type.equals(mimeType);
						j++;
					}
					if (iscodec) {
						// Dotted names are counted: the first skipEncoders of them each overwrite
						// the backup, and the next becomes the choice, which ends the outer loop.
						// For example, with skipEncoders 1 and dotted encoders A.x then B.y, A.x
						// becomes the backup and B.y is chosen.
						if (codecInfos[index].getName().contains(".")) {
							numberOfEncoders++;
							if (numberOfEncoders > skipEncoders) {
								codecInfo = codecInfos[index];
							} else {
								backupCodecInfo = codecInfos[index];
							}
						} else {
							// A name without a dot becomes the backup only if nothing is held yet,
							// so a skipped dotted encoder met later replaces it, but this name
							// never replaces one.
							if (backupCodecInfo == null) {
								backupCodecInfo = codecInfos[index];
							}
						}
					}
				}
				index++;
			}
			// use backup codecInfo
			if (codecInfo == null) {
				// If no encoder supports video/avc at all, codecInfo stays null and getName below
				// throws, which the catch turns into a false result.
				codecInfo = backupCodecInfo;
			}
			final String name = codecInfo.getName();
			encoder = MediaCodec.createByCodecName(name);
			final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
			colorFormat = 0;
			// pick the first supported YUV 420 color format
			for (int i = 0; (colorFormat == 0) && (i < capabilities.colorFormats.length); i++) {
				final int cf = capabilities.colorFormats[i];
				if ((name.equals("OMX.SEC.avc.enc") && (cf == CodecCapabilities.COLOR_FormatYUV420Planar))
						|| (name.equals("OMX.rk.video_encoder.avc") && (cf == CodecCapabilities.COLOR_FormatYUV420Planar))) {
					// planar format is skipped for these encoders
				} else {
					switch (cf) {
						case CodecCapabilities.COLOR_FormatYUV420Planar:
						case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
						case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
						case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
						case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
							colorFormat = cf;
							// Planar and PackedPlanar use the planar layout; the three semi-planar
							// variants use the semi-planar layout.
							colorYUV = ((colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ? MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar : MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
							break;
						default:    // ignore
							break;
					}
				}
			}
			// round width down to a multiple of 16 for this encoder
			if (name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
				// Clearing the low four bits rounds down, for example 1366 becomes 1360; height is
				// left as given.
				width &= 0xfffffff0;
			}
			// Nvidia encoders get stride and slice height aligned to 16
			stride = width;
			sliceHeight = height;
			if (name.startsWith("OMX.Nvidia.")) {
				// Rounding up to the next multiple of 16: width 1366 gives stride (1366 + 15) / 16
				// × 16 = 1376, and height 1080 gives slice height 1088.
				stride = ((stride + 15) / 16) * 16;
				sliceHeight = ((sliceHeight + 15) / 16) * 16;
			}
			// The converters swap the chroma order only when the caller asked for it, the encoder
			// is OMX.SEC.avc.enc and the chosen format is YUV420SemiPlanar.
			if (swapUV && (name.equals("OMX.SEC.avc.enc")) && (colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
				swapUVInternal = true;
			} else {
				swapUVInternal = false;
			}
			// start encoder
			final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyIFrameInterval);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			// The stride and slice-height keys tell the encoder the padded layout of each input
			// frame the converters produce.
			format.setInteger("stride", stride);
			format.setInteger("slice-height", sliceHeight);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				encoderInputBuffers = null;
				encoderOutputBuffers = null;
			} else {
				encoderInputBuffers = encoder.getInputBuffers();
				encoderOutputBuffers = encoder.getOutputBuffers();
			}
			bufferInfo = new MediaCodec.BufferInfo();
			// One full luma plane plus two chroma planes at half width and half height; for 640 ×
			// 480 that is 307200 + 320 × 2 × 240 = 460800 bytes.
			frameSize = stride * sliceHeight + (stride / 2) * 2 * (sliceHeight / 2);
			inputFrame = new byte[frameSize];
			// Counters and flags are reset so the encode methods start from a fresh stream.
			sawInputBufferNotAvailable = 0;
			sawOutputBufferNotAvailable = 0;
			sawInputEOS = false;
			sawOutputEOS = false;
			numberOfFrames = 0;
			// The header goes in before any chunk sizes, and carries the width after any rounding
			// above.
			frameSizeRandomAccessContent.writeInt(width);
			frameSizeRandomAccessContent.writeInt(height);
			frameSizeRandomAccessContent.writeInt(frameRate);
			return true;
		} catch (final Exception | Error e) {
			// Marking both streams as ended makes every later encode call return false; an
			// encoder object that was already created is released.
			sawInputEOS = true;
			sawOutputEOS = true;
			if (encoder != null) encoder.release();
			encoder = null;
		}
		return false;
	}

	/**
	 * Reflects any rounding done in start(), so it can differ from the width passed to the
	 * constructor.
	 */
	public int getWidth() {
		return width;
	}
	public int getHeight() { return height; }

	/**
	 * Each call queues at most one input buffer and takes at most one output buffer; the output
	 * loop breaks after a real buffer or a format or buffer change and repeats only on try-again.
	 * A null bitmap queues end of stream. Returns true after the output phase runs, and false when
	 * output had already ended, the encoder is absent or anything throws, which also marks both
	 * streams ended.
	 */
	public boolean encode(final Bitmap bitmap) {
		if (encoder != null) {
			try {
				// put frame by frame to encode
				if (!sawInputEOS) {
					// Frame count at entry, written back on each try-again retry.
					final int numberOfFrames = this.numberOfFrames;
					do {
						// A non-negative result is a buffer index; negative values are status
						// codes handled below.
						final int inputBufIndex = encoder.dequeueInputBuffer(timeOutUs);
						if (inputBufIndex >= 0) {
							sawInputBufferNotAvailable = 0;
							// fill inputBuffer with valid data
							final ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getInputBuffer(inputBufIndex) : encoderInputBuffers[inputBufIndex];
							final int sampleSize;
							final long presentationTimeUs;
							// Converters write into inputFrame using the current stride and slice
							// height; the planar or semi-planar choice and the chroma swap select
							// one of four.
							if (bitmap != null) {
								if (colorYUV == MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar) {
									if (swapUVInternal) {
										Bitmap2YUV.convertBitmap2YVU420Planar(bitmap, width, height, stride, sliceHeight, inputFrame);
									} else {
										Bitmap2YUV.convertBitmap2YUV420Planar(bitmap, width, height, stride, sliceHeight, inputFrame);
									}
								} else {
									if (swapUVInternal) {
										Bitmap2YUV.convertBitmap2YVU(bitmap, width, height, stride, sliceHeight, inputFrame);
									} else {
										Bitmap2YUV.convertBitmap2YUV(bitmap, width, height, stride, sliceHeight, inputFrame);
									}
								}
								((Buffer) inputBuffer).clear();
								// The whole frameSize array is copied, so an input buffer smaller
								// than inputFrame makes put throw, which the outer catch turns
								// into an ended stream.
								inputBuffer.put(inputFrame);
								sampleSize = frameSize;
								// Timestamps count frames, not wall time: at 25 frames per second
								// frame 3 gets 3 × 1000000 / 25 = 120000 µs; the long literal
								// keeps the product from overflowing int, and a frame rate of zero
								// throws here.
								presentationTimeUs = this.numberOfFrames * 1000000L / frameRate;
								this.numberOfFrames++;
							} else {
								// The flag is set before queueInputBuffer so that call carries
								// BUFFER_FLAG_END_OF_STREAM with an empty sample.
								sawInputEOS = true;
								sampleSize = 0;
								presentationTimeUs = 0;
							}
							encoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						} else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {  // no input buffer available
							// After the limit, a non-null frame is silently dropped while a null
							// one still ends the input stream. Because the counter resets only on
							// success, later calls try just once without sleeping until a buffer
							// arrives.
							sawInputBufferNotAvailable++;
							if (sawInputBufferNotAvailable < maxBufferNotAvailable) {
								// put frame by frame to encode, if bitmap==null end of frames
								this.numberOfFrames = numberOfFrames;
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else if (bitmap == null) {
								sawInputEOS = true;
							}
							continue;
						} else {
							// Any other negative status drops the frame, or ends the input when
							// the bitmap is null.
							if (bitmap == null) {
								sawInputEOS = true;
							}
						}
						break;
					} while (sawInputBufferNotAvailable < maxBufferNotAvailable && !sawInputEOS);
				}
				// get output using buffers
				if (!sawOutputEOS) {
					do {
						// bufferInfo is overwritten by each dequeue and describes the returned
						// buffer's valid range.
						final int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, timeOutUs);
						if (outputBufIndex >= 0) {
							sawOutputBufferNotAvailable = 0;
							// A buffer with no bytes is taken as the end of the output stream; no
							// flag bits are examined.
							if (bufferInfo.size > 0) {
								// The casts bind to Buffer's own clear, position and limit rather
								// than the ByteBuffer overrides on newer Java runtimes; position
								// and limit frame exactly the valid bytes so write sees only the
								// chunk.
								final ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getOutputBuffer(outputBufIndex) : encoderOutputBuffers[outputBufIndex];
								((Buffer) outputBuffer).position(bufferInfo.offset);
								((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
								videoRandomAccessContent.write(outputBuffer);
								// Each chunk's length is recorded right after its bytes, one int
								// per chunk, after the three header ints.
								frameSizeRandomAccessContent.writeInt(bufferInfo.size);
							} else {
								sawOutputEOS = true;
							}
							// Every dequeued buffer is returned, including the empty one; false
							// means it is not rendered.
							encoder.releaseOutputBuffer(outputBufIndex, false);
						} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
							// Only older releases report this; the cached array must be refetched
							// or later indices would point at stale buffers.
							encoderOutputBuffers = encoder.getOutputBuffers();
							sawOutputBufferNotAvailable = 0;
						} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							// The encoder's reported layout replaces the values chosen in start(),
							// so later frames are converted to it.
							final MediaFormat outputFormat = encoder.getOutputFormat();
							sawOutputBufferNotAvailable = 0;
							// The explicit stride and slice-height keys win; the width and height
							// keys are the fallback, and values of zero or less are ignored.
							if (outputFormat.containsKey("stride") && (outputFormat.getInteger("stride") > 0)) {
								stride = outputFormat.getInteger("stride");
							} else if (outputFormat.containsKey(MediaFormat.KEY_WIDTH) && (outputFormat.getInteger(MediaFormat.KEY_WIDTH) > 0)) {
								stride = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
							}
							if (outputFormat.containsKey("slice-height") && (outputFormat.getInteger("slice-height") > 0)) {
								sliceHeight = outputFormat.getInteger("slice-height");
							} else if (outputFormat.containsKey(MediaFormat.KEY_HEIGHT) && (outputFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0)) {
								sliceHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
							}
							// The new size is recomputed with the same formula as start(), but the
							// array is reallocated only when it must grow.
							final int newFrameSize = stride * sliceHeight + (stride / 2) * 2 * (sliceHeight / 2);
							if (newFrameSize > frameSize) {
								frameSize = newFrameSize;
								inputFrame = new byte[frameSize];
							}
							// An unknown color format leaves the current format and layout
							// untouched.
							if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
								final int cf = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
								switch (cf) {
									case CodecCapabilities.COLOR_FormatYUV420Planar:
									case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
									case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
									case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
									case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
										colorFormat = cf;
										colorYUV = ((colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ? MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar : MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
										break;
									default:
										break;
								}
							}
						} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							// Same limit rule as the input phase: a null bitmap ends the output
							// after ten misses, otherwise the call returns true with nothing
							// written.
							sawOutputBufferNotAvailable++;
							if (sawOutputBufferNotAvailable < maxBufferNotAvailable) {
								// put frame by frame to encode, if bitmap==null end of frames
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else if (bitmap == null) {
								sawOutputEOS = true;
							}
							continue;
						} else {
							if (bitmap == null) {
								sawOutputEOS = true;
							}
						}
						break;
					} while (sawOutputBufferNotAvailable < maxBufferNotAvailable && !sawOutputEOS);
					// True means the output phase ran, not that a chunk was written.
					return true;
				}
			} catch (final Exception | Error e) {
				// encoder failed, mark the stream as finished
			}
			// Reached when output had already ended or anything threw; the encoder is not released
			// here, so isRunning() stays true until stop().
			sawInputEOS = true;
			sawOutputEOS = true;
		}
		return false;
	}
	/**
	 * Follows the same input and output steps as encode(Bitmap), passing the byte array to the
	 * Bitmap2YUV overloads that take an array; a null array ends the input stream the same way.
	 */
	public boolean encode(final byte[] bitmap) {
		if (encoder != null) {
			try {
				// put frame by frame to encode
				if (!sawInputEOS) {
					final int numberOfFrames = this.numberOfFrames;
					do {
						final int inputBufIndex = encoder.dequeueInputBuffer(timeOutUs);
						if (inputBufIndex >= 0) {
							sawInputBufferNotAvailable = 0;
							// fill inputBuffer with valid data
							final ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getInputBuffer(inputBufIndex) : encoderInputBuffers[inputBufIndex];
							final int sampleSize;
							final long presentationTimeUs;
							if (bitmap != null) {
								if (colorYUV == MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar) {
									if (swapUVInternal) {
										Bitmap2YUV.convertBitmap2YVU420Planar(bitmap, width, height, stride, sliceHeight, inputFrame);
									} else {
										Bitmap2YUV.convertBitmap2YUV420Planar(bitmap, width, height, stride, sliceHeight, inputFrame);
									}
								} else {
									if (swapUVInternal) {
										Bitmap2YUV.convertBitmap2YVU(bitmap, width, height, stride, sliceHeight, inputFrame);
									} else {
										Bitmap2YUV.convertBitmap2YUV(bitmap, width, height, stride, sliceHeight, inputFrame);
									}
								}
								((Buffer) inputBuffer).clear();
								inputBuffer.put(inputFrame);
								sampleSize = frameSize;
								presentationTimeUs = this.numberOfFrames * 1000000L / frameRate;
								this.numberOfFrames++;
							} else {
								sawInputEOS = true;
								sampleSize = 0;
								presentationTimeUs = 0;
							}
							encoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						} else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {  // no input buffer available
							sawInputBufferNotAvailable++;
							if (sawInputBufferNotAvailable < maxBufferNotAvailable) {
								// put frame by frame to encode, if bitmap==null end of frames
								this.numberOfFrames = numberOfFrames;
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else if (bitmap == null) {
								sawInputEOS = true;
							}
							continue;
						} else {
							if (bitmap == null) {
								sawInputEOS = true;
							}
						}
						break;
					} while (sawInputBufferNotAvailable < maxBufferNotAvailable && !sawInputEOS);
				}
				// get output using buffers
				if (!sawOutputEOS) {
					do {
						final int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, timeOutUs);
						if (outputBufIndex >= 0) {
							sawOutputBufferNotAvailable = 0;
							if (bufferInfo.size > 0) {
								final ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getOutputBuffer(outputBufIndex) : encoderOutputBuffers[outputBufIndex];
								((Buffer) outputBuffer).position(bufferInfo.offset);
								((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
								videoRandomAccessContent.write(outputBuffer);
								frameSizeRandomAccessContent.writeInt(bufferInfo.size);
							} else {
								sawOutputEOS = true;
							}
							encoder.releaseOutputBuffer(outputBufIndex, false);
						} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
							encoderOutputBuffers = encoder.getOutputBuffers();
							sawOutputBufferNotAvailable = 0;
						} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							final MediaFormat outputFormat = encoder.getOutputFormat();
							sawOutputBufferNotAvailable = 0;
							if (outputFormat.containsKey("stride") && (outputFormat.getInteger("stride") > 0)) {
								stride = outputFormat.getInteger("stride");
							} else if (outputFormat.containsKey(MediaFormat.KEY_WIDTH) && (outputFormat.getInteger(MediaFormat.KEY_WIDTH) > 0)) {
								stride = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
							}
							if (outputFormat.containsKey("slice-height") && (outputFormat.getInteger("slice-height") > 0)) {
								sliceHeight = outputFormat.getInteger("slice-height");
							} else if (outputFormat.containsKey(MediaFormat.KEY_HEIGHT) && (outputFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0)) {
								sliceHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
							}
							final int newFrameSize = stride * sliceHeight + (stride / 2) * 2 * (sliceHeight / 2);
							if (newFrameSize > frameSize) {
								frameSize = newFrameSize;
								inputFrame = new byte[frameSize];
							}
							if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
								final int cf = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
								switch (cf) {
									case CodecCapabilities.COLOR_FormatYUV420Planar:
									case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
									case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
									case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
									case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
										colorFormat = cf;
										colorYUV = ((colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ? MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar : MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
										break;
									default:
										break;
								}
							}
						} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							sawOutputBufferNotAvailable++;
							if (sawOutputBufferNotAvailable < maxBufferNotAvailable) {
								// put frame by frame to encode, if bitmap==null end of frames
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else if (bitmap == null) {
								sawOutputEOS = true;
							}
							continue;
						} else {
							if (bitmap == null) {
								sawOutputEOS = true;
							}
						}
						break;
					} while (sawOutputBufferNotAvailable < maxBufferNotAvailable && !sawOutputEOS);
					return true;
				}
			} catch (final Exception | Error e) {
				// encoder failed, mark the stream as finished
			}
			sawInputEOS = true;
			sawOutputEOS = true;
		}
		return false;
	}
	/**
	 * Ends the input stream and takes at most one output buffer per call, like the frame variants.
	 * Unlike them it also ends a phase unconditionally after ten try-again results or on any
	 * unhandled status, so repeated calls always finish.
	 */
	public boolean encode() {
		if (encoder != null) {
			try {
				// signal end of stream
				if (!sawInputEOS) {
					do {
						final int inputBufIndex = encoder.dequeueInputBuffer(timeOutUs);
						if (inputBufIndex >= 0) {
							sawInputBufferNotAvailable = 0;
							// Set before queueing, so the empty buffer always carries the
							// end-of-stream flag and timestamp zero.
							sawInputEOS = true;
							encoder.queueInputBuffer(inputBufIndex, 0, 0, 0, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						} else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {  // no input buffer available
							sawInputBufferNotAvailable++;
							if (sawInputBufferNotAvailable < maxBufferNotAvailable) {
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else {
								// No input buffer came within the limit; input is marked ended
								// without any end-of-stream buffer being queued.
								sawInputEOS = true;
							}
							continue;
						} else {
							sawInputEOS = true;
						}
						break;
					} while (sawInputBufferNotAvailable < maxBufferNotAvailable && !sawInputEOS);
				}
				// get output using buffers
				if (!sawOutputEOS) {
					do {
						final int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, timeOutUs);
						if (outputBufIndex >= 0) {
							sawOutputBufferNotAvailable = 0;
							if (bufferInfo.size > 0) {
								final ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? encoder.getOutputBuffer(outputBufIndex) : encoderOutputBuffers[outputBufIndex];
								((Buffer) outputBuffer).position(bufferInfo.offset);
								((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
								videoRandomAccessContent.write(outputBuffer);
								frameSizeRandomAccessContent.writeInt(bufferInfo.size);
							} else {
								sawOutputEOS = true;
							}
							encoder.releaseOutputBuffer(outputBufIndex, false);
						} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
							encoderOutputBuffers = encoder.getOutputBuffers();
							sawOutputBufferNotAvailable = 0;
						} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							final MediaFormat outputFormat = encoder.getOutputFormat();
							sawOutputBufferNotAvailable = 0;
							if (outputFormat.containsKey("stride") && (outputFormat.getInteger("stride") > 0)) {
								stride = outputFormat.getInteger("stride");
							} else if (outputFormat.containsKey(MediaFormat.KEY_WIDTH) && (outputFormat.getInteger(MediaFormat.KEY_WIDTH) > 0)) {
								stride = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
							}
							if (outputFormat.containsKey("slice-height") && (outputFormat.getInteger("slice-height") > 0)) {
								sliceHeight = outputFormat.getInteger("slice-height");
							} else if (outputFormat.containsKey(MediaFormat.KEY_HEIGHT) && (outputFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0)) {
								sliceHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
							}
							final int newFrameSize = stride * sliceHeight + (stride / 2) * 2 * (sliceHeight / 2);
							if (newFrameSize > frameSize) {
								frameSize = newFrameSize;
								inputFrame = new byte[frameSize];
							}
							if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
								final int cf = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
								switch (cf) {
									case CodecCapabilities.COLOR_FormatYUV420Planar:
									case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
									case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
									case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
									case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
										colorFormat = cf;
										colorYUV = ((colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) || (colorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) ? MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar : MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
										break;
									default:
										break;
								}
							}
						} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							sawOutputBufferNotAvailable++;
							if (sawOutputBufferNotAvailable < maxBufferNotAvailable) {
								try {
									Thread.sleep(10);
								} catch (final InterruptedException ignored) {
								}
							} else {
								// Gives up waiting for the encoder's final empty buffer so stop()
								// cannot loop forever.
								sawOutputEOS = true;
							}
							continue;
						} else {
							sawOutputEOS = true;
						}
						break;
					} while (sawOutputBufferNotAvailable < maxBufferNotAvailable && !sawOutputEOS);
					// True keeps stop() looping until the empty output buffer or a give-up sets
					// sawOutputEOS.
					return true;
				}
			} catch (final Exception | Error e) {
				// encoder failed, mark the stream as finished
			}
			sawInputEOS = true;
			sawOutputEOS = true;
		}
		return false;
	}

	/**
	 * Drains by calling encode() until output end of stream or a failure, then stops and releases
	 * the encoder, releasing it even when stopping failed. Returns false if draining, stopping or
	 * releasing failed, or if the encoder was never started.
	 */
	public boolean stop() {
		if (encoder != null) {
			boolean ok = true;
			// Each encode() takes at most one output buffer, so this loop is what drains all
			// pending chunks; it ends on output end of stream or a false result.
			while (ok && !sawOutputEOS) {
				ok = encode();
			}
			try {
				encoder.stop();
			} catch (final Exception | Error e) {
				ok = false;
			}
			try {
				encoder.release();
				// The field is cleared only when release succeeds; if release throws, the encoder
				// stays set and isRunning() stays true.
				encoder = null;
				return ok;
			} catch (final Exception | Error e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Stays true after an encode failure, because only stop() or a failed start() clears the
	 * encoder.
	 */
	public boolean isRunning() {
		return encoder != null;
	}
}
