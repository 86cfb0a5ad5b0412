package com.evtatec.calculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evtatec.calculator.R;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.uireferenceimplementation.ImageDrawer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Responsible for storing and retrieving bitmaps that have been generated
 * from the content of the editor.
 * <p>
 * This class is also responsible for managing the image files (creation and
 * deletion) and putting bitmaps in cache. The files are stored on the internal
 * storage of the filesystem.
 */
public class ImageStorage extends StoppableHandlerThread {

  /**
   * One background thread decodes and exports bitmaps; the message codes below select the handler
   * for each queued request.
   */
  private static final String TAG = ImageStorage.class.getSimpleName();

  private static final int REQUEST_THUMBNAIL_MSG = 0;
  private static final int REQUEST_MEMORY_IMAGE_MSG = 1;
  private static final int DECODE_MEMORY_IMAGE_MSG = 2;

  private final File mHistoryImageDir;
  private final File mMemoryImageDir;

  /**
   * One cache holds both kinds of bitmap: history thumbnails keyed by content package name, memory
   * images keyed by their timestamp as a decimal string.
   */
  private LruCache<String, Bitmap> mImageCache;
  private Map<String, Typeface> mTypefaceMap;

  static class Params {
    Context context;
    String contentPackageName;
    HistoryCallback callback;

    Params(Context context, String contentPackageName, HistoryCallback callback) {
      this.context = context;
      this.contentPackageName = contentPackageName;
      this.callback = callback;
    }
  }

  static class MemoryParams {
    Editor editor;
    ContentBlock contentBlock;
    long timestamp;
    MemoryCallback callback;
    String stylesheet;

    MemoryParams(Editor editor, ContentBlock contentBlock, String stylesheet, long timestamp, MemoryCallback callback) {
      this.editor = editor;
      this.contentBlock = contentBlock;
      this.timestamp = timestamp;
      this.callback = callback;
      this.stylesheet = stylesheet;
    }
  }

  /**
   * Callback for thumbnail request
   */
  @FunctionalInterface
  public interface HistoryCallback {
    void onThumbnailAvailable(String contentPackageName, Bitmap bitmap);
  }

  /**
   * Callback for memory picture request
   */
  @FunctionalInterface
  public interface MemoryCallback {
    void onMemoryImageAvailable(Bitmap bitmap, boolean fromDecode);
  }

  /**
   * Provides access to the ImageStorage instance for the current Activity
   */
  @FunctionalInterface
  public interface Provider {
    ImageStorage getImageStorage();
  }

  /**
   * The different types of bitmaps
   */
  public enum ImageType {
    HISTORY,
    MEMORY
  }

  /**
   * Creates a new instance of ImageStorage
   * @param context Use to access file system (out of UI thread);
   */
  public ImageStorage(@NonNull Context context, @NonNull Map<String, Typeface> typefaceMap) {
    super(TAG);
    File filesDir = context.getFilesDir();
    mHistoryImageDir = new File(filesDir, context.getString(R.string.history_directory_name));
    mHistoryImageDir.mkdirs();
    mMemoryImageDir = new File(filesDir, context.getString(R.string.memory_directory_name));
    mMemoryImageDir.mkdirs();
    mTypefaceMap = typefaceMap;
    // use 1/8th of the available memory for this memory cache
    int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
    // Sized in bytes through sizeOf; with a 256 MiB heap limit the cache holds 32 MiB, about
    // sixteen 1000x500 ARGB_8888 bitmaps of 2,000,000 bytes each.
    mImageCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
      }

