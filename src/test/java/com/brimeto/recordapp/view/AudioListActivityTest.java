/*
 * Robolectric tests of the recordings list. store() is shared with the play and edit tests: it
 * creates an empty file in the cache directory and inserts an Audio row for it, whose id callers
 * read after the insert. startList opens AudioListActivity and lays out the list's rows so that
 * they can be clicked. One test covers the order of the rows, the row click that opens the play
 * screen and the home button. The other covers the delete dialog, first cancelled and then
 * confirmed.
 */
package com.brimeto.recordapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;
import com.brimeto.recordapp.utils.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {

    /** A stored recording with its file; the longer one is the older one. */
    static Audio store(String name, long date, long time) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // createNewFile gives false when the file already exists, so each name can be stored once
        // per test.
        assertTrue(file.createNewFile());
        Audio audio = new Audio();
        audio.setName(name);
        audio.setPath(file.getPath());
        audio.setDate(date);
        audio.setTime(time);
        // After the insert, audio.getId() holds the row's key, which tests pass to the screens as
        // an extra and load the row by.
        DbUtil.getInstance().getDaoSession(RuntimeEnvironment.getApplication()).getAudioDao().insert(audio);
        return audio;
    }

    private static AudioListActivity startList() {
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        // Without populating, the ListView has no child views and getChildAt gives null.
        shadowOf((ListView) activity.findViewById(R.id.listview)).populateItems();
        return activity;
    }

    @Test
    public void listsNewestFirstAndOpensThePlayScreen() throws Exception {
        // Inserted as old, new, middle with dates 1000, 3000, 2000, so the expected new, middle,
        // old order is newest date first rather than insertion order.
        store("old.mp3", 1000, 9000);
        Audio newest = store("new.mp3", 3000, 1000);
        store("middle.mp3", 2000, 5000);
        AudioListActivity activity = startList();
        ListView listView = activity.findViewById(R.id.listview);
        assertEquals("new.mp3", ((Audio) listView.getItemAtPosition(0)).getName());
        assertEquals("middle.mp3", ((Audio) listView.getItemAtPosition(1)).getName());
        assertEquals("old.mp3", ((Audio) listView.getItemAtPosition(2)).getName());

        // Tapping the first row must start AudioPlayActivity with that row's id as a long extra;
        // 0, the default asked for here, would mean the extra is missing.
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals((long) newest.getId(), play.getLongExtra(AudioPlayActivity.E_AUDIO, 0));

        // The home button must finish the list screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteDialogCancelKeepsAndConfirmRemoves() throws Exception {
        Audio audio = store("one.mp3", 1000, 1000);
        AudioListActivity activity = startList();
        ListView listView = activity.findViewById(R.id.listview);

        // A long press opens the delete dialog; its negative button must close it and leave the
        // row, the database entry and the file in place.
        listView.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, listView.getCount());
        assertNotNull(DbUtil.getInstance().getDaoSession(activity).getAudioDao().load(audio.getId()));
        assertTrue(new File(audio.getPath()).exists());

        // The row's more view opens the same dialog; its positive button removes the row, the
        // database entry and the file together.
        listView.getChildAt(0).findViewById(R.id.tv_item_audio_more).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, listView.getCount());
        assertNull(DbUtil.getInstance().getDaoSession(activity).getAudioDao().load(audio.getId()));
        assertFalse(new File(audio.getPath()).exists());
    }
}
