/*
 * Drives IndexActivity under Robolectric and checks the permission request, the mode menu, the
 * options menu and a full recording cycle: start, tag, pause, resume and save, then a second
 * recording and a delete. The microphone is a ShadowAudioRecord source from TestAudio that gives a
 * 440 Hz tone at real speed, so the test runs two clocks. advance moves the main looper's clock,
 * which the chronometer and the tag spacing follow. Thread.sleep lets real time pass so the
 * microphone actually gives sound. The saved MP3 is then decoded, and its length and pitch are
 * compared with what was fed in.
 */
package com.brimeto.recordapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;

import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.entity.AudioTag;
import com.brimeto.recordapp.greendao.DaoSession;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.view.AudioListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
    /**
     * The two permissions the activity asks for; startGranted grants both, and the permission
     * results below echo them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @After
    public void clearMicrophone() {
        // The shadow holds the source statically, so it is reset after each test to keep one
        // test's tone out of the next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Grants before building, so the activity starts with its permissions already held.
     */
    private static IndexActivity startGranted() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private static void advance(long millis) {
        // Moves the looper's clock forward and runs whatever falls due, without real time passing.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void click(IndexActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A click moves the host's clock on by a few milliseconds. */
    private static void assertMillis(long expected, long actual) {
        // The allowed difference is 100 ms either way.
        assertEquals(expected, actual, 100);
    }

    private static int parentVisibility(IndexActivity activity, int id) {
        // Checks the parent's visibility, because the screen shows and hides the groups that hold
        // these views.
        return ((View) activity.findViewById(id).getParent()).getVisibility();
    }

    @Test
    public void asksForPermissionsAndClosesWhenRefused() {
        // With no permissions granted, the activity asks at start; the result is then fed in by
        // hand with request code 100.
        ActivityController<IndexActivity> granted = Robolectric.buildActivity(IndexActivity.class).setup();
        assertEquals(2, shadowOf(granted.get()).getLastRequestedPermission().requestedPermissions.length);
        granted.get().onRequestPermissionsResult(100, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.get().isFinishing());

        IndexActivity refused = Robolectric.buildActivity(IndexActivity.class).setup().get();
        refused.onRequestPermissionsResult(100, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        IndexActivity interrupted = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // An empty result, as when the request is interrupted, is treated as a refusal.
        interrupted.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void modeMenuSetsModeText() {
        IndexActivity activity = startGranted();
        Button modeButton = activity.findViewById(R.id.btn_index_mode);
        // The mode menu is a context menu: the click opens it, and the test then picks items
        // directly through onContextItemSelected.
        assertEquals("Original", modeButton.getText().toString());
        modeButton.performClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.record_mode_3));
        assertEquals("Deep voice", modeButton.getText().toString());
        activity.onContextItemSelected(new RoboMenuItem(R.id.record_mode_2));
        assertEquals("Voice", modeButton.getText().toString());
    }

    @Test
    public void optionsMenuOpensRecordings() {
        IndexActivity activity = startGranted();
        shadowOf(activity).clickMenuItem(R.id.menu_index_localfile);
        assertEquals(AudioListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordPauseResumeTagAndSave() throws Exception {
        // The microphone hears a 440 Hz tone at real speed.
        ShadowAudioRecord.setSource(TestAudio.microphone(440));
        IndexActivity activity = startGranted();
        Chronometer chronometer = activity.findViewById(R.id.tv_index_record_time);

        // Real time from the first click, used to compare the MP3's length with what was heard.
        long started = System.nanoTime();
        // The same button starts, pauses and resumes recording.
        click(activity, R.id.iv_index_stop);
        assertEquals(View.GONE, parentVisibility(activity, R.id.iv_index_cover));
        assertEquals(View.VISIBLE, parentVisibility(activity, R.id.tv_index_record_time));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_index_tag).getVisibility());
        assertEquals(View.VISIBLE, parentVisibility(activity, R.id.tv_index_done));
        click(activity, R.id.tv_index_tag);
        // Only 3 s have passed on the looper clock since the first tag, so the second tap is
        // refused with a toast.
        advance(3000);
        click(activity, R.id.tv_index_tag);
        assertEquals("Tags must be at least 5 seconds apart", ShadowToast.getTextOfLatestToast());
        advance(2000);
        // Now 5 s after the first tag, so this tap is allowed and the list holds two tags.
        click(activity, R.id.tv_index_tag);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        // Real time passes so the microphone gives sound before the pause.
        Thread.sleep(1000);

        // Pauses; the sound heard up to here counts toward the MP3's length.
        click(activity, R.id.iv_index_stop);
        long heardNanos = System.nanoTime() - started;
        // 10 s on the looper clock while paused must not count. After resuming, the chronometer
        // shows 5 s, the time recorded before the pause.
        advance(10000);
        // 0.8 s of real pause that the MP3 must leave out.
        Thread.sleep(800);
        long resumed = System.nanoTime();
        click(activity, R.id.iv_index_stop);
        assertMillis(5000, SystemClock.elapsedRealtime() - chronometer.getBase());
        // One more second is recorded: 5 s + 1 s gives the 6000 ms length saved below.
        advance(1000);
        Thread.sleep(500);
        heardNanos += System.nanoTime() - resumed;
        // Saving opens the list of recordings, shows the cover again and empties the tag list.
        click(activity, R.id.tv_index_done);

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(View.VISIBLE, parentVisibility(activity, R.id.iv_index_cover));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());

        DaoSession session = DbUtil.getInstance().getDaoSession(activity);
        List<Audio> audios = session.getAudioDao().loadAll();
        assertEquals(1, audios.size());
        // Loading by key must give the same saved row that loadAll found.
        Audio audio = session.getAudioDao().load(audios.get(0).getId());
        assertMillis(6000, audio.getTime());
        File mp3 = new File(audio.getPath());
        // The saved name is the file name from the MP3's path.
        assertEquals(mp3.getName(), audio.getName());
        // What was heard while not paused (the 0.8 s pause is left out), and the MP3 keeps the tone
        TestAudio heard = TestAudio.readMp3(mp3);
        assertEquals(heardNanos / 1e9, heard.seconds(), 0.3);
        assertEquals(440, heard.frequency(), 15);
        List<AudioTag> tags = session.getAudioTagDao()
                .queryRaw("where AUDIO_ID=?", String.valueOf(audio.getId()));
        assertEquals(2, tags.size());
        // Tag offsets are counted in recording time: the first at 0, the second 5000 ms later.
        assertMillis(0, tags.get(0).getTag());
        assertMillis(5000, tags.get(1).getTag());
        // Nothing is left in the app's Pictures files directory once saving ends.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        // A second recording, three semitones lower, keeps a file of its own; saved during a
        // pause, its length leaves the pause out
        activity.onContextItemSelected(new RoboMenuItem(R.id.record_mode_3));
        // Records for 2 s of looper time and 0.7 s of real time.
        click(activity, R.id.iv_index_stop);
        advance(2000);
        Thread.sleep(700);
        click(activity, R.id.iv_index_stop);
        advance(10000);
        // Saved while paused: the 10 s of pause after the 2 s recorded is left out, so the length
        // is 2000 ms.
        click(activity, R.id.tv_index_done);
        audios = session.getAudioDao().loadAll();
        assertEquals(2, audios.size());
        assertMillis(2000, audios.get(1).getTime());
        // The second save writes a new file, and the first file stays.
        assertNotEquals(audios.get(0).getPath(), audios.get(1).getPath());
        assertTrue(mp3.exists());
        // Three semitones down is 440 × 2^(-3/12), about 370 Hz, accepted within 15 Hz.
        assertEquals(440 * Math.pow(2, -3 / 12.0), TestAudio.readMp3(new File(audios.get(1).getPath())).frequency(), 15);
    }

    @Test
    public void deleteDropsTheRecordingInProgress() throws Exception {
        ShadowAudioRecord.setSource(TestAudio.microphone(440));
        IndexActivity activity = startGranted();
        // Recording starts and is dropped after 0.3 s of real sound.
        click(activity, R.id.iv_index_stop);
        Thread.sleep(300);
        // Deleting removes the file, brings back the cover, hides the save control and stores no
        // row.
        click(activity, R.id.tv_index_del);
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        assertEquals(View.VISIBLE, parentVisibility(activity, R.id.iv_index_cover));
        assertEquals(View.INVISIBLE, parentVisibility(activity, R.id.tv_index_done));
        assertEquals(0, DbUtil.getInstance().getDaoSession(activity).getAudioDao().count());
    }
}
