/*
 * Launcher activity that starts RecordVideoService, obtains the record-audio permission and then
 * hands off to the LectureNotes app, trying the full package before the trial one, and finishes
 * itself. If neither app resolves, it shows a non-cancelable dialog whose button finishes the
 * activity. onCreate launches at once when permission is already granted. Otherwise onResume
 * requests it, and onRequestPermissionsResult launches whatever the user chose. communicationShown
 * is the only state: it blocks duplicate dialogs and repeat permission requests, and onPause
 * clears it. The static color and drawable helpers choose between the newer and older Context or
 * Resources calls by API level.
 */
package com.cydario.lecturevideos;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class LectureVideos extends Activity {
    private static final String TAG = LectureVideos.globalTAG;
    private static final boolean log = false;

    /**
     * Reading globalTAG before its declaration works because it is a compile-time constant and is
     * inlined, so appName is "LectureVideos".
     */
    public static final String appName = LectureVideos.globalTAG;
    public static final String globalTAG = "LectureVideos";

    public static final String seedUUIDString =
            "91119bf4-354a-092c-45a7-10f3093d7342\n" +
            "ea4c3737-7859-6083-a8f9-5beaadafdfa1\n" +
            "aca13af9-fab7-22c0-b950-072a8feab7ba\n" +
            "51c831fb-a662-794b-d4cb-7bcaf103ba49";

    /**
     * Flattened "package/class" component names, parsed by ComponentName.unflattenFromString in
     * startLectureNotes.
     */
    public static final String COMPONENT_LECTURENOTES = "com.cydario.lecturenotes/com.cydario.lecturenotes.LectureNotes";
    public static final String COMPONENT_LECTURENOTESTRIAL = "com.cydario.lecturenotestrial/com.cydario.lecturenotestrial.LectureNotes";

    /**
     * On API 23 and later, Context.getColor applies the context's theme; older versions fall back
     * to Resources.getColor.
     */
    public static int getColor(Context context, int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(resource);
        } else {
            return context.getResources().getColor(resource);
        }
    }
    /**
     * The default color is resolved outside the try, so a bad default id throws to the caller. The
     * attribute color falls back to that default when the attribute is absent or its lookup
     * throws.
     */
    public static int getAttributeColor(Context context, int resource, int resourceDefault) {
        int color = getColor(context, resourceDefault);
        try { TypedArray attributeArray = context.obtainStyledAttributes(new int[] { resource });
            int attributeColor = attributeArray.getColor(0, color);
            attributeArray.recycle();
            return attributeColor;
        } catch(Exception|Error e) { }
        return color;
    }
    /**
     * Chooses between Context.getDrawable on API 21 and later and Resources.getDrawable before
     * that.
     */
    public static Drawable getDrawable(Context context, int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resource);
        } else {
            return context.getResources().getDrawable(resource);
        }
    }

    /**
     * The not-installed dialog currently showing, or null; startLectureNotes and onResume test it
     * to avoid stacking dialogs or permission prompts.
     */
    private Communication communicationShown = null;

    /**
     * Request code matched in onRequestPermissionsResult; only the first entry of the permission
     * array is checked.
     */
    private static final int requestRecordAudioPermission = 0;
    private static final String[] recordAudioPermission = {Manifest.permission.RECORD_AUDIO};

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to start the service is swallowed so that the launch can still go ahead.
        try {
            startService(new Intent(this, RecordVideoService.class));
        } catch(Exception|Error e) { }
        if (ContextCompat.checkSelfPermission(this, recordAudioPermission[0]) == PackageManager.PERMISSION_GRANTED) {
            startLectureNotes();
        }
    }
    @Override public void onPause() {
        super.onPause();
        // Clearing the field lets the next onResume request the permission again or show a new
        // dialog.
        if (communicationShown != null) {
            communicationShown.dismiss();
            communicationShown = null;
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }
    @Override public void onResume() {
        super.onResume();
        // The permission result may already have started LectureNotes and finished this activity.
        if (isFinishing()) return;
        if (ContextCompat.checkSelfPermission(this, recordAudioPermission[0]) == PackageManager.PERMISSION_GRANTED) {
            startLectureNotes();
        } else if (communicationShown == null) {
            // Skipped while the dialog is up. After a denial the result handler may already have
            // shown the dialog, and this check stops the next resume from prompting again.
            ActivityCompat.requestPermissions(this, recordAudioPermission, requestRecordAudioPermission);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case requestRecordAudioPermission: {
                // LectureNotes is started whether or not the permission was granted
                startLectureNotes();
            }
        }
    }

    /**
     * Checks that each target resolves with MATCH_DEFAULT_ONLY before starting it, so an absent
     * app is detected without an exception. NEW_TASK starts the other app in its own task.
     */
    private void startLectureNotes() {
        PackageManager packageManager = getPackageManager();
        Intent lectureNotesIntent = new Intent(Intent.ACTION_MAIN);
        lectureNotesIntent.setComponent(ComponentName.unflattenFromString(COMPONENT_LECTURENOTES));
        lectureNotesIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (packageManager.resolveActivity(lectureNotesIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            lectureNotesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(lectureNotesIntent);
            } catch(Exception|Error e) {
                Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
            }
            // Finishes even when startActivity threw, so the user sees the error Snack and the
            // activity still closes.
            finish();
        } else {
            lectureNotesIntent = new Intent(Intent.ACTION_MAIN);
            lectureNotesIntent.setComponent(ComponentName.unflattenFromString(COMPONENT_LECTURENOTESTRIAL));
            lectureNotesIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (packageManager.resolveActivity(lectureNotesIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                lectureNotesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(lectureNotesIntent);
                } catch(Exception|Error e) {
                    Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                finish();
            } else {
                // Guards against a second dialog when both onCreate and onResume, or the
                // permission result, reach this branch.
                if (communicationShown == null) {
                    Communication.Builder builder = new Communication.Builder(this);
                    // Not cancelable, so the button is the only way out; it clears the state
                    // before finishing.
                    builder.setMessage(R.string.no_lecturenotes_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.no_lecturenotes_done,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            communicationShown = null;
                                            finish();
                                        }
                                    });
                    Communication alert = builder.create();
                    alert.setTitle(R.string.no_lecturenotes_title);
                    alert.setIcon(R.drawable.ic_dialog_info_dark);
                    // The field is set before show(), so a call that arrives while the dialog is
                    // showing already finds it non-null.
                    communicationShown = alert;
                    communicationShown.show();
                }
            }
        }
    }
}
