/*
 * On creation, logs the SoundTouch version, then pitch-shifts a WAV file in the external storage
 * Download folder five semitones down into a second WAV file there.
 */
package org.torlatra.sounddemo;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

import net.surina.soundtouch.SoundTouch;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("main",SoundTouch.getVersionString());
        SoundTouch soundTouch = new SoundTouch();
        // The pitch setting must come before processFile so that the conversion uses it.
        soundTouch.setPitchSemiTones(-5.0f);
        File external = Environment.getExternalStorageDirectory();
        String absolutePath = external.getAbsolutePath();

        // The input must already exist as Download/111.wav under the external storage root.
        soundTouch.processFile(absolutePath+"/Download/111.wav", absolutePath+"/Download/2.wav");
    }
}
