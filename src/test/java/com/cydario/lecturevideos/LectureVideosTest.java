/*
 * Robolectric tests of the launcher activities. Notes-app activities are registered through the
 * package manager shadow, and the application shadow's queues are then used to check which service
 * and activities started and in what order. They cover the full and trial editions, the dialog
 * shown without a notes app, and the audio permission request, whose answer, granted or denied,
 * goes on to the notes app exactly once. A last test checks that the standby activity starts only
 * the recording service.
 */
package com.cydario.lecturevideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LectureVideosTest {
    /**
     * Its shadow records started services and activities in queues; each getNext call takes the
     * oldest entry off its queue.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /** Installs a notes app's launcher activity, as the device has it. */
    static void installNotesApp(String component) {
        // Registers the component with a MAIN filter in the LAUNCHER and DEFAULT categories, so
        // the package manager resolves a main launcher intent to it.
        ComponentName name = ComponentName.unflattenFromString(component);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(name, filter);
    }

    /**
     * The service must have started, and then the notes app with a main launcher intent; each
     * getNext call consumes its entry.
     */
    private void assertStartedRecordingServiceThen(String component) {
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(RecordVideoService.class.getName(), service.getComponent().getClassName());
        Intent notes = shadowOf(application).getNextStartedActivity();
        assertNotNull(notes);
        assertEquals(component, notes.getComponent().flattenToString());
        assertEquals(Intent.ACTION_MAIN, notes.getAction());
        assertTrue(notes.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launcherStartsServiceAndNotesAppThenFinishes() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both editions installed, the full edition is expected.
        installNotesApp(LectureVideos.COMPONENT_LECTURENOTES);
        installNotesApp(LectureVideos.COMPONENT_LECTURENOTESTRIAL);
        LectureVideos activity = Robolectric.buildActivity(LectureVideos.class).create().get();
        assertStartedRecordingServiceThen(LectureVideos.COMPONENT_LECTURENOTES);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherFallsBackToTrialEdition() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        installNotesApp(LectureVideos.COMPONENT_LECTURENOTESTRIAL);
        LectureVideos activity = Robolectric.buildActivity(LectureVideos.class).create().get();
        assertStartedRecordingServiceThen(LectureVideos.COMPONENT_LECTURENOTESTRIAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNotesAppADialogTellsSoAndItsButtonFinishes() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No notes app is installed; the dialog appears once the activity is created, started and
        // resumed.
        ActivityController<LectureVideos> controller = Robolectric.buildActivity(LectureVideos.class).create().start().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(application.getString(R.string.no_lecturenotes_title), shadowOf(dialog).getTitle().toString());
        assertEquals(application.getString(R.string.no_lecturenotes_message), shadowOf(dialog).getMessage().toString());
        // Nothing is launched before the button is pressed.
        assertNull(shadowOf(application).getNextStartedActivity());
        assertTrue(!controller.get().isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutPermissionItAsksAndAnyAnswerGoesOnToTheNotesApp() {
        // Without a granted RECORD_AUDIO permission, the activity must request it and stay open.
        installNotesApp(LectureVideos.COMPONENT_LECTURENOTES);
        ActivityController<LectureVideos> controller = Robolectric.buildActivity(LectureVideos.class).create().start().resume();
        LectureVideos activity = controller.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!activity.isFinishing());
        // the prompt pauses the activity, the answer comes before it resumes
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The prompt pauses the activity, and the answer arrives before it resumes, as on a
        // device.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertStartedRecordingServiceThen(LectureVideos.COMPONENT_LECTURENOTES);
        assertTrue(activity.isFinishing());
        // The same request object means resuming did not ask a second time.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aGrantedPermissionStartsTheNotesAppOnce() {
        installNotesApp(LectureVideos.COMPONENT_LECTURENOTES);
        ActivityController<LectureVideos> controller = Robolectric.buildActivity(LectureVideos.class).create().start().resume().pause();
        // Granted before the answer is delivered, so a check made on resume also finds the
        // permission.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.get().onRequestPermissionsResult(shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        int notesStarts = 0;
        // Drains every started activity and counts only notes-app launches, so a second launch
        // from both the answer and the resume would fail the count.
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().flattenToString().equals(LectureVideos.COMPONENT_LECTURENOTES)) notesStarts++;
        }
        assertEquals(1, notesStarts);
    }

    @Test
    public void standbyStartsServiceAndFinishes() {
        // Standby starts only the recording service and finishes, without opening any activity.
        LectureVideosStandby activity = Robolectric.buildActivity(LectureVideosStandby.class).create().get();
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(RecordVideoService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
