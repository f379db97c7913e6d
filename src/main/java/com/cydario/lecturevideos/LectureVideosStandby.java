/*
 * Starts RecordVideoService, ignoring any failure, and finishes immediately without checking
 * permissions or launching LectureNotes.
 */
package com.cydario.lecturevideos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LectureVideosStandby extends Activity {
    private static final String TAG = LectureVideos.globalTAG;
    private static final boolean log = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startService(new Intent(this, RecordVideoService.class));
        } catch(Exception|Error e) { }
        finish();
    }
}
