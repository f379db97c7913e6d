/*
 * Decodes a run of H.264 chunks with an Android MediaCodec, taking width, height, frame rate and
 * each chunk's byte size from one content and the chunk bytes from another. start must run first:
 * it reads the header, configures and starts the codec and resets the end flags. seekTo sums chunk
 * sizes to move both contents to a chunk, so the two stay in step. Each decode call does one input
 * step and then one output step. outputFormatChanged updates stride, slice height and layout,
 * which the YUV2Bitmap conversion then uses. stop releases the codec.
 */
package com.cydario.lecturevideos;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes the H.264 chunks that VideoEncoder wrote, reading their sizes from the frame size
 * content (width, height and frame rate, then one size per chunk). Each decode call queues at most
 * one chunk and takes at most one decoded frame, converted to RGBA while transformYUVToRGB is on.
 */
public class VideoDecoder {
	private static final String TAG = "LectureVideos";
	private static final boolean log = false;
	private static final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
	/**
	 * Limit on consecutive INFO_TRY_AGAIN_LATER answers in one step; the counters persist between
	 * calls, so once a side has hit it, later calls try that side only once until a buffer arrives
	 * and resets the count.
	 */
	private static final int maxBufferNotAvailable = 10;
	private static final long timeOutUs = 5000;/* 5 ms */
	/**
	 * seekTo skips these bytes to reach the first chunk size.
	 */
	private static final int headerBytes = 3 * 4;/* width, height and frame rate */

	/**
	 * Called at the end of outputFormatChanged, after stride, slice height and colour layout are
	 * updated, so a listener reading getStride, getSliceHeight or getColorYUV sees the new values.
	 */
	public interface OnOutputFormatChangedListener {
		void onOutputFormatChanged();
	}

	private final RandomAccessContent videoRandomAccessContent;
	private final RandomAccessContent frameSizeRandomAccessContent;
	private final int totalNumberOfFrames;
	private final int skipDecoders;/* number of matching decoders to skip, 0 for the default decoder */
	private final int offsetTime;/* milliseconds at the end that are not decoded */
	private OnOutputFormatChangedListener onOutputFormatChangedListener = null;
	private MediaCodec decoder = null;
	private ByteBuffer[] decoderInputBuffers = null;
	private ByteBuffer[] decoderOutputBuffers = null;
	private MediaCodec.BufferInfo bufferInfo = null;
	/**
	 * Counts INFO_TRY_AGAIN_LATER answers in a row; reset whenever a buffer or a format or buffer
	 * change comes back.
	 */
	private int sawInputBufferNotAvailable = 0;
	private int sawOutputBufferNotAvailable = 0;
	private boolean sawInputEOS = false;
	private boolean sawOutputEOS = false;
	private int width = 0;
	private int height = 0;
	private int frameRate = 0;
	/**
	 * Bytes per row and rows per plane of the decoder's output; they equal width and height until
	 * the codec reports a format.
	 */
	private int stride = 0;
	private int sliceHeight = 0;
	private int numberOfChunks = 0;/* chunks to decode */
	/**
	 * Index of the next chunk to queue; it also gives that chunk's presentation time.
	 */
	private int nextChunk = 0;
	private boolean swapUVInternal = false;
	private boolean transformYUVToRGB = true;
	private MediaCodecInfoSupplement.CodecCapabilities.ColorYUV colorYUV = MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar;
	/**
	 * Reused copy of the output bytes; it grows only when a larger output buffer arrives.
	 */
	private byte[] yuvFrame = null;

	public VideoDecoder(RandomAccessContent videoRandomAccessContent, RandomAccessContent frameSizeRandomAccessContent, int totalNumberOfFrames, int skipDecoders, int offsetTime) {
		this.videoRandomAccessContent = videoRandomAccessContent;
		this.frameSizeRandomAccessContent = frameSizeRandomAccessContent;
		this.totalNumberOfFrames = totalNumberOfFrames;
		this.skipDecoders = skipDecoders;
		this.offsetTime = offsetTime;
	}

	public void setOnOutputFormatChangedListener(OnOutputFormatChangedListener onOutputFormatChangedListener) {
		this.onOutputFormatChangedListener = onOutputFormatChangedListener;
	}

