/*
 * Launches the app's launcher activity as the system would, against the stub server, then draws
 * the first screen into a bitmap and writes it as a PNG. Native graphics mode is what lets the
 * decor view really render into the canvas.
 */
package com.melnofen.community.fillmorecsd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, under Robolectric, against the stub server:
 * mvn test -Dtest=Start. Saves a picture of the first screen as target/start.png and prints its
 * title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The stub serves plain http on a local port chosen at runtime, so both the scheme and the
        // host are overridden.
        SettingsManager.setString(Setting.ApiScheme, "http");
        SettingsManager.setString(Setting.DirectoryHost, "127.0.0.1:" + StubServer.port());

        Context app = RuntimeEnvironment.getApplication();
        // Uses the launcher intent from the manifest, so the test starts whatever activity the app
        // declares as its entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = screen.getWindow().getDecorView();
        // The bitmap is the decor view's laid-out size, which is known only after setup has run.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + ": " + screen.getTitle());
    }
}
