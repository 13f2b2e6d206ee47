/*
 * Runs the selected recording through SoundTouch for AudioEditActivity, with speed and pitch taken
 * from two seek bars. The audio id comes in through the arguments set by newInstance. A button
 * click loads the Audio, writes the processed sound to temp.wav in the cache directory, points the
 * loaded entity at that file and asks the host activity to play it. The host must be an
 * AudioEditActivity, since getActivity is cast to it.
 */
package com.brimeto.recordapp.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.utils.ConfigUtil;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.view.AudioEditActivity;

import java.io.File;

import net.surina.soundtouch.SoundTouch;

public class ChangeSoundFragment extends Fragment {

    private long mAudioId;
    private Button mChangeBtn;
    private SeekBar mPitchSeekBar;
    private SeekBar mRateSeekBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, so the fragment must be built through newInstance.
        mAudioId = getArguments().getLong("audioId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_sound_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChangeBtn = view.findViewById(R.id.btn_audioedit_change);
        mPitchSeekBar = view.findViewById(R.id.sb_audioedit_pitch);
        mRateSeekBar = view.findViewById(R.id.sb_audioedit_rate);
        initListener();
    }

    protected void initListener() {
        mChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAudioFile(mAudioId);
            }
        });
    }

    private void changeAudioFile(long audioId) {
        Audio audio = DbUtil.getInstance().getDaoSession(getContext()).getAudioDao().load(audioId);
        File file = new File(audio.getPath());
        SoundTouch st = new SoundTouch();
        int progress = mRateSeekBar.getProgress();
        // A rate progress of 0 is replaced by 1; other values go in unchanged, so progress 3 gives
        // setSpeed(3).
        st.setSpeed(progress == 0 ? 1 : progress);
        // The pitch shift in semitones equals the seek bar progress.
        st.setPitchSemiTones(mPitchSeekBar.getProgress());
        String audioCachePath = ConfigUtil.getInstance().getCachePath(getContext());
        // The same file name is used on every run, so each change overwrites the previous result.
        String path = new File(audioCachePath, "temp.wav").getAbsolutePath();
        // Called directly from the click handler, so the processing happens on the UI thread.
        st.processFile(file.getAbsolutePath(), path);

        AudioEditActivity audioEditActivity = ((AudioEditActivity) getActivity());
        // Only the loaded entity gets the new path; no database write happens here.
        audio.setPath(path);
        audioEditActivity.setAudio(audio);
        audioEditActivity.startPlayAudio();
    }

    public static ChangeSoundFragment newInstance(long audioId) {
        ChangeSoundFragment fragment = new ChangeSoundFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("audioId", audioId);
        fragment.setArguments(bundle);
        return fragment;
    }

}
