/*
 * Robolectric tests of the gallery screen: each test starts it, drives the pager, menus and
 * lifecycle, and checks what the views, started intents and shared files show. Background Glide
 * work is awaited by looping over the main looper. The static caches in Glide and FileProvider are
 * reset after every test so that the next one sees its own folders. Pages are reached by position
 * through the adapter's fragmentRefs.
 */
package com.obvotra.warsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Gallery201702Test {

    /**
     * Glide 3 keeps a static singleton, and FileProvider a static cache of its roots, across
     * tests, each holding the old test's folders.
     */
    @After
    public void tearDownStatics() throws Exception {
        // Both members are private, so they are reached by reflection; a name the library lacks
        // fails with NoSuchMethodException or NoSuchFieldException.
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper, including Glide's posted results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Glide decodes on its own threads and posts the result to the main looper. */
    static ImageView awaitPhoto(Gallery201702 activity, int position) throws InterruptedException {
        ImageView photo = page(activity, position).getView().findViewById(R.id.photo);
        // Gives Glide up to ten seconds: each round runs the main looper's posts and then sleeps
        // 10 ms so the decode threads can finish, which allows about a thousand rounds at most.
        long end = System.currentTimeMillis() + 10_000;
        while (photo.getDrawable() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull("no photo on page " + position, photo.getDrawable());
        return photo;
    }

    private static PhotoViewerFragment page(Gallery201702 activity, int position) {
        // A position with no entry in fragmentRefs gives a NullPointerException here, so callers
        // check containsKey where a page may not exist.
        return (PhotoViewerFragment) activity.pagerAdapter.fragmentRefs.get(position).get();
    }

    private static Gallery201702 start() {
        // setup runs create, start and resume and makes the window visible; idle then flushes the
        // work those steps posted.
        Gallery201702 activity = Robolectric.buildActivity(Gallery201702.class).setup().get();
        idle();
        return activity;
    }

    /** Every live page's caption panel is shown as visible says. */
    private static void assertCaptions(Gallery201702 activity, boolean visible) {
        int live = 0;
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            // Pages with no entry, a null reference or no view are skipped, since only pages on or
            // near the screen hold a view.
            PhotoViewerFragment fragment = activity.pagerAdapter.fragmentRefs.containsKey(i) ? page(activity, i) : null;
            if (fragment != null && fragment.getView() != null) {
                live++;
                assertEquals("page " + i, visible, fragment.getView().findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE);
            }
        }
        // ViewPager's default offscreen limit is one. With page 0 current, pages 0 and 1 are live;
        // with page 1 current, all three are. So at least two pages are checked, and the loop
        // cannot pass by checking none.
        assertTrue(live >= 2);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 and then closes the stream, so each call consumes its
        // stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The chooser shares a copy, in the files folder, of the given photo through the FileProvider. */
    private static void assertSharesPhoto(Gallery201702 activity, Intent chooser, String file) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.obvotra.warsaw.provider", uri.getAuthority());
        // The copy is named by digits alone, such as 12345.jpg.
        assertTrue(uri.getLastPathSegment().matches("\\d+\\.jpg"));
        byte[] photo = read(activity.getAssets().open("Gallery201702/gallery_970134_504518_201702/" + file));
        // Compares the bytes read back through the content Uri with the asset itself, byte for
        // byte.
        assertArrayEquals(photo, read(activity.getContentResolver().openInputStream(uri)));
        // The copy stays in the files folder after sharing.
        assertTrue(new File(activity.getFilesDir(), uri.getLastPathSegment()).exists());
    }

    @Test
    public void launcherOpensGalleryWithTitleShareActionAndPages() {
        // setPackage limits resolution to this app's launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obvotra.warsaw");
        ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(Gallery201702.class.getName(), info.activityInfo.name);

        Gallery201702 activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Gallery", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.share).getIcon());
        // Only share is offered; the captions and wallpaper actions are absent from this screen's
        // menu.
        assertNull(menu.findItem(R.id.captions));
        assertNull(menu.findItem(R.id.set_as_wallpaper));

        PhotoViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The 16 dp margin is converted to pixels and truncated; at a density of 1 it is 16 px.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics()), pager.getPageMargin());
        // Starting the screen leaves the ad layout without child views.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void upIsShownAndLeavesTheScreen() {
        Gallery201702 activity = start();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // AppCompat turns a home click into onSupportNavigateUp. No parent screen is started, so
        // the screen leaves through back navigation, which finishes it.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browsingShowsEachPhotoThroughGlideWithCaptionsAtCaptionState() throws Exception {
        Gallery201702 activity = start();
        ImageView first = awaitPhoto(activity, 0);
        // GlideConfiguration asks for ARGB_8888; Glide's own default decodes these JPEGs as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) first.getDrawable()).getBitmap().getConfig());

        PhotoViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        awaitPhoto(activity, 1);
        assertEquals("Green square", ((TextView) page(activity, 1).getView().findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A green square on white.", ((TextView) page(activity, 1).getView().findViewById(R.id.photo_caption)).getText().toString());
        // The gallery starts with captions hidden on every live page.
        assertCaptions(activity, false);
    }

    @Test
    public void recreationKeepsCaptionStateAndPage() throws Exception {
        ActivityController<Gallery201702> controller = Robolectric.buildActivity(Gallery201702.class).setup();
        ((PhotoViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        controller.recreate();
        idle();
        Gallery201702 activity = controller.get();
        assertEquals(1, ((PhotoViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // A state not saved under "CaptionState" would read as shown.
        assertCaptions(activity, false);

        // A saved state without the key reads as shown; the pager listener shows it on every page
        // that comes on screen.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        saved.remove("CaptionState");
        Gallery201702 restored = Robolectric.buildActivity(Gallery201702.class).setup(saved).get();
        ((PhotoViewPager) restored.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        assertCaptions(restored, true);
    }

    @Test
    public void shareFromToolbarSharesCurrentPhoto() throws Exception {
        Gallery201702 activity = start();
        ((PhotoViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertSharesPhoto(activity, shadowOf(activity).getNextStartedActivity(), "blue_triangle.jpg");

        // When the copy can't be written, the share starts nothing and the screen stays.
        File files = activity.getFilesDir();
        // The files folder is emptied first because File.delete fails on a folder that is not
        // empty. It is then replaced by a plain file of the same name, so no copy can be written
        // into it.
        for (File file : files.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(files.delete() && files.createNewFile());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareFromPhotoLongPressMenu() throws Exception {
        Gallery201702 activity = start();
        ((PhotoViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // The long press opens a menu because the page registered its photo for the context menu.
        assertTrue(page(activity, 1).getView().findViewById(R.id.photo).performLongClick());
        idle();
        // The platform shows the context menu as an AlertDialog listing its items.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Photo", menu.getTitle().toString());
        // Item 0 is the share entry, which shares the current page's photo.
        menu.clickOnItem(0);
        idle();
        assertSharesPhoto(activity, shadowOf(activity).getNextStartedActivity(), "green_square.jpg");
    }
}
