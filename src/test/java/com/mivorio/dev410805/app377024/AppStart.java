/*
 * A single Robolectric test starts the app the way the launcher would: it looks up the
 * MAIN/LAUNCHER activity, builds it to the resumed state and lets the main looper run. It then
 * reads the finished screen, printing the title and grid labels, and draws the decor view into a
 * PNG.
 */
package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app, as Android does it: finds the MAIN/LAUNCHER activity in
 * the manifest, starts it, prints what its screen shows and writes a picture of it to
 * target/start.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        stubs.RadioServerStub.ensureStarted();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when nothing matches; with several matches the first is used.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The intent gets the resolved component, and setup() takes the activity through create,
        // start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher,
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Runs work posted to the main looper, so the views are read after it.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName());
        if (activity instanceof SherlockActivity) {
            System.out.println("Action bar: " + ((SherlockActivity) activity).getSupportActionBar().getTitle());
        }
        // Each cell is built fresh by the adapter, with no recycled view, and cast to TextView.
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("  [" + ((TextView) cell).getText() + "]");
        }

        // The qualifiers give 411x731 dp at xhdpi, which is 822x1462 pixels at twice the density.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getPath());
    }
}
