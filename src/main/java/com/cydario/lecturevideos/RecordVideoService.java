/*
 * Records a video from frames that a client writes into shared memory, together with microphone
 * audio, inside a bound service that can run in the foreground. Clients send numbered messages
 * through a Messenger to one handler, which keeps all recording state and handles the messages one
 * at a time on a single looper. The expected order is setup, bind shared memory, start recording,
 * repeated frame updates and then stop. Once started, the handler posts an encode message to
 * itself every 10 ms and encodes the latest frame whenever one is due at the configured rate.
 * Status changes are broadcast to two fixed receivers, and a notification, updated under
 * updateLock, shows whether recording is running, has failed or is falling behind.
 */
package com.cydario.lecturevideos;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.support.v4.content.ContextCompat;
import android.view.animation.AnimationUtils;

import java.io.File;

/**
 * onCreate prepares the notification state and reports sleeping, onBind hands out the messenger,
 * onStartCommand only refreshes the notification, and onDestroy reports unavailable and queues a
 * stop for the handler.
 */
public class RecordVideoService extends Service {

    // log tag
    private final static String TAG = "LectureVideos";

    // debug logging flag, must be false in release versions
    private final static boolean LOG = false;

    /**
     * Flattened component names in the form ComponentName.unflattenFromString accepts;
     * statusChanged sends every status broadcast explicitly to both, each inside its own try so
     * that a failure for one does not skip the other.
     */
    public final static String COMPONENT_STATUS_CHANGED_LECTURENOTES = "com.cydario.lecturenotes/com.cydario.lecturenotes.VideoStatusReceiver";
    public final static String COMPONENT_STATUS_CHANGED_LECTURENOTESTRIAL = "com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.VideoStatusReceiver";

    private final static String ACTION_STATUS_CHANGED = "com.cydario.lecturevideos.action.STATUS_CHANGED";

    /**
     * Values sent in EXTRA_STATUS; STATUS_UNAVAILABLE is only sent from onDestroy, and
     * recordVideoStatus also picks the notification title.
     */
    private final static int STATUS_SLEEPING = 0;
    private final static int STATUS_RECORDING = 1;
    private final static int STATUS_UNAVAILABLE = -1;

    /**
     * One channel and one notification ID are used by both startForeground and notify, so each
     * update replaces the same notification instead of adding another.
     */
    private final static String CHANNEL_ID = "com.cydario.lecturevideos.CHANNEL";
    private final static int NOTIFICATION_ID = 2340;

    // Messages recognized by RecordVideoService
    //
    // Setup MessageId: 1 (Activity -> Service)
    // Setup parameters: recording parameters encapsulated in a Bundle
    private final static int MESSAGE_SETUP = 1;
    // Bind video ashared memory MessageId: 2 (Activity -> Service)
    // Setup parameters: SharedMemory or file descriptor encapsulated in a Bundle
    private final static int MESSAGE_BIND_ASHMEM = 2;
    // Unbind video ashared memory MessageId: 3 (Activity -> Service)
    // Setup parameters: none
    private final static int MESSAGE_UNBIND_ASHMEM = 3;
    // Video frame update MessageId: 4 (Activity -> Service)
    // Message parameters: none (bind ashared memory must have been already done)
    private final static int MESSAGE_VIDEO_FRAME = 4;
    // Start recording MessageId: 5 (Activity -> Service)
    // Message parameters: none (current status should be STATUS_SLEEPING and setup performed)
    private final static int MESSAGE_START_RECORDING = 5;
    // Encode frames MessageId: 6 (Self)
    // Message parameters: none (only sent by start recording and by itself)
    private final static int MESSAGE_ENCODE = 6;
    // Stop recording MessageId: 7 (Activity -> Service)
    // Message parameters: none (current status should be STATUS_RECORDING)
    private final static int MESSAGE_STOP_RECORDING = 7;

