/*
 * Lists every saved recording from the database, newest first, and lets the user open or delete
 * one. A tap starts AudioPlayActivity with the record id. A long press or the adapter's more
 * button opens a confirm dialog whose positive button deletes the file, the database row and the
 * list entry. The list is loaded once in onCreate, and after a delete only the adapter entry is
 * removed rather than reloading.
 */
package com.brimeto.recordapp.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.adapter.AudioListAdapter;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.greendao.AudioDao;
import com.brimeto.recordapp.greendao.DaoSession;
import com.brimeto.recordapp.utils.DbUtil;
import com.maple.recorder.player.PlayUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AudioListActivity extends AppCompatActivity {
    private ListView mListView;
    private AudioListAdapter mAudioListAdapter;

    /**
     * Only set by playAudio; onDestroy stops it when present.
     */
    private PlayUtils mPlayUtils;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initListAdapter();
        initListItemClickListener();
        // Runs after initListAdapter, which creates the adapter this fills.
        loadAudioFileList();
    }

    /**
     * Reads all rows through a new session and hands a sorted copy to the adapter.
     */
    protected void loadAudioFileList() {
        DaoSession session = DbUtil.getInstance().getDaoSession(getBaseContext());
        List<Audio> audios = session.getAudioDao().loadAll();

        // Copied into an array so Arrays.sort can order it with the comparator below.
        Audio[] audioList = new Audio[audios.size()];
        audios.toArray(audioList);
        // 倒序排列
        Arrays.sort(audioList, new Comparator<Audio>() {
            @Override
            public int compare(Audio first, Audio second) {
                // The sign is taken from the long difference rather than cast to int, so large
                // gaps are not truncated. With save dates 1000 and 2000, the newer one sorts first.
                long diff = second.getDate() - first.getDate();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });

        mAudioListAdapter.setDatas(Arrays.asList(audioList));
        Log.d("AudioListActivity", audios.size() + "");
    }

    protected void initView() {
        mListView = findViewById(R.id.listview);
    }

    protected void initListAdapter() {
        mAudioListAdapter = new AudioListAdapter();
        mListView.setAdapter(mAudioListAdapter);
    }

    protected void initListItemClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(), AudioPlayActivity.class);
                // Only the record id is passed, under the play screen's extra key.
                intent.putExtra(AudioPlayActivity.E_AUDIO, ((Audio)parent.getItemAtPosition(position)).getId());
                startActivity(intent);
            }
        });
        mAudioListAdapter.setMoreClickListener(new AudioListAdapter.MoreClickListener() {
            @Override
            public void onClick(View view) {
                // The view's tag is read as the boxed record id of its row.
                long id = (Long) view.getTag();
                createDelDialog(id).show();
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Audio audio = (Audio) parent.getItemAtPosition(position);
                createDelDialog(audio.getId()).show();
                // Returning true consumes the long press, so the item click does not also open the
                // play screen.
                return true;
            }
        });
    }

    /**
     * The id is captured by the positive button's listener; cancelling just dismisses.
     */
    private Dialog createDelDialog(final long id) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.app_deldialog_title)
                .setPositiveButton(R.string.app_deldialog_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delAudio(id);
                    }
                })
                .setNegativeButton(R.string.app_deldialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Reloads the row by id, so an id already deleted is ignored; otherwise the file goes first,
     * then the row, then the list entry.
     */
    private void delAudio(long id) {
        DaoSession session = DbUtil.getInstance().getDaoSession(getBaseContext());
        AudioDao audioDao = session.getAudioDao();
        Audio audio = audioDao.load(id);
        if (audio != null) {
            File file = new File(audio.getPath());
            file.delete();
            audioDao.deleteByKey(id);
            mAudioListAdapter.remove(id);
        }
    }

    /**
     * Each call replaces mPlayUtils with a new player for the path.
     */
    protected void playAudio(String path) {
        mPlayUtils = new PlayUtils();
        mPlayUtils.startPlaying(path);
    }


    // 释放播放资源
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops only the player last started by playAudio.
        if (mPlayUtils != null) {
            mPlayUtils.stopPlaying();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The action bar's up arrow, enabled in onCreate, closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
