/*
 * Records audio from the microphone as stereo AAC in a 3GPP container, writing to the file
 * descriptor of the given content at the chosen sampling rate and bit rate. start configures and
 * starts a MediaRecorder, stop stops and releases it, and isRunning reports whether a recorder is
 * held.
 */
package com.cydario.lecturevideos;

import android.media.MediaRecorder;

public class AudioEncoder {
	private static final String TAG = "LectureVideos";
	private static final boolean log = false;
	private MediaRecorder mediaRecorder = null;
	private final RandomAccessContent audioRandomAccessContent;
	private final int samplingRate;
	private final int bitRate;

	public AudioEncoder(RandomAccessContent audioRandomAccessContent, int samplingRate, int bitRate) { 
		this.audioRandomAccessContent = audioRandomAccessContent;
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
	}

	/* records stereo AAC audio from the microphone */
	public boolean start() {
		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires this order: source, output format, encoder and its parameters,
		// output file, prepare and then start. Calls out of order throw, and the catch then
		// releases the recorder.
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setAudioChannels(2);
			mediaRecorder.setAudioSamplingRate(samplingRate/*Hz*/);
			mediaRecorder.setAudioEncodingBitRate(bitRate/*bits per second*/);
			// A value of 0 disables the duration and file-size limits, so recording runs until
			// stop.
			mediaRecorder.setMaxDuration(0);
			mediaRecorder.setMaxFileSize(0);
			mediaRecorder.setOutputFile(audioRandomAccessContent.getFD());
			mediaRecorder.prepare(); 
			mediaRecorder.start();
		} catch (Exception|Error ex) { mediaRecorder.release(); mediaRecorder = null; return false; }
		return true;
	}

	public boolean stop() { 
		if ( mediaRecorder != null ) {
			// stop throws when nothing was recorded; the recorder is released all the same
			try { mediaRecorder.stop(); } catch (Exception|Error ex) { }
			try { mediaRecorder.release(); } catch (Exception|Error ex) { }
			mediaRecorder = null;
		}
		return true;
	}

	/**
	 * True from a successful start until stop; a failed start leaves the recorder null.
	 */
	public boolean isRunning() {
		return ( mediaRecorder != null );
	}
}
