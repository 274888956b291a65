/*
 * Launches one activity chosen by system properties, lets it settle, and prints its visible texts
 * and the labels of any shown touch controls. It then saves a picture of its window. Native
 * graphics mode is needed for that picture to hold real drawn pixels.
 */
package com.priroria.firstmission;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: mvn -B -q test -Dtest=Start [-Dactivity=CampaignActivity -Dmap=killhouse |
 * -Dactivity=MultiplayerActivity -Dconnect=host:port]. Prints the screen's texts and writes
 * target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        // The name is a simple class name in this package; an unknown name fails at Class.forName.
        String name = System.getProperty("activity", "MainActivity");
        @SuppressWarnings("unchecked") Class<? extends MainActivity> type =
            (Class<? extends MainActivity>) Class.forName("com.priroria.firstmission." + name);
        Intent extras = new Intent();
        // Only the properties that are set become extras, so a plain launcher run gets an empty
        // intent.
        if (System.getProperty("map") != null) extras.putExtra("map", System.getProperty("map"));
        if (System.getProperty("connect") != null) extras.putExtra("connect", System.getProperty("connect"));
        // Game screens are landscape, as the manifest asks.
        if (type != MainActivity.class) org.robolectric.RuntimeEnvironment.setQualifiers("w780dp-h360dp-land");
        // Host.offline is turned off for this run before the launch.
        Host.offline = false;
        MainActivity activity = Host.launch(type, extras);
        // Runs two seconds of looper time, pauses half a second in real time for work on other
        // threads, then runs 200 ms more to deliver what that work posted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        System.out.println("== " + name + " ==");
        for (String text : Host.texts(activity)) System.out.println(text);
        // Game screens also list the labels of their shown control rows, in brackets.
        if (activity.controls != null)
            for (int row = 0; row < activity.controls.layout.values.length; row++)
                if (activity.controls.shown(row)) System.out.println("[" + activity.controls.layout.label(row) + "]");
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view with no size still gets a 1 by 1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        // PNG is lossless, so the quality value has no effect; the path is relative to the working
        // directory.
        try (FileOutputStream output = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("screenshot: " + png.getPath());
    }
}
