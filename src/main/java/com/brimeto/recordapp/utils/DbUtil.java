/*
 * Opens the greenDAO database named "d_audio" through its DevOpenHelper and returns a new
 * DaoSession on a writable connection.
 */
package com.brimeto.recordapp.utils;

import android.content.Context;

import com.brimeto.recordapp.greendao.DaoMaster;
import com.brimeto.recordapp.greendao.DaoSession;

import org.greenrobot.greendao.database.Database;

public class DbUtil {
    private static final DbUtil ourInstance = new DbUtil();

    public static DbUtil getInstance() {
        return ourInstance;
    }

    private DbUtil() {
    }

    /**
     * Each call builds a fresh helper and session; callers here ask for one per load or delete.
     */
    public DaoSession getDaoSession(Context context){
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "d_audio");
        Database db = helper.getWritableDb();

        return new DaoMaster(db).newSession();
    }
}
