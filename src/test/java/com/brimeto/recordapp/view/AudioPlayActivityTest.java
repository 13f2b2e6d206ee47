/*
 * Robolectric test of the play screen, walked through in a single test. It stores a 3000 ms
 * recording with two tags, opens AudioPlayActivity with its id, and checks playback, seeking from
 * a tag and from the seek bar, pause and resume, the time text, the wave volume, the state after
 * the end, the edit menu and teardown. DeviceVisualizer gives the Visualizer limits that a device
 * would, so the screen can set its visualizer up on the host. players() is shared with the edit
 * test: it fixes the length that every player reports and collects each player in creation order.
 */
package com.brimeto.recordapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.entity.AudioTag;
import com.brimeto.recordapp.greendao.AudioTagDao;
import com.brimeto.recordapp.utils.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayActivityTest.DeviceVisualizer.class)
public class AudioPlayActivityTest {

    /** What a device answers for the visualizer's static limits; the host answers null and 0. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Fixed answers, the same for every Visualizer and every call.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** The players that the screen creates, each known to the host as media of the given length. */
    static List<MediaPlayer> players(final int lengthMs) {
        final List<MediaPlayer> players = new ArrayList<>();
        // MediaInfo takes the duration and a preparation delay; with a delay of 0, prepareAsync
        // completes on the next idle of the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        // The list is returned at once and filled later, as the screen creates players, so a test
        // reads it only after opening the screen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * The resource id that the view's current drawable was created from.
     */
    private static int shownIcon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsWithTagsPauseSeekTimeAndWave() throws Exception {
        List<MediaPlayer> players = players(3000);
        Audio audio = AudioListActivityTest.store("tagged.mp3", 1000, 3000);
        AudioTagDao tagDao = DbUtil.getInstance().getDaoSession(RuntimeEnvironment.getApplication()).getAudioTagDao();
        // Two tags for this recording, at 1000 and 2000 ms, both inside the 3000 ms length.
        for (long time : new long[] {1000, 2000}) {
            AudioTag tag = new AudioTag();
            tag.setAudioId(audio.getId());
            tag.setTag(time);
            tagDao.insert(tag);
        }
        Intent intent = new Intent().putExtra(AudioPlayActivity.E_AUDIO, audio.getId());
        ActivityController<AudioPlayActivity> controller =
                Robolectric.buildActivity(AudioPlayActivity.class, intent).setup();
        AudioPlayActivity activity = controller.get();
        // Runs the zero-delay preparation, so the first player has started.
        ShadowLooper.idleMainLooper();
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        ImageView playButton = activity.findViewById(R.id.iv_audioplay_play);
        assertEquals(R.mipmap.ic_audio_stop, shownIcon(playButton));

        ListView tags = activity.findViewById(R.id.listview);
        shadowOf(tags).populateItems();
        // The second tag, 2000 ms, is shown as 00:00:02, and clicking it must seek the player
        // there.
        assertEquals("00:00:02", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, player.getCurrentPosition());

        // Each click toggles between pause and play and swaps the icon.
        playButton.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.ic_audio_play, shownIcon(playButton));
        playButton.performClick();
        assertTrue(player.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.sb_audioplay_seek);
        // setProgress from code reports fromUser as false, so the listener is called by hand with
        // true, as a drag would; the seek to 500 ms follows.
        seekBar.setProgress(500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(500, player.getCurrentPosition());
        // One second of playback from 500 ms reaches 1500 ms, shown in whole seconds as 00:00:01.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("00:00:01", ((TextView) activity.findViewById(R.id.tv_index_record_time)).getText().toString());

        // The screen's private Visualizer, read by reflection so that the test can feed it data.
        Visualizer visualizer = ReflectionHelpers.getField(activity, "mVisualizer");
        ShadowVisualizer shadowVisualizer = shadowOf(visualizer);
        // Each capture now delivers an FFT whose byte 2 is 60; after one capture, the wave view's
        // volume must be 80.
        shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[2] = 60;
                return Visualizer.SUCCESS;
            }
        });
        shadowVisualizer.triggerDataCapture();
        assertEquals(80, (int) ReflectionHelpers.getField(activity.findViewById(R.id.vl_index_wave), "mVolume"));

        // Played to the end, the player is gone: a drag does nothing, and play starts a new one
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // The drag comes after the end and must not throw; play then creates a second player,
        // which must be playing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(players.get(1).isPlaying());
        // The first Visualizer is not left in use: its getEnabled throws IllegalStateException, as
        // Android's does for one that is released or not initialized.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);

        // The edit menu item must start AudioEditActivity with the same recording id.
        shadowOf(activity).clickMenuItem(R.id.menu_audioplay_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) audio.getId(), edit.getLongExtra(AudioEditActivity.E_AUDIO, 0));

        // Taking the activity through pause, stop and destroy must release the second player,
        // leaving its shadow in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
