/*
 * Stand-in for the recorder library's PlayUtils, which no registry reached here serves; called members
 * only. It plays a file with android.media.MediaPlayer, prepared asynchronously.
 */
package com.maple.recorder.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class PlayUtils {
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private PlayStateChangeListener mPlayStateChangeListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public interface PlayStateChangeListener {
        void onPlayStateChange(boolean isPlaying);
    }

    public void setPlayStateChangeListener(PlayStateChangeListener listener) {
        mPlayStateChangeListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /** Playback starts once the player is prepared, after this call has returned. */
    public void startPlaying(String path) {
        if (mPlayer == null) {
            mPlayer = createPlayer();
        } else {
            mPlayer.reset();
        }
        mPrepared = false;
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("PlayUtils", "cannot play " + path, e);
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mp.start();
                notifyPlayState(true);
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyPlayState(false);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        return player;
    }

    public void pausePlay() {
        if (isPlaying()) {
            mPlayer.pause();
            notifyPlayState(false);
        }
    }

    public void resumePlay() {
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
            notifyPlayState(true);
        }
    }

    /** Stops playback; a later startPlaying prepares the player again. */
    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPrepared = false;
            notifyPlayState(false);
        }
    }

    public void seek(int position) {
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo(position);
        }
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /** Releases the player; getPlayer() gives null afterwards. */
    public void destoryPlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
    }

    private void notifyPlayState(boolean isPlaying) {
        if (mPlayStateChangeListener != null) {
            mPlayStateChangeListener.onPlayStateChange(isPlaying);
        }
    }
}