    /**
     * Bundle keys read by MESSAGE_SETUP, apart from the shared memory and file descriptor keys
     * that MESSAGE_BIND_ASHMEM reads and EXTRA_STATUS, which goes out in broadcasts; when an
     * output has both a URI and a file name, the URI is opened.
     */
    private final static String EXTRA_VIDEO_URI = "VIDEO_URI";
    private final static String EXTRA_VIDEO_FILENAME = "VIDEO_FILENAME";
    private final static String EXTRA_VIDEO_SKIP_ENCODERS = "VIDEO_SKIP_ENCODERS";
    private final static String EXTRA_VIDEO_WIDTH = "VIDEO_WIDTH";
    private final static String EXTRA_VIDEO_HEIGHT = "VIDEO_HEIGHT";
    private final static String EXTRA_VIDEO_FRAME_RATE = "VIDEO_FRAME_RATE";
    private final static String EXTRA_VIDEO_KEYI_FRAME_INTERVAL = "VIDEO_KEYI_FRAME_INTERVAL";
    private final static String EXTRA_VIDEO_BIT_RATE = "VIDEO_BIT_RATE";
    private final static String EXTRA_VIDEO_SWAP_UV = "VIDEO_SWAP_UV";
    private final static String EXTRA_FRAMESIZE_URI = "FRAMESIZE_URI";
    private final static String EXTRA_FRAMESIZE_FILENAME = "FRAMESIZE_FILENAME";
    private final static String EXTRA_AUDIO_URI = "AUDIO_URI";
    private final static String EXTRA_AUDIO_FILENAME = "AUDIO_FILENAME";
    private final static String EXTRA_AUDIO_SAMPLING_RATE = "AUDIO_SAMPLING_RATE";
    private final static String EXTRA_AUDIO_BIT_RATE = "AUDIO_BIT_RATE";
    private final static String EXTRA_RECORDING_WAITING_TIME = "RECORDING_WAITING_TIME";
    private final static String EXTRA_FILENAME = "FILENAME";
    private final static String EXTRA_SHARED_MEMORY = "SHARED_MEMORY";
    private final static String EXTRA_FILE_DESCRIPTOR = "FILE_DESCRIPTOR";
    private final static String EXTRA_STATUS = "STATUS";

    /**
     * Defaults that a field keeps until setup changes it; MESSAGE_STOP_RECORDING restores them
     * after a recording.
     */
    private final static int defaultVideoFrameRate = 5;
    private final static int defaultVideoKeyIFrameInterval = 15;
    private final static int defaultVideoBitRate = 3000000;

    private final static int defaultAudioSamplingRate = 44100;
    private final static int defaultAudioBitRate = 196608;

    /**
     * Appended to the EXTRA_FILENAME base name, so the base name "lecture" gives "lecture.h264",
     * "lecture.fs" and "lecture.3gp".
     */
    private final static String videoExtension = ".h264";
    private final static String frameSizeExtension = ".fs";
    private final static String audioExtension = ".3gp";

    /**
     * Milliseconds without a new frame before the encode loop stops recording by itself (120000 ms
     * is two minutes); a value of 0 turns the automatic stop off.
     */
    private final static int defaultRecordingWaitingTime = 120000;

    /**
     * The handler is built during field initialisation, so it takes the looper of the thread that
     * constructs the service; onBind hands this messenger's binder to clients.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Read by updateNotification: when true the service runs in the foreground with a
     * notification, and when false it leaves the foreground.
     */
    private boolean recordVideo = false;

    /**
     * Both flags go back to true each time recordVideo is set, so a failure or slow-encoding
     * warning stays visible until the next start or stop.
     */
    private boolean hasRecordAudioPermissionAndMicrophoneAvailable = true;
    private boolean encodingFastEnough = true;

    private NotificationManager notificationManager = null;
    private boolean isForeground = false;
    /**
     * Built once in onCreate; when it is null the notification has no tap action.
     */
    private PendingIntent pendingLaunchIntent = null;

    /**
     * Held around every updateNotification call and around the writes to the notification flags
     * that happen through the synchronized setters.
     */
    private final Object updateLock = new Object();

