/*
 * Records audio from the microphone into a timestamped WAV file, lets the user pause, resume, tag
 * moments and either discard the take or save it as a compressed file with its tags in the
 * greenDAO database. The single play button walks a small state machine by swapping its click
 * listener: start, then stop (pause), then resume, then stop again, until delete or done calls
 * reset, which puts back the start listener. The recorder, the WAV file, the chronometer base,
 * rangeTime and mIsPaused are shared across these handlers, and getRecordedTime reads them to time
 * both tags and the saved clip. A recording must be prepared before it starts and stopped before
 * saveAudioFile runs; mCurrentMode, chosen from the context menu, decides the capture settings in
 * prepareRecord and the SoundTouch pass in processAudio.
 */
package com.brimeto.recordapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.brimeto.recordapp.adapter.TagListAdapter;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.entity.AudioTag;
import com.brimeto.recordapp.greendao.AudioDao;
import com.brimeto.recordapp.greendao.AudioTagDao;
import com.brimeto.recordapp.greendao.DaoSession;
import com.brimeto.recordapp.utils.AudioUtil;
import com.brimeto.recordapp.utils.ConfigUtil;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.utils.PermissionHelper;
import com.brimeto.recordapp.utils.PermissionInterface;
import com.brimeto.recordapp.view.AudioListActivity;
import com.maple.recorder.recording.AudioChunk;
import com.maple.recorder.recording.AudioRecordConfig;
import com.maple.recorder.recording.MsRecorder;
import com.maple.recorder.recording.PullTransport;
import com.maple.recorder.recording.Recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.surina.soundtouch.SoundTouch;

public class IndexActivity extends AppCompatActivity implements PermissionInterface {


    //底部明细播放按钮，在录制时暂未开时时切换为播放模式，其余情况下切换成录制模式
    private ImageView mPlayBtn;
    //录制时的波纹动画
    private VoiceLineView mRecordWaveView;
    //录制时间
    private Chronometer mRecordTimeView;
    //保存标签信息
    private List<AudioTag> mAudioTagList;
    //录制时删除按钮
    private View mDeleteBtn;
    //录制时完成按钮
    private View mDoneBtn;
    //音频标签列表
    private ListView mTagListView;
    //初始界面
    private View mCoverView;
    //录音标注图标
    private View mTagView;
    //最后保存ID
    private long mAudioId;

    //权限管理者
    private PermissionHelper mPermissionHelper;
    //录制模式切换按钮
    private Button mModeBtn;

    //录制的Wav文件
    private File mWaveFile;

    //录制器
    private Recorder mMsRecorder;

    //标记是否正在录制
    private boolean mIsRecording;

    //暂停时已录制的时长
    private long rangeTime;

    // True from a pause to the next resume or start, while rangeTime holds the recorded length
    private boolean mIsPaused;

    //录制模式
    private int[] mode = {R.string.app_record_mode_1, R.string.app_record_mode_2, R.string.app_record_mode_3};
    /**
     * Index into the mode labels above, kept at 0, 1 or 2 by setRecordMode; prepareRecord and
     * processAudio read it when a take starts and when it is saved.
     */
    private int mCurrentMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        initView();
        initViewListener();
        initTagListView();

