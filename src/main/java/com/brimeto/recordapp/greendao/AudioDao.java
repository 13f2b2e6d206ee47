/*
 * Maps Audio objects to rows of the AUDIO table for greenDAO. createTable and dropTable manage the
 * table, bindValues writes an entity into an insert or update statement, and readEntity builds an
 * entity back from a cursor. Properties, the CREATE statement, bindValues and readEntity all rely
 * on the same column positions, so they must change together. After an insert,
 * updateKeyAfterInsert puts the new row id into the entity.
 */
package com.brimeto.recordapp.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.brimeto.recordapp.entity.Audio;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AUDIO".
 */
public class AudioDao extends AbstractDao<Audio, Long> {

    public static final String TABLENAME = "AUDIO";

    /** Properties of entity Audio; can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        /**
         * The first number is the column index that readEntity uses as an offset. bindValues uses
         * the same slot plus one, because statement bindings count from 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property Date = new Property(3, long.class, "date", false, "DATE");
        public final static Property Time = new Property(4, long.class, "time", false, "TIME");
    }

    public AudioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NAME and PATH may be null. DATE and TIME are NOT NULL, matching the primitive long
        // fields, which are always bound.
        db.execSQL("CREATE TABLE " + constraint + "\"AUDIO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"PATH\" TEXT," +
                "\"DATE\" INTEGER NOT NULL ," +
                "\"TIME\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AUDIO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Audio entity) {
        // Clears the values the statement kept from its last use, so a null id, name or path is
        // bound as SQL NULL instead of an earlier row's value. A NULL _id lets SQLite pick the
        // next key.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
        stmt.bindLong(4, entity.getDate());
        stmt.bindLong(5, entity.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Audio entity) {
        // Wraps the Android statement so both paths share the same binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset; a NULL key reads as null, not 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Audio readEntity(Cursor cursor, int offset) {
        Audio entity = new Audio();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Audio entity, int offset) {
        // Reads the columns from offset to offset+4 in Properties order. The offset lets the same
        // code read an entity out of a wider row.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.getLong(offset + 3));
        entity.setTime(cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(Audio entity, long rowId) {
        // Writes the SQLite row id into the entity, so callers can use getId() right after an
        // insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Audio entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Audio entity) {
        // An entity with no id counts as not yet saved.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
