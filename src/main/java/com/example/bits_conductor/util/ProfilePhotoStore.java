/*
 * Stores one square JPEG profile photo per positive user id in the app's private files folder.
 * save reads the chosen image from a content Uri in three passes: first only its size, then a
 * subsampled decode, then its EXIF orientation. It then crops the centre square, scales it to at
 * most SIZE_PX and rotates it, and writes it to a temp file that is renamed over the final file.
 * has, load and remove treat any id of zero or below as having no photo. cameraTempFile hands out
 * a fixed scratch path in the cache folder.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops and stores the profile photo in app-private storage, keyed by user id.
 */
public final class ProfilePhotoStore {

    /**
     * Subfolder of getFilesDir that holds every user's photo.
     */
    private static final String DIR = "profile_photos";
    /**
     * Target edge length; the sampling loop and the scale step keep the saved square at or below
     * this.
     */
    private static final int SIZE_PX = 512;

    private ProfilePhotoStore() {
    }

    /**
     * Calls mkdirs on every lookup and ignores the result, so the folder exists before save writes
     * its temp file beside the target.
     */
    private static File fileFor(Context context, int userId) {
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "user_" + userId + ".jpg");
    }

    public static boolean has(Context context, int userId) {
        // Short-circuits before touching the file system for ids that are not signed in.
        return userId > 0 && fileFor(context, userId).exists();
    }

    /**
     * Returns null when no file exists, and also when decodeFile cannot read the stored bytes.
     */
    public static Bitmap load(Context context, int userId) {
        if (!has(context, userId)) {
            return null;
        }
        return BitmapFactory.decodeFile(fileFor(context, userId).getAbsolutePath());
    }

    public static void remove(Context context, int userId) {
        // Ids of zero or below are ignored; the result of delete is not checked, so a missing file
        // is not an error.
        if (userId <= 0) {
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        fileFor(context, userId).delete();
    }

    /**
     * Decodes the chosen image (gallery or camera), center-crops it to a
     * square, scales it down to {@link #SIZE_PX}, and stores it as JPEG.
     * Handles EXIF rotation from camera captures.
     */
    public static void save(Context context, int userId, Uri source) throws IOException {
        // Rejected before any stream is opened.
        if (userId <= 0) {
            throw new IOException("Not signed in.");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions without allocating pixels; the stream is consumed, so each
        // later pass opens a new one.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("Couldn't open the image.");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Size is left at zero or below when the bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("That file isn't an image.");
        }

        int sampleSize = 1;
        // Doubles the sample size while the shortest side would stay at least SIZE_PX. For
        // 4000x3000, 3000/2 and 3000/4 pass but 3000/8=375 fails, so the sample size is 4 and the
        // decode gives about 1000x750.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= SIZE_PX) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize;
        Bitmap decoded;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(in, null, decode);
        }
        if (decoded == null) {
            throw new IOException("Couldn't read the image.");
        }

        // Correct camera-capture rotation.
        int rotation = 0;
        // Any failure reading EXIF is caught below and leaves the rotation at 0.
        try (InputStream exifIn = context.getContentResolver().openInputStream(source)) {
            if (exifIn != null) {
                int orientation = new ExifInterface(exifIn)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                    default: rotation = 0; break;
                }
            }
        } catch (Exception ignored) {
            // No readable EXIF — keep the image unrotated.
        }

        // Center-crop to a square, scale to SIZE_PX, and rotate.
        int side = Math.min(decoded.getWidth(), decoded.getHeight());
        // Centre-crop offsets, e.g. 1000x750 gives side 750, x=125, y=0.
        int x = (decoded.getWidth() - side) / 2;
        int y = (decoded.getHeight() - side) / 2;
        Matrix matrix = new Matrix();
        // Scales down only: side 750 gives about 0.683, while side 300 stays at 1 and is never
        // upscaled.
        float scale = Math.min(SIZE_PX / (float) side, 1f);
        matrix.postScale(scale, scale);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        // Filtering smooths the scale. createBitmap can return the source itself, hence the
        // identity check before recycling.
        Bitmap cropped = Bitmap.createBitmap(decoded, x, y, side, side, matrix, true);
        if (cropped != decoded) {
            decoded.recycle();
        }

        File target = fileFor(context, userId);
        // Writing to a temp file first means a failed compress never overwrites the existing
        // photo.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Couldn't save the photo.");
            }
        } finally {
            // Runs even when compress fails or the stream throws, so the bitmap is always
            // released.
            cropped.recycle();
        }
        // If the rename fails, the target is deleted and the rename tried once more; a second
        // failure throws.
        if (!tmp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new IOException("Couldn't save the photo.");
            }
        }
    }

    /** Scratch file for camera captures. */
    public static File cameraTempFile(Context context) {
        // Fixed name in the cache folder, so each capture overwrites the previous one.
        File dir = new File(context.getCacheDir(), "camera");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "profile_capture.jpg");
    }
}