        //动态权限请求
        mPermissionHelper = new PermissionHelper(this, this);
        // The helper reports back through requestPermissionsSuccess or requestPermissionsFail; on
        // failure the activity closes, so recording never runs without both permissions.
        mPermissionHelper.requestPermissions();
    }

    @Override
    public void requestPermissionsFail() {
        this.finish();
    }

    @Override
    public String[] getPermissions() {
        return new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
        };
    }

    @Override
    public int getPermissionsRequestCode() {
        // The helper matches this code in onRequestPermissionsResult to recognise its own request.
        return 100;
    }

    @Override
    public void requestPermissionsSuccess() {

    }

    /**
     * 绑定界面组件
     */
    protected void initView() {
        mRecordTimeView = findViewById(R.id.tv_index_record_time);
        mPlayBtn = findViewById(R.id.iv_index_stop);
        mRecordWaveView = findViewById(R.id.vl_index_wave);
        mDeleteBtn = findViewById(R.id.tv_index_del);
        mDoneBtn = findViewById(R.id.tv_index_done);
        mTagListView = findViewById(R.id.listview);
        mCoverView = findViewById(R.id.iv_index_cover);
        mTagView = findViewById(R.id.tv_index_tag);
        mModeBtn = findViewById(R.id.btn_index_mode);
        // Has to run after mModeBtn is found, because it writes the mode label onto the button.
        setRecordMode(0);
        // Registration makes openContextMenu in the mode button's click listener show the mode
        // menu built in onCreateContextMenu.
        registerForContextMenu(mModeBtn);
    }

    /**
     * 设置录制模式
     * @param index 索引
     */
    private void setRecordMode(int index) {
        mCurrentMode = index;
        mModeBtn.setText(mode[index]);
    }

    /**
     * 初始化标签列表
     */
    protected void initTagListView() {
        TagListAdapter adapter = new TagListAdapter();
        mTagListView.setAdapter(adapter);
    }

    /**
     * 视图绑定监听器
     */
    protected void initViewListener() {
        // The play button starts in the start-recording state; the other handlers replace this
        // listener as the state changes.
        mPlayBtn.setOnClickListener(getStartRecordClickListener());
        mDeleteBtn.setOnClickListener(getDeleteClickListener());
        mTagView.setOnClickListener(getTagClickListener());
        mDoneBtn.setOnClickListener(getDoneClickListener());
        mModeBtn.setOnClickListener(getContextMenuClickListener());
        mRecordTimeView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Whole hours since the base, e.g. 5,400,000 ms gives 1. Below one hour the
                // chronometer shows MM:SS and the text starts with "00:"; from one hour on it shows
                // H:MM:SS itself, and a 0 pads the hour.
                int hour = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60 / 60);
                chronometer.setFormat(hour > 0 ? "0%s" : "00:%s");
            }
        });
    }

    private List<AudioTag> loadTags(long audioid) {
        return DbUtil.getInstance().getDaoSession(getBaseContext())
                .getAudioTagDao().queryRaw("audioId=?", String.valueOf(audioid));
    }

    private AudioTag addTag(long audioId, long tag) {
        AudioTag audioTag = new AudioTag();
        audioTag.setAudioId(audioId);
        // The tag is only built here, not stored; saveAudioTagList inserts it once the clip has a
        // database id.
        audioTag.setTag(tag);
        return audioTag;
    }

    private boolean checkHasNearbyAudioTag(long time) {
        for(AudioTag tag : mAudioTagList) {
           // Tags closer than 5,000 ms are refused, e.g. with a tag at 12,000 ms a new one at
           // 15,500 ms (gap 3,500) is rejected, while one at 17,000 ms (gap exactly 5,000) is
           // accepted.
           if(Math.abs(tag.getTag() - time) < 5 * 1000) {
               return true;
           }
        }
        return false;
    }

    /**
     * 模式列表事件处理
     */
    protected View.OnClickListener getContextMenuClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        };
    }

    /**
     * 录制时标签事件
     */
    protected View.OnClickListener getTagClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is created lazily on the first tag, so saveAudioTagList and reset both
                // check for null.
                if(mAudioTagList == null) {
                    mAudioTagList = new ArrayList<AudioTag>();
                }
                // Uses recorded time rather than wall time, so a tag placed while paused lands at
                // the pause point.
                long time = getRecordedTime();
                if(checkHasNearbyAudioTag(time)) {
                    Toast.makeText(getBaseContext(), R.string.app_index_timeerror, Toast.LENGTH_SHORT).show();
                    return;
                }
                // mAudioId is 0 during a take because reset clears it; saveAudioTagList replaces
                // it with the real id later.
                AudioTag audioTag= addTag(mAudioId, time);
                mAudioTagList.add(audioTag);
                TagListAdapter adapter = (TagListAdapter) mTagListView.getAdapter();
                adapter.addData(audioTag);
            }
        };
    }

    /**
     * 录制时删除事件
     */
    protected View.OnClickListener getDeleteClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping before deleting ensures the recorder has finished writing the file it
                // is about to lose.
                pauseRecordByAnim();
                stopRecord();
                //删除录制文件
                if(mWaveFile != null && mWaveFile.exists()) {
                    mWaveFile.delete();
                }
                //删除数据库数据
                if(mAudioId > 0) {
                    DaoSession daoSession = DbUtil.getInstance().getDaoSession(getBaseContext());
                    AudioDao audioDao = daoSession.getAudioDao();
                    audioDao.deleteByKey(mAudioId);
                }
                reset();
            }
        };
    }


    /**
     * 完成事件，保存录音并打开录音列表
     */
    protected View.OnClickListener getDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseRecordByAnim();
                // The recorder must be stopped so the WAV file is complete before it is processed
                // and compressed.
                stopRecord();
                saveAudioFile(mWaveFile);
                startActivity(new Intent(getApplicationContext(), AudioListActivity.class));
                // Runs after saveAudioFile has used mAudioId and the tag list, since reset clears
                // both.
                reset();
            }
        };
    }

    /**
     * 暂停录制事件
     */
    protected View.OnClickListener getStopClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecordWaveView.stop();
                // pauseRecord records rangeTime before the button switches to the resume listener,
                // which needs that value.
                pauseRecord();
                ((ViewGroup)mDoneBtn.getParent()).setVisibility(View.VISIBLE);
                pauseRecordByAnim();
                mPlayBtn.setOnClickListener(getResumeClickListener());
            }
        };
    }

    /**
     * 恢复事件
     */
    protected View.OnClickListener getResumeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecordWaveView.start();
                resumeRecord();
                resumeRecordByAnim();
                mPlayBtn.setOnClickListener(getStopClickListener());
            }
        };
    }

    /**
     * 播放 -> 暂停状态事件
     */
    private void resumeRecordByAnim() {
        mPlayBtn.setImageResource(R.mipmap.ic_record_pause);
    }

    /**
     * 暂停  -> 播放 状态事件
     */
    private void pauseRecordByAnim() {
        mPlayBtn.setImageResource(R.mipmap.ic_record_mic);
    }

    /**
     * 开始录制事件
     */
    protected View.OnClickListener getStartRecordClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh file and recorder are made for every take, so each recording gets its
                // own timestamped WAV name.
                prepareRecord();
                startRecordAction();
                mRecordWaveView.start();
                ((ViewGroup)mCoverView.getParent()).setVisibility(View.GONE);
                mTagView.setVisibility(View.VISIBLE);
                ((ViewGroup)mDoneBtn.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)mRecordTimeView.getParent()).setVisibility(View.VISIBLE);
                resumeRecordByAnim();
                mPlayBtn.setOnClickListener(getStopClickListener());
            }
        };
    }

    /**
     * 恢复初始状态
     */
    protected void reset() {
        //已保存的录音不再属于下一次录制
        mAudioId = 0;
        // The list is cleared rather than dropped, so the next take reuses the same instance and
        // adapter.
        if(mAudioTagList != null) {
            mAudioTagList.clear();
            TagListAdapter adapter = (TagListAdapter) mTagListView.getAdapter();
            adapter.clear();
        }
        mPlayBtn.setOnClickListener(getStartRecordClickListener());
        ((ViewGroup)mCoverView.getParent()).setVisibility(View.VISIBLE);
        mTagView.setVisibility(View.INVISIBLE);
        ((ViewGroup)mRecordTimeView.getParent()).setVisibility(View.INVISIBLE);
        ((ViewGroup)mDoneBtn.getParent()).setVisibility(View.INVISIBLE);
    }

    /**
     * 准备录制环境配置音频参数
     */
    private void prepareRecord() {
        String storagePath = ConfigUtil.getInstance().getStoragePath(getBaseContext());
        // The file name is the current time in milliseconds, keeping takes in the same folder
        // apart.
        mWaveFile = new File(storagePath, System.currentTimeMillis() + ".wav");
        AudioRecordConfig.Default config = new AudioRecordConfig.Default();
         // Mode 1 captures from the voice-communication source as 16-bit mono PCM at 44,100 Hz;
         // modes 0 and 2 use the library defaults.
         if(mCurrentMode == 1) {
             config = new AudioRecordConfig.Default(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                     AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100);
         }
        mMsRecorder = MsRecorder.wav(mWaveFile, config, new PullTransport.Default().setOnAudioChunkPulledListener(
                new PullTransport.OnAudioChunkPulledListener() {
                    @Override
                    public void onAudioChunkPulled(AudioChunk audioChunk) {
                        // Each pulled chunk's peak amplitude drives the wave animation, so the
                        // waveform follows the live input level.
                        int amplitude = (int) audioChunk.maxAmplitude();
                        mRecordWaveView.setVolume(amplitude);
                        Log.e("max  ", "amplitude: " + amplitude);
                    }
                }));
    }

    /**
     * 开始录制
     */
    protected void startRecordAction() {
        // The start listener normally prepares first; this only covers a call without a prepared
        // recorder.
        if(mMsRecorder == null) {
            prepareRecord();
        }
        mMsRecorder.startRecording();
        mIsRecording = true;
        mIsPaused = false;
        // Setting the base to now makes the timer, and so getRecordedTime, count from zero for
        // this take.
        mRecordTimeView.setBase(SystemClock.elapsedRealtime());
        mRecordTimeView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a take still in progress when the screen is torn down.
        if(mMsRecorder != null && mIsRecording) {
            mMsRecorder.stopRecording();
            mRecordTimeView.stop();
        }
        // saveAudioFile nulls mWaveFile after a successful save, so only an unsaved recording is
        // removed here.
        if(mWaveFile != null && mWaveFile.exists()) {
            mWaveFile.delete();
        }
    }

    /**
     * 暂停录制事件
     */
    private void pauseRecord() {
        if(mMsRecorder != null && mIsRecording) {
            mMsRecorder.pauseRecording();
            mRecordTimeView.stop();
            // Length recorded so far, e.g. base 10,000 and now 40,000 give rangeTime 30,000 ms.
            rangeTime = SystemClock.elapsedRealtime() - mRecordTimeView.getBase();
            mIsPaused = true;
        }
    }

    private void resumeRecord() {
        if(mMsRecorder != null) {
            mMsRecorder.resumeRecording();
            // Shifting the base back by rangeTime resumes the timer at the paused length, e.g.
            // resuming at 90,000 with rangeTime 30,000 sets the base to 60,000, so the paused gap
            // is left out.
            mRecordTimeView.setBase(SystemClock.elapsedRealtime() - rangeTime);
            mRecordTimeView.start();
            mIsPaused = false;
        }
    }

    /**
     * Milliseconds recorded so far: since the chronometer base, which resumeRecord shifts, or while
     * paused the length recorded before the pause. Paused spans are never counted.
     */
    private long getRecordedTime() {
        return mIsPaused ? rangeTime : SystemClock.elapsedRealtime() - mRecordTimeView.getBase();
    }

    private void stopRecord() {
        if(mMsRecorder != null && mIsRecording) {
            mMsRecorder.stopRecording();
            mRecordTimeView.stop();
        }
    }


    private Dialog createLoadDialog() {
        return new ProgressDialog(this);
    }

    /**
     * 保存录音文件
     * @param file 录制的Wav文件
     */
    protected void saveAudioFile(File file) {
        // The progress dialog is dismissed on both the failure return and normal completion.
        Dialog dialog = createLoadDialog();
        dialog.setTitle(R.string.app_index_loaddlg_title);
        dialog.show();
        DaoSession daoSession = DbUtil.getInstance().getDaoSession(getBaseContext());
        AudioDao audioDao = daoSession.getAudioDao();
        // SoundTouch processing comes first and compression second, so the compressed file holds
        // the pitch-shifted audio in mode 2.
        File processedFile = processAudio(file);
        File newFile = convertWav2Mp3(processedFile);
        // In mode 0 processAudio returns its input, so this deletes the original WAV. In other
        // modes processAudio has already deleted the original, so this deletes the "n_" copy.
        // Either way only the compressed output, if any, stays on disk.
        processedFile.delete();
        // A null result from compression means nothing is saved: no row, no tags, only a toast.
        if (newFile == null) {
            dialog.dismiss();
            Toast.makeText(getBaseContext(), R.string.app_index_saveerror, Toast.LENGTH_SHORT).show();
            return;
        }
        Audio audio = new Audio();
        audio.setName(newFile.getName());
        audio.setPath(newFile.getPath());
        audio.setDate(System.currentTimeMillis());
        // Clip length is the recorded time, which leaves out paused spans.
        audio.setTime(getRecordedTime());
        // insert returns the new row's id, which the tags are saved under just below.
        mAudioId = audioDao.insert(audio);
        // Clearing the field keeps onDestroy and the next take from touching this file.
        mWaveFile = null;
        Log.d("saveAudioFile", "Inserted new note, ID: " + audio.getId());
        saveAudioTagList(mAudioId);
        dialog.dismiss();
    }

    private void saveAudioTagList(long audioId) {
        if(mAudioTagList == null) {
            return;
        }
        AudioTagDao audioTagDao = DbUtil.getInstance().getDaoSession(getBaseContext())
                .getAudioTagDao();
        for(AudioTag tag : mAudioTagList) {
            // Overwrites the placeholder id each tag got when it was created during recording.
            tag.setAudioId(audioId);
            audioTagDao.insert(tag);
        }
    }

    /**
     * 音频保存 MP3
     * @param file 录制Wav文件
     */
    protected File convertWav2Mp3(File file) {
        // Compression is delegated to AudioUtil; saveAudioFile treats a null return as failure.
        return AudioUtil.compressAudio(getBaseContext(), file.getPath());
    }

    /**
     *  音频处理实现，使用SoundTouch处理，模式2时降低音调
     * @param file 录制的Wav文件
     * @return 处理后的文件
     */
    protected File processAudio(File file) {
        // Mode 0 skips SoundTouch and hands back the input file unchanged.
        if(mCurrentMode == 0) {
            return file;
        }
        SoundTouch soundTouch = new SoundTouch();
        // Mode 2 lowers the pitch by three semitones; mode 1 runs SoundTouch with no setting
        // changed.
        if(mCurrentMode == 2) {
            soundTouch.setPitchSemiTones(-3.0f);
        }
        // The output sits beside the input with an "n_" prefix, e.g. 1700.wav becomes n_1700.wav.
        File targetFile = new File(file.getParent(), "n_"  + file.getName());
        soundTouch.processFile(file.getAbsolutePath(), targetFile.getAbsolutePath());
        // The input is deleted once processed, so the caller must use the returned file from here
        // on.
        file.delete();
        return targetFile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_index, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the saved recordings list without going through a recording.
        if(id == R.id.menu_index_localfile) {
            startActivity(new Intent(getBaseContext(), AudioListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper returns true when it handled the result, in which case the default handling
        // is skipped.
        if(mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults))
        {
            //权限请求结果，并已经处理了该回调
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_index_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than the first two menu entries selects mode 2.
        if(id == R.id.record_mode_1) {
           setRecordMode(0);
        }else if(id == R.id.record_mode_2) {
            setRecordMode(1);
        }else{
            setRecordMode(2);
        }
        return super.onContextItemSelected(item);
    }
}
