/*
 * Shows a swipeable gallery of bundled asset photos, one PhotoViewerFragment per page, built by
 * the inner adapter from three parallel string arrays of file names, titles and captions. A single
 * caption flag lives on the activity. refreshPhotoFragment pushes it to fragments on scroll, on
 * page selection and on toggling, and the flag is saved across recreation. Wallpaper and share
 * actions copy the current asset out of the APK. Wallpaper first passes a storage-permission
 * check, then uses either an attach-data chooser over a MediaStore row or WallpaperManager
 * directly. Share copies into internal files and hands out a provider URI. A receiver registered
 * in onCreate and unregistered in onDestroy reports wallpaper changes that this screen started.
 */
package com.mivorio.dev468896.app479696;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

public class Gallery60792 extends MivorioActivity implements ViewPager.OnPageChangeListener {
  /**
   * Static helper shared by every instance; only isParentReachable uses it.
   */
  private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager viewPager;
  int pendingPageIndex = -1;

  /**
   * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
   */
  private boolean openAtIndex = false;

  /**
   * Gates the wallpaper menu entries and every path that sets a wallpaper; each wallpaper method
   * re-checks it, not just the menus.
   */
  private boolean wallpaperAllowed = false;
  private boolean shareAllowed = false;
  /**
   * Initial caption state when there is no saved state; onCreateOptionsMenu also removes the
   * captions item when this is false.
   */
  private boolean captionsDefault = false;

  private Uri saveImageToPictures(int pagerIndex, boolean forWallpaper) {
    String assetPath = getPhotoAssetPath(pagerIndex);
    File file = null;
    if (assetPath != "") {
      Uri sourceUri = Uri.parse(assetPath);
      if (sourceUri != null) {
        String destinationFileName = sourceUri.getLastPathSegment();
        // The extension runs from the last dot, so "photo.jpg" yields ".jpg"; the wallpaper branch
        // recomputes it the same way before renaming the base to "wallpaper".
        String extension =
            destinationFileName.substring(destinationFileName.lastIndexOf("."));

        if(forWallpaper) {
          if(destinationFileName == null || "".equals(destinationFileName)) {
            destinationFileName = "wallpaper";
            extension = ".jpg";
          } else {
            extension = destinationFileName.substring(destinationFileName.lastIndexOf("."));
            destinationFileName = "wallpaper";
          }
        } else {
          if(destinationFileName == null || "".equals(destinationFileName)) {
            destinationFileName = "image";
            extension = ".jpg";
          }
        }

        // Determine destination directory and ensure it exists
        String destinationPath = "";
        File destDir = null;
        // getExternalStoragePublicDirectory exists from API 8 (FROYO); older builds assemble the
        // equivalent Pictures path from the storage root by hand.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          destDir =
              new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                  File.separator + "Kajian Kitab Al Hikam" );
        } else {
          destDir =
              new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kajian Kitab Al Hikam" );
        }
        // mkdirs also creates missing parents; its boolean result is not checked, so a failure
        // only shows up later when the copy throws.
        if (!destDir.exists()) {
          destDir.mkdirs();
        }

        destinationPath = destDir.getAbsolutePath();

        // Determine the destination file name
        if (destinationPath != null) {
          destinationPath = buildUniqueFileUrl(destinationPath, destinationFileName, extension);
        }

        Uri destinationUri = null;
        if(destinationPath != null) {
          destinationUri = Uri.parse(destinationPath);
          if (destinationUri != null) {
            file = new File(destinationUri.getPath());
          }
        }
        if (file != null) {
          try {
            // AssetManager.openFd only works for assets stored uncompressed in the APK; for a
            // compressed one it throws an IOException, which lands in the catch below.
            copyAssetToFile(getResources().getAssets().openFd(assetPath), file);

            // Add the image to Android's MediaScanning database
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        return destinationUri;
      }
    }

    return null;
  }

  /**
   * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns a
   * content Uri ending in its _ID. If no row matches but the file exists, it inserts a row holding
   * only DATA and returns the Uri of the new row. If neither applies, it returns null. The cursor
   * is closed on every path that got one.
   */
  private static Uri findMediaStoreUri(Context context, File file) {
    Uri uri = null;
    String absolutePath = file.getAbsolutePath();

    String[] projection = {MediaStore.Images.Media._ID};
    String selectionClause = MediaStore.Images.Media.DATA + "=? ";
    String[] selectionArgs = {absolutePath};

    Cursor cursor = context.getContentResolver()
        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, null);
    if (cursor != null && cursor.moveToFirst()) {
      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      // For example, _ID 42 yields EXTERNAL_CONTENT_URI with "/42" appended, a Uri other apps can
      // open through the granted permissions.
      uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else if (file.exists()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, absolutePath);
      uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    if (cursor != null) {
      cursor.close();
    }

    return uri;
  }

