/*
 * Holds one tag of a recording as a greenDAO entity in AUDIO_TAG; audioId ties it to an Audio row
 * through that row's id.
 */
package com.brimeto.recordapp.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A mark in a recording, in milliseconds from its start.
 */
@Entity
public class AudioTag {
    @Id(autoincrement = true)
    private Long id;
    private long audioId;
    /**
     * Offset from the start of the recording in milliseconds, e.g. 5000 for a tag five seconds in.
     */
    private long tag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getAudioId() {
        return audioId;
    }

    public void setAudioId(long audioId) {
        this.audioId = audioId;
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }
}
