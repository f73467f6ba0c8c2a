/*
 * Resolves the launcher activity from the package manager, builds it through the full lifecycle
 * and waits for the first photo. It then prints the toolbar, menu and pager state and saves the
 * whole window as a PNG. It shares awaitPhoto with Gallery201702Test.
 */
package com.obvotra.warsaw;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric the way a launcher does, prints what the screen shows and
 * writes a picture of the window to target/start.png. Not part of the test run: README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the activity rather than naming the class means the run follows whatever the
        // manifest marks as the launcher.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends android.app.Activity> activityClass =
            Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The cast throws ClassCastException if the launcher activity is not Gallery201702;
        // setup() drives create, start and resume and makes the window visible.
        Gallery201702 activity = (Gallery201702) Robolectric.buildActivity(activityClass, launch).setup().get();

        // Waiting first makes the picture include the decoded photo rather than an empty page.
        ImageView photo = Gallery201702Test.awaitPhoto(activity, 0);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("started: " + launcher.activityInfo.name);
        System.out.println("toolbar title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("toolbar action: " + menu.getItem(i).getTitle());
        }
        PhotoViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("pages: " + pager.getAdapter().getCount() + ", current page: " + pager.getCurrentItem());
        System.out.println("first photo drawn: " + photo.getDrawable());

        View window = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, and the window has a size only
        // after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws FileNotFoundException.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("window picture: " + out.getAbsolutePath());
    }
}