  private static String buildUniqueFileUrl(String path, String fileNameWithoutSuffix, String extension) {
    // Determine the name of the destination file
    String destFileName = fileNameWithoutSuffix + extension;
    File destFile = new File(path, destFileName);
    int count = 0;

    while (destFile.exists()) {
      destFileName = fileNameWithoutSuffix + ++count + extension;
      destFile = new File(path, destFileName);
    }

    return "file://" + path + File.separator + destFileName;
  }

  /**
   * Request code that onRequestPermissionsResult matches to resume setting the wallpaper.
   */
  private static final int REQUEST_STORAGE_PERMISSION = 2;
  private int storagePermissionCode;

  /**
   * With WRITE_EXTERNAL_STORAGE already granted, it sets the current page as wallpaper at once.
   * Otherwise it requests the permission, first showing a rationale dialog when the system reports
   * that one is due. The grant arrives asynchronously in onRequestPermissionsResult, which then
   * calls applyWallpaper itself, so nothing more happens here after a request.
   */
  private void requestStorageThenSetWallpaper() {
    storagePermissionCode = REQUEST_STORAGE_PERMISSION;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // The same listener serves both dialog buttons; only OK goes on to the permission
            // request, and Cancel just dismisses.
            if(which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery60792.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionCode);
            }
          }
        };
        showPermissionRationale(getString(R.string.file_save_permission_request), listener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
      }
    } else {
      applyWallpaper(viewPager.getCurrentItem());
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
    // is consumed without any action, and every other group falls through to the superclass.
    int currentIndex = viewPager.getCurrentItem();

    if(currentIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperAllowed) {
            requestStorageThenSetWallpaper();
          }
          break;
        case 2:
          break;
        case 3:
          if (shareAllowed) {
            // createShareChooser returns null when sharing is off or the asset could not be
            // copied, so nothing is launched in that case.
            Intent shareIntent = createShareChooser(currentIndex);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {

    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .create()
        .show();
  }

  /**
   * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it only
   * listens while this activity exists.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

  /**
   * Wallpaper changes made elsewhere are ignored because of the pending check. Clearing the flag
   * after the toast limits it to one success message per set started here.
   */
  final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Set just before WallpaperManager.setStream and reset if opening the asset fails, so the
   * receiver can tell this screen's changes from others.
   */
  private boolean wallpaperPending = false;

  /**
   * Field initializers run in declaration order, so this copies captionsDefault's value; onCreate
   * overwrites it in any case.
   */
  private boolean captionsVisible = captionsDefault;

  /**
   * Copies the asset into the app's internal files directory under a name made of the current
   * milliseconds plus the asset's extension, so each share writes a fresh file. The file is then
   * exposed through FileProviderWrapper with authority "<package>.provider" and a read grant on
   * the intent. Any exception during the copy or the lookup yields null instead of an intent.
   */
  private Intent buildShareIntent(int index) {
    if(shareAllowed) {
      String assetPath = getPhotoAssetPath(index);
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/*");

      if (assetPath != "") {
        String extension = assetPath.substring(assetPath.lastIndexOf("."));
        String filename = System.currentTimeMillis() + extension;
        File file = new File(getFilesDir(), filename);
        try {
          // Copy the asset to the file
          InputStream is = getAssets().open(assetPath);
          byte[] buffer = new byte[1024];
          int read;
          FileOutputStream fos = new FileOutputStream(file);
          // The loop ends when read returns -1 at end of stream; the > 0 test covers that case.
          while ((read = is.read(buffer, 0, buffer.length)) > 0) {
            fos.write(buffer, 0, read);
          }
          fos.close();
          is.close();

          Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

          return shareIntent;
        } catch (Exception e) {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Wraps the share intent in a system chooser titled with share_using; it returns null whenever
   * buildShareIntent does.
   */
  private Intent createShareChooser(int index) {
    if(shareAllowed) {
      Intent intent = buildShareIntent(index);
      if (intent != null) {
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }

    return null;
  }

  /**
   * Maps a pager index to "Gallery60792/gallery_0/" + file name, the same prefix getItem uses, so
   * saved and shared files match the page shown. For example, index 0 with first entry "a.jpg"
   * gives "Gallery60792/gallery_0/a.jpg". A negative or too-large index gives "", which callers
   * test for.
   */
  private String getPhotoAssetPath(int index) {
    String pathName = "";
    Resources resources = getResources();
    String[] filenames = resources.getStringArray(R.array.Gallery60792_photo_files);
    if (index >= 0 && index < filenames.length && filenames[index] != "") {
      pathName = "Gallery60792/gallery_0/" + filenames[index];
    }

    return pathName;
  }

  /**
   * On Gingerbread or later it delegates to attachPhotoAsWallpaper. The || short-circuits, so
   * WallpaperSupport.useChooser() is consulted only on older builds. Otherwise it streams the
   * asset straight into WallpaperManager and marks the set as pending for the receiver's toast. An
   * IOException clears the flag and shows a failure toast.
   */
  private void applyWallpaper(int index) {
    if(wallpaperAllowed) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
        attachPhotoAsWallpaper(index);
      } else {
        String path = getPhotoAssetPath(index);
        if (path != "") {
          try {
            wallpaperPending = true;
            InputStream stream = getResources().getAssets().open(path);
            WallpaperManager
                .getInstance(this)
                .setStream(stream);
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Saves a "wallpaper" copy into Pictures, resolves it to a MediaStore content Uri and offers it
   * through an ACTION_ATTACH_DATA chooser, so another app performs the actual set. If no activity
   * can handle the chooser, it opens the WallpaperSupport picker when one is available. Failing
   * that, it sets the wallpaper directly as applyWallpaper does on old builds.
   */
  private void attachPhotoAsWallpaper(int index) {
    if(wallpaperAllowed) {
      String path = getPhotoAssetPath(index);
      if (path != "") {
        // wallpaperAllowed is known to be true here, so the copy is always named "wallpaper" plus
        // the asset's extension.
        Uri sourceUri = saveImageToPictures(index, wallpaperAllowed);
        Uri mediaStoreUri = findMediaStoreUri(this, new File(sourceUri.getPath()));
        if (mediaStoreUri != null) {
          Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
          wallpaperIntent.setDataAndType(mediaStoreUri, "image/*");
          wallpaperIntent.putExtra("mimeType", "image/*");
          // The grants let the chosen app open the MediaStore row without holding storage
          // permission itself.
          wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          final Intent chooserIntent = Intent
              .createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
          // NEW_TASK lets the chosen wallpaper app start in its own task.
          chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();

          try {
            startActivity(chooserIntent);
          } catch (ActivityNotFoundException e) {
            // First fallback when no activity answers ACTION_ATTACH_DATA; the direct setStream
            // path below runs only if this picker is unavailable.
            if(WallpaperSupport.canOpenPicker()) {
              WallpaperSupport.openPicker(this);
              return;
            }

            try {
              if (path != "") {
                try {
                  wallpaperPending = true;
                  InputStream stream = getResources().getAssets().open(path);
                  WallpaperManager
                          .getInstance(this)
                          .setStream(stream);
                  getActivityTitleForAnalytics();
                } catch (IOException e2) {
                  wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              }
            } catch (NullPointerException e2) {
              // Ignored
            }
          }
        }
      }
    }
  }

  /**
   * Streams the asset into destinationFile in 8 KB buffered chunks until read returns -1. Both
   * streams are closed in finally, which also flushes the buffered output. Any IOException, from
   * the copy or from closing, is printed and rethrown to the caller.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      int read;
      in = new BufferedInputStream(assetFileDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destinationFile));

      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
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
        throw e;
      }
    }
  }

  /**
   * Bundle key shared by onCreate, onSaveInstanceState and onRestoreInstanceState.
   */
  private static final String STATE_CAPTION_VISIBLE = "CaptionState";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery60792_activity_title);

    // A restored bundle without the key defaults to showing captions, the same default
    // onRestoreInstanceState uses; a fresh start uses captionsDefault.
    captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_CAPTION_VISIBLE, true) : captionsDefault;

    // Must be assigned before the pager starts asking getItem for pages, since every fragment
    // receives these settings.
    appSettings = AppSettings.getInstance(this);

    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(wallpaperReceiver, filter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    viewPager = (PhotoViewPager)findViewById(R.id.pager);

    // Converts a 16dp gap between pages into pixels; at density 2.0 this gives 32 px.
    viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

    viewPager.setAdapter(pagerAdapter);

    viewPager.setOnPageChangeListener(this);

    if (openAtIndex) {
      int index = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        // false jumps to the page without the scroll animation.
        viewPager.setCurrentItem(index, false);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerLoader.loadBanner(this, adLayout, AdConfig.Placement.CONTENT);
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset) {
    refreshPhotoFragment(position, captionsVisible, false);
    refreshPhotoFragment(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position) {
    // Reset the pager's touch state before refreshing the selected page
    viewPager.touchState = null;

    refreshPhotoFragment(position, captionsVisible, false);
  }

  /**
   * Ignores indexes outside the adapter range. Inside it, instantiateItem returns the fragment the
   * adapter already holds for that index, or creates one through getItem, and records it in
   * fragmentCache. forceVisibility is passed through unchanged: toggleCaptions sets it and scroll
   * updates do not.
   */
  private void refreshPhotoFragment(int index, boolean captionVisible, boolean forceVisibility) {
    if(index < 0 || index >= pagerAdapter.getCount()) {
      return;
    }

    PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
    if(fragment != null) {
      fragment.setCaptionVisibility(captionVisible, forceVisibility);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Balances the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if(wallpaperAllowed) {
      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
    }

    if(shareAllowed) {
      menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu options) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, options);

    if(options != null) {
      if (!captionsDefault) {
        options.removeItem(R.id.captions);
      }

      if(!wallpaperAllowed) {
        options.removeItem(R.id.set_as_wallpaper);
      }
    }

    if(shareAllowed) {
      MenuItem shareItem = options.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(options);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    switch (itemId) {
      case R.id.captions:
        return toggleCaptions();
      case R.id.set_as_wallpaper:
        requestStorageThenSetWallpaper();
        return true;
      case R.id.share:
        // Share for the page currently on screen.
        startActivity(createShareChooser(viewPager.getCurrentItem()));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Flips the flag and force-applies it to the visible page. It then pushes the new value without
   * forcing to every other fragment still reachable through fragmentCache. Entries cleared by
   * destroyItem or garbage-collected yield null and are skipped, and newly created pages pick up
   * the flag through getItem.
   */
  private boolean toggleCaptions() {
    captionsVisible = !captionsVisible;

    // Refresh the current fragment
    int index = viewPager.getCurrentItem();
    refreshPhotoFragment(index, captionsVisible, true);

    for(int i = 0; i < pagerAdapter.getCount(); i++) {
      Fragment fragment = null;
      WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
      if (reference != null) {
        fragment = reference.get();
      }
      PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
      if ( i != index && photoFragment != null) {
        photoFragment.setCaptionVisibility(captionsVisible, false);
      }
    }

    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if(outState != null) {
      // Persisted so a recreated activity restores the user's caption choice instead of
      // captionsDefault.
      outState.putBoolean(STATE_CAPTION_VISIBLE, captionsVisible);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    if(savedState != null) {
      // Defaults to visible when the key is absent; the fragments already created receive it only
      // through later refreshes.
      captionsVisible = savedState.getBoolean(STATE_CAPTION_VISIBLE, true);
    }

    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected int getDetailOverridesResId() {
    int styleId = super.getDetailOverridesResId();

    if(styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if(styleId == R.style.DetailOverrides_UnpinnedNoImage) {
      styleId = R.style.DetailOverrides_PinnedNoImage;
    }

    return styleId;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  /**
   * Gets the activity's title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery60792_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyWallpaper(viewPager.getCurrentItem());
        }
      } break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Passed into every fragment by getItem; assigned in onCreate.
   */
  AppSettings appSettings = null;

  @Override
  public final void onPageScrollStateChanged(int state) {

  }

  /**
   * FragmentStatePagerAdapter that builds fragments from the three parallel arrays. It also keeps
   * weak per-position references, so toggleCaptions can reach live fragments without keeping them
   * in memory.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    // Keeps track of instantiated fragments in memory
    Map<Integer, WeakReference<Fragment>> fragmentCache =
        new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final int getCount() {
      // The page count is the length of the file-name array, so the titles and captions arrays
      // must be at least as long for getItem to index them.
      return getResources().getStringArray(R.array.Gallery60792_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position) {
      Resources resources = getResources();
      if(resources != null) {
        String[] filenames = resources.getStringArray(R.array.Gallery60792_photo_files);
        String[] titles = resources.getStringArray(R.array.Gallery60792_photo_titles);
        String[] captions = resources.getStringArray(R.array.Gallery60792_photo_captions);

        if(filenames != null && titles != null && captions != null) {
          // Each fragment gets the full asset path, its title and caption, and the caption state
          // current at creation time.
          return PhotoViewerFragment.newInstance("Gallery60792/gallery_0/" + filenames[position], titles[position], captions[position], captionsVisible, appSettings);
        }
      }

      return null;
    }

    /**
     * The superclass returns the existing fragment or a new one from getItem. The override
     * replaces the cached weak reference for that position and clears the old one first, so the
     * map never points at an outdated fragment.
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object result = super.instantiateItem(container, position);
      // Keep a reference to the fragment...
      if(result != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment)result;
        WeakReference<Fragment> previousReference = fragmentCache.get(position);
        if(previousReference != null) {
          previousReference.clear();
        }
        fragmentCache.put(position, new WeakReference<Fragment>(fragment));
      }

      return result;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      // Only the reference is cleared; the map entry stays, and toggleCaptions then reads null
      // from it and skips that position.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> reference = fragmentCache.get(position);
      if(reference != null) {
        reference.clear();
      }
    }
  }
}