    /**
     * Probes the microphone by opening a mono 44100 Hz recorder whose buffer size equals the
     * sample rate, checking that it starts out stopped, then that it reaches the recording state
     * after startRecording, and then stopping it; either failed check makes the result false.
     */
    private static boolean isMicrophoneAvailable() {
        boolean microphoneAvailable  = true;
        AudioRecord audioRecord = null;

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    defaultAudioSamplingRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_DEFAULT, defaultAudioSamplingRate);
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                microphoneAvailable = false;
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                microphoneAvailable = false;
            audioRecord.stop();
        } catch (Exception | Error exc) {
            // keep the result determined so far
        } finally {
            // Release runs in finally so the recorder is freed however the probe ends, and a
            // release failure does not change the result.
            if (audioRecord != null) {
                try {
                    audioRecord.release();
                } catch (Exception | Error exc) {
                    // ignore release error
                }
            }
        }

        return microphoneAvailable;
    }

    /**
     * While recording, builds an ongoing notification whose title depends on recordVideoStatus; a
     * lost microphone or missing permission takes precedence over slow encoding, which takes
     * precedence over the normal text. The first call makes the service a foreground service,
     * later calls post again under the same ID, and when recording is off it leaves the foreground
     * and removes the notification. Every caller in this class reaches it while holding
     * updateLock.
     */
    private void updateNotification() {
        // Example: with no audio permission, MESSAGE_START_RECORDING sets recordVideo true and the
        // audio flag false but leaves the status sleeping, so this shows the app name title with
        // the failure text and error icon.
        if (recordVideo) {
            final Notification.Builder builder = new Notification.Builder(this).setContentTitle(
                    getString(recordVideoStatus == STATUS_RECORDING ? R.string.notification_title : R.string.lecturevideos_name))
                    .setOngoing(true);
            if (hasRecordAudioPermissionAndMicrophoneAvailable) {
                if (encodingFastEnough) {
                    builder.setSmallIcon(R.drawable.ic_menu_videocamera_dark).setContentText(
                            getString(R.string.notification_recording_active));
                } else {
                    builder.setSmallIcon(R.drawable.ic_menu_error_dark).setContentText(
                            getString(R.string.notification_encoding_too_slow)).setStyle(new Notification.BigTextStyle().
                            bigText(getString(R.string.notification_encoding_too_slow_long)));
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_menu_error_dark).setContentText(
                        getString(R.string.notification_recording_failed));
            }
            if (pendingLaunchIntent != null)
                builder.setContentIntent(pendingLaunchIntent);
            // Channels exist from API 26; creating an existing channel ID again is accepted by
            // Android, so it runs on every update before the channel is set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notification_silent), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(CHANNEL_ID);
            }
            // isForeground becomes true even when startForeground throws, so later updates go to
            // notify instead of trying again.
            if (!isForeground) {
                try {
                    // From API 30 the microphone foreground service type is passed, which Android
                    // requires for microphone access from a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    else
                        startForeground(NOTIFICATION_ID, builder.build());
                } catch (Exception | Error err) {
                }
                isForeground = true;
            } else {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        } else {
            if (isForeground) {
                try {
                    // Passing true also removes the notification.
                    stopForeground(true);
                } catch (Exception | Error err) {
                }
                isForeground = false;
            }
        }
    }

    /**
     * Used by onStartCommand, which runs on the main thread and so needs the lock like the other
     * callers.
     */
    private void updateNotificationSynchronized() {
        synchronized (updateLock) {
            updateNotification();
        }
    }

    /**
     * Resets both fault flags together with recordVideo, so each start and stop begins from the
     * normal notification; MESSAGE_START_RECORDING depends on this when it sets recordVideo true
     * before marking audio as unavailable.
     */
    private void setRecordVideoSynchronized(final boolean status) {
        synchronized (updateLock) {
            recordVideo = status;
            hasRecordAudioPermissionAndMicrophoneAvailable = true;
            encodingFastEnough = true;
            updateNotification();
        }
    }

    /**
     * Redraws the notification at once so that the audio failure text replaces the normal one.
     */
    private void setHasRecordAudioPermissionAndMicrophoneAvailableSynchronized(final boolean status) {
        synchronized (updateLock) {
            hasRecordAudioPermissionAndMicrophoneAvailable = status;
            updateNotification();
        }
    }

    /**
     * Only the encode loop clears this flag, and only setRecordVideoSynchronized sets it back to
     * true.
     */
    private void setEncodingFastEnoughSynchronized(final boolean status) {
        synchronized (updateLock) {
            encodingFastEnough = status;
            updateNotification();
        }
    }

    /**
     * A static nested class that reaches the service only through its field; every field below is
     * read and written only inside handleMessage, so it needs no lock.
     */
    private static class IncomingHandler extends Handler {
        private final RecordVideoService recordVideoService;

        /**
         * Both encoders are non-null only while encoding is true; stop and a failed start set them
         * back to null.
         */
        private VideoEncoder videoEncoder = null;
        private AudioEncoder audioEncoder = null;
        private boolean encoding = false;

        /**
         * Setup values that stay after a failed start, so the start can be retried without sending
         * setup again; only a stop of a running recording resets them.
         */
        private String videoFilename = null;
        private Uri videoUri = null;
        private int videoSkipEncoders = 0;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int videoFrameRate = defaultVideoFrameRate;
        private int videoKeyIFrameInterval = defaultVideoKeyIFrameInterval;
        private int videoBitRate = defaultVideoBitRate;
        private boolean videoSwapUV = true;
        private String frameSizeFilename = null;
        private Uri frameSizeUri = null;
        private String audioFilename = null;
        private Uri audioUri = null;
        private int audioSamplingRate = defaultAudioSamplingRate;
        private int audioBitRate = defaultAudioBitRate;
        private int recordingWaitingTime = defaultRecordingWaitingTime;

        /**
         * The latest frame, videoWidth * videoHeight * 4 bytes, for example 1280 * 720 * 4 =
         * 3,686,400 bytes; the encoder always receives this array as it was last filled.
         */
        private byte[] bitmap = null;

        /**
         * Times from AnimationUtils.currentAnimationTimeMillis in milliseconds; nextFrameTimeStamp
         * 0 means no frame has been encoded yet, and frameSentTimeStamp is when the last frame
         * message arrived.
         */
        private long startTimeStamp = 0;
        private int numberOfFrames = 0;
        private long nextFrameTimeStamp = 0;
        private long frameSentTimeStamp = 0;

        /**
         * True only after AShMem.bind reported success, so AShMem.unbind runs only for a binding
         * that is still held.
         */
        private boolean videoAShMemBound = false;
        private RandomAccessContent videoRandomAccessContent = null;
        private RandomAccessContent frameSizeRandomAccessContent = null;
        private RandomAccessContent audioRandomAccessContent = null;

        public IncomingHandler(final RecordVideoService recordVideoService) {
            // Takes the looper of the constructing thread, so every message, including the
            // handler's own encode messages, is handled on that thread.
            super(Looper.myLooper());
            this.recordVideoService = recordVideoService;
        }

        /**
         * Bundle.getParcelable(String) is deprecated from API 33; the suppression covers its two
         * uses here.
         */
        @SuppressWarnings("deprecation") /* getParcelable */
        @Override
        public void handleMessage(Message msg) {
            // Any exception or error ends the current message quietly and leaves the fields as
            // they were at that point; the looper keeps running and handles later messages.
            try {
                switch (msg.what) {
                    // An earlier binding is released first, and the flag stays false until the new
                    // bind succeeds, so a failed or empty bind leaves frame messages ignored.
                    case MESSAGE_BIND_ASHMEM: {
                        if (videoAShMemBound)
                            AShMem.unbind();
                        videoAShMemBound = false;
                        final Bundle bundle = msg.getData();
                        if (bundle != null) {
                            // SharedMemory is used only from API 29; when it is present on those
                            // versions the file descriptor key is never looked at, and on older
                            // versions only the file descriptor is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bundle.containsKey(EXTRA_SHARED_MEMORY)) {
                                final SharedMemory sharedMemory = bundle.getParcelable(EXTRA_SHARED_MEMORY);
                                if (sharedMemory != null)
                                    videoAShMemBound = AShMem.bind(sharedMemory);
                            } else if (bundle.containsKey(EXTRA_FILE_DESCRIPTOR)) {
                                final ParcelFileDescriptor parcelFileDescriptor = bundle.getParcelable(EXTRA_FILE_DESCRIPTOR);
                                if (parcelFileDescriptor != null)
                                    videoAShMemBound = AShMem.bind(parcelFileDescriptor);
                            }
                        }
                        break;
                    }
                    case MESSAGE_UNBIND_ASHMEM: {
                        if (videoAShMemBound)
                            AShMem.unbind();
                        videoAShMemBound = false;
                        break;
                    }
                    // Changes only the fields whose keys are present and ignores any other key.
                    // keySet order is not defined, so a caller who sends both EXTRA_FILENAME and a
                    // specific file name cannot tell which one wins.
                    case MESSAGE_SETUP: {
                        final Bundle bundle = msg.getData();
                        if (bundle != null) {
                            for (String key : bundle.keySet()) {
                                if (key.equals(EXTRA_FILENAME)) {
                                    final String filename = bundle.getString(key);
                                    videoFilename = filename + videoExtension;
                                    frameSizeFilename = filename + frameSizeExtension;
                                    audioFilename = filename + audioExtension;
                                } else if (key.equals(EXTRA_VIDEO_FILENAME)) {
                                    videoFilename = bundle.getString(key);
                                } else if (key.equals(EXTRA_VIDEO_URI)) {
                                    // A key with a null string makes Uri.parse throw, which ends
                                    // the loop through the outer catch and leaves the keys still
                                    // to come unapplied.
                                    videoUri = Uri.parse(bundle.getString(EXTRA_VIDEO_URI));
                                } else if (key.equals(EXTRA_VIDEO_SKIP_ENCODERS)) {
                                    videoSkipEncoders = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_WIDTH)) {
                                    videoWidth = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_HEIGHT)) {
                                    videoHeight = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_FRAME_RATE)) {
                                    videoFrameRate = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_KEYI_FRAME_INTERVAL)) {
                                    videoKeyIFrameInterval = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_BIT_RATE)) {
                                    videoBitRate = bundle.getInt(key);
                                } else if (key.equals(EXTRA_VIDEO_SWAP_UV)) {
                                    videoSwapUV = bundle.getBoolean(key);
                                } else if (key.equals(EXTRA_FRAMESIZE_FILENAME)) {
                                    frameSizeFilename = bundle.getString(key);
                                } else if (key.equals(EXTRA_FRAMESIZE_URI)) {
                                    frameSizeUri = Uri.parse(bundle.getString(EXTRA_FRAMESIZE_URI));
                                } else if (key.equals(EXTRA_AUDIO_FILENAME)) {
                                    audioFilename = bundle.getString(key);
                                } else if (key.equals(EXTRA_AUDIO_URI)) {
                                    audioUri = Uri.parse(bundle.getString(EXTRA_AUDIO_URI));
                                } else if (key.equals(EXTRA_AUDIO_SAMPLING_RATE)) {
                                    audioSamplingRate = bundle.getInt(key);
                                } else if (key.equals(EXTRA_AUDIO_BIT_RATE)) {
                                    audioBitRate = bundle.getInt(key);
                                } else if (key.equals(EXTRA_RECORDING_WAITING_TIME)) {
                                    recordingWaitingTime = bundle.getInt(key);
                                }
                            }
                        }
                        break;
                    }
                    // When encoding, first encodes the frames that are due, then stops the
                    // encoders and closes the outputs and resets every setup value, so the next
                    // recording needs a new setup message. setRecordVideoSynchronized(false) runs
                    // even when nothing was encoding, which also clears a failure notification.
                    case MESSAGE_STOP_RECORDING: {
                        if (encoding) {
                            final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                            if (currentAnimationTimeMillis >= nextFrameTimeStamp) {
                                // Example: at 5 fps with the next frame due 400 ms ago,
                                // framesSkipped = 5 * 400 / 1000 = 2, so 3 frames are written; the
                                // cap of two seconds of frames (10 at 5 fps) limits how long a
                                // stop can take.
                                int framesSkipped = nextFrameTimeStamp == 0 ? 0 :
                                        videoFrameRate * (int) (AnimationUtils.currentAnimationTimeMillis() - nextFrameTimeStamp) / 1000;
                                int count = framesSkipped + 1;
                                if (count > videoFrameRate * 2)
                                    count = videoFrameRate * 2;
                                for (int i = 0; i < count; ++i) {
                                    videoEncoder.encode(bitmap);
                                    ++numberOfFrames;
                                }
                                // Deriving the next due time from the start time and the frame
                                // count keeps the timing from drifting: a start at 10000 with 7
                                // frames at 5 fps gives 10000 + 1400 = 11400.
                                nextFrameTimeStamp = startTimeStamp + (1000L * numberOfFrames) / videoFrameRate;
                            }
                            encoding = false;
                            // The shared memory is released first so that no later frame copy uses
                            // it, then each encoder is stopped before its output is closed.
                            if (videoAShMemBound)
                                AShMem.unbind();
                            videoAShMemBound = false;
                            if (audioEncoder != null)
                                audioEncoder.stop();
                            audioEncoder = null;
                            if (audioRandomAccessContent != null)
                                audioRandomAccessContent.close();
                            audioRandomAccessContent = null;
                            if (videoEncoder != null)
                                videoEncoder.stop();
                            videoEncoder = null;
                            if (videoRandomAccessContent != null)
                                videoRandomAccessContent.close();
                            videoRandomAccessContent = null;
                            if (frameSizeRandomAccessContent != null)
                                frameSizeRandomAccessContent.close();
                            frameSizeRandomAccessContent = null;
                            videoFilename = null;
                            videoUri = null;
                            videoSkipEncoders = 0;
                            videoWidth = 0;
                            videoHeight = 0;
                            videoFrameRate = defaultVideoFrameRate;
                            videoKeyIFrameInterval = defaultVideoKeyIFrameInterval;
                            videoBitRate = defaultVideoBitRate;
                            videoSwapUV = true;
                            frameSizeFilename = null;
                            frameSizeUri = null;
                            audioFilename = null;
                            audioUri = null;
                            audioSamplingRate = defaultAudioSamplingRate;
                            audioBitRate = defaultAudioBitRate;
                            recordingWaitingTime = defaultRecordingWaitingTime;
                            bitmap = null;
                            startTimeStamp = 0;
                            numberOfFrames = 0;
                            nextFrameTimeStamp = 0;
                            frameSentTimeStamp = 0;
                            // Broadcast before the notification is removed; after onDestroy this
                            // only updates recordVideoStatus, because status updates are switched
                            // off.
                            recordVideoService.statusChanged(STATUS_SLEEPING);
                        }
                        recordVideoService.setRecordVideoSynchronized(false);
                        break;
                    }
                    // Frames are copied only when shared memory is bound and setup has given a
                    // size, so setup has to come first; the buffer is reallocated only when width
                    // * height * 4 changes.
                    case MESSAGE_VIDEO_FRAME: {
                        if (videoAShMemBound && videoWidth > 0 && videoHeight > 0) {
                            if (bitmap == null || bitmap.length != videoWidth * videoHeight * 4)
                                bitmap = new byte[videoWidth * videoHeight * 4];
                            AShMem.copyAShMem2Bitmap(bitmap, bitmap.length);
                            // Refreshes the idle timer that the encode loop compares with
                            // recordingWaitingTime.
                            frameSentTimeStamp = AnimationUtils.currentAnimationTimeMillis();
                        }
                        break;
                    }
                    // Needs the audio permission and a successful microphone probe; otherwise only
                    // the audio failure notification appears and the status stays sleeping.
                    case MESSAGE_START_RECORDING: {
                        if (ContextCompat.checkSelfPermission(recordVideoService, Manifest.permission.RECORD_AUDIO) ==
                                        PackageManager.PERMISSION_GRANTED && isMicrophoneAvailable()) {
                            // Needs an output for video, frame sizes and audio, a positive size
                            // and no recording already running; a bound shared memory is not
                            // required, because frames are only read when one is present.
                            if ((videoUri != null || videoFilename != null) && videoWidth > 0 && videoHeight > 0 &&
                                    (frameSizeUri != null || frameSizeFilename != null) &&
                                    (audioUri != null || audioFilename != null) && !encoding) {
                                // Recording is reported and the notification shown before the
                                // outputs are opened; the failure path further down reverses both.
                                recordVideoService.statusChanged(STATUS_RECORDING);
                                recordVideoService.setRecordVideoSynchronized(true);
                                // An output that fails to open leaves encoding off, so the cleanup below closes
                                // those already opened and reports sleeping again.
                                try {
                                    // For each output a URI is preferred; with a file path, an
                                    // existing file is deleted before opening, so the output
                                    // starts as a newly created file.
                                    if (videoUri != null) {
                                        videoRandomAccessContent = new RandomAccessContent(recordVideoService, videoUri, "rw");
                                    } else if (videoFilename != null) {
                                        final File videoFile = new File(videoFilename);
                                        if (videoFile.exists())
                                            //noinspection ResultOfMethodCallIgnored
                                            videoFile.delete();
                                        videoRandomAccessContent = new RandomAccessContent(videoFile, "rw");
                                    }
                                    if (frameSizeUri != null) {
                                        frameSizeRandomAccessContent = new RandomAccessContent(recordVideoService, frameSizeUri, "rw");
                                    } else if (frameSizeFilename != null) {
                                        final File frameSizeFile = new File(frameSizeFilename);
                                        if (frameSizeFile.exists())
                                            //noinspection ResultOfMethodCallIgnored
                                            frameSizeFile.delete();
                                        frameSizeRandomAccessContent = new RandomAccessContent(frameSizeFile, "rw");
                                    }
                                    if (audioUri != null) {
                                        audioRandomAccessContent = new RandomAccessContent(recordVideoService, audioUri, "rw");
                                    } else if (audioFilename != null) {
                                        final File audioFile = new File(audioFilename);
                                        if (audioFile.exists())
                                            //noinspection ResultOfMethodCallIgnored
                                            audioFile.delete();
                                        audioRandomAccessContent = new RandomAccessContent(audioFile, "rw");
                                    }
                                } catch (Exception | Error exc) {
                                }
                                // Encoders are created only when all three outputs opened; the
                                // video encoder starts first, the audio encoder is created only
                                // after that succeeds, and whichever fails causes the encoders
                                // built so far to be stopped.
                                if (videoRandomAccessContent != null && frameSizeRandomAccessContent != null && audioRandomAccessContent != null) {
                                    videoEncoder = new VideoEncoder(videoRandomAccessContent, videoSkipEncoders,
                                            videoWidth, videoHeight, videoFrameRate, videoKeyIFrameInterval, videoBitRate, videoSwapUV,
                                            frameSizeRandomAccessContent);
                                    if (videoEncoder.start()) {
                                        audioEncoder = new AudioEncoder(audioRandomAccessContent, audioSamplingRate, audioBitRate);
                                        if (audioEncoder.start()) {
                                            // The clock starts only once both encoders run, and
                                            // nextFrameTimeStamp 0 makes the first encode pass
                                            // write exactly one frame.
                                            startTimeStamp = AnimationUtils.currentAnimationTimeMillis();
                                            numberOfFrames = 0;
                                            nextFrameTimeStamp = 0;
                                            encoding = true;
                                        } else {
                                            audioEncoder.stop();
                                            audioEncoder = null;
                                            videoEncoder.stop();
                                            videoEncoder = null;
                                        }
                                    } else {
                                        videoEncoder.stop();
                                        videoEncoder = null;
                                    }
                                }
                            }
                            // Whenever no recording is running after the attempt, the outputs that
                            // did open are closed, sleeping is reported and the notification is
                            // removed; the break stops the fall-through into the encode loop.
                            if (!encoding) {
                                startTimeStamp = 0;
                                numberOfFrames = 0;
                                nextFrameTimeStamp = 0;
                                if (audioRandomAccessContent != null)
                                    audioRandomAccessContent.close();
                                audioRandomAccessContent = null;
                                if (videoRandomAccessContent != null)
                                    videoRandomAccessContent.close();
                                videoRandomAccessContent = null;
                                if (frameSizeRandomAccessContent != null)
                                    frameSizeRandomAccessContent.close();
                                frameSizeRandomAccessContent = null;
                                recordVideoService.statusChanged(STATUS_SLEEPING);
                                recordVideoService.setRecordVideoSynchronized(false);
                                break;
                            }
                        } else {
                            // Order matters: setting recordVideo true resets the audio flag, so it
                            // must come before the flag is cleared, or the failure would not show.
                            recordVideoService.setRecordVideoSynchronized(true);
                            recordVideoService.setHasRecordAudioPermissionAndMicrophoneAvailableSynchronized(false);
                            break;
                        }
                    }
                    // recording started: fall through to encode the first frame
                    case MESSAGE_ENCODE: {
                        // Runs once straight after a successful start and then again on each
                        // self-posted message, and stops once encoding is false, so a queued
                        // encode message that runs after a stop does nothing.
                        if (encoding) {
                            final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                            if (currentAnimationTimeMillis >= nextFrameTimeStamp) {
                                // Example at 5 fps: 1000 ms late gives 5 missed frames, halved to
                                // 2, so 3 are written; 2000 ms late gives 10, which reaches 2 * 5
                                // and marks encoding as too slow, and half of that, 5, gives 6
                                // writes.
                                int framesSkipped = nextFrameTimeStamp == 0 ? 0 :
                                        videoFrameRate * (int) (AnimationUtils.currentAnimationTimeMillis() - nextFrameTimeStamp) / 1000;
                                if (framesSkipped > 0) {
                                    if (framesSkipped >= videoFrameRate * 2 && recordVideoService.encodingFastEnough)
                                        recordVideoService.setEncodingFastEnoughSynchronized(false);
                                    // catch up on only half of the missed frames
                                    if (framesSkipped > 1)
                                        framesSkipped = framesSkipped / 2;
                                }
                                int count = framesSkipped + 1;
                                for (int i = 0; i < count; ++i) {
                                    videoEncoder.encode(bitmap);
                                    ++numberOfFrames;
                                }
                                // Since the count grows by more than one on a late pass, the next
                                // due time moves ahead, and the lag shrinks over the following
                                // passes.
                                nextFrameTimeStamp = startTimeStamp + (1000L * numberOfFrames) / videoFrameRate;
                            }
                            boolean stop = false;
                            // frameSentTimeStamp is not reset by a start, so a frame sent before
                            // starting counts; with no frame at all, the gap is measured from
                            // clock zero.
                            if (recordingWaitingTime != 0 && ((int) (AnimationUtils.currentAnimationTimeMillis() - frameSentTimeStamp)) >= recordingWaitingTime)
                                stop = true;
                            // Polls every 10 ms, far more often than any usual frame rate, and
                            // encodes only when a frame is due; the automatic stop goes through
                            // the same queue as a client's stop.
                            sendMessageDelayed(Message.obtain(null, stop ? MESSAGE_STOP_RECORDING : MESSAGE_ENCODE), 10);
                        }
                        break;
                    }
                    // Unknown message IDs go to the base Handler.
                    default: {
                        super.handleMessage(msg);
                    }
                }
            } catch (Exception | Error exc) {
            }
        }
    }

    /**
     * Written by statusChanged and read by updateNotification to choose the notification title.
     */
    private int recordVideoStatus = STATUS_SLEEPING;

    /**
     * Cleared in onDestroy after the unavailable broadcast, so that the stop queued there does not
     * then broadcast sleeping.
     */
    private boolean sendStatusUpdates = true;

    /**
     * Stores the status before broadcasting, so the stored status changes even while broadcasts
     * are switched off.
     */
    private void statusChanged(final int status) {
        recordVideoStatus = status;
        if (sendStatusUpdates) {
            try {
                final Intent intent = new Intent(ACTION_STATUS_CHANGED).setComponent(ComponentName.unflattenFromString(
                        COMPONENT_STATUS_CHANGED_LECTURENOTES)).putExtra(EXTRA_STATUS, status);
                sendBroadcast(intent);
            } catch (Exception | Error exc) {
            }
            try {
                final Intent intent = new Intent(ACTION_STATUS_CHANGED).setComponent(ComponentName.unflattenFromString(
                        COMPONENT_STATUS_CHANGED_LECTURENOTESTRIAL)).putExtra(EXTRA_STATUS, status);
                sendBroadcast(intent);
            } catch (Exception | Error exc) {
            }
        }
    }

    /**
     * Looks up the launcher activity of the first component and falls back to the second, leaving
     * no tap action when neither resolves; it then resets the notification flags and reports
     * sleeping.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final PackageManager packageManager = getPackageManager();
        try {
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN).setComponent(
                    ComponentName.unflattenFromString(LectureVideos.COMPONENT_LECTURENOTES));
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                final ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_IMMUTABLE exists from API 23 and is added from there on;
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that
                    // already exists.
                    pendingLaunchIntent = PendingIntent.getActivity(this, 0, launchIntent,
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT :
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        final Intent launchIntentTrial = new Intent(Intent.ACTION_MAIN).setComponent(
                                ComponentName.unflattenFromString(LectureVideos.COMPONENT_LECTURENOTESTRIAL));
                        launchIntentTrial.addCategory(Intent.CATEGORY_LAUNCHER);
                        final ResolveInfo resolveInfoTrial = packageManager.resolveActivity(launchIntentTrial, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveInfoTrial != null) {
                            launchIntentTrial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pendingLaunchIntent = PendingIntent.getActivity(this, 0, launchIntentTrial,
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT :
                                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pendingLaunchIntent = null;
                        }
                    }
        } catch (Exception | Error exc) {
            // ignore exception, no pending intent
            pendingLaunchIntent = null;
        }
        // isForeground starts false, so the first update while recording calls startForeground.
        isForeground = false;
        recordVideo = false;
        hasRecordAudioPermissionAndMicrophoneAvailable = true;
        encodingFastEnough = true;
        sendStatusUpdates = true;
        statusChanged(STATUS_SLEEPING);
    }

    /**
     * Reports unavailable first, then switches broadcasts off, then queues a stop so the handler
     * stops the encoders and closes the outputs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        statusChanged(STATUS_UNAVAILABLE);
        sendStatusUpdates = false;
        try {
            messenger.send(Message.obtain(null, MESSAGE_STOP_RECORDING));
        } catch (Exception | Error exc) {
        }
    }

    /**
     * The intent is ignored, and START_STICKY asks Android to restart the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        updateNotificationSynchronized();
        return START_STICKY;
    }

    /**
     * Clients use this binder to send messages to the handler.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return messenger.getBinder();
    }
}
