/*
 * Robolectric tests of the audio edit screen. openRecording writes a 0.96 s 440 Hz WAV, compresses
 * it with AudioUtil, points a newly stored Audio row at the resulting MP3 and opens
 * AudioEditActivity with that row's id. Every MediaPlayer the screen creates is collected in
 * mPlayers, so lastPlayer() is the most recent one. One test pauses playback, sets the pitch and
 * rate bars, and checks the WAV that the change writes and plays. The other runs the compress
 * fragment twice, the second time with the recording's file deleted. openRecording changes the
 * default time zone and restoreZone puts it back.
 */
package com.brimeto.recordapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.TestAudio;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.utils.AudioUtil;
import com.brimeto.recordapp.utils.ConfigUtil;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.view.fragment.CompressSoundFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AudioEditActivityTest {
    /**
     * Read when the test instance is created, before openRecording changes the default, so
     * restoreZone puts back the zone the run started with and later tests are not shifted.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private List<MediaPlayer> mPlayers;
    private Audio mAudio;
    private AudioEditActivity mActivity;

    /** A 0.96 s 440 Hz recording as the app stores it, opened in the edit screen east of UTC. */
    @Before
    public void openRecording() throws Exception {
        // UTC+8, so a time text that treated milliseconds as a local clock time would begin at
        // 08:00:00; the 00:00:.. expectations below hold only if the screen's times ignore the
        // offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Each player reports 2000 ms whatever its source, which is why the duration below reads
        // 00:00:02 although the tone lasts about a second.
        mPlayers = AudioPlayActivityTest.players(2000);
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        TestAudio.writeToneWav(wav, 440, 0.96);
        File mp3 = AudioUtil.compressAudio(RuntimeEnvironment.getApplication(), wav.getPath());
        // store makes an empty file and inserts the row; its path is then moved to the compressed
        // MP3 and the row updated, so the screen loads a file with real audio.
        mAudio = AudioListActivityTest.store("tone", 1000, 1000);
        mAudio.setPath(mp3.getPath());
        DbUtil.getInstance().getDaoSession(RuntimeEnvironment.getApplication()).getAudioDao().update(mAudio);
        Intent intent = new Intent().putExtra(AudioEditActivity.E_AUDIO, mAudio.getId());
        // The idle after setup() runs posted work such as the players' preparation, so playback
        // has begun when a test starts.
        mActivity = Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * The newest player, since the screen may create a fresh one for each file it plays.
     */
    private MediaPlayer lastPlayer() {
        return mPlayers.get(mPlayers.size() - 1);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAndChangesPitchAndSpeed() throws Exception {
        assertTrue(lastPlayer().isPlaying());
        assertEquals("00:00:00", text(R.id.tv_audioplay_progress));
        // The duration comes from the 2000 ms media info, not from the length of the file.
        assertEquals("00:00:02", text(R.id.tv_audioplay_duration));
        ImageView playButton = mActivity.findViewById(R.id.iv_audioplay_play);
        playButton.performClick();
        assertFalse(lastPlayer().isPlaying());
        // The paused state is checked on the icon too: the button's drawable must come from
        // ic_edit_play.
        assertEquals(R.mipmap.ic_edit_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());

        ((SeekBar) mActivity.findViewById(R.id.sb_audioedit_pitch)).setProgress(12);
        ((SeekBar) mActivity.findViewById(R.id.sb_audioedit_rate)).setProgress(2);
        // The idle lets the screen finish writing and start playing the result before the checks
        // below.
        mActivity.findViewById(R.id.btn_audioedit_change).performClick();
        ShadowLooper.idleMainLooper();

        // The changed audio is expected as temp.wav in the app's configured cache path.
        File changed = new File(ConfigUtil.getInstance().getCachePath(mActivity), "temp.wav");
        TestAudio original = TestAudio.readMp3(new File(mAudio.getPath()));
        // All the sound after the WAV header and no more, plus the encoder's delay and last frame
        assertEquals(0.96 + 0.06, original.seconds(), 0.015);
        TestAudio result = TestAudio.readWav(changed);
        // Twice the tone's 440 Hz within 20 Hz, and half the length: with the MP3 at about 1.02 s,
        // the WAV must last between about 0.41 and 0.61 s.
        assertEquals(880, result.frequency(), 20);
        assertEquals(original.seconds() / 2, result.seconds(), 0.1);
        // The screen plays the new WAV, while the database row keeps pointing at the MP3, so the
        // change is not saved to the recording.
        assertEquals(DataSource.toDataSource(changed.getPath()), shadowOf(lastPlayer()).getDataSource());
        assertTrue(lastPlayer().isPlaying());
        assertEquals(mAudio.getPath(),
                DbUtil.getInstance().getDaoSession(mActivity).getAudioDao().load(mAudio.getId()).getPath());
    }

    @Test
    public void compressPlaysANewMp3() throws Exception {
        CompressSoundFragment compress = null;
        // Takes the CompressSoundFragment from the fragments attached to the activity; if several
        // are attached, the last one found wins.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompressSoundFragment) {
                compress = (CompressSoundFragment) fragment;
            }
        }
        // Looked up inside the fragment's own view, because the same id serves the change button
        // of the pitch and rate test, so an activity-wide lookup need not reach this fragment's
        // button.
        compress.getView().findViewById(R.id.btn_audioedit_change).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(lastPlayer().isPlaying());
        // Any MP3 in the cache path other than the recording's own counts as new, so exactly one
        // means the compression wrote exactly one file.
        File[] mp3s = new File(ConfigUtil.getInstance().getCachePath(mActivity)).listFiles(
                (folder, name) -> name.endsWith(".mp3") && !new File(folder, name).getPath().equals(mAudio.getPath()));
        assertEquals(1, mp3s.length);
        assertEquals(DataSource.toDataSource(mp3s[0].getPath()), shadowOf(lastPlayer()).getDataSource());
        // The new file must decode as an MP3 of some positive length.
        assertTrue(TestAudio.readMp3(mp3s[0]).seconds() > 0);

        // With the recording's file gone, nothing is written and the new MP3 goes on playing
        new File(mAudio.getPath()).delete();
        compress.getView().findViewById(R.id.btn_audioedit_change).performClick();
        ShadowLooper.idleMainLooper();
        // A failed compression is reported in a toast, and the player from the first compression
        // is neither replaced nor stopped.
        assertEquals("The recording could not be compressed", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(mp3s[0].getPath()), shadowOf(lastPlayer()).getDataSource());
        assertTrue(lastPlayer().isPlaying());
    }
}
