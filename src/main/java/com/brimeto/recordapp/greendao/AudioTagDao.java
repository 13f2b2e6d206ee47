/*
 * Maps AudioTag objects to rows of the AUDIO_TAG table, in the same way AudioDao does for
 * recordings. There are three columns: the key, the owning recording's id and the tag offset.
 * Their positions are shared by Properties, the CREATE statement, bindValues and readEntity. The
 * schema declares no foreign key, so AUDIO_ID ties a tag to an AUDIO row only by value.
 */
package com.brimeto.recordapp.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.brimeto.recordapp.entity.AudioTag;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AUDIO_TAG".
 */
public class AudioTagDao extends AbstractDao<AudioTag, Long> {

    public static final String TABLENAME = "AUDIO_TAG";

    /** Properties of entity AudioTag; can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AudioId = new Property(1, long.class, "audioId", false, "AUDIO_ID");
        public final static Property Tag = new Property(2, long.class, "tag", false, "TAG");
    }

    public AudioTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUDIO_ID and TAG are NOT NULL, so every tag row carries both numbers.
        db.execSQL("CREATE TABLE " + constraint + "\"AUDIO_TAG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"AUDIO_ID\" INTEGER NOT NULL ," +
                "\"TAG\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AUDIO_TAG\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AudioTag entity) {
        // Clears old bindings so that a null id goes in as NULL and SQLite assigns the next key.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAudioId());
        stmt.bindLong(3, entity.getTag());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AudioTag entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as null.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AudioTag readEntity(Cursor cursor, int offset) {
        AudioTag entity = new AudioTag();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AudioTag entity, int offset) {
        // Reads three columns from offset in Properties order: id, AUDIO_ID, TAG.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setAudioId(cursor.getLong(offset + 1));
        entity.setTag(cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(AudioTag entity, long rowId) {
        // Puts the new row id into the tag, so it can be loaded or deleted by key straight away.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AudioTag entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AudioTag entity) {
        // A tag with no id counts as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
