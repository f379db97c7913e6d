/*
 * Turns a raw video stream, a frame-size table and an audio file into one MP4 container and
 * returns it to the caller as the activity result. onCreate reads the launch intent's extras into
 * fields. onResume opens the three inputs as RandomAccessContent, builds a VideoAudioMuxer and
 * starts the MultiplexVideoAudio task, which calls multiplex once per frame while a horizontal
 * progress dialog tracks it. When the target is a content URI, the muxer first writes a local file
 * and the task then copies it over. The dialog's cancel and dismiss listeners close the inputs,
 * set RESULT_OK or RESULT_CANCELED and finish, and the running, cancel and error flags are shared
 * between the UI thread and the task.
 */
package com.cydario.lecturevideos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class MultiplexVideoAudioActivity extends Activity {
    private static final String TAG                 = "LectureVideos";
    private static final boolean log                = false;

    /**
     * The extras are read only for an intent with this action and the MP4 MIME type from
     * ContentTools. Any other launch keeps the field defaults, so no input opens and the run ends
     * in the cannot-multiplex result.
     */
    private static final String ACTION_MULTIPLEX_VIDEO_AUDIO = "com.cydario.lecturevideos.action.MULTIPLEX_VIDEO_AUDIO";

    /**
     * Base name of the intermediate file made in the app's external files directory when the
     * output goes to containerUri. It is deleted after a successful copy, and also on a failed or
     * cancelled run.
     */
    private static final String localContainerBaseFilename  = "video.mp4";

    /**
     * Values accepted in the DISPLAY_ORIENTATION extra. Each maps to one ActivityInfo screen
     * orientation in onCreate and onResume. Any other value, including an absent extra, gives
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private static final int DISPLAY_ORIENTATION_UNSPECIFIED        = 0;
    private static final int DISPLAY_ORIENTATION_PORTRAIT           = 1;
    private static final int DISPLAY_ORIENTATION_LANDSCAPE          = 2;
    private static final int DISPLAY_ORIENTATION_REVERSE_PORTRAIT   = 3;
    private static final int DISPLAY_ORIENTATION_REVERSE_LANDSCAPE  = 4;

    private static final String EXTRA_DISPLAY_ORIENTATION       = "DISPLAY_ORIENTATION";

    /**
     * FILENAME is a base path that sets all four file names at once by appending the extensions
     * below. The specific *_FILENAME extras can replace single ones.
     */
    private static final String EXTRA_FILENAME                  = "FILENAME";

    private static final String EXTRA_CONTAINER_FILENAME        = "CONTAINER_FILENAME";
    /**
     * A *_URI extra takes precedence over the matching file name when the inputs are opened in
     * onResume. A container URI also switches the output to a local file followed by a copy.
     */
    private static final String EXTRA_CONTAINER_URI             = "CONTAINER_URI";

    private static final String EXTRA_VIDEO_FILENAME            = "VIDEO_FILENAME";
    private static final String EXTRA_VIDEO_URI                 = "VIDEO_URI";
    private static final String EXTRA_VIDEO_SKIP_ENCODERS       = "VIDEO_SKIP_ENCODERS";
    private static final String EXTRA_VIDEO_WIDTH               = "VIDEO_WIDTH";
    private static final String EXTRA_VIDEO_HEIGHT              = "VIDEO_HEIGHT";
    private static final String EXTRA_VIDEO_FRAME_RATE          = "VIDEO_FRAME_RATE";
    private static final String EXTRA_VIDEO_KEYI_FRAME_INTERVAL = "VIDEO_KEYI_FRAME_INTERVAL";
    private static final String EXTRA_VIDEO_BIT_RATE            = "VIDEO_BIT_RATE";
    private static final String EXTRA_VIDEO_SWAP_UV             = "VIDEO_SWAP_UV";
    private static final String EXTRA_FRAMESIZE_FILENAME        = "FRAMESIZE_FILENAME";
    private static final String EXTRA_FRAMESIZE_URI             = "FRAMESIZE_URI";

    private static final String EXTRA_AUDIO_FILENAME            = "AUDIO_FILENAME";
    private static final String EXTRA_AUDIO_URI                 = "AUDIO_URI";
    private static final String EXTRA_AUDIO_SKIP_ENCODERS       = "AUDIO_SKIP_ENCODERS";
    private static final String EXTRA_AUDIO_LEGACY_ENCODING     = "AUDIO_LEGACY_ENCODING";
    private static final String EXTRA_AUDIO_SAMPLING_RATE       = "AUDIO_SAMPLING_RATE";
    private static final String EXTRA_AUDIO_BIT_RATE            = "AUDIO_BIT_RATE";
    private static final String EXTRA_AUDIO_SKIP_DECODERS       = "AUDIO_SKIP_DECODERS";
    private static final String EXTRA_VIDEO_SKIP_DECODERS       = "VIDEO_SKIP_DECODERS";
    private static final String EXTRA_OFFSET_TIME               = "OFFSET_TIME";

    private static final String containerExtension              = ".mp4";
    private static final String frameSizeExtension              = ".fs";
    private static final String videoExtension                  = ".h264";
    private static final String audioExtension                  = ".3gp";

    private int displayOrientation                  = DISPLAY_ORIENTATION_UNSPECIFIED;

    private String containerFilename                = null;
    private Uri containerUri                        = null;
    /**
     * Set only by the task after the local file has been fully copied to containerUri. For a URI
     * target, the dismiss listener checks this instead of a file.
     */
    private boolean containerWritten                = false;

    private String videoFilename                    = null;
    private Uri videoUri                            = null;
    private int videoSkipEncoders                   = 0;
    private int videoWidth                          = 0;
    private int videoHeight                         = 0;
    /**
     * Defaults used when the extras leave a setting out; width and height stay 0 unless they are
     * given.
     */
    private int videoFrameRate                      = 5;
    private int videoKeyIFrameInterval              = 15;
    private int videoBitRate                        = 3000000;
    private boolean videoSwapUV                     = true;
    private String frameSizeFilename                = null;
    private Uri frameSizeUri                        = null;

    private String audioFilename                    = null;
    private Uri audioUri                            = null;
    private int audioSkipEncoders                   = 0;
    /**
     * True below API 28 and false from API 28 on, unless an AUDIO_LEGACY_ENCODING extra overrides
     * it.
     */
    private boolean audioLegacyEncoding             = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    private int audioSamplingRate                   = 44100;
    private int audioBitRate                        = 192*1024;

    /**
     * Number of frame-size entries. It bounds the task's multiplex loop and sets most of the
     * progress range.
     */
    private int totalNumberOfFrames                 = 0;
    /**
     * Extra progress steps kept for copying the local file to containerUri; it stays 0 when the
     * muxer writes straight to a file.
     */
    private int extraFrames                         = 0;
    private int videoSkipDecoders                   = 0;
    private int audioSkipDecoders                   = 0;
    private int offsetTime                          = 0;

    /**
     * Opened in onResume and closed in three places: by onPause when finishing, by the cancel
     * listener and by the dismiss listener. Each closer sets the field to null, so later closers
     * skip it.
     */
    private RandomAccessContent videoRandomAccessContent = null;
    private RandomAccessContent frameSizeRandomAccessContent = null;
    private RandomAccessContent audioRandomAccessContent = null;
    private VideoAudioMuxer videoAudioMuxer = null;

    /**
     * The progress dialog. A non-null value also marks that onResume has already started a run, so
     * a later onResume returns early.
     */
    private Advancement advancement                 = null;
    private MultiplexVideoAudio multiplexVideoAudio = null;
    /**
     * Written by the background task and read on the UI thread, which waits for it to drop before
     * closing the inputs.
     */
    private boolean multiplexVideoAudioRunning          = false;
    /**
     * Set by the cancel listener and read by the dismiss listener, so a cancelled run reports
     * RESULT_CANCELED.
     */
    private boolean cancelWhileMultiplexVideoAudio      = false;
    /**
     * Set by the task on any failure. onPostExecute then shows the error snack, and the dismiss
     * listener reports RESULT_CANCELED.
     */
    private boolean errorWhileMultiplexVideoAudio       = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any inflation failure, whether an Exception or an Error, shows the error snack and
        // finishes before the intent is read.
        try {
            this.setContentView(R.layout.multiplex_layout);
        } catch (InflateException e) {
            Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            this.finish();
            return;
        } catch (Exception e) {
            Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            this.finish();
            return;
        } catch (Error e) {
            Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            this.finish();
            return;
        }

        // Keeps the screen on for the whole run, so the device does not sleep while the task
        // works.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                String type = intent.getType();
                if (
                    action.equals(ACTION_MULTIPLEX_VIDEO_AUDIO) &&
                    type != null &&
                    type.equals(ContentTools.MIMETYPE_MP4)
                ) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        displayOrientation = extras.getInt(EXTRA_DISPLAY_ORIENTATION, DISPLAY_ORIENTATION_UNSPECIFIED);

                        // Keys are handled in the Bundle's iteration order, not in the order the
                        // caller added them. So when FILENAME and a specific *_FILENAME extra are
                        // both present, which one wins depends on that order.
                        for (String key : extras.keySet()) {
                            if (key.equals(EXTRA_FILENAME)) {
                                String basename = extras.getString(key);
                                // For example, base /d/talk gives /d/talk.mp4, /d/talk.h264,
                                // /d/talk.fs and /d/talk.3gp.
                                containerFilename = basename + containerExtension;
                                videoFilename = basename + videoExtension;
                                frameSizeFilename = basename + frameSizeExtension;
                                audioFilename = basename + audioExtension;
                            } else
                            if (key.equals(EXTRA_CONTAINER_FILENAME)) {
                                containerFilename = extras.getString(key);
                            } else
                            if (key.equals(EXTRA_CONTAINER_URI)) {
                                // Reads the value through the constant instead of key; both name
                                // the same extra.
                                containerUri = Uri.parse(extras.getString(EXTRA_CONTAINER_URI));
                            } else
                            if (key.equals(EXTRA_VIDEO_FILENAME)) {
                                videoFilename = extras.getString(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_URI)) {
                                videoUri = Uri.parse(extras.getString(EXTRA_VIDEO_URI));
                            } else
                            if (key.equals(EXTRA_VIDEO_SKIP_ENCODERS)) {
                                videoSkipEncoders = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_WIDTH)) {
                                videoWidth = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_HEIGHT)) {
                                videoHeight = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_FRAME_RATE)) {
                                videoFrameRate = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_KEYI_FRAME_INTERVAL)) {
                                videoKeyIFrameInterval = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_BIT_RATE)) {
                                videoBitRate = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_SWAP_UV)) {
                                videoSwapUV = extras.getBoolean(key);
                            } else
                            if (key.equals(EXTRA_FRAMESIZE_FILENAME)) {
                                frameSizeFilename = extras.getString(key);
                            } else
                            if (key.equals(EXTRA_FRAMESIZE_URI)) {
                                frameSizeUri = Uri.parse(extras.getString(EXTRA_FRAMESIZE_URI));
                            } else
                            if (key.equals(EXTRA_AUDIO_FILENAME)) {
                                audioFilename = extras.getString(key);
                            } else
                            if (key.equals(EXTRA_AUDIO_URI)) {
                                audioUri = Uri.parse(extras.getString(EXTRA_AUDIO_URI));
                            } else
                            if (key.equals(EXTRA_AUDIO_SKIP_ENCODERS)) {
                                audioSkipEncoders = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_AUDIO_LEGACY_ENCODING)) {
                                audioLegacyEncoding = extras.getBoolean(key);
                            } else
                            if (key.equals(EXTRA_AUDIO_SAMPLING_RATE)) {
                                audioSamplingRate = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_AUDIO_BIT_RATE)) {
                                audioBitRate = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_VIDEO_SKIP_DECODERS)) {
                                videoSkipDecoders = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_AUDIO_SKIP_DECODERS)) {
                                audioSkipDecoders = extras.getInt(key);
                            } else
                            if (key.equals(EXTRA_OFFSET_TIME)) {
                                offsetTime = extras.getInt(key);
                            }
                        }
                    }
                }
            }
        }

        // Maps the stored orientation code onto the platform constant; onResume repeats the same
        // mapping.
        switch (displayOrientation) {
            case DISPLAY_ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case DISPLAY_ORIENTATION_REVERSE_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_REVERSE_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleanup runs only when the activity is really finishing. A pause for any other reason
        // leaves the dialog, task and inputs in place.
        if (!this.isFinishing()) return;

        if (advancement != null) {
            advancement.cancel();
            // Once advancement is null, onProgressUpdate and onPostExecute skip the dialog.
            advancement = null;
        }

        if (multiplexVideoAudio != null) {
            if (multiplexVideoAudioRunning) {
                // Interrupts the task, then waits up to 200 polls of 10 ms, 2 s in all, for
                // doInBackground to clear the running flag. The count keeps the wait from being
                // unbounded.
                multiplexVideoAudio.cancel(true);
                int count = 200;
                while (multiplexVideoAudioRunning && --count >= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException _e) {
                    }
                }
            }
        }

        // The inputs are closed only once the task has stopped. A task still running after the
        // wait keeps its inputs open.
        if (!multiplexVideoAudioRunning) {
            try {
                if (videoRandomAccessContent != null) {
                    videoRandomAccessContent.close();
                }
                videoRandomAccessContent = null;

                if (frameSizeRandomAccessContent != null) {
                    frameSizeRandomAccessContent.close();
                }
                frameSizeRandomAccessContent = null;

                if (audioRandomAccessContent != null) {
                    audioRandomAccessContent.close();
                }
                audioRandomAccessContent = null;

            } catch (Exception _e) {
            } catch (Error _e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the orientation request from onCreate each time the activity comes to the
        // foreground.
        switch (displayOrientation) {
            case DISPLAY_ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case DISPLAY_ORIENTATION_REVERSE_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case DISPLAY_ORIENTATION_REVERSE_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        // Below API 18 the activity does not attempt the run: it shows the error snack and returns
        // RESULT_CANCELED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Snack.makeText(this, R.string.general_cannot_multiplex_toast, Snack.Type.Error).show();
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }

        // A dialog already exists when the activity resumes during or after a run. In that case
        // the inputs are not reopened and no second task starts.
        if (advancement != null) return;

        advancement = new Advancement(this);
        advancement.setProgressStyle(Advancement.STYLE_HORIZONTAL);
        // The dialog can be cancelled, which runs the cancel listener below, but touching outside
        // it does not cancel it.
        advancement.setCancelable(true);
        advancement.setCanceledOnTouchOutside(false);

        advancement.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs on the UI thread. It interrupts the task and waits up to 2 s, in 200 polls
                // of 10 ms, for the running flag to clear before it closes the inputs.
                if (
                    multiplexVideoAudio != null &&
                    multiplexVideoAudioRunning
                ) {
                    multiplexVideoAudio.cancel(true);
                    int count = 200;
                    while (multiplexVideoAudioRunning && --count >= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException _e) {
                        }
                    }
                }

                try {
                    if (videoRandomAccessContent != null) {
                        videoRandomAccessContent.close();
                    }
                    videoRandomAccessContent = null;

                    if (frameSizeRandomAccessContent != null) {
                        frameSizeRandomAccessContent.close();
                    }
                    frameSizeRandomAccessContent = null;

                    if (audioRandomAccessContent != null) {
                        audioRandomAccessContent.close();
                    }
                    audioRandomAccessContent = null;

                } catch (Exception _e) {
                } catch (Error _e) {
                }

                // Set after the inputs are closed. The dismiss listener checks this flag, so a
                // cancel never returns RESULT_OK.
                cancelWhileMultiplexVideoAudio = true;
                setResult(Activity.RESULT_CANCELED);

                finish();
            }
        });

        advancement.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closes any inputs still open. After the cancel listener or onPause they are
                // already null, and this step is skipped.
                try {
                    if (videoRandomAccessContent != null) {
                        videoRandomAccessContent.close();
                    }
                    videoRandomAccessContent = null;

                    if (frameSizeRandomAccessContent != null) {
                        frameSizeRandomAccessContent.close();
                    }
                    frameSizeRandomAccessContent = null;

                    if (audioRandomAccessContent != null) {
                        audioRandomAccessContent.close();
                    }
                    audioRandomAccessContent = null;

                } catch (Exception _e) {
                } catch (Error _e) {
                }

                // Result rules: a cancel or an error gives RESULT_CANCELED. Otherwise a URI target
                // is returned only if its copy completed, and a file target only if the container
                // file exists.
                if (
                    cancelWhileMultiplexVideoAudio ||
                    errorWhileMultiplexVideoAudio
                ) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    if (containerUri != null) {
                        if (containerWritten) {
                            Intent intent = new Intent();
                            intent.setDataAndType(containerUri, ContentTools.MIMETYPE_MP4);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }
                    } else {
                        // For a file target, the result carries a file Uri built from
                        // containerFilename.
                        File containerFile = new File(containerFilename);
                        if (containerFile.exists()) {
                            Intent intent = new Intent();
                            intent.setDataAndType(Uri.fromFile(containerFile), ContentTools.MIMETYPE_MP4);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }
                    }
                }

                finish();
            }
        });

        advancement.setTitle(R.string.multiplex_title);
        advancement.setMessage(R.string.multiplex_message);

        // Cleared so that a failure while opening the inputs leaves no muxer, which sends the run
        // to the error branch at the end.
        videoAudioMuxer = null;

        // Each input is opened from its URI when one was given, or else from its file name if that
        // file exists. A missing input leaves its field null.
        try {
            if (videoUri != null) {
                videoRandomAccessContent = new RandomAccessContent(this, videoUri, "r");
            } else
            if (videoFilename != null) {
                File videoFile = new File(videoFilename);
                if (videoFile.exists()) {
                    videoRandomAccessContent = new RandomAccessContent(videoFile, "r");
                } else {
                    videoRandomAccessContent = null;
                }
            }

            // For example, a 4012-byte frame-size file gives 4012 / 4 = 1003 entries and so 1000
            // frames. With no frame-size input the count is 0.
            if (frameSizeUri != null) {
                frameSizeRandomAccessContent = new RandomAccessContent(this, frameSizeUri, "r");
            } else
            if (frameSizeFilename != null) {
                File frameSizeFile = new File(frameSizeFilename);
                if (frameSizeFile.exists()) {
                    frameSizeRandomAccessContent = new RandomAccessContent(frameSizeFile, "r");
                } else {
                    frameSizeRandomAccessContent = null;
                }
            }

            // four bytes per entry, three entries are not frames
            totalNumberOfFrames = (frameSizeRandomAccessContent != null) ? (int)(frameSizeRandomAccessContent.length() / 4) - 3 : 0;

            if (audioUri != null) {
                audioRandomAccessContent = new RandomAccessContent(this, audioUri, "r");
            } else
            if (audioFilename != null) {
                File audioFile = new File(audioFilename);
                if (audioFile.exists()) {
                    audioRandomAccessContent = new RandomAccessContent(audioFile, "r");
                } else {
                    audioRandomAccessContent = null;
                }
            }

            if (containerUri != null) {
                // multiplex into a local file first, then copy it to the target uri
                File externalFilesDir = this.getExternalFilesDir(null);
                // If no external files directory is available, containerFilename becomes null and
                // the muxer is not built.
                if (externalFilesDir != null) {
                    externalFilesDir.mkdirs();
                    containerFilename = externalFilesDir.getAbsolutePath() + File.separator + localContainerBaseFilename;
                    // One extra progress step per hundred frames, with at least one: 1000 frames
                    // give 10, and 50 frames give 1.
                    extraFrames = Math.max((totalNumberOfFrames / 100), 1);
                    containerWritten = false;
                } else {
                    containerFilename = null;
                }
            }

            // The muxer is built only when all three inputs are open and an output path is known;
            // otherwise videoAudioMuxer stays null.
            if (
                videoRandomAccessContent != null &&
                frameSizeRandomAccessContent != null &&
                audioRandomAccessContent != null &&
                containerFilename != null
            ) {
                videoAudioMuxer = new VideoAudioMuxer(
                    containerFilename,

                    videoRandomAccessContent,
                    videoSkipEncoders,
                    videoWidth,
                    videoHeight,
                    videoFrameRate,
                    videoKeyIFrameInterval,
                    videoBitRate,
                    videoSwapUV,

                    audioRandomAccessContent,
                    audioSkipEncoders,
                    audioLegacyEncoding,
                    audioSamplingRate,
                    audioBitRate,

                    frameSizeRandomAccessContent,
                    totalNumberOfFrames,

                    videoSkipDecoders,
                    audioSkipDecoders,

                    offsetTime
                );
            }

        } catch (Exception _e) {
        } catch (Error _e) {
        }

        if (videoAudioMuxer != null) {
            try {
                advancement.setProgressNumberFormat("");
                // The range is one step per frame plus the copy steps, for example 1000 + 10 =
                // 1010 for a URI target and 1000 for a file target.
                advancement.setMax(totalNumberOfFrames + extraFrames);
                advancement.setProgress(0);
                advancement.show();

                multiplexVideoAudio = new MultiplexVideoAudio();
                multiplexVideoAudio.execute();

            } catch (Exception _e) {
            } catch (Error _e) {
            }
        } else {
            // A failure to open the inputs, find an output path or build the muxer ends here, with
            // the error snack and RESULT_CANCELED.
            Snack.makeText(this, R.string.general_cannot_multiplex_toast, Snack.Type.Error).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs the muxer off the UI thread. Progress values are frame indexes while multiplexing, then
     * totalNumberOfFrames plus the copied steps during the copy.
     */
    private class MultiplexVideoAudio extends AsyncTask<Integer,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // The running flag is raised only once the task is on its worker thread; the UI thread
            // polls it when cancelling.
            multiplexVideoAudioRunning = true;
            errorWhileMultiplexVideoAudio = false;
            try {
                boolean error = true;
                // If start fails, error stays true and no frame is multiplexed, but the failure
                // branch below still deletes any container file.
                if (videoAudioMuxer.start()) {
                    error = false;

                    // Makes one multiplex call per frame-size entry and reports the 0-based frame
                    // index after each one. The loop stops at the first false return or on
                    // cancellation.
                    for (int index = 0; !isCancelled() && !error && index < totalNumberOfFrames; ++index) {
                        error |= !videoAudioMuxer.multiplex();
                        publishProgress(index);
                    }

                    // stop runs after every started loop, including a cancelled or failed one,
                    // before the output is judged.
                    videoAudioMuxer.stop();

                    // The copy to the URI happens only for a complete, uncancelled run; a file
                    // target needs no further step.
                    if (
                        !error &&
                        !isCancelled() &&
                        containerUri != null
                    ) {
                        File containerFile = new File(containerFilename);
                        if (containerFile.exists()) {
                            // Fills the multiplexing part of the progress bar before the copy
                            // steps begin.
                            publishProgress(totalNumberOfFrames);
                            BufferedInputStream bufferedInputStream = null;
                            RandomAccessContent containerRandomAccessContent = null;
                            try {
                                // copy the local container to the target uri, advancing the extra progress frames
                                long containerFileLength = containerFile.length();
                                // Splits the file into extraFrames equal slices: a 5,000,000-byte
                                // file with 10 extra frames gives 500,000-byte slices.
                                long containerFrameSize = containerFileLength / extraFrames;
                                long copiedLength = 0;
                                long nextFrameForDisplay = containerFrameSize;
                                int extraFramesForDisplay = 0;
                                byte[] buffer = new byte[1048576];
                                bufferedInputStream = new BufferedInputStream(new FileInputStream(containerFile));
                                containerRandomAccessContent = new RandomAccessContent(MultiplexVideoAudioActivity.this, containerUri, "rw");
                                int nreadBuffer = bufferedInputStream.read(buffer, 0, buffer.length);
                                while (nreadBuffer > 0) {
                                    containerRandomAccessContent.write(buffer, 0, nreadBuffer);
                                    copiedLength += nreadBuffer;
                                    // Counts each slice boundary passed. After the first
                                    // 1,048,576-byte read of that file, copiedLength has passed
                                    // 500,000 and 1,000,000, so the bar shows totalNumberOfFrames
                                    // + 2.
                                    while (copiedLength > nextFrameForDisplay) {
                                        ++extraFramesForDisplay;
                                        nextFrameForDisplay += containerFrameSize;
                                    }
                                    publishProgress(totalNumberOfFrames + extraFramesForDisplay);
                                    nreadBuffer = bufferedInputStream.read(buffer, 0, buffer.length);
                                }
                                // The URI output is closed and the local file deleted before
                                // containerWritten is set, so the dismiss listener returns the URI
                                // only for a finished copy.
                                containerRandomAccessContent.close();
                                bufferedInputStream.close();
                                containerFile.delete();
                                containerWritten = true;

                            } catch (Exception _e) {
                                error = true;
                            } catch (Error _e) {
                                error = true;
                            } finally {
                                // after a failed copy both are still open; closing again is harmless
                                try {
                                    if (bufferedInputStream != null) bufferedInputStream.close();
                                    if (containerRandomAccessContent != null) containerRandomAccessContent.close();
                                } catch (Exception _e) {
                                }
                            }
                        } else {
                            // The muxer finished without error but left no local file, which
                            // counts as an error.
                            error = true;
                        }
                    }
                }

                errorWhileMultiplexVideoAudio |= error;

                // Success returns true. On error or cancel, the container at containerFilename is
                // deleted: for a file target that is the output itself, and for a URI target it is
                // the local intermediate.
                if (
                    !error &&
                    !isCancelled()
                ) {
                    multiplexVideoAudioRunning = false;
                    return true;
                } else {
                    File containerFile = new File(containerFilename);
                    if (containerFile.exists()) {
                        containerFile.delete();
                    }
                    multiplexVideoAudioRunning = false;
                    return false;
                }

            } catch (Exception _e) {
                // An Exception or Error anywhere in the run marks the error, and the task returns
                // false after lowering the running flag.
                errorWhileMultiplexVideoAudio = true;
            } catch (Error _e) {
                errorWhileMultiplexVideoAudio = true;
            }
            multiplexVideoAudioRunning = false;
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. The dialog may already be null after onPause or
            // onPostExecute, and then the update is dropped.
            if (advancement != null) {
                try {
                    advancement.setProgress(values[0]);
                } catch (Exception _e) {
                } catch (Error _e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // AsyncTask skips onPostExecute for a cancelled task, so this path handles only runs
            // that ended by themselves.
            if (errorWhileMultiplexVideoAudio) {
                Snack.makeText(MultiplexVideoAudioActivity.this, R.string.general_cannot_multiplex_toast, Snack.Type.Error).show();
            }

            if (advancement != null) {
                // On success the dialog is dismissed so the dismiss listener can work out the
                // result. On failure it is cancelled, so the cancel path closes the inputs and
                // reports RESULT_CANCELED.
                if (success) {
                    advancement.dismiss();
                } else {
                    advancement.cancel();
                }
                advancement = null;
            }
        }
    }
}
