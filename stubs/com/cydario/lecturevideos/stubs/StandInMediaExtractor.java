/*
 * Stand-in for the device's media extractor, not part of the app: Robolectric's ShadowMediaExtractor
 * reads a registered track's bytes but gives every sample the time 0. This shadow gives each
 * sample the time at which its first byte plays at the track's bit rate, and registers a
 * recording's audio file as one AAC track with the file's bytes as its samples.
 */
package com.cydario.lecturevideos.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaExtractor.class)
public class StandInMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track < 0) return -1;
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        int bitRate = getTrackFormat(track).getInteger(MediaFormat.KEY_BIT_RATE);
        return positions[track] * 8000000L / bitRate;
    }

    /** Registers the audio file as an AAC track; the app opens it by descriptor, which is mapped to its path. */
    public static void addAudioFile(File file, int samplingRate, int channels, int bitRate) throws Exception {
        DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> path(fileDescriptor));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, samplingRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        addTrack(DataSource.toDataSource(file.getCanonicalPath()), format, Files.readAllBytes(file.toPath()));
    }

    private static String path(FileDescriptor fileDescriptor) {
        try {
            int fd = ReflectionHelpers.getField(fileDescriptor, "fd");
            return Paths.get("/proc/self/fd/" + fd).toRealPath().toString();
        } catch (Exception e) {
            return fileDescriptor.toString();
        }
    }
}
