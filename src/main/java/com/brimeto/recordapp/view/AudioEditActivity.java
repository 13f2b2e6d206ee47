/*
 * Edit screen for one saved recording. The record id from the launching intent is loaded from the
 * database, its file starts playing at once, and a seek bar and two time labels track playback. A
 * self-rescheduling ticker on the main handler refreshes progress about once a second. The play
 * button's listener and icon flip between start and stop through the player's state callback, and
 * two tabs host fragments that receive the same record id.
 */
package com.brimeto.recordapp.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.view.fragment.ChangeSoundFragment;
import com.brimeto.recordapp.view.fragment.CompressSoundFragment;
import com.maple.recorder.player.PlayUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudioEditActivity extends AppCompatActivity {
    /**
     * Intent extra key for the database id of the recording to edit.
     */
    public static final String E_AUDIO = "audioId";
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private Audio mAudio;
    /**
     * Id read from the intent; the pager's fragments are built from it.
     */
    private long mAudioId;
    private ImageView mPlayBtn;
    /**
     * Created lazily by startPlayAudio and released in onDestroy.
     */
    private PlayUtils mPlayUtils;
    private SeekBar mTimeSeekBar;
    private TextView mProgressView;
    private TextView mDurationView;

    private Handler mHandler;
    /**
     * Runs on mHandler and reposts itself for the next whole second, so it keeps going until
     * onDestroy removes it.
     */
    private final Runnable mTicker = new Runnable() {
        public void run() {
            long start = SystemClock.uptimeMillis();
            // Rounds up to the next second boundary: start 12345 gives next 13000, and start 13000
            // gives 14000.
            long next = start + (1000 - start % 1000);
            // While paused or stopped, the labels and the bar keep their last values.
            if (mPlayUtils != null && mPlayUtils.getPlayer() != null &&
                    mPlayUtils.getPlayer().isPlaying()) {
                setPlayTime(mPlayUtils.getPlayer().getCurrentPosition(),
                        mPlayUtils.getPlayer().getDuration());
                mTimeSeekBar.setProgress(mPlayUtils.getPlayer().getCurrentPosition());
            }
            getHandler().postAtTime(mTicker, next);
        }
    };


    private Handler getHandler() {
        return mHandler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tl_audioedit_tabs);
        // The two listeners keep tabs and pages in step in both directions: swiping selects the
        // tab, and tapping a tab turns the page.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        initView();
        initListener();

        // A missing extra yields id 0.
        mAudioId  = getIntent().getLongExtra(E_AUDIO, 0);
        mAudio = loadAudio(mAudioId);
        // Playback starts as soon as the screen opens.
        startPlayAudio();
        mHandler = new Handler(getMainLooper());
    }


    /**
     * The new record is only used by the next startPlayAudio call.
     */
    public void setAudio(Audio audio) {
        mAudio = audio;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and then releases the player before ending the ticker loop.
        stopPlayAudio();
        if (mPlayUtils != null) {
            mPlayUtils.destoryPlayer();
        }
        mHandler.removeCallbacks(mTicker);
    }

    private void initView() {
        mPlayBtn = findViewById(R.id.iv_audioplay_play);
        mTimeSeekBar = findViewById(R.id.sb_audioplay_seek);
        mDurationView = findViewById(R.id.tv_audioplay_duration);
        mProgressView = findViewById(R.id.tv_audioplay_progress);
    }

    private void initListener() {
        mPlayBtn.setOnClickListener(getPlayClickListener());
        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; progress set by the ticker also arrives here,
                // with fromUser false, and is ignored.
                if (mPlayUtils != null && fromUser){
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

    /**
     * Returns a new listener on each call; changePlayState swaps between this one and the stop
     * listener.
     */
    protected View.OnClickListener getPlayClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPlayAudio();
            }
        };
    }

    protected View.OnClickListener getStopClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayAudio();
            }
        };
    }

    /**
     * Builds the player with two hooks: state changes update the play button, and preparation sets
     * up the seek bar, the labels and the ticker.
     */
    protected PlayUtils initPlayUtils() {
        PlayUtils playUtils = new PlayUtils();

        playUtils.setPlayStateChangeListener(new PlayUtils.PlayStateChangeListener() {
            @Override
            public void onPlayStateChange(boolean isPlaying) {
                changePlayState(isPlaying);
            }
        });
        playUtils.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // An uptime of 0 is already past, so the ticker runs at the next turn of the main
                // loop and then keeps itself scheduled.
                mHandler.postAtTime(mTicker, 0);
                // The bar's range is the duration in milliseconds, so progress values are player
                // positions directly.
                mTimeSeekBar.setMax(mp.getDuration());
                setPlayTime(mp.getCurrentPosition(), mp.getDuration());
            }
        });
        return playUtils;
    }

    private void setPlayTime(int current, int duration) {
        // Formats millisecond spans as clock text; for example, 3723000 ms shows as 01:02:03.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // UTC keeps the millisecond spans from being shifted by the local zone offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        mProgressView.setText(sdf.format( new Date(current)));
        mDurationView.setText(sdf.format(new Date(duration)));
    }

    protected void stopPlayAudio() {
        if (mPlayUtils == null) {
            return;
        }
        mPlayUtils.stopPlaying();
    }

    /**
     * If the player is already playing, it is stopped and released so the file starts again from
     * the beginning.
     */
    public void startPlayAudio() {
        if (mPlayUtils == null) {
            mPlayUtils = initPlayUtils();
        }
        if (mPlayUtils.isPlaying()) {
            mPlayUtils.stopPlaying();
            mPlayUtils.destoryPlayer();
        }
        // Plays the path of mAudio, which must be set before this call.
        mPlayUtils.startPlaying(mAudio.getPath() );
    }

    /**
     * Invoked through the player's state callback; while playing, the button stops playback, and
     * otherwise it starts it.
     */
    private void changePlayState(boolean isPlaying) {
        if (isPlaying) {
            mPlayBtn.setOnClickListener(getStopClickListener());
        } else {
            mPlayBtn.setOnClickListener(getPlayClickListener());
        }
        mPlayBtn.setImageResource(isPlaying ? R.mipmap.ic_edit_stop : R.mipmap.ic_edit_play);
    }

    /**
     * Opens a new DAO session and loads the Audio row by primary key.
     */
    protected Audio loadAudio(long id) {
        return DbUtil.getInstance().getDaoSession(getBaseContext())
                .getAudioDao().load(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_audio_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow closes this screen.
            finish();
            return true;
        } else if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page 1 is the compression tab; every other position, which in practice is page 0, is the
         * sound-change tab.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 1) {
                return CompressSoundFragment.newInstance(mAudioId);
            } else {
                return ChangeSoundFragment.newInstance(mAudioId);
            }
        }

        /**
         * Must stay in step with the positions getItem handles.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
