/*
 * Converts the selected recording into an MP3 file through AudioUtil.compressAudio for
 * AudioEditActivity. The audio id arrives in the arguments set by newInstance. A button click
 * loads the Audio for its path. On success the entity is loaded again, pointed at the new file and
 * handed to the host activity for playback, while a null result shows an error toast instead.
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
import android.widget.Toast;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.utils.AudioUtil;
import com.brimeto.recordapp.utils.DbUtil;
import com.brimeto.recordapp.view.AudioEditActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompressSoundFragment extends Fragment {

    private static final int DEFAULT_LAME_MP3_QUALITY = 7;
    private static final int DEFAULT_LAME_IN_CHANNEL = 1;
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private Button mChangeBtn;
    private long mAudioId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; without them getArguments returns null.
        mAudioId = getArguments().getLong("audioId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compress_sound_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChangeBtn = view.findViewById(R.id.btn_audioedit_change);
        initListener();
    }

    protected void initListener() {
        mChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Audio audio = DbUtil.getInstance().getDaoSession(getContext()).getAudioDao().load(mAudioId);
                // Compression is called directly from the click, so it runs on the UI thread.
                compressAudio(audio.getPath());
            }
        });
    }

    private void compressAudio(String path) {
        File mp3File = AudioUtil.compressAudio(getContext(), path);
        // A null file signals failure; the Audio keeps its old path and nothing is played.
        if (mp3File == null) {
            Toast.makeText(getContext(), R.string.app_audioedit_compresserror, Toast.LENGTH_SHORT).show();
            return;
        }
        // As in ChangeSoundFragment, only the loaded entity gets the new path.
        Audio audio = DbUtil.getInstance().getDaoSession(getContext()).getAudioDao().load(mAudioId);
        audio.setPath(mp3File.getAbsolutePath());
        AudioEditActivity audioEditActivity = ((AudioEditActivity) getActivity());
        audioEditActivity.setAudio(audio);
        audioEditActivity.startPlayAudio();
    }

    /**
     * Reads the bytes as 16-bit little-endian samples, so {0x01, 0x02} becomes 0x0201, which is
     * 513. An odd trailing byte is dropped because the length is halved with integer division, and
     * null input gives null.
     */
    private short[] bytesToShort(byte bytes[]) {
        if (bytes == null) {
            return null;
        }
        short[] shorts = new short[bytes.length / 2];

        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;

    }

    public static CompressSoundFragment newInstance(long audioId) {
        CompressSoundFragment fragment = new CompressSoundFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate.
        bundle.putLong("audioId", audioId);
        fragment.setArguments(bundle);
        return fragment;
    }
}
