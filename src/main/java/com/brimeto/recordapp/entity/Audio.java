/*
 * Holds one saved recording as a greenDAO entity, which AudioDao stores in the AUDIO table: its
 * name, file path, the time it was saved and its length.
 */
package com.brimeto.recordapp.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One saved recording: its file, when it was saved and its length in milliseconds.
 */
@Entity
public class Audio {
    /**
     * Null until the row is inserted, when AudioDao writes the new row id back, so a new Audio is
     * saved with no id set.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String path;
    /**
     * Milliseconds since the epoch, shown by the list's date format.
     */
    private long date;
    /**
     * Length in milliseconds, which the list prints as HH:mm:ss.
     */
    private long time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
