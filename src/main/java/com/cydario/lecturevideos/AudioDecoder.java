package com.cydario.lecturevideos;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Decodes a single-track AAC file. Each decode call feeds at most one sample and reads at most one
 * output buffer.
 */
public class AudioDecoder {
	private static final String TAG = "LectureVideos";
	private static final boolean log = false;
	private static final String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
	/**
	 * On each side at most 10 attempts are made, each with a 5 ms timeout plus a 10 ms sleep,
	 * roughly 150 ms in all.
	 */
	private static final int maxBufferNotAvailable = 10;
	private static final long timeOutUs = 5000;/* 5 ms */
	private MediaExtractor mediaExtractor = null;
	private MediaCodec decoder = null;
	private ByteBuffer[] decoderInputBuffers = null;
	private ByteBuffer[] decoderOutputBuffers = null;
	private MediaCodec.BufferInfo bufferInfo = null;
	private int sawInputBufferNotAvailable = 0;
	private int sawOutputBufferNotAvailable = 0;
	private boolean sawInputEOS = false;            // Whether all input has been queued to the decoder.
	private boolean sawOutputEOS = false;           // Whether decoder has encountered the end in output.
	private int channelCount = 0;
	private final RandomAccessContent audioRandomAccessContent;
	private final int skipDecoders;/* number of matching decoders to skip, 0 for the default decoder */

	public AudioDecoder (RandomAccessContent audioRandomAccessContent, int skipDecoders) {
		this.audioRandomAccessContent = audioRandomAccessContent;
		this.skipDecoders = skipDecoders;
	}

 	public boolean start() {
		mediaExtractor = new MediaExtractor();
		try {
			mediaExtractor.setDataSource(audioRandomAccessContent.getFD());
			// The file must hold exactly one track, and track 0 is used.
			if (mediaExtractor.getTrackCount() != 1) {
				if (log) { android.util.Log.i(TAG, "Too many tracks for AAC stream to be present: " + String.valueOf(mediaExtractor.getTrackCount())); }
				return false;
			}
			// Use the first and only track.
			MediaFormat format = mediaExtractor.getTrackFormat(0);
			// Check that actually an AAC stream is present.
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (!mime.equals(mimeType)) {
				if (log) { android.util.Log.i(TAG, "Can't decode unexpected MIMETYPE: " + mime + String.valueOf(" (Expected: " + mimeType + ")")); }
				return false;
			}
			mediaExtractor.selectTrack(0);

			decoder = createDecoder( mimeType, skipDecoders );
			// Get the channel count.
			if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
				channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}
			// Provide the MediaFormat, no surface for audio, no crypto, no flag for decoding.
			decoder.configure(format, null, null, 0);
			decoder.start();
			// From API 21 on, buffers are fetched per index; the arrays are used only below 21.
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
		catch ( Exception|Error ex ) { if (log) { android.util.Log.i(TAG, "Unexpected exception. ( AudioDecoder.start() ) " + ex.toString()); } return false; }
	}

