/*
 * Static helpers for an Android app: launching activities, services and broadcasts through
 * PendingIntents that are sent at once, copying bundled assets and raw resources into the folder
 * from AppProperties.getBaseFolder(), reading files as text or as Base64 data URLs, and managing
 * files, folders and zip archives. Base64 reading resolves relative names under that base folder,
 * takes the type from the name's extension and maps it to a MIME prefix in buildBase64DataUrl,
 * while getFileType and bytesToHex match content against FILE_SIGNATURES. getCompressedFile zips a
 * folder into data/playback under the base folder and deletes the source only after a complete
 * zip; uncompressZip extracts next to the archive. Shared state is the static signature table,
 * filled once in the static initializer, and AppProperties.downloadStatusMap, which
 * removeMediaDownloadStatus edits. Most methods swallow I/O errors and signal failure by null,
 * false or no effect; moveFileToFolder and uncompressZip throw instead.
 */
package com.meldetro.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AppUtil {

    /**
     * These codes pick the PendingIntent factory in invokeInstance; any value other than broadcast
     * or service falls through to an activity.
     */
    final static int TYPE_BROADCAST = 1;
    final static int TYPE_SERVICE = 2;
    final static int TYPE_ACTIVITY = 3;

    /**
     * Each value is a lowercase hex prefix compared against the lowercase hex of a file's first 16
     * bytes in getFileType.
     */
    public static final Map<String, List<String>> FILE_SIGNATURES = new HashMap<>();

    static {
        // Video formats - MP4/MOV/3GP/etc.
        FILE_SIGNATURES.put("mp4", Arrays.asList(
                "0000002066747970",
                "0000001866747970",
                "0000001c66747970",
                "0000001466747970",
                "00000020667479706d703432",
                "000000206674797069736f6d",
                "000000186674797033677033",
                "000000186674797033677032",
                "000000206674797033677033",
                "000000206674797033677032",
                "000000246674797033677033",
                "000000246674797033677032",
                "000000186674797033677035",
                "000000186674797033677034",
                "000000286674797033677033",
                "000000286674797033677032",
                "000000126674797033677033",
                "000000126674797033677032"
        ));
        FILE_SIGNATURES.put("mov", Arrays.asList("000000206c676f6f")); // QuickTime

        // Video formats - other formats
        FILE_SIGNATURES.put("wmv", Arrays.asList("3026b2758e66cf11a6d900aa0062ce6c")); // Windows Media Video
        FILE_SIGNATURES.put("flv", Arrays.asList("464c5601050000000900")); // Flash Video

        // Audio formats
        FILE_SIGNATURES.put("mp3", Arrays.asList("49443303000000002176"));
        FILE_SIGNATURES.put("wav", Arrays.asList("52494646????57415645666d7420")); // RIFF WAVE

        // Image formats
        FILE_SIGNATURES.put("jpg", Arrays.asList("ffd8ff", "52494646")); // JPG & WebP
        FILE_SIGNATURES.put("png", Arrays.asList("89504e470d0a1a0a"));
        FILE_SIGNATURES.put("gif", Arrays.asList("47494638"));

        // Document formats
        FILE_SIGNATURES.put("pdf", Arrays.asList("25504446"));

        // Archive formats
        FILE_SIGNATURES.put("zip", Arrays.asList("504b0304"));

        // Extra
        FILE_SIGNATURES.put("glb", Arrays.asList("474c4202"));
        FILE_SIGNATURES.put("glb", Arrays.asList("676c544602000000"));
    }

    public static void stopService(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        context.stopService(intent);
    }

    /**
     * The optional args follow invokeInstance's order: flags, then action, then category.
     */
    public static Intent invokeActivity(Context context, Class cls, Object... args) {
        return invokeInstance(context, cls, TYPE_ACTIVITY, args);
    }

    /**
     * With no type given, this overload sends a broadcast; args is passed on as the same array.
     */
    public static Intent invokeInstance(Context context, Class cls, Object... args) {
        return invokeInstance(context, cls, TYPE_BROADCAST, args);
    }

    public static Intent invokeService(Context context, Class cls, Object... args) {
        return invokeInstance(context, cls, TYPE_SERVICE, args);
    }

    /**
     * args are positional: args[0] must be an Integer of intent flags, args[1] becomes the action
     * and args[2] a category via toString; anything past index 2 is ignored.
     */
    public static Intent invokeInstance(Context context, Class cls, int type, Object... args) {
        Intent intent = new Intent(context, cls);
        PendingIntent pending_intent = null;

        if (args.length > 0) {
            // A null or non-Integer first argument throws here, before any PendingIntent is built.
            intent.addFlags((Integer) args[0]);
        }

        if (args.length > 1) {
            intent.setAction(args[1].toString());
        }

        if (args.length > 2) {
            intent.addCategory(args[2].toString());
        }

        // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0 flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6 (Marshmallow)
            if (type == TYPE_BROADCAST) {
                // Request code 0 is used for every call, so PendingIntents whose intents compare
                // equal (same component, action and categories) resolve to the same system record.
                pending_intent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else if (type == TYPE_SERVICE) {
                pending_intent = PendingIntent.getService(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                pending_intent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
            }

        } else {
            if (type == TYPE_BROADCAST) {
                pending_intent = PendingIntent.getBroadcast(context, 0, intent, 0);
            } else if (type == TYPE_SERVICE) {
                pending_intent = PendingIntent.getService(context, 0, intent, 0);
            } else {
                pending_intent = PendingIntent.getActivity(context, 0, intent, 0);
            }
        }

        // A cancelled PendingIntent is ignored; the caller gets the Intent back whether or not the
        // send went through.
        try {
            if (null != pending_intent) {
                pending_intent.send();
            }
        } catch (PendingIntent.CanceledException e) {
        }

        return intent;
    }

    /**
     * The asset is read from folderPath plus separator plus filename, but written to the base
     * folder under filename alone.
     */
    public static void copyFileFromAssets(AssetManager assetManager, String folderPath, String filename){
        File outFile = new File(AppProperties.getBaseFolder(), filename);
        // An existing target is never overwritten, so a changed asset does not replace a file
        // copied earlier.
        if(outFile.exists()){
            return;
        }

        // Both streams close automatically; any IOException, including a missing asset, is dropped
        // with no signal to the caller.
        try (InputStream in = assetManager.open(folderPath + File.separator + filename);
             OutputStream out = new java.io.FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Same skip-if-present rule as copyFileFromAssets, reading from a raw resource id instead of
     * an asset path.
     */
    public static void copyRawToAppFolder(Context context, int rawResId, String filename) {
        File outFile = new File(AppProperties.getBaseFolder(), filename);
        if(outFile.exists()){
            return;
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawResId);
            outputStream = new FileOutputStream(outFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            // read only returns 0 for an empty buffer, so with 8192 bytes this loop ends at -1
            // just like the asset copy.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (Exception e) {

        } finally {
            // Each stream is closed separately so that a failure closing the input still lets the
            // output close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public static String readJsonFile(String filePath) {
        File file = new File(filePath);
        // Missing paths, directories and unreadable files give null without opening anything.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }

        StringBuilder content = new StringBuilder();
        char[] buffer = new char[8192];

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {

            int charsRead;
            // Reading raw char chunks keeps the line breaks, unlike readJsonFromFolder, which
            // joins lines without them.
            while ((charsRead = br.read(buffer)) != -1) {
                content.append(buffer, 0, charsRead);
            }

        } catch (IOException e) {
            return null;
        }

        return content.toString();
    }

    /**
     * Examples: "Clip.MP4" gives "mp4", "a.b.png" gives "png", "video" gives "mp4" because a name
     * without a dot is treated as mp4.
     */
    public static String getFileExtension(String name) {
        if(name == null) return null;

        int lastIndexOf = name.lastIndexOf(".");

        if (lastIndexOf == -1) return "mp4";

        return name.toLowerCase().substring(lastIndexOf + 1);
    }

    /**
     * Returns the first key whose signature prefixes the hex, in HashMap iteration order, which is
     * unspecified. The data array needs at least 16 bytes, or bytesToHex throws. Returns null when
     * nothing matches.
     */
    public static String getFileType(byte[] data) {
        // 16 bytes become 32 hex characters, so a signature longer than 32 characters can never
        // match.
        String hexString = bytesToHex(data, 16);

        for (Map.Entry<String, List<String>> entry : FILE_SIGNATURES.entrySet()) {
            String extension = entry.getKey();
            List<String> signatures = entry.getValue();

            for (String signature : signatures) {
                if (hexString.startsWith(signature)) {
                    return extension;
                }
            }
        }
        return null;
    }

    /**
     * length must not exceed bytes.length or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // %02x on a byte prints it unsigned in two digits, so -1 becomes "ff" and 10 becomes
            // "0a".
            result.append(String.format("%02x", bytes[i]));
        }
        return result.toString();
    }

    /**
     * absolutePath true opens fileName as given; false resolves it inside the base folder after
     * sanitizing.
     */
    public static String readImageFromDownloadFolderBase64(String fileName, boolean absolutePath) {
        File downloadsFolder = AppProperties.getBaseFolder();
        // sanitizeImagePath drops separators and spaces, so "../x/img 1.png" becomes "..ximg1.png"
        // and stays directly under the base folder.
        File imageFile = absolutePath ? new File(fileName) : new File(downloadsFolder, sanitizeImagePath(fileName));

        // Check file existence and permissions
        if (!imageFile.exists() || !imageFile.isFile() || !imageFile.canRead()) {
            return null;
        }

        // The extension comes from the name as passed, not the sanitized one, and a dotless name
        // counts as mp4.
        String fileExtension = getFileExtension(fileName);

        try (
            FileInputStream fis = new FileInputStream(imageFile);
            BufferedInputStream bis = new BufferedInputStream(fis, 8192)
        ) {
            // The initial capacity is only a starting size; Base64 output is about 4/3 larger and
            // the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) imageFile.length());

            // Base64OutputStream for in-stream encoding
            try (Base64OutputStream b64os = new Base64OutputStream(baos, Base64.DEFAULT)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1) {

                    if(fileExtension == null){
                        fileExtension = getFileType(buffer);
                    }

                    b64os.write(buffer, 0, bytesRead);
                }
            }

            // The inner try has already closed the Base64 stream, which flushes the last partial
            // group and padding before the text is read. Base64.DEFAULT wraps lines, so the result
            // contains newlines.
            String base64String = baos.toString();
            return buildBase64DataUrl(base64String, fileExtension);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Example: ("QUJD", "PNG") gives "data:image/png;base64,QUJD"; a null extension gives null.
     */
    private static String buildBase64DataUrl(String base64String, String fileExtension) {
        if(fileExtension == null) return null;

        StringBuilder dataUrl = new StringBuilder("data:");

        switch (fileExtension.toLowerCase()) {
            case "jpg":
            case "jpeg":
                dataUrl.append("image/jpeg;base64,");
                break;
            // Text-like types return the bare Base64 with no data: prefix.
            case "json":
            case "txt":
            case "obj":
                dataUrl.append("");
                return base64String;
            case "mp4":
                dataUrl.append("video/mp4;base64,");
                break;
            case "tr":
                dataUrl.append("video/webm;base64,");
                break;
            case "mov":
                dataUrl.append("video/quicktime;base64,");
                break;
            case "png":
                dataUrl.append("image/png;base64,");
                break;
            case "glb":
                dataUrl.append("application/octet-stream;base64,");
                break;
            // Any other extension, such as gif, pdf or wav, yields null, so the reader returns
            // null for them.
            default:
                return null; // Unsupported file type
        }

        dataUrl.append(base64String);
        return dataUrl.toString();
    }

    /**
     * Rejects null and any path containing "..", which also rejects names such as "a..b".
     */
    private static boolean isValidImagePath(String path) {
        // Basic validation
        return path != null && !path.contains("..");
    }

    /**
     * Keeps only ASCII letters, digits, dots, underscore and hyphen; path separators are dropped.
     */
    private static String sanitizeImagePath(String path) {
        // Remove potentially dangerous characters
        return path.replaceAll("[^a-zA-Z0-9._-]", "");
    }

    /**
     * Unlike the image reader, the relative name is not sanitized here before joining it to the
     * base folder.
     */
    public static String readJsonFromFolder(String fileName, boolean absolutePath) {
        File downloadsFolder = AppProperties.getBaseFolder();
        File jsonFile = absolutePath ? new File(fileName) : new File(downloadsFolder, fileName);

        if (!jsonFile.exists()) {
            return null;
        }

        StringBuilder jsonString = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(jsonFile));
            String line;

            // readLine strips line terminators, so a two-line file "{\n}" comes back as "{}".
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }

        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // After an IOException the text read so far is returned, not null; only a missing file
        // gives null.
        return jsonString.toString();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false when the file is missing or is a non-empty directory.
        return file.delete();
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving whatever was not yet removed.
     */
    public static boolean deleteFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            return true; // Folder doesn't exist, so consider it deleted
        }

        File[] files = folder.listFiles();
        // For a plain file listFiles gives null, so the final delete removes that file and reports
        // its result.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!deleteFolder(file.getAbsolutePath())) {
                        return false; // Could not delete subfolder
                    }
                } else {
                    if (!file.delete()) {
                        return false; // Could not delete file
                    }
                }
            }
        }

        return folder.delete(); // Delete the now-empty folder
    }

    /**
     * Only direct children are counted; a subfolder adds its own length() rather than the size of
     * what it contains.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The file keeps its name; existing folders are reused and missing ones are created with their
     * parents.
     */
    public static void moveFileToFolder(File sourceFile, File destinationFolder) throws IOException {
        if (!sourceFile.exists()) {
            throw new IOException("Source file does not exist: " + sourceFile.getAbsolutePath());
        }

        if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
            throw new IOException("Failed to create destination folder: " + destinationFolder.getAbsolutePath());
        }

        File destinationFile = new File(destinationFolder, sourceFile.getName());

        // renameTo moves without copying, so a move it cannot do in place, for example across file
        // systems, ends in this IOException.
        if (!sourceFile.renameTo(destinationFile)) {
            throw new IOException("Failed to move file to destination folder: " + destinationFile.getAbsolutePath());
        } else {
            System.out.println("File moved successfully to: " + destinationFile.getAbsolutePath());
        }
    }

    /**
     * Returns the extraction folder path; that folder is created only when an entry is written, so
     * an empty archive returns a path that may not exist.
     */
    public static String uncompressZip(String zipFilePath, boolean deleteZip) throws IOException {

        File zipFile = new File(zipFilePath);

        // replace removes every ".zip" in the name, so "a.zip" gives "a" and "my.zipper.zip" gives
        // "myper".
        String destinationFolderPath = zipFile.getParent() + File.separator + zipFile.getName().replace(".zip", "");
        File destinationFolder = new File(destinationFolderPath);

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                File outputFile = new File(destinationFolderPath + File.separator + entryName);

                // Entries whose canonical path resolves outside the target folder, e.g. through
                // "../" into a sibling folder whose name starts with the target's, are skipped.
                if (!outputFile.getCanonicalPath().startsWith(destinationFolder.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Existing files with the same entry name are overwritten.
                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    // Parents are created per file because entries may arrive before, or without,
                    // their directory entries.
                    new File(outputFile.getParent()).mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }
                }
            }
        } finally {
            // With deleteZip set, the archive is deleted even when extraction threw part way.
            if(deleteZip){
                zipFile.delete();
            }
        }

        return destinationFolderPath;
    }

    /**
     * Any existing file is truncated and rewritten as UTF-8; IOException is ignored, while a null
     * content throws NullPointerException out of write.
     */
    public static void writeStringToFile(String path, String content) {
        File file = new File(path);
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {

        }
    }

    /**
     * The key is the file name without its extension, so "/media/abc123.mp4" removes entry
     * "abc123"; errors of any kind are ignored.
     */
    public static void removeMediaDownloadStatus(String path) {
        try{
            String id = AppUtil.getLastIdFromPath(path);
            if(id != null){
                if(AppProperties.downloadStatusMap.get(id) != null){
                    AppProperties.downloadStatusMap.remove(id);
                }
            }
        }catch (Exception e) {

        }
    }

    /**
     * Examples: "a/b/clip.v2.mp4" gives "clip.v2", since only the last extension is cut, and
     * "a/b/" gives "b" because split drops trailing empty parts.
     */
    public static String getLastIdFromPath(String path) {
        if (path == null || path.isEmpty()) return null;

        String[] parts = path.split("/");
        String lastPart = parts[parts.length - 1];

        int dotIndex = lastPart.lastIndexOf('.');

        if (dotIndex != -1) {
            lastPart = lastPart.substring(0, dotIndex);
        }

        return lastPart;
    }

    /**
     * The zip goes to <base>/data/playback/<folder>.zip. Returns null, and keeps the source folder,
     * when the zip can't be written completely; returns null if the source folder can't be deleted
     * afterwards, even when the zip was written.
     */
    public static File getCompressedFile(File inputDirectory) {
        // This folder is not created here; if data/playback is missing, the FileOutputStream fails
        // and the result is null.
        String outputDirectory = new File(AppProperties.getBaseFolder() + File.separator + "data/playback").getAbsolutePath();
        String zipFilePath = outputDirectory + File.separator + inputDirectory.getName() + ".zip";

        // The zip path depends only on the folder name, so zipping a same-named folder again
        // overwrites the earlier archive.
        File compressedFile = compressFolderZipFormat(inputDirectory.getAbsolutePath(), zipFilePath);

        try {
            // Deletion runs only after a complete zip, so a failed zip never costs the source
            // data.
            if(compressedFile == null || !deleteFolder(inputDirectory.getAbsolutePath())){
                compressedFile = null;
            }
        }catch (Exception e) {
        }

        return compressedFile;
    }

    /**
     * Every file below the folder is added, named by its path inside the folder. A file that
     * fails to read makes the result null, so the caller keeps the folder.
     */
    private static File compressFolderZipFormat(String inputDirectory, String zipFilePath) {
        File compressedFile = null;
        boolean complete = true;

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            // Level 9 is the strongest Deflater compression, trading speed for size.
            zos.setLevel(9);

            File directory = new File(inputDirectory);
            File[] fileList;
            try (Stream<Path> paths = Files.walk(directory.toPath())) {
                // Only regular files are kept, so empty directories are not recorded in the
                // archive.
                fileList = paths.filter(Files::isRegularFile).map(Path::toFile).toArray(File[]::new);
            }

            if (fileList != null) {
                for (File file : fileList) {

                    try (FileInputStream fis = new FileInputStream(file)) {
                        // Create a new entry in the zip file for each input file
                        ZipEntry zipEntry = new ZipEntry(directory.toPath().relativize(file.toPath()).toString());
                        zos.putNextEntry(zipEntry);

                        // Copy the contents of the input file to the zip file
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The loop goes on after a failed file so the others are still added, but
                        // the flag keeps the result null.
                        complete = false;
                    }
                }
            }

            // Closing writes the zip's central directory, so the file checked below is a finished
            // archive; the later closes have no further effect.
            zos.close();

            File zipFile = new File(zipFilePath);
            // The file is returned only when every entry was written and the archive exists as a
            // regular file.
            if (complete && zipFile.exists() && zipFile.isFile()) {
                compressedFile = zipFile;
            }

            zos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return compressedFile;
    }

}
