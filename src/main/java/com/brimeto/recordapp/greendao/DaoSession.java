/*
 * Builds the DAOs for one session from the master's configurations and hands them out through
 * getters. Each configuration is cloned before its identity scope is set, so sessions with
 * different scope types do not share cached entities.
 */
package com.brimeto.recordapp.greendao;

import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.entity.AudioTag;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity on a database.
 */
public class DaoSession extends AbstractDaoSession {
    private final AudioDao audioDao;
    private final AudioTagDao audioTagDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Throws NullPointerException if DaoMaster did not register this DAO class.
        DaoConfig audioDaoConfig = daoConfigMap.get(AudioDao.class).clone();
        audioDaoConfig.initIdentityScope(type);
        DaoConfig audioTagDaoConfig = daoConfigMap.get(AudioTagDao.class).clone();
        audioTagDaoConfig.initIdentityScope(type);

        audioDao = new AudioDao(audioDaoConfig, this);
        audioTagDao = new AudioTagDao(audioTagDaoConfig, this);
        // Registering by entity class lets the base session's generic insert, load and delete
        // calls find the right DAO.
        registerDao(Audio.class, audioDao);
        registerDao(AudioTag.class, audioTagDao);
    }

    public AudioDao getAudioDao() {
        return audioDao;
    }

    public AudioTagDao getAudioTagDao() {
        return audioTagDao;
    }
}
