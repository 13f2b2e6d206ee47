package com.brimeto.recordapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.torlatra.sounddemo.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints what the screen shows:
 * {@code mvn -q test -Dtest=AppStart}. With {@code -Dsounddemo=some.wav} it starts the SoundTouch demo
 * on a copy of that WAV instead. Not one of the tests: its name keeps it out of {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("sounddemo", "");
        if (!wav.isEmpty()) {
            startSoundDemo(new File(wav));
            return;
        }
        Application application = RuntimeEnvironment.getApplication();
        // What a user grants when the screen asks
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launcher.getName() + ", title \"" + activity.getTitle() + "\"");
        printShown(activity.getWindow().getDecorView(), "");
    }

    private static void printShown(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // The app's own views, and the texts of the action bar (title, menu items)
        boolean own = view.getId() > 0 && view.getId() >>> 24 == 0x7f;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (own || !text.isEmpty()) {
            String name = own ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
            System.out.println(indent + name + "(" + view.getClass().getSimpleName() + ")"
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void startSoundDemo(File wav) throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.copy(wav.toPath(), new File(download, "111.wav").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The host's storage goes when the run ends: keep the result beside the build
        File kept = new File("target", "sounddemo-2.wav").getAbsoluteFile();
        Files.copy(new File(download, "2.wav").toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("SoundTouch demo wrote Download/2.wav, five semitones lower; copied to " + kept);
    }
}
