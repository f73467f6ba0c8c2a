/*
 * Shows a swipeable gallery of photos bundled as app assets, with options to toggle captions,
 * share a photo, and set one as wallpaper. File names come from a string array resource and are
 * turned into asset paths. PhotoPagerAdapter builds one PhotoViewerFragment per name and keeps
 * weak references so caption changes can reach fragments that are already alive. Sharing copies
 * the asset into internal storage and sends it through a FileProvider Uri. Setting a wallpaper
 * first checks the storage permission, then exports the asset to the public pictures folder and
 * offers it through an ACTION_ATTACH_DATA chooser, with direct WallpaperManager calls as
 * fallbacks. Caption visibility lives in captionState, survives recreation through the
 * saved-instance Bundle, and is pushed to fragments on page scroll, page selection and menu
 * toggles.
 */
package com.obvotra.warsaw;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the pager's page change listener so that caption visibility can be reapplied to pages
 * as they scroll into view.
 */
public class Gallery201702 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static helper shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Both the adapter and the pager are assigned in onCreate, so any method that uses them must
     * run after onCreate.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int pendingIndex = -1;

    /**
     * If set to true, we process the extra "index_position" provided by the Intent in #onCreate.
     */
    private boolean useIndexExtra = false;

    /**
     * Gates the wallpaper context menu entry, the options menu item, the group 1 context action
     * and applyWallpaper itself. With false as set here, those items are removed and
     * applyWallpaper returns without doing anything.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share menu items and both share intent builders; when false they return null.
     */
    private boolean shareEnabled = true;
    /**
     * Gives captionState its value on a fresh start, and decides whether the captions toggle stays
     * in the options menu.
     */
    private boolean captionsEnabledByDefault = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before this activity changes the wallpaper through WallpaperManager. This lets the
     * receiver show its toast only for changes started here. It is cleared on failure or once the
     * toast has been shown.
     */
    private boolean wallpaperPending = false;
    /**
     * Gets its value from the default field when the object is built, but onCreate and
     * onRestoreInstanceState overwrite it before the pager uses it.
     */
    private boolean captionState = captionsEnabledByDefault;
    /**
     * Handed to every fragment the adapter creates; it stays null until onCreate assigns it, so
     * fragments must not be built earlier.
     */
    private CaptionStateStore captionStateStore = null;

    /**
     * Receiver to be notified when the user wallpaper has successfully been changed.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED also fires for wallpaper changes made elsewhere; the flag
            // keeps the success toast limited to changes this activity started.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Copies a photo asset into the public pictures directory.
     *
     * @param index  The index of the item to export.
     * @param rename Whether the output photo is named "wallpaper" instead of keeping its original name.
     * @return The Uri pointing to the exported photo.
     */
    private Uri exportPhoto(int index, boolean rename) {
        // An index outside the photo list gives an empty path, and the method then returns null.
        String photoAssetPath = getPhotoAssetPath(index);
        File tempPhotoFile = null;
        if (photoAssetPath != "") {
            Uri sourceUri = Uri.parse(photoAssetPath);
            if (sourceUri != null) {
                String originalTitle = sourceUri.getLastPathSegment();
                // The extension keeps its leading dot, for example "stop.png" gives ".png".
                String originalExtension = originalTitle.substring(originalTitle.lastIndexOf("."));
                String outputName;
                String outputExtension;
                // When renamed, the base name becomes "wallpaper" but the source extension is
                // kept, so "stop.png" is written as "wallpaper.png" or as a numbered variant if
                // that name is taken.
                if (rename) {
                    if (originalTitle == null || "".equals(originalTitle)) {
                        outputName = "wallpaper";
                        outputExtension = ".jpg";
                    } else {
                        outputExtension = originalTitle.substring(originalTitle.lastIndexOf("."));
                        outputName = "wallpaper";
                    }
                } else {
                    //Reuse the same file name as originally.
                    if (originalTitle == null || "".equals(originalTitle)) {
                        outputName = "image";
                        outputExtension = ".jpg";
                    } else {
                        outputName = originalTitle;
                        outputExtension = originalExtension;
                    }
                }

                //Where possible, use the root directory instead of just the app-specific external data directory.

                File rootDirectoryFile;
                // Newer platforms ask Environment for the public pictures directory; older ones
                // build the same folder by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    //API versions before 8 don't have Environment.getExternalStoragePublicDirectory(String)
                    rootDirectoryFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Warsaw Bus Map Offline");
                } else {
                    rootDirectoryFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Warsaw Bus Map Offline");
                }
                // Creates the app's subfolder on first export so that uniqueFileUrl and the copy
                // have a parent directory.
                if (!rootDirectoryFile.exists()) {
                    rootDirectoryFile.mkdirs();
                }
                String rootDirectoryAbsolutePath = rootDirectoryFile.getAbsolutePath();

                //Find a filename that is not already used.
                String suffixedLocation = null;
                if (rootDirectoryAbsolutePath != null) {
                    suffixedLocation = uniqueFileUrl(rootDirectoryAbsolutePath, outputName, outputExtension);
                }

                Uri outputUri = null;
                if (suffixedLocation != null) {
                    outputUri = Uri.parse(suffixedLocation);
                    if (outputUri != null) {
                        tempPhotoFile = new File(outputUri.getPath());
                    }
                }

                if (tempPhotoFile != null) {
                    try {
                        // AssetFileDescriptor.openFd works only on assets stored uncompressed in
                        // the APK. For a compressed asset it throws an IOException, which is
                        // logged here, and the Uri is still returned even though no file was
                        // written.
                        AssetFileDescriptor photoAssetDescriptor = getResources().getAssets().openFd(photoAssetPath);
                        copyAssetToFile(photoAssetDescriptor, tempPhotoFile);
                        // Asks the media scanner to index the new file so that it appears in the
                        // MediaStore. The scan runs asynchronously, so applyWallpaper queries the
                        // store and inserts the row itself if it is not there yet.
                        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                        sendBroadcast(broadcastIntent);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Returned whenever a target name was found, whether or not the copy succeeded;
                // callers see a failed copy only as a missing file.
                return outputUri;
            }
        }
        return null;
    }

    /**
     * Finds a filename that is not currently being used.
     *
     * @param rootDirectoryAbsolutePath Absolute path to directory.
     * @param outputName                The desired filename without extension.
     * @param outputExtension           The desired filename extension.
     * @return A file url without suffix, or the suffixed file url otherwise.
     */
    private static String uniqueFileUrl(String rootDirectoryAbsolutePath, String outputName, String outputExtension) {
        // Tries the plain name first, then appends 1, 2, and so on. For example, if wallpaper.jpg
        // and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
        String suffixedOutputFilename = outputName + outputExtension;
        //Append an incremental suffix until we find a filename that isn't being used already.
        File outputFile = new File(rootDirectoryAbsolutePath, suffixedOutputFilename);
        int filecount = 0;
        while (outputFile.exists()) {
            filecount++;
            suffixedOutputFilename = outputName + filecount + outputExtension;
            outputFile = new File(rootDirectoryAbsolutePath, suffixedOutputFilename);
        }
        return "file://" + rootDirectoryAbsolutePath + File.separator + suffixedOutputFilename;
    }

    private int permissionRequestCode;

    private void checkStoragePermission() {
        // Code 2 is the one onRequestPermissionsResult matches, so a grant there goes back to
        // applyWallpaper.
        permissionRequestCode = 2;
        // If the permission is already held, the wallpaper is applied at once to the visible page.
        // Otherwise control continues later in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user accepts it.
                final String fileSave = getString(R.string.file_save_permission_request);
                final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the OK button re-requests the permission; Cancel ends the
                                // flow and no wallpaper is set.
                                ActivityCompat.requestPermissions(Gallery201702.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(fileSave)
                    .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            }
        } else {
            // The index is read from the pager at this moment, so the photo on screen is the one
            // applied.
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Updates the given fragment.
     *
     * @param position The position to update.
     * @param visible  Whether the caption should be visible.
     * @param animate  Whether the change is animated.
     */
    private void updateFragmentAt(int position, boolean visible, boolean animate) {
        // Out-of-range positions, such as position + 1 while on the last page, are ignored.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Goes through the adapter's own instantiateItem, which returns the fragment for that
            // position and records it in fragmentRefs.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Copies a file referred by the given AssetFileDescriptor in to the given destination file.
     *
     * @param source      A descriptor to the source asset.
     * @param destination The destination file to create and populate.
     * @throws IOException If an error occurs while creating the file or copying the data.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File destination) throws IOException {
        // Streams the asset in 8 KB chunks. Any IOException is logged and rethrown, so
        // exportPhoto's catch decides what happens next.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed here whether or not the copy succeeded; a failure while
            // closing is also rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Creates an intent for sharing the photo at the given index.
     *
     * @param index The index of the photo in the gallery.
     * @return An ACTION_SEND intent for a copy of the photo, or null if it cannot be created.
     */
    private Intent createShareIntent(int index) {
        // Each call writes a fresh copy into the app's internal files directory under a name built
        // from the current time in milliseconds plus the asset's extension. For example,
        // "stop.jpg" shared at 1500000000000 becomes "1500000000000.jpg".
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String photoAssetPath = getPhotoAssetPath(index);
            if (photoAssetPath != "") {
                String photoExtension = photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
                String tempPhotoFileName = System.currentTimeMillis() + photoExtension;
                File tempPhotoFile = new File(getFilesDir(), tempPhotoFileName);
                // Any failure while copying or building the Uri is logged and ends in a null return.
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = getAssets().open(photoAssetPath);
                    int read;
                    byte[] buffer = new byte[1024];
                    out = new FileOutputStream(tempPhotoFile);
                    // Copies 1 KB at a time until read reports no more bytes.
                    while ((read = in.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    // Closes both streams before the Uri is built, so the file is complete before
                    // another app can read it. The finally block closes them again, which has no
                    // effect on streams that are already closed.
                    out.close();
                    in.close();
                    // The FileProvider authority is the package name plus ".provider"; it must
                    // match the provider the app declares with that authority, or the Uri cannot
                    // be created and null is returned.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempPhotoFile);
                    // Provide read access
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    return intent;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates a chooser Intent to choose where to share the photo at the given index.
     *
     * @param index The index of the photo in the gallery.
     * @return An intent that provides a clean interface to chose the sharing destination.
     */
    private Intent createShareChooser(int index) {
        // Wraps the share intent in a system chooser titled with share_using, and returns null
        // whenever createShareIntent does.
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                String chooserTitle = getString(R.string.share_using);
                return Intent.createChooser(shareIntent, chooserTitle);
            }
        }
        return null;
    }

    /**
     * Returns the asset path for the photo at the given index, or empty if it does not exist
     *
     * @param index Index of the photo
     * @return The photo asset path for the photo at the given index, or empty if it does not exist
     */
    private String getPhotoAssetPath(int index) {
        // This array is the single list of photos: the adapter's count and getItem use the same
        // resource, so page indexes and asset indexes line up.
        String[] filenames = getResources().getStringArray(R.array.Gallery201702_photo_files);
        String assetPath = "";
        if (index >= 0 && index < filenames.length) {
            if (filenames[index] != "") {
                // All photos live under one fixed asset folder; the array holds only the file
                // names.
                assetPath = "Gallery201702/gallery_970134_504518_201702/" + filenames[index];
            }
        }
        return assetPath;
    }

    /**
     * Applies the photo at the specified index as the wallpaper.
     *
     * @param index The index of the photo in the gallery.
     */
    private void applyWallpaper(int index) {
        // Takes one of two routes. Platforms before Gingerbread, apart from devices
        // WallpaperCompat.isNook flags, set the wallpaper directly from the asset stream. All
        // others export a copy and hand it to a "Set as" chooser.
        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isNook()) {
                String photoAssetPath = getPhotoAssetPath(index);
                if (photoAssetPath != "") {
                    InputStream in = null;
                    try {
                        // Raised before setStream so that the wallpaper-changed broadcast that
                        // follows is matched by the receiver; cleared again if opening or setting
                        // the stream fails.
                        wallpaperPending = true;
                        in = getResources().getAssets().open(photoAssetPath);
                        WallpaperManager.getInstance(Gallery201702.this).setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery201702.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // The direct route ends here, so the export path below is never reached on those
                // platforms.
                return;
            }

            // Inside this branch the value is always true, so exportPhoto is asked to name the
            // copy "wallpaper".
            boolean copyWallpaperToSdCard = wallpaperEnabled;
            if (copyWallpaperToSdCard) {
                ContentResolver cr;
                final String photoAssetPath = getPhotoAssetPath(index);
                if (photoAssetPath != "") {
                    Uri uri = exportPhoto(index, copyWallpaperToSdCard);
                    cr = getContentResolver();
                    File tempPhotoFile = new File(uri.getPath());
                    String path = tempPhotoFile.getAbsolutePath();
                    // Looks up an existing MediaStore row by file path. For example, a match with
                    // _ID 42 becomes the content Uri of the external images table with "42"
                    // appended.
                    Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
                    if (c != null && c.moveToFirst()) {
                        int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (tempPhotoFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, path);
                        uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // A missing file ends the flow silently: with a null Uri no chooser is
                        // started.
                        uri = null;
                    }

                    if (uri != null) {
                        // ACTION_ATTACH_DATA with an image type opens the system "Set as" list,
                        // such as wallpaper or contact photo; the "mimeType" extra repeats the
                        // type for receivers that read it.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        intent.addFlags(flags);
                        String chooserTitle = getString(R.string.set_as_chooser_title);
                        Intent chooser = Intent.createChooser(intent, chooserTitle);
                        // NEW_TASK is added to the chooser so the chosen app starts in its own
                        // task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // If no app handles the chooser, devices that WallpaperCompat
                            // recognises get their own wallpaper action. All other devices fall
                            // back to setting the wallpaper directly from the asset.
                            boolean isSpecialDevice = WallpaperCompat.isNook() || WallpaperCompat.isCyanogenMod();
                            if (isSpecialDevice) {
                                Intent wallpaperIntent = new Intent();
                                if (WallpaperCompat.isNook()) {
                                    // This action string is sent as it stands; if nothing handles
                                    // it, the user sees the failure toast.
                                    wallpaperIntent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                                } else if (WallpaperCompat.isCyanogenMod()) {
                                    wallpaperIntent.setAction("android.intent.action.SET_WALLPAPER");
                                }
                                try {
                                    startActivity(wallpaperIntent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(Gallery201702.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                try {
                                    if (photoAssetPath != "") {
                                        InputStream in = null;
                                        try {
                                            // Same direct route as the pre-Gingerbread branch,
                                            // with the same pending-flag handling for the success
                                            // toast.
                                            wallpaperPending = true;
                                            in = getResources().getAssets().open(photoAssetPath);
                                            WallpaperManager.getInstance(Gallery201702.this).setStream(in);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery201702.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    //Do nothing.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Page change callbacks of the view pager.

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // While dragging, both the page leaving and the page entering are partly on screen, so
        // both get the current caption state without animation.
        updateFragmentAt(position, captionState, false);
        updateFragmentAt(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Once a page settles, the pager's pendingTarget is reset to null, and the selected page's
        // caption is brought in line with captionState.
        viewPager.pendingTarget = null;
        updateFragmentAt(position, captionState, false);
    }

    /**
     * Keeps only nearby fragments alive and saves the state of the others. Each page is built from
     * the same index in the files, titles and captions arrays, so those three arrays must have the
     * same length.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to the last fragment instantiated there. Weak references keep this
         * map from holding fragments the adapter has released; onOptionsItemSelected reads it to
         * reach live pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Reads the resource array on each call; the page count always equals the number of
            // photo file names.
            return getResources().getStringArray(R.array.Gallery201702_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            Fragment fragment = null;
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery201702_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery201702_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery201702_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each new fragment starts with the current caption state and the shared
                    // caption store, so pages created after a toggle already match it.
                    return PhotoViewerFragment.newInstance("Gallery201702/gallery_970134_504518_201702/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, captionStateStore);
                }
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Drop the reference to the fragment destroyed by the adapter.
            super.destroyItem(container, position, object);
            // The map entry stays, but its reference is cleared, so later lookups get null from
            // ref.get() until the position is instantiated again.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
            if (fragment != null) {
                // Clears any older reference for this position before storing the fragment now in
                // use, so the map holds only one fragment per position.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return fragment;
        }
    }

    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids here must match those used in onCreateContextMenu: 1 for wallpaper and 3 for
        // share. Group 2 is consumed with no action, and any other id goes to the superclass.
        final int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper goes through the permission check, which applies the photo
                        // either at once or after the user grants access.
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery201702_activity_title);

        if (savedInstanceState != null) {
            // On recreation the saved caption state wins, and it defaults to visible if the key is
            // missing. A fresh start uses captionsEnabledByDefault instead.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabledByDefault;
        }

        // Must be assigned before the adapter is attached, because getItem passes it into each
        // fragment.
        captionStateStore = CaptionStateStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Starts listening for wallpaper changes so the success toast can be shown; paired with
        // the unregister call in onDestroy.
        this.registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = this.findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; for example, a display density of
        // 2.0 gives 32 pixels.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // Registers this activity for page callbacks, which keep captions in sync while swiping.
        viewPager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            //Get initial index if provided.
            int initialIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing "index_position" extra gives -1, which leaves the pager on its first
                // page.
                initialIndex = extras.getInt("index_position", -1);
            }
            if (initialIndex != -1) {
                // Jumps straight to the requested page without a scroll animation.
                this.viewPager.setCurrentItem(initialIndex, false);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The same ad placement is loaded again in onDelayedAdLoad.
        AdConfig.loadAd(this, adLayout, AdSettings.Placement.CONTENT);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids, not item ids, tell the context menu actions apart in
            // onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle is shown only when captions start enabled by default.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }


        if (shareEnabled) {
            // The share item is added in code with the R.id.share id handled by
            // onOptionsItemSelected, and is always shown as a toolbar icon.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdConfig.loadAd(this, adLayout, AdSettings.Placement.CONTENT);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions:
                // The toggle animates only the visible page. Every other live fragment found
                // through fragmentRefs is updated without animation, and positions whose reference
                // is cleared are skipped, since those fragments get captionState when they are
                // created again.
                captionState = !captionState;
                int currentItem = viewPager.getCurrentItem();
                updateFragmentAt(currentItem, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The menu item takes the same permission-gated path as the context menu entry.
                checkStoragePermission();
                return true;

            case R.id.share:
                // Shares whatever page is current when the item is tapped; nothing happens if
                // sharing is off or the copy fails.
                Intent shareIntent = createShareChooser(this.viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode; an empty result array means the request was
            // cancelled, and the wallpaper is then not applied.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set the wallpaper.
                    applyWallpaper(viewPager.getCurrentItem());

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, so both restore paths agree.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery201702_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation to a parent counts as reachable only when the current theme is the
        // "material" one.
        return themeHelper.isTheme(Gallery201702.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        // Swaps either unpinned detail style for its pinned counterpart; any other style id is
        // returned as it is.
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain the pager and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }
}
