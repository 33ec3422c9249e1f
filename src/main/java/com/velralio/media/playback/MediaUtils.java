/*
 * Static helpers for media screens: reading metadata and a file path from a picked audio URI,
 * writing video thumbnails, moving and downloading files into the app's directories, inserting a
 * clip row for upload, and small size and image conversions. The only shared context is the
 * directory layout in MediaPaths and the user data from UserPreferences. Several methods catch
 * failures and return a fallback value instead of throwing.
 */
package com.velralio.media.playback;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.MediaUrls;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.db.ClipsEnum;
import com.velralio.db.LocalContentStore;
import com.velralio.media.data.models.Music;
import com.velralio.movies.data.models.Clip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;

public final class MediaUtils {


    /**
     * Fills a Music with duration and title from the retriever, then tries to resolve a filesystem
     * path for the URI and uses it as the url. A missing duration makes Long.valueOf throw
     * NumberFormatException, a subclass of IllegalArgumentException, so it lands in the catch. The
     * Music is then returned with only the fields set before that point.
     */
    public static Music extractMusic(Context context, Uri data) {

     MediaMetadataRetriever mmr = new MediaMetadataRetriever();
      Music music = new Music();
      try {

          mmr.setDataSource(context, data);

           music.setDuration(Long.valueOf(
                   mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
           music.setName(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

           final int API = Build.VERSION.SDK_INT;
           String selection = null;
           String[] selectionArgs = null;

          // resolve the file path behind the uri (KitKat and newer only)
          if (API >= Build.VERSION_CODES.KITKAT) {
          // Document URIs are resolved by authority, plain content URIs are queried directly, and
          // file URIs give their path. Below KitKat, and for any unmatched case, the url stays
          // unset.
          if (DocumentsContract.isDocumentUri(context, data)) {

               if ("com.android.externalstorage.documents".equals(data.getAuthority())) {
                   // The document id has the form "type:rest". For "primary:Music/a.mp3" the url
                   // becomes the external storage root plus "/Music/a.mp3"; other volume types
                   // leave it unset.
                   final String docId = DocumentsContract.getDocumentId(data);
                   final String[] split = docId.split(":");
                   final String type = split[0];

                   if ("primary".equalsIgnoreCase(type)) {
                      music.setUrl(Environment.getExternalStorageDirectory() + "/" + split[1]);
                   }
               } else if ("com.android.providers.downloads.documents".equals(data.getAuthority())) {
                   final String id = DocumentsContract.getDocumentId(data);
                   // The download id must parse as a long. A non-numeric id throws
                   // NumberFormatException, which the catch below absorbs.
                   final Uri contentUri = ContentUris.withAppendedId(
                           Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                   music.setUrl(queryDataColumn(context, contentUri, null, null));
               } else if ("com.android.providers.media.documents".equals(data.getAuthority())) {
                   final String docId = DocumentsContract.getDocumentId(data);
                   final String[] split = docId.split(":");
                   final String type = split[0];

                   Uri contentUri = null;
                   if ("image".equals(type)) {
                       contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                   } else if ("video".equals(type)) {
                       contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                   } else if ("audio".equals(type)) {
                       contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                   }

                   final String idSelection = "_id=?";
                   final String[] selectionArgs2 = new String[] { split[1] };
                   // For a document id such as "audio:42", this queries the audio table for _id
                   // 42.
                   music.setUrl(queryDataColumn(context, contentUri, idSelection, selectionArgs2));
               }
            } else if ("content".equalsIgnoreCase(data.getScheme())) {
                music.setUrl(queryDataColumn(context, data, selection, selectionArgs));
           } else if ("file".equalsIgnoreCase(data.getScheme())) {
               music.setUrl(data.getPath());
           }
          }
       } catch (IllegalArgumentException e) {
            // The failure is only logged, and the caller still gets the partly filled Music.
            Log.e("MyTag", "MediaMetadataRetriever.setDataSource() fail:" + e.getMessage());
           } finally {
             try { mmr.release(); } catch (java.io.IOException e) { Log.e("MyTag", "release fail:" + e.getMessage()); }
          }
       return music;
       }

       /**
        * Returns the _data column of the first matching row, or null when the query gives no
        * cursor or no rows. getColumnIndexOrThrow throws if the provider has no such column.
        */
       private static String queryDataColumn(Context context, Uri contentUri,
                                      String selection, String[] selectionArgs) {
        final String column = "_data";
        final String[] projection = { column };
       Cursor cursor = null;
       try {
               cursor = context.getContentResolver().query(contentUri, projection,
                       selection, selectionArgs, null);
               if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(columnIndex);
                }
           } finally {
                if (cursor != null)
                     cursor.close();
            }

       return null;
     }

     /**
      * Creates the editor directory and any missing parents on demand. The mkdirs result is not
      * checked, so the returned File may still not exist.
      */
     public static File getEditorDir() {
       final File file = new File(MediaPaths.editorDir);
       if (!file.exists()) {
            file.mkdirs();
          }
       return file;
        }


      /**
       * Writes a MINI_KIND thumbnail as a full-quality JPEG to a new temp path. The path is
       * returned even when no thumbnail was made or writing failed, so the file may be empty or
       * missing.
       */
      public static String saveVideoThumbnail(String clipUri) {
       String path = ImageUtils.newTempPhotoPath();

            try (FileOutputStream out = new FileOutputStream(path)) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(clipUri,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return path;
        }


        /**
         * Takes the sync frame nearest 1000 microseconds, scales it to 64x64 without keeping the
         * aspect ratio, and saves it as a JPEG at a new temp path. Errors from setDataSource
         * propagate to the caller; write errors are only printed and the path is still returned.
         */
        public static String saveFrameThumbnail(Context context, String clipUri) throws IOException{
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.parse(clipUri));
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            mediaMetadataRetriever.release();

            String path = ImageUtils.newTempPhotoPath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                Bitmap.createScaledBitmap(bitmap, 64, 64, false).compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return path;
        }




      /**
       * Returns the text after the last '/'. "a/b/c.mp3" gives "c.mp3", and a name with no '/'
       * comes back whole. Because split drops trailing empty strings, "a/b/" gives "b".
       */
      public static String getFileName(String audio) {
        String []arr = audio.split("/");
        return arr[arr.length - 1];
        }

     /**
      * Paths are joined by plain concatenation, so both directories must end with a separator.
      * With "/a/", "/b/" and "x.mp4", the result is "/b/x.mp4" if the rename succeeds and
      * "/a/x.mp4" otherwise.
      */
     public static String moveFile(String inputPath, String outputPath, String inputFile) {

         try {
             File input = new File(inputPath + inputFile);

             // getName drops any folders inside inputFile, so the file lands directly in
             // outputPath.
             return input.renameTo(new File(outputPath + input.getName())) ? outputPath + input.getName() : inputPath + input.getName();
         } catch (Exception e) {
             e.printStackTrace();
         }
         return inputPath + inputFile;
     }


     /**
      * Streams the body into musicDir/fileName, overwriting any file with that name, and returns
      * its absolute path. An IOException while copying or while closing the streams yields null.
      */
     public static  String saveResponseBody(String fileName, ResponseBody response){
         try {

             File musicDir = new File(MediaPaths.musicDir);
             if (!musicDir.exists())
                 musicDir.mkdirs();

             InputStream inputStream = null;
             OutputStream outputStream = null;

             try {

                 byte[] fileReader = new byte[4096];
                 long fileSize = response.contentLength();
                 File vid = new File(musicDir + File.separator + fileName);
                 inputStream = response.byteStream();
                 outputStream = new FileOutputStream(vid.toString());

                 while (true) {
                     int read = inputStream.read(fileReader);
                     if (read == -1) {
                         break;
                     }
                     outputStream.write(fileReader, 0, read);
                 }
                 outputStream.flush();

                 // The finally block runs before this value is returned. If closing throws, the
                 // outer catch discards the path and returns null.
                 return vid.getAbsolutePath();
             }
             catch (IOException e) {
                 return null;
             }
             finally {
                 if (inputStream != null) {
                     inputStream.close();
                 }

                 if (outputStream != null) {
                     outputStream.close();
                 }
             }

         } catch (IOException e) {
             return null;
         }
     }

    /**
     * A null name gives false; any other name is resolved inside musicDir.
     */
    public static boolean musicFileExists(String musicFile) {
        return musicFile != null && new File(MediaPaths.musicDir, musicFile).exists();
    }

    /**
     * Stores a new clip row owned by the current user and addressed only to that user, for example
     * send_to_ids "[42]" for user 42. Returns whatever saveClipForUpload returns.
     */
    public static long insertClip(Context context, String thumbUrl, String clipUrl, int duration,
                                  boolean isVideo, int isEdited) {
        long userId = UserPreferences.getInstance().getUserId();
        JSONArray sendToIds = new JSONArray();
        sendToIds.put(userId);

        ContentValues data = new ContentValues();
        data.put("user_id", userId);
        data.put("username", UserPreferences.getInstance().getDisplayName());
        // File.length is 0 when clipUrl does not exist, so the stored size is 0 in that case.
        data.put("size", (new File(clipUrl)).length());
        data.put("auto_delete", false);
        data.put("created_date", System.currentTimeMillis());
        data.put("duration", duration);
        data.put("is_edited", isEdited);
        data.put("clip_type", (isVideo) ? "VIDEO" : "IMAGE");
        data.put("clip_dependence", ClipsEnum.CLIP.flag);

        data.put("media_path", clipUrl);
        data.put("media_thumb", thumbUrl);
        data.put("send_to_ids", sendToIds.toString());

        return LocalContentStore.getInstance(context).saveClipForUpload(data);
    }

     /**
      * Replaces every space with a fixed marker string; a path without spaces is returned
      * unchanged. FfmpegCommands applies this to paths it splices into space-separated commands.
      */
     public static String escapeSpaces(String path) {
        return (path.contains(" ")) ?
                path.replace(" ", "%20%^&!@##$%$%^") : path;
   }

    /**
     * Scales by densityDpi / 160 and rounds, using the system display metrics instead of a
     * context; 10 dp at 480 dpi gives 30.
     */
    public static float dpToPx(float dp){
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap sized from its bounds, or from its intrinsic size when the bounds are empty.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getBounds().isEmpty() ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
        int height = drawable.getBounds().isEmpty() ? drawable.getIntrinsicHeight() : drawable.getBounds().height();

        // Intrinsic sizes can be -1, as for colour drawables, and createBitmap rejects sizes below
        // 1, so non-positive sizes become 1.
        Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This overwrites the drawable's bounds with the canvas size, and the change stays on the
        // caller's drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);
        return bitmap;
    }

    public static Uri clipToUri(Clip clip) {
      // A local media path takes priority; otherwise the URI is built from the clip id.
      return clip.getMediaPath() != null ? Uri.parse(clip.getMediaPath()) :
                Uri.parse(MediaUrls.fileUrl(clip.getId()));
    }

    public static boolean needsDimensionSwap(int videoRotation, int videoWidth, int videoHeight){
        // True when the stored size disagrees with the rotation: 90 or 270 with height above
        // width, or 0 or 180 with width above height. Rotation 90 at 1080x1920 gives true and at
        // 1920x1080 gives false; square frames and other rotation values give false.
        return (videoRotation == 90 || videoRotation == 270) &&  videoHeight > videoWidth ||
               (videoRotation == 0 || videoRotation == 180) && videoWidth > videoHeight;
    }


}
