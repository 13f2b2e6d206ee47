/*
 * Plays one stored recording chosen by the id in the launching intent, showing elapsed time, a
 * seek bar, a live level line and a list of tags that jump playback to their positions. onCreate
 * loads the Audio and its tags through DbUtil and starts playback at once. PlayUtils callbacks
 * then drive the UI: on prepare the seek bar range, the time ticker and a Visualizer are set up;
 * state changes swap the play button between play and pause handlers; completion stops the level
 * line and destroys the player. The Visualizer's FFT captures feed the level line, and onDestroy
 * releases the player, the visualizer and the ticker.
 */
package com.brimeto.recordapp.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.brimeto.recordapp.R;
import com.brimeto.recordapp.adapter.TagListAdapter;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.entity.AudioTag;
import com.brimeto.recordapp.utils.DbUtil;
import com.maple.recorder.player.PlayUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class AudioPlayActivity extends AppCompatActivity {

    /**
     * Intent extra key holding the Audio's database id; the edit menu passes the same id on to
     * AudioEditActivity.
     */
    public static final String E_AUDIO = "audioId";

    private ImageView mPlayBtn;
    private SeekBar mTimeSeekBar;
    private VoiceLineView mRecordWaveView;
    private Handler mHandler;
    private long mAudioId;
    private Audio mAudio;
    private TextView mPlayTimeView;
    private ListView mTagListView;
    /**
     * Bound to the audio session of the current player; a new one is created on each prepare, and
     * it is released in onDestroy.
     */
    private Visualizer mVisualizer;

    /**
     * Created lazily by startPlayAudio on first use and reused for later plays.
     */
    private PlayUtils mPlayUtils;
    // Refreshes the play time on every full second while playing
    private final Runnable mTicker = new Runnable() {
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Aligns the next run to the next whole second of uptime: now 12345 gives 12345 + 655
            // = 13000. An exact multiple such as 13000 waits a full 1000 ms, not zero.
            long next = now + (1000 - now % 1000);
            if (null != mPlayUtils && null != mPlayUtils.getPlayer()
                    && mPlayUtils.getPlayer().isPlaying()) {
                setPlayTime(mPlayUtils.getPlayer().getCurrentPosition(), mPlayUtils.getPlayer().getDuration());
            }
            // Reposts itself whether or not the player is playing, so the loop runs until
            // onDestroy removes the callback; a pause only stops the display updates.
            getHandler().postAtTime(mTicker, next);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initTagListView();
        initTagListListener();
        initListener();
        Intent intent = getIntent();
        // A missing extra defaults to id 0, which is passed to loadAudio as is.
        mAudioId = intent.getLongExtra(E_AUDIO, 0);
        mAudio = loadAudio(mAudioId);
        initTagListData(mAudioId);
        startPlayAudio(mAudio.getPath());
        // Main-looper handler shared by the ticker and the prepare callback.
        mHandler = new Handler(getMainLooper());
    }

    protected void initTagListView() {
        mTagListView = findViewById(R.id.listview);
        TagListAdapter tagListAdapter = new TagListAdapter();
        mTagListView.setAdapter(tagListAdapter);
    }

    protected void initTagListData(long audioId) {
        List<AudioTag> tags = loadAudioTagList(audioId);
        TagListAdapter adapter = (TagListAdapter) mTagListView.getAdapter();
        // Tags are appended to the empty adapter created in initTagListView, so that method must
        // run first.
        adapter.addDatas(tags);
    }

    protected void initTagListListener() {
        mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioTag audioTag = (AudioTag) parent.getItemAtPosition(position);
                Log.d("onItemClick", audioTag.getTag() + "");
                if (null != mPlayUtils) {
                    // The tag value is narrowed to int and passed to seek as the playback
                    // position; clicks before a player exists are ignored.
                    mPlayUtils.seek((int) audioTag.getTag());
                }
            }
        });
    }

    private List<AudioTag> loadAudioTagList(long audioId) {
        // Raw where clause with the id bound as a string parameter; it returns every tag stored
        // for that recording.
        return DbUtil
                .getInstance()
                .getDaoSession(getBaseContext())
                .getAudioTagDao()
                .queryRaw("where AUDIO_ID=?", String.valueOf(audioId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback before destroying the player, then frees the visualizer and ends the
        // self-reposting ticker.
        stopPlayAudio();
        if (null != mPlayUtils) {
            mPlayUtils.destoryPlayer();
        }
        if (null != mVisualizer) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }
        mHandler.removeCallbacks(mTicker);
    }

    private void initView() {
        mPlayBtn = findViewById(R.id.iv_audioplay_play);
        mTimeSeekBar = findViewById(R.id.sb_audioplay_seek);
        mRecordWaveView = findViewById(R.id.vl_index_wave);
        mPlayTimeView = findViewById(R.id.tv_index_record_time);
    }

    private Handler getHandler() {
        return mHandler;
    }

    private void initListener() {
        mPlayBtn.setOnClickListener(getPlayClickListener());
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setPlayTime also sets the progress, and those programmatic
                // changes arrive with fromUser false, so the ticker never seeks onto itself.
                // Progress is in milliseconds because onPrepared sets the max to the duration.
                if (null != mPlayUtils && null != mPlayUtils.getPlayer() && fromUser) {
                    mPlayUtils.getPlayer().seekTo(mTimeSeekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    protected View.OnClickListener getPlayClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a live player this resumes; otherwise playback starts over from the stored
                // path.
                if (null != mPlayUtils && null != mPlayUtils.getPlayer()) {
                    mPlayUtils.resumePlay();
                } else {
                    startPlayAudio(mAudio.getPath());
                }
            }
        };
    }

    protected View.OnClickListener getStopClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayAudio();
            }
        };
    }

    /**
     * Builds the PlayUtils and wires its three callbacks; the play state listener keeps the button
     * and the level line in step with playback.
     */
    protected PlayUtils initPlayUtils() {
        PlayUtils playUtils = new PlayUtils();
        playUtils.setPlayStateChangeListener(new PlayUtils.PlayStateChangeListener() {
            @Override
            public void onPlayStateChange(boolean isPlaying) {
                changePlayState(isPlaying);
            }
        });
        playUtils.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the capture and the level line stop and the player is destroyed;
                // the visualizer itself is released only at the next prepare or in onDestroy.
                if (null != mVisualizer) {
                    mVisualizer.setEnabled(false);
                    mRecordWaveView.stop();
                }
                mPlayUtils.destoryPlayer();
            }
        });
        playUtils.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // An uptime of 0 is already past, so the ticker runs at once and then aligns
                // itself to whole seconds.
                mHandler.postAtTime(mTicker, 0);
                // Seek bar units become milliseconds of the track.
                mTimeSeekBar.setMax(mp.getDuration());
                setPlayTime(mp.getCurrentPosition(), mp.getDuration());
                // A replay after completion prepares a new player; the last one's visualizer goes.
                if (null != mVisualizer) {
                    mVisualizer.release();
                }
                mVisualizer = new Visualizer(mp.getAudioSessionId());
                // Uses the largest capture size the device allows, which is index 1 of the range.
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // Requests FFT data only, with no waveform, at half the maximum capture rate, so
                // only onFftDataCapture receives data.
                mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        Log.d("onWaveFormDataCapture", "" + samplingRate);
                        double minWeight = 0.6;
                        float amplitude = 0.0f;
                        // Largest magnitude over the (real, imaginary) FFT pairs
                        for (int index = 0; index < bytes.length; index += 2) {
                            float curAmplitude = (float) Math.hypot(bytes[index], bytes[index + 1]);
                            if (amplitude < curAmplitude) {
                                amplitude = curAmplitude;
                            }
                        }
                        Log.d("onWaveFormDataCapture", "" + amplitude);
                        // Maps the peak magnitude to a volume of 40·log10(peak/0.6): a peak of 60
                        // gives 40·2 = 80, and a peak of 0.6 gives 0. An all-zero capture gives
                        // log10(0), which is negative infinity, and the int cast turns that into
                        // Integer.MIN_VALUE.
                        mRecordWaveView.setVolume((int) (40 * Math.log10(amplitude / minWeight)));
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true);
                mVisualizer.setEnabled(true);
                mRecordWaveView.start();
            }
        });
        return playUtils;
    }


    private void setPlayTime(int currentPosition, int duration) {
        // Formats the position as a UTC clock reading on the epoch, which turns milliseconds into
        // elapsed time: 75000 ms shows 00:01:15. Tracks of 24 hours or more wrap back to 00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mPlayTimeView.setText(simpleDateFormat.format(currentPosition));
        mTimeSeekBar.setProgress(currentPosition);
    }

    protected void stopPlayAudio() {
        if (null == mPlayUtils) {
            return;
        }
        mPlayUtils.stopPlaying();
    }

    protected void pausePlayAudio() {
        if (null == mPlayUtils) {
            return;
        }
        mPlayUtils.pausePlay();
    }

    protected void startPlayAudio(String audioPath) {
        if (null == mPlayUtils) {
            mPlayUtils = initPlayUtils();
        }
        // Any current playback is stopped first so that only one track plays.
        if (mPlayUtils.isPlaying()) {
            mPlayUtils.stopPlaying();
        }
        mPlayUtils.startPlaying(audioPath);
    }

    private void changePlayState(boolean isPlaying) {
        if (isPlaying) {
            mRecordWaveView.start();
            // Swaps the button's click handler so one button toggles between pause and play; the
            // icon set below follows the same state.
            mPlayBtn.setOnClickListener(getStopClickListener());
        } else {
            mRecordWaveView.stop();
            mPlayBtn.setOnClickListener(getPlayClickListener());
        }
        if (null != mVisualizer) {
            // Capture pauses with playback, so the level line gets no data while stopped.
            mVisualizer.setEnabled(isPlaying);
        }
        mPlayBtn.setImageResource(isPlaying ? R.mipmap.ic_audio_stop : R.mipmap.ic_audio_play);
    }

    protected Audio loadAudio(long audioId) {
        return DbUtil
                .getInstance()
                .getDaoSession(getBaseContext())
                .getAudioDao()
                .load(audioId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        if (R.id.menu_audioplay_edit == item.getItemId()) {
            Intent intent = new Intent(getBaseContext(), AudioEditActivity.class);
            // Passes the same id on, so the editor works on this recording.
            intent.putExtra(AudioEditActivity.E_AUDIO, mAudioId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
