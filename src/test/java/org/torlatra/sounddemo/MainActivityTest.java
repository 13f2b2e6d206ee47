/*
 * Robolectric test that writes a one-second 440 Hz tone as 111.wav in the external Download
 * folder, starts MainActivity and reads 2.wav right after setup() without idling, so the activity
 * must have written it by then. That file must be five semitones lower, 440 · 2^(−5/12) ≈ 329.6 Hz
 * within 10 Hz, and still about one second long.
 */
package org.torlatra.sounddemo;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.brimeto.recordapp.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void lowersDownload111ByFiveSemitonesInto2() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        TestAudio.writeToneWav(new File(download, "111.wav"), 440, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestAudio lowered = TestAudio.readWav(new File(download, "2.wav"));
        assertEquals(440 * Math.pow(2, -5 / 12.0), lowered.frequency(), 10);
        assertEquals(1, lowered.seconds(), 0.1);
    }
}
