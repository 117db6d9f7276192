/*
 * Turns an image reference into a local file under the base folder's DS directory and reports its
 * path, or null, through a callback. getImage answers from disk when the file exists. Otherwise it
 * claims the file name in downloadingMap and queues a DownloadRunnable, which calls
 * downloadInBackground. downloadImage derives the same name and directory again, builds an
 * image-store URL for non-http references, streams into a .part file, renames it and then releases
 * the name. A second request for an image already in flight returns without its callback ever
 * being called.
 */
package com.meldetro.react.service;

import android.net.Uri;
import android.text.TextUtils;

import com.meldetro.utils.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloadManager {

    /**
     * One worker thread, so queued downloads run one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys are final file names, including any code suffix, of downloads that are queued or
     * running; only key presence matters.
     */
    private static final ConcurrentHashMap<String, Boolean> downloadingMap = new ConcurrentHashMap<>();

    private static final String TAG = "IMGD-MANAGER";

    public interface OnImageDownloaded {
        void onResult(String filePath);
    }

    /**
     * The callback runs on the caller's thread for null or an existing file, and on the executor
     * thread after a download.
     */
    public static void getImage(String imgRef, String code, String imageFolderCode, OnImageDownloaded callback) {
        if (TextUtils.isEmpty(imgRef)) {
            callback.onResult(null);
            return;
        }

        boolean isRemote = imgRef.startsWith("http://") || imgRef.startsWith("https://");
        boolean isMediaRep = imgRef.startsWith("mr://");
        String fileName = isRemote
                ? generateSafeFileNameFromUrl(imgRef)
                : (isMediaRep ? extractImgId(imgRef) : imgRef);

        if (TextUtils.isEmpty(fileName)) {
            callback.onResult(null);
            return;
        }

        // Only product-id references get the suffix, e.g. reference 123 with code A becomes 123_A,
        // so each code is cached as its own file.
        if (!TextUtils.isEmpty(code) && !isRemote && !isMediaRep) {
            fileName = fileName + "_" + code;
        }

        File dir = (isMediaRep || isRemote)
                ? new File(AppProperties.getBaseFolder(), "DS" + File.separator + "common")
                : new File(AppProperties.getBaseFolder(), "DS" + File.separator + imageFolderCode);

        File file = new File(dir, fileName);
        // Rejects names that resolve outside dir or DS, such as a product reference of ../x,
        // before any directory is created.
        if (!isStoredInside(dir, file)) {
            callback.onResult(null);
            return;
        }

        if (!dir.exists()) dir.mkdirs();

        if (file.exists()) {
            callback.onResult(file.getAbsolutePath());
            return;
        }

        // A download for this file is already running; skip it.
        if (downloadingMap.putIfAbsent(fileName, true) != null) return;

        // The runnable carries the raw reference and code, so downloadImage recomputes the same
        // name and directory.
        executor.execute(new DownloadRunnable(imgRef, code, imageFolderCode, callback));
    }

    /**
     * Runs on the executor thread and holds it for the whole transfer.
     */
    public static void downloadInBackground(String imgRef, String code, String imageFolderCode, OnImageDownloaded callback) {
        downloadImage(imgRef, code, imageFolderCode, callback);
    }

    private static void downloadImage(String imgRef, String code, String imageFolderCode, OnImageDownloaded callback) {
        if (TextUtils.isEmpty(imgRef)) {
            callback.onResult(null);
            return;
        }

        boolean isRemote = imgRef.startsWith("http://") || imgRef.startsWith("https://");
        boolean isMediaRep = imgRef.startsWith("mr://");
        String fileName = isRemote
                ? generateSafeFileNameFromUrl(imgRef)
                : (isMediaRep ? extractImgId(imgRef) : imgRef);

        if (TextUtils.isEmpty(fileName)) {
            callback.onResult(null);
            return;
        }

        if (!isRemote) {
            // Falls back to the built-in base URL when image_store_url is unset; e.g. product 123
            // with code A requests productimage/product-image?product_id=123&code=A.
            imgRef = isMediaRep
                    ? AppProperties.getProperty("image_store_url", "https://api.imagestore.example/api/") + "imagelibrary/image/download?image_id=" + fileName
                    : AppProperties.getProperty("image_store_url", "https://api.imagestore.example/api/") + "productimage/product-image?product_id=" + fileName + "&code=" + code;
        }

        File baseFolder = AppProperties.getBaseFolder();
        File dir = (isMediaRep || isRemote)
                ? new File(baseFolder, "DS" + File.separator + "common")
                : new File(baseFolder, "DS" + File.separator + imageFolderCode);

        // Applied after the URL is built, so the request uses the bare id while the file name
        // carries the suffix, as in getImage.
        if (!TextUtils.isEmpty(code) && !isMediaRep && !isRemote) {
            fileName = fileName + "_" + code;
        }

        File file = new File(dir, fileName);
        if (!isStoredInside(dir, file)) {
            callback.onResult(null);
            return;
        }
        // The image is written under a temporary name and renamed once complete, so a request
        // never finds a partial file under the final name.
        File partFile = new File(dir, fileName + ".part");

        ensureDir(dir);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(imgRef);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Ten seconds to connect and fifteen between reads; a timeout throws and ends in the
            // catch block.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestMethod("GET");
            // HttpURLConnection follows redirects only within the same protocol, so an http to
            // https redirect returns a 3xx code and yields null.
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();

            // Any status other than 200, including 204 or 206, reports null and writes no file.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(partFile)) {

                    byte[] data = new byte[8192];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                }
                // A connection that drops midway can end the stream early without an error.
                long expected = urlConnection.getContentLengthLong();
                // A missing Content-Length reads as -1 and skips the size check; a failed rename
                // is treated as incomplete too, so both reach the catch.
                if ((expected >= 0 && partFile.length() != expected) || !partFile.renameTo(file)) {
                    throw new IOException("Incomplete image " + partFile);
                }

                callback.onResult(file.getAbsolutePath());
            } else {
                callback.onResult(null);
            }

        } catch (Exception e) {
            // Covers malformed URLs, I/O errors and the incomplete check, leaving no .part file
            // behind.
            partFile.delete();
            callback.onResult(null);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs after every connection attempt, success or failure, so the same image can be
            // requested again.
            downloadingMap.remove(fileName);
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links; the trailing separator stops a sibling such
     * as DS/common2 from matching DS/common, and any IOException counts as outside.
     */
    private static boolean isStoredInside(File dir, File file) {
        try {
            String filePath = file.getCanonicalPath();
            String dirPath = dir.getCanonicalPath() + File.separator;
            String rootPath = new File(AppProperties.getBaseFolder(), "DS").getCanonicalPath() + File.separator;
            return filePath.startsWith(dirPath) && filePath.startsWith(rootPath);
        } catch (IOException e) {
            return false;
        }
    }

    private static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static String extractImgId(String url) {
        String id = null;
        if (!TextUtils.isEmpty(url) && url.startsWith("mr://")) {
            id = url.substring("mr://".length());
            int lastSlash = id.lastIndexOf('/');
            if (lastSlash >= 0) {
                id = id.substring(lastSlash + 1);
            }
        }
        return id;
    }

    private static String generateSafeFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return "remote_image.img";

        try {
            String trimmedUrl = url.trim();
            Uri uri = Uri.parse(trimmedUrl);

            String path = uri.getLastPathSegment();
            if (TextUtils.isEmpty(path)) path = "image";

            String base = path;
            String ext = "";
            int dotIndex = path.lastIndexOf('.');
            // Requiring an index above 0 keeps a name like .png whole as the base, which becomes
            // _png with the .img extension.
            if (dotIndex > 0) {
                base = path.substring(0, dotIndex);
                ext = path.substring(dotIndex);
            }

            // Bases of three characters or fewer, or uc in any case, take the id query parameter
            // when one is present.
            if (base.length() <= 3 || "uc".equalsIgnoreCase(base)) {
                String id = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(id)) {
                    base = base + "_" + id;
                }
            }

            String safe = base.replaceAll("[^a-zA-Z0-9_-]", "_");
            // Caps the readable part at 64 characters; the hash and extension are appended after
            // the cut.
            if (safe.length() > 64) safe = safe.substring(0, 64);

            // A negative hash code prints as its unsigned eight-digit hex form, so the name never
            // holds a minus sign.
            String hash = Integer.toHexString(trimmedUrl.hashCode());
            return safe + "_" + hash + (TextUtils.isEmpty(ext) ? ".img" : ext);

        } catch (Exception e) {
            // Any parse failure still yields a name unique to the URL's hash.
            return "remote_image_" + Integer.toHexString(url.hashCode()) + ".img";
        }
    }

}