	/**
	 * Returns false on any failure, including a header that cannot be read; decode then returns
	 * false because decoder stays null.
	 */
	public boolean start() {
		try {
			frameSizeRandomAccessContent.seek(0);
			width = frameSizeRandomAccessContent.readInt();
			height = frameSizeRandomAccessContent.readInt();
			frameRate = frameSizeRandomAccessContent.readInt();
			stride = width;
			sliceHeight = height;
			// As VideoAudioMuxer, the chunks of the last offsetTime are left out.
			numberOfChunks = totalNumberOfFrames - frameRate * offsetTime / 1000;
			decoder = AudioDecoder.createDecoder( mimeType, skipDecoders );/* chosen as the AAC decoder */
			MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			decoder.configure(format, null, null, 0);
			decoder.start();
			// From Lollipop, buffers are fetched per index in decode; earlier versions keep the
			// arrays, and the output array is replaced on INFO_OUTPUT_BUFFERS_CHANGED.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				decoderInputBuffers = null;
				decoderOutputBuffers = null;
			}
			else {
				decoderInputBuffers = decoder.getInputBuffers();
				decoderOutputBuffers = decoder.getOutputBuffers();
			}
			bufferInfo = new MediaCodec.BufferInfo();
			sawInputBufferNotAvailable = 0;
			sawOutputBufferNotAvailable = 0;
			sawInputEOS = false;
			sawOutputEOS = false;
			return true;
		}
		catch ( Exception|Error ex ) { if (log) { android.util.Log.i(TAG, "Unexpected exception. ( VideoDecoder.start() ) " + ex.toString()); } return false; }
	}

	/* Positions the input at the chunk shown at timeUs; decoding goes on from there. */
	public boolean seekTo(long timeUs) {
		try {
			// Chunk index from time, clamped to 0..numberOfChunks. For example, 1,500,000 µs at 5
			// fps gives 7, so the sizes of chunks 0 to 6 are summed. A time past the end reaches
			// numberOfChunks, and the next decode then sends end of stream.
			int chunk = (int) Math.max(0, Math.min(timeUs * frameRate / 1000000L, numberOfChunks));
			long position = 0;
			frameSizeRandomAccessContent.seek(headerBytes);
			for (int i = 0; i < chunk; ++i) {
				// This loop also leaves the size content at the target chunk's entry, so the next
				// readInt in decode gets that chunk's size.
				position += frameSizeRandomAccessContent.readInt();
			}
			videoRandomAccessContent.seek(position);
			// Flushing drops queued input and pending output from the old position. It needs a
			// started codec, and it runs only once a chunk has been queued. Clearing the end flags
			// lets decode feed the codec again.
			if (nextChunk > 0 && decoder != null) {
				decoder.flush();
				sawInputEOS = false;
				sawOutputEOS = false;
			}
			nextChunk = chunk;
			return true;
		}
		catch ( Exception|Error ex ) { return false; }
	}

	/* Feeds the next chunk to the decoder and reads one decoded frame into frame, as RGBA while
	 * transformYUVToRGB is on, else as the decoder's YUV bytes; a null frame signals the end of the input. */
	public boolean decode(byte[] frame) {
		// Returns false before start and after stop.
		if ( decoder == null ) return false;
		try {
			// Input step: queues one buffer, retrying while the codec has none free; any other
			// negative index ends the step with nothing queued.
			if ( !sawInputEOS ) {
				do {
					int bufferIndex = decoder.dequeueInputBuffer( timeOutUs );
					if (bufferIndex >= 0) {
						sawInputBufferNotAvailable = 0;
						ByteBuffer inputBuffer = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )? decoder.getInputBuffer(bufferIndex) : decoderInputBuffers[bufferIndex];
						int sampleSize = 0;
						long presentationTimeUs = 0;
						// A null frame, or all chunks already queued, queues an empty buffer
						// flagged END_OF_STREAM instead.
						if ( frame != null && nextChunk < numberOfChunks ) {
							// Reading the size here advances the size content by one entry as the
							// video content advances by one chunk.
							sampleSize = frameSizeRandomAccessContent.readInt();
							((Buffer) inputBuffer).clear();
							((Buffer) inputBuffer).limit(sampleSize);
							// One read may deliver only part of the chunk, so it repeats; it stops
							// early if read returns 0 or less.
							while (inputBuffer.hasRemaining() && videoRandomAccessContent.read(inputBuffer) > 0) { }
							// Long arithmetic avoids int overflow: chunk 7 at 5 fps is 1,400,000
							// µs.
							presentationTimeUs = nextChunk * 1000000L / frameRate;
							nextChunk++;
						}
						else sawInputEOS = true;
						decoder.queueInputBuffer( bufferIndex, 0, sampleSize, presentationTimeUs,
								sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0 );
						break;
					}
					if ( bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ) {
						// Sleeps 10 ms between retries, but not after the last one.
						if ( ++sawInputBufferNotAvailable < maxBufferNotAvailable )
						try { java.lang.Thread.sleep( 10 ); } catch (java.lang.InterruptedException ex) { }
						continue;
					}
					break;
				} while ( sawInputBufferNotAvailable < maxBufferNotAvailable && !sawInputEOS );
			}
			// Output step: at most one buffer is dequeued and released per call.
			if( !sawOutputEOS ) {
				do {
					int outputBufferId = decoder.dequeueOutputBuffer( bufferInfo, timeOutUs );
					if ( outputBufferId >= 0 ) {
						sawOutputBufferNotAvailable = 0;
						// A null frame or an empty buffer, such as one carrying only the end flag,
						// is released without copying.
						if ( frame != null && bufferInfo.size > 0 ) {
							ByteBuffer outputBuffer = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )?  decoder.getOutputBuffer(outputBufferId) : decoderOutputBuffers[outputBufferId];
							((Buffer) outputBuffer).position(bufferInfo.offset);
							((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
							if (transformYUVToRGB) {
								// Only the valid region set above, bufferInfo.size bytes, is
								// copied, then converted into width × height RGBA pixels in frame.
								if (yuvFrame == null || yuvFrame.length < bufferInfo.size) yuvFrame = new byte[bufferInfo.size];
								outputBuffer.get(yuvFrame, 0, bufferInfo.size);
								if (colorYUV == MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar) {
									if (swapUVInternal) YUV2Bitmap.convertYVU420Planar2Bitmap(yuvFrame, width, height, stride, sliceHeight, frame);
									else YUV2Bitmap.convertYUV420Planar2Bitmap(yuvFrame, width, height, stride, sliceHeight, frame);
								} else {
									if (swapUVInternal) YUV2Bitmap.convertYVU2Bitmap(yuvFrame, width, height, stride, sliceHeight, frame);
									else YUV2Bitmap.convertYUV2Bitmap(yuvFrame, width, height, stride, sliceHeight, frame);
								}
							}
							else outputBuffer.get(frame, 0, Math.min(frame.length, bufferInfo.size));
						}
						// While draining with a null frame, the first buffer that comes out ends
						// the output; otherwise only the END_OF_STREAM flag does.
						if ( frame == null || ( bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) sawOutputEOS = true;
						// Released without rendering, as the codec was configured with no surface.
						decoder.releaseOutputBuffer(outputBufferId, false);
						break;
					}
					if ( outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER ) {
						if ( ++sawOutputBufferNotAvailable < maxBufferNotAvailable )
						try { java.lang.Thread.sleep( 10 ); } catch (java.lang.InterruptedException ex) { }
						continue;
					}
					else
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
						{ decoderOutputBuffers = decoder.getOutputBuffers(); sawOutputBufferNotAvailable = 0; }
					else
					if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						outputFormatChanged(decoder.getOutputFormat());
						sawOutputBufferNotAvailable = 0;
					}
					else break;
					// a changed format or buffers are followed by the frame itself
					continue;
				} while ( sawOutputBufferNotAvailable < maxBufferNotAvailable && !sawOutputEOS );
				// Also true when no frame came out within the retries; frame then keeps its
				// earlier content.
				return true;
			}
		}
		catch ( Exception|Error ex ) { if (log) { android.util.Log.i(TAG, "Unexpected exception. ( VideoDecoder.decode() ) " + ex.toString()); } }
		// Reached after an exception or once output has already ended; marking both sides ended
		// makes later calls return false as well.
		this.sawInputEOS = true;
		this.sawOutputEOS = true;
		return false;
	}

	/* Takes stride, slice height and the planar or semi-planar layout from the decoder's format. */
	private void outputFormatChanged(MediaFormat format) {
		// A positive stride key is preferred, with the width key as a fallback; the slice height
		// follows the same rule with the height key. Keys that are missing or 0 leave the earlier
		// value.
		if (format.containsKey(MediaFormat.KEY_STRIDE) && format.getInteger(MediaFormat.KEY_STRIDE) > 0) {
			stride = format.getInteger(MediaFormat.KEY_STRIDE);
		} else if (format.containsKey(MediaFormat.KEY_WIDTH) && format.getInteger(MediaFormat.KEY_WIDTH) > 0) {
			stride = format.getInteger(MediaFormat.KEY_WIDTH);
		}
		if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) > 0) {
			sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
		} else if (format.containsKey(MediaFormat.KEY_HEIGHT) && format.getInteger(MediaFormat.KEY_HEIGHT) > 0) {
			sliceHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
		}
		if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
			// Colour formats not listed leave the earlier layout, so conversion goes on with it.
			switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
				case CodecCapabilities.COLOR_FormatYUV420Planar:
				case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					colorYUV = MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.Planar;
					break;
				case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfoSupplement.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
					colorYUV = MediaCodecInfoSupplement.CodecCapabilities.ColorYUV.SemiPlanar;
					break;
				default:
					break;
			}
		}
		if (onOutputFormatChangedListener != null) onOutputFormatChangedListener.onOutputFormatChanged();
	}

	/* Time of the last decoded frame */
	public long getTimeUs() { return bufferInfo.presentationTimeUs; }
	public boolean isInputEOS() { return sawInputEOS; }
	public MediaCodecInfoSupplement.CodecCapabilities.ColorYUV getColorYUV() { return colorYUV; }
	public boolean getSwapUVInternal() { return swapUVInternal; }
	public int getStride() { return stride; }
	public int getSliceHeight() { return sliceHeight; }
	/**
	 * When off, decode hands out raw YUV, and the caller reads its layout through getColorYUV,
	 * getStride and getSliceHeight.
	 */
	public void setTransformYUVToRGB(boolean transformYUVToRGB) { this.transformYUVToRGB = transformYUVToRGB; }

	/**
	 * Afterwards decoder is null, so decode returns false and a second stop does nothing; errors
	 * from the codec are ignored.
	 */
	public boolean stop() {
		if ( decoder != null ) {
			try { decoder.stop(); decoder.release(); decoder = null; }
			catch (Exception|Error ex)  { }
		}
		return true;
	}
}
