package com.meldetro.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes scaled copies of image files.
 */
public class ThumbnailUtils {

    /**
     * Scales the source image to width x height and writes it to outputPath, as PNG when the name
     * ends in .png and as JPEG otherwise. Returns outputPath.
     */
    public static String createThumbnail(String sourcePath, String outputPath, int width, int height) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(sourcePath);
        if (source == null) {
            throw new IOException("Cannot read image " + sourcePath);
        }
        Bitmap thumbnail = Bitmap.createScaledBitmap(source, width, height, true);
        File outputFile = new File(outputPath);
        File parentDir = outputFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        Bitmap.CompressFormat format = outputPath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            if (!thumbnail.compress(format, 90, out)) {
                throw new IOException("Cannot write image " + outputPath);
            }
        }
        return outputPath;
    }
}