      // Only bitmaps evicted for space are recycled, so a caller still holding one must stop
      // drawing it; bitmaps dropped through remove() or replaced by put() are left to the garbage
      // collector.
      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        if ((evicted) && (oldValue != null) && (!oldValue.isRecycled())) {
          oldValue.recycle();
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
      }
    };
  }

  /**
   * The handler is built after super.start() because getLooper() waits for the thread's looper;
   * until then isReady() is false and requests are dropped.
   */
  @Override
  public synchronized void start() {
    super.start();
    mHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        onMessage(msg);
      }
    };
  }

  /**
   * Tries to retrieve an image from the cache
   * @param contentPackageName The package name of the content used for the bitmap (which is also the
   *                           filename used)
   * @return The bitmap stored in cache (if any), or null
   */
  @Nullable
  public Bitmap getBitmap(@NonNull String contentPackageName) {
    return mImageCache.get(contentPackageName);
  }

  /**
   * Retrieves the file associated with the given content package name and image type
   * @param contentPackageName The package name of the content, which is used as a filename
   * @return A file for the given filename
   */
  @NonNull
  public File getBitmapFile(@NonNull String contentPackageName, ImageType imageType) {
    // The file name is the key followed directly by the first listed extension; no separator is
    // added here.
    String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim();
    return new File(getBitmapFileDir(imageType), String.format("%s%s", contentPackageName, extension));
  }

  @NonNull
  private File getBitmapFileDir(ImageType imageType) {
    // Any type other than HISTORY maps to the memory directory.
    return imageType == ImageType.HISTORY ? mHistoryImageDir : mMemoryImageDir;
  }

  /**
   * Creates an actual bitmap file on the internal storage
   * filename of the file (which is also the id) must match with the content package name
   * @param contentPackage The content block from which the PNG will be generated,
   *                       may be null
   * @param contentPackageName The package name of the content, for building the filename
   * @return True if success, else false
   */
  public boolean createImageOnFileSystem(@NonNull Editor editor, ContentBlock contentPackage, @NonNull String contentPackageName,
                                         @NonNull ImageType imageType) {
    boolean success = false;
    // Null or empty content returns false and leaves no file behind.
    if (contentPackage == null || editor.isEmpty(contentPackage)) return success;

    File imageFile = getBitmapFile(contentPackageName, imageType);
    try {
      ImageDrawer imageDrawer = new ImageDrawer();
      imageDrawer.setTypefaceMap(mTypefaceMap);
      imageDrawer.setBackgroundColor(Color.TRANSPARENT);
      editor.export_(contentPackage, imageFile, MimeType.PNG, imageDrawer);
      success = true;
    } catch (IOException e) {
      Log.e(TAG, "Error during " + MimeType.PNG.getName() + " export", e);
    }
    return success;
  }

  /**
   * Cleans the memory picture storage
   * @param millisBefore timestamp in milliseconds
   * Any memory bitmap associated with a timestamp previous to this timestamp
   * is deleted by this method.
   */
  public void cleanMemoryImageStorage(long millisBefore) {
    String extension = MimeType.PNG.getFileExtensions().split(",")[0].trim();
    // Selects files whose name up to the first dot parses as a long below millisBefore;
    // non-numeric names are logged and kept.
    final File[] filesToClean = mMemoryImageDir.listFiles(file -> {
      if (file.exists()) {
        String fileName = file.getName();
        if (fileName.endsWith(extension)) {
          String[]fileDetails = fileName.split("\\.");
          try {
            if (Long.parseLong(fileDetails[0]) < millisBefore) {
              return true;
            }
          } catch (NumberFormatException e) {
            Log.e(TAG, "A file was misplaced in memory bitmaps dir");
          }
        }
      }
      return false;
    });
    // Deleting by key also evicts the matching cached bitmap.
    for (File file: filesToClean) {
      // the file name without its extension is the timestamp key
      deleteImageOnFileSystem(file.getName().split("\\.")[0], ImageType.MEMORY);
    }
  }

  /**
   * Removes an image from the storage and from its references inside the memory cache.
   * @param contentPackageName The package name of the content, which is used as a filename
   */
  public void deleteImageOnFileSystem(@NonNull String contentPackageName, @NonNull ImageType imageType) {
    // Remove bitmap from memory cache
    mImageCache.remove(contentPackageName);
    // Delete the image on OS storage
    File imageFile = getBitmapFile(contentPackageName, imageType);
    // A file that is already gone is not an error; only a failed delete is logged.
    if (imageFile.exists() && !imageFile.delete()) {
      Log.e(TAG, "Error during " + imageFile.getPath() + " removal");
    }
  }

  /**
   * Runs on the storage thread; unknown message codes are ignored.
   */
  private void onMessage(Message msg) {
    switch (msg.what) {
      case REQUEST_THUMBNAIL_MSG:
        handleThumbnailRequested((Params) msg.obj);
        break;
      case REQUEST_MEMORY_IMAGE_MSG:
        handleMemoryImageRequested((MemoryParams) msg.obj);
        break;
      case DECODE_MEMORY_IMAGE_MSG:
        //noinspection unchecked
        handleDecodeMemoryImage((Pair<Long, MemoryCallback>) msg.obj);
        break;
    }
  }

  /**
   * Decodes straight from disk without caching. A missing or corrupt file still invokes the
   * callback, with a null bitmap.
   */
  private void handleDecodeMemoryImage(Pair<Long, MemoryCallback> pair) {
    final long timestamp = pair.first;
    final MemoryCallback callback = pair.second;
    File imageFile = getBitmapFile(Long.toString(timestamp), ImageType.MEMORY);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    if (callback != null) {
      callback.onMemoryImageAvailable(bitmap, true);
    }
  }

  /**
   * Thumbnails are a quarter of the stored PNG, capped by panel width. Example: a 2000x1000 PNG
   * gives 500x250; with a 300 px dual-pane panel, the cap gives 300x150 (300*250/500).
   */
  private void handleThumbnailRequested(Params obj) {
    Resources resources = obj.context.getResources();
    String contentPackageName = obj.contentPackageName;
    HistoryCallback callback = obj.callback;
    Bitmap bitmap = mImageCache.get(contentPackageName);
    if (bitmap == null) {
      File imageFile = getBitmapFile(contentPackageName, ImageType.HISTORY);
      if (imageFile.exists()) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true; // don't decode the pixels, just measure them
        Bitmap tempBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int viewWidth = options.outWidth / 4;
        int viewHeight = options.outHeight / 4;
        // Images under 4 px in either dimension, or unreadable ones, return without calling the
        // callback.
        if ((viewWidth <= 0) || (viewHeight <= 0)) {
          return;
        }
        // Outside dual pane the cap doubles. Only the width is checked; the height follows the
        // aspect ratio with integer truncation.
        boolean isInDualPane = resources.getBoolean(R.bool.side_by_side);
        int width = resources.getDimensionPixelSize(R.dimen.side_panel_width) * (isInDualPane ? 1 : 2);
        int height = width * viewHeight / viewWidth;
        if (viewWidth > width) {
          viewWidth = width;
          viewHeight = height;
        }
        options.inJustDecodeBounds = false; // Decode bitmap using scaled bitmap dimensions
        // Decodes at full size, since no sample size is set, then scales down.
        tempBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (tempBitmap == null) {
          // In case PNG was corrupted
          return;
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, viewWidth, viewHeight, true);
        // createScaledBitmap can return the same instance when the size is unchanged; recycling it
        // then would destroy the cached bitmap.
        if (scaledBitmap != tempBitmap) {
          tempBitmap.recycle();
        }
        mImageCache.put(contentPackageName, scaledBitmap);
        bitmap = scaledBitmap;
      }
    }
    // The callback receives null when no history file exists.
    if (callback != null) {
      callback.onThumbnailAvailable(contentPackageName, bitmap);
    }
  }

  /**
   * Generates the PNG only when the file is missing, then decodes it at full size and caches it
   * under the timestamp key.
   */
  private void handleMemoryImageRequested(MemoryParams obj) {
    Editor editor = obj.editor;
    ContentBlock contentBlock = obj.contentBlock;
    MemoryCallback callback = obj.callback;
    Long timestamp = obj.timestamp;
    String key = Long.toString(timestamp);
    File imageFile = getBitmapFile(key, ImageType.MEMORY);
    if (!imageFile.exists() && editor != null && contentBlock != null) {
      // The result is ignored; if export fails, the decode below yields null.
      createImageOnFileSystem(editor, contentBlock, Long.toString(timestamp), ImageType.MEMORY);
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    // the cache rejects null values, e.g. when no image could be generated
    if (bitmap != null) {
      mImageCache.put(key, bitmap);
    }
    if (callback != null) {
      callback.onMemoryImageAvailable(bitmap, false);
    }
  }

  /**
   * Retrieves asynchronously the thumbnail bitmap
   * If the thumbnail is available in the cache, the callback is executed immediately and returned.
   * If the thumbnail does not exist, the method sends a message to the Handler of this class
   * in order to decode the backing file of the thumbnail.
   * The callback is then executed on the image storage thread.
   * @param context The context used to access the file system
   * @param contentPackageName The package of the content to observe
   * @param callback The callback to execute when the thumbnail is available
   */
  public void requestThumbnail(@NonNull Context context,
                               @NonNull String contentPackageName,
                               @NonNull HistoryCallback callback) {

    // A cache hit calls back on the caller's thread; otherwise the callback runs on the storage
    // thread. Before start or after quit the request is dropped and the callback never runs.
    Bitmap bitmap = mImageCache.get(contentPackageName);
    if (bitmap != null) {
      // if thumbnail already exists, execute callback immediately
      callback.onThumbnailAvailable(contentPackageName, bitmap);
      return;
    }

    if (!isReady()) {
      return;
    }

    mHandler.sendMessage(mHandler.obtainMessage(REQUEST_THUMBNAIL_MSG, new Params(context, contentPackageName, callback)));
  }

  /**
   * Retrieves asynchronously the memory picture identified by the timestamp.
   * If the picture is available in the cache, the callback is executed immediately.
   * If the thumbnail does not exist, the image is generated.
   * @param editor The Editor used to generate the image.
   * @param contentBlock The content block revision that from which the image is generated.
   * @param stylesheet The stylesheet used to generate the image
   * @param timestamp The timestamp which will be used to name the PNG file.
   * @param callback The callback to execute when the image is ready.
   */
  public void requestMemoryImage(final Editor editor,
                                 final ContentBlock contentBlock,
                                 final String stylesheet,
                                 final long timestamp,
                                 @NonNull MemoryCallback callback) {

    // A cache hit reports fromDecode as false, matching the generating path.
    final Bitmap bitmap = mImageCache.get(Long.toString(timestamp));
    if (bitmap != null) {
      // if image already exists, execute callback immediately
      callback.onMemoryImageAvailable(bitmap, false);
      return;
    }

    if (!isReady()) {
      return;
    }

    mHandler.sendMessage(mHandler.obtainMessage(REQUEST_MEMORY_IMAGE_MSG, new MemoryParams(editor, contentBlock, stylesheet, timestamp, callback)));
  }

  /**
   * Retrieves asynchronously the memory picture identified by the timestamp.
   * If the picture is available in the cache, the callback is executed immediately.
   * If the thumbnail does not exist, the image is decoded in the image storage thread handler.
   * @param timestamp The timestamp identifying the memory image and filename
   * @param callback The callback executed when the image is ready
   */
  public void requestMemoryImage(long timestamp,
                                 @NonNull MemoryCallback callback) {

    // A cache hit reports fromDecode as true, matching the decode-only path.
    Bitmap bitmap = mImageCache.get(Long.toString(timestamp));
    if (bitmap != null) {
      // if image already exists, execute callback immediately
      callback.onMemoryImageAvailable(bitmap, true);
      return;
    }

    if (!isReady()) {
      return;
    }

    mHandler.sendMessage(mHandler.obtainMessage(DECODE_MEMORY_IMAGE_MSG, new Pair<>(timestamp, callback)));
  }
}