	/* Picks a decoder for mime, the default one unless skipDecoders > 0: then decoders with a dot
	 * in their name are counted, the first skipDecoders of them are skipped, the last skipped one
	 * serves as fallback. */
	static MediaCodec createDecoder(String mime, int skipDecoders) throws Exception {
		if( skipDecoders > 0 ) {
			MediaCodecInfo[] info;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				info = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
			}
			else {
				int numberOfCodecs = MediaCodecList.getCodecCount();
				info = new MediaCodecInfo[numberOfCodecs];
				for (int codeC = 0; codeC < info.length; ++codeC) { info[codeC] = MediaCodecList.getCodecInfoAt( codeC ); }
			}
			// Search for the requested decoder.
			MediaCodecInfo selectedCodec = null;
			MediaCodecInfo tempCodec = null;
			int mediaCodecMatch = 0;
			for( int codeC = 0; selectedCodec == null && codeC < info.length; ++codeC ) {
				if( info[codeC].isEncoder() ) { continue; }
				for ( String supportedType: info[codeC].getSupportedTypes() ) {
					if ( !supportedType.equals( mime ) ) { continue; }
					if ( !info[codeC].getName().contains( "." ) ) {
						if ( tempCodec == null ) tempCodec = info[codeC];/* select the first alternative */	
						break;
					}
					if ( ++mediaCodecMatch > skipDecoders ) {
						/* chosen */
						selectedCodec = info[codeC];
						break;
					}
					tempCodec = info[codeC];
					break;
				}
			}
			return MediaCodec.createByCodecName( selectedCodec != null? selectedCodec.getName() : tempCodec.getName() );
		} 
		else {
			return MediaCodec.createDecoderByType( mime );
		}
	}

	/* Feeds one sample to the decoder and reads one decoded buffer into outputBuffer;
	 * a null outputBuffer signals the end of the input. */
	public boolean decode(ByteBuffer outputBuffer) {
		if ( decoder == null ) return false;
		try { 
			if ( !sawInputEOS ) { 
				/* filling input */ 
				do {
					int bufferIndex = decoder.dequeueInputBuffer( timeOutUs );
					if (bufferIndex >= 0) {
						sawInputBufferNotAvailable = 0;
						ByteBuffer inputBuffer = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )? decoder.getInputBuffer(bufferIndex) : decoderInputBuffers[bufferIndex];
						int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0); // Read the sample data.
						long presentationTimeUs = 0;
						// A null outputBuffer or the end of the samples queues an empty buffer
						// flagged as end of stream. The size is set to 0 because readSampleData
						// returns -1 at the end.
						if ( outputBuffer != null && sampleSize >= 0 ) {
							presentationTimeUs = mediaExtractor.getSampleTime();
							mediaExtractor.advance(); // Advance to the next sample data
						}
						else { sawInputEOS = true;  sampleSize = 0; } // Reached the end of the input.
						decoder.queueInputBuffer( bufferIndex, 0, sampleSize, presentationTimeUs,
								sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0 );
						break;
					}
					if ( bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ) {
						// The counter is reset only when a buffer arrives, so it carries over
						// between calls. Once it has reached the limit, each call makes a single
						// attempt without sleeping.
						if ( ++sawInputBufferNotAvailable < maxBufferNotAvailable )
						try { java.lang.Thread.sleep( 10 ); } catch (java.lang.InterruptedException ex) { }
						else if (log) {android.util.Log.i(TAG, "bufferIndex -1,  " + sawInputBufferNotAvailable); }  
						continue;
					}
					break;
				} while ( sawInputBufferNotAvailable < maxBufferNotAvailable && !sawInputEOS );
			}
			if( !sawOutputEOS ) { /* reading output */
				do {
					int outputBufferId = decoder.dequeueOutputBuffer( bufferInfo, timeOutUs );
					if ( outputBufferId >= 0 ) {
						sawOutputBufferNotAvailable = 0;
						// A null outputBuffer or the end-of-stream flag marks the end of the output;
						// an empty buffer leaves outputBuffer empty.
						if ( outputBuffer != null && bufferInfo.size > 0 ) {
							ByteBuffer outputBuffer_ = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )?  decoder.getOutputBuffer(outputBufferId) : decoderOutputBuffers[outputBufferId];
							outputBuffer_.position(bufferInfo.offset);
							outputBuffer_.limit(bufferInfo.offset + bufferInfo.size);
							outputBuffer.clear();
							// outputBuffer needs room for bufferInfo.size bytes. An overflow is
							// caught, both end flags are set and false is returned.
							outputBuffer.put(outputBuffer_);
						}
						else if ( outputBuffer != null ) outputBuffer.clear();
						if ( outputBuffer == null || ( bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) sawOutputEOS = true;
						decoder.releaseOutputBuffer(outputBufferId, false); // Release the buffer at output.
						break;
					}

					if ( outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER ) {
						if ( ++sawOutputBufferNotAvailable < maxBufferNotAvailable )
						try { java.lang.Thread.sleep( 10 ); } catch (java.lang.InterruptedException ex) { }
						else if (log) {android.util.Log.i(TAG, "Read -1, " + sawOutputBufferNotAvailable); } 
						continue;
					}
					else// The codec's output buffers have changed 
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
						{ decoderOutputBuffers = decoder.getOutputBuffers(); sawOutputBufferNotAvailable = 0; }
					else// The output format has changed.
					if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat format = decoder.getOutputFormat();  
						if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
							channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						}
						sawOutputBufferNotAvailable = 0;
					}
					break;
				} while ( sawOutputBufferNotAvailable < maxBufferNotAvailable && !sawOutputEOS );
				// True is returned even when no data was copied. False comes only once the output
				// has ended or after an exception.
				return true;
			}
		}
		catch ( Exception|Error ex ) { if (log) { android.util.Log.i(TAG, "Unexpected exception. ( AudioDecoder.decode() ) " + ex.toString()); } }
		// After an exception no further input or output is attempted.
		this.sawInputEOS = true;
		this.sawOutputEOS = true;
		return false;
	}
	public int getChannelCount() { return channelCount; }
	/**
	 * The time is that of the last dequeued output buffer, in milliseconds and truncated.
	 * bufferInfo exists only after a successful start.
	 */
	public int getTime() { return (int) (bufferInfo.presentationTimeUs/1000); }
	public long getTimeUs() { return bufferInfo.presentationTimeUs; }
	public boolean isInputEOS() { return sawInputEOS; }
	public boolean isOutputEOS() { return sawOutputEOS; }

	public boolean stop() { 
		if ( decoder != null ) {
			try { decoder.stop(); decoder.release(); decoder = null; }
			catch (Exception|Error ex)  { }
		}
		if ( mediaExtractor != null ) {
			try { mediaExtractor.release(); mediaExtractor = null; }
			catch (Exception|Error ex) { }
		}
		return true;
	}
}
