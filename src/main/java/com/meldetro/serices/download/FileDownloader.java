package com.meldetro.serices.download;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * <h1>Download File</h1>
 * This is based on Async Call back, the incoming response object is converted as a file.
 */

public class FileDownloader {

	DebugLoggingHandler debugLog = null;
	private String id;
	/**
	 * Maps a file extension to the mediaType string sent with fileDownloadHandler. An extension
	 * missing here gives a null mediaType.
	 */
	public static final Map<String, String> MEDIA_TYPES = new HashMap<>();

	ReactContext reactContext;

	static {
		MEDIA_TYPES.put("mp4", "s_video");
		MEDIA_TYPES.put("mov", "s_video");
		MEDIA_TYPES.put("wav", "s_audio");
		MEDIA_TYPES.put("flv", "s_video");
		MEDIA_TYPES.put("avi", "s_video");
		MEDIA_TYPES.put("jpg", "s_image");
		MEDIA_TYPES.put("png", "s_image");
		MEDIA_TYPES.put("pdf", "s_doc");
		MEDIA_TYPES.put("zip", "msx");
	}


	/**
	 * Copies the body to exactly filePath, with no extension detection, and reports progress after
	 * each 4096-byte chunk, or once at the end when the length is unknown. Returns flag "true"
	 * with fileType always "mp4", flag "false" when reading or writing fails, or null when closing
	 * a stream fails. The listener is called without a null check.
	 */
	private Map<String, String> writeResponseJsonBodyToDisk(Response<ResponseBody> body, String filePath,
		ProgressListener listener) {
		Map<String, String> fileDownloadedMap = new HashMap<>();
		try {

			File fileDest = new File(filePath);

			InputStream is = null;
			OutputStream os = null;
			try {
				byte data[] = new byte[4096];
				long contentLength = body.body().contentLength();
				long total = 0;
				int count;
				is = body.body().byteStream();

				os = new FileOutputStream(fileDest);

				while ((count = is.read(data)) != -1) {
					os.write(data, 0, count);
					total += count;

					// Share of contentLength written so far. For example, 2048 of 8192 bytes gives
					// 25. It reaches 100 only when total equals contentLength, or, with no known
					// length, when the stream ends.
					if (contentLength > 0) {
						listener.onProgressChanged((int) (total * 100 / contentLength));
					}

				}
				os.flush();
				if (contentLength < 0) {
					listener.onProgressChanged(100);
				}

				fileDownloadedMap.put("flag", "true");
				fileDownloadedMap.put("path", fileDest.getAbsolutePath());
				fileDownloadedMap.put("fileType", "mp4");

				return fileDownloadedMap;
			} catch (IOException e) {
				fileDownloadedMap.put("flag", "false");
				return fileDownloadedMap;
			} finally {
				// Both streams are closed whatever happened above. An IOException from close goes
				// to the outer catch, which returns null.
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * <h1>ProgressListener</h1>
	 * The Call back Interface for triggering progress, a method onProgressChanged
	 * is called on various events while downloading media file.
	 */
	public interface ProgressListener {
		void onProgressChanged(int percentage);
	}

	/**
	 * Call back based on each chunk of bytes received.
	 *
	 * @param body
	 */
	public Map<String, String> writeResponseBodyToDisk(Response<ResponseBody> body, String filePath,
		ProgressListener listener) {
		// Returns null when the stream is empty, the type cannot be detected, a zip has no
		// config.json, or any exception occurs.
		Map<String, String> fileDownloadedMap = new HashMap<>();
		try {

			long total = 0;
			int count;
			String fileType = null;
			InputStream inputStream = body.body().byteStream();
			byte[] data = new byte[4096];
			File fileDest = null;
			long contentLength = body.body().contentLength();

			while ((count = inputStream.read(data)) != -1) {
				if (fileType == null) {
					// The file extension is detected from the first chunk
					fileType = AppUtil.getFileType(data);

					// The extension found in the first chunk names the target file. For example,
					// "video" with "png" becomes "video.png".
					fileDest = new File(filePath + "." + fileType);
					// An older file with this name has to go first, because every chunk below is
					// appended rather than overwritten.
					if (fileDest.exists()) {
						fileDest.delete();
					}

					String path = fileDest.getAbsolutePath();

					debugLog.log("FILE_DOWNLOAD", "New Target File " + fileType + " , " + path);

				}

				// An undetectable type stops the download before anything is written, and the
				// method then returns null.
				if (fileType == null) {
					break;
				}

				// The file is reopened in append mode for each chunk, so chunks are stored in the
				// order they were read.
				try (FileOutputStream outPut = new FileOutputStream(fileDest, true)) {

					outPut.write(data, 0, count);
					total += count;
					if (listener != null && contentLength > 0) {
						listener.onProgressChanged((int) (total * 100 / contentLength));
					}
				}
			}
			inputStream.close();
			// Without a known length, the end of the stream is the whole download.
			if (listener != null && contentLength < 0 && fileType != null) {
				listener.onProgressChanged(100);
			}

			if (fileType != null) {
				// A zip is unpacked, and the result comes from checkAndExtractPlugin, with path
				// set to the extracted folder.
				if (fileType.equals("zip")) {
					Map<String, String> pathMap = checkAndExtractPlugin(filePath, fileType);

					return pathMap;
				} else {
					fileDownloadedMap.put("flag", "true");
					String filePthWithExt = filePath + "." + fileType;
					fileDownloadedMap.put("path", filePthWithExt);
					fileDownloadedMap.put("fileType", fileType);

					return fileDownloadedMap;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String exceptionAsString = sw.toString();
			// Removing the status entry keeps later checks from reading a failed download as in
			// progress or complete.
			AppProperties.downloadStatusMap.remove(filePath);
			debugLog.log("FILE_DOWNLOAD", "Async File Store Failed " + exceptionAsString);
			// The failure event is sent here, before null is returned to the caller.
			invokeFileDownloadFalied();
			return null;
		}

	}

	/**
	 * Constructor of FileDownloader.
	 *
	 */
	public FileDownloader(String deviceId, ReactContext reactContext) {
		debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());
		this.id = deviceId;
		this.reactContext = reactContext;
		debugLog.log("FILE_DOWNLOAD", "Async FileDownloader instance Created " + deviceId);
	}

	/**
	 * Forwards the download progress to the JS side.
	 *
	 */
	public static void updateDownloadProgress(FileDownloader downloadmanager, String downloadId, String percentage) {
		downloadmanager.updateActiveFileDownloadStatus(downloadId, percentage);
	}

	/**
	 * Check File format is zip, If the file are Zip then the zip is extracted and the file
	 * folder path is returned, else return null.
	 */
	private Map<String, String> checkAndExtractPlugin(String filePath, String fileType) throws IOException {
		// Unpacks filePath + "." + fileType and accepts the result only when its folder holds a
		// config.json file. The returned path is that folder, not the archive. Otherwise the
		// folder is deleted with its contents and null is returned.
		String config = "config.json";
		Map<String, String> pathMap = new HashMap<>();
		String path = filePath + "." + fileType;
		String fileDestination = AppUtil.uncompressZip(path, true);
		File tempfile = new File(fileDestination);

		File configPath = new File(tempfile, config);
		if (configPath.exists() && configPath.isFile()) {
			pathMap.put("flag", "true");
			pathMap.put("fileType", fileType);
			pathMap.put("path", fileDestination);
			return pathMap;
		}
		AppUtil.deleteFolder(fileDestination);
		return null;
	}


	/**
	 * Get Device Identifier as id
	 */
	public String getId() {
		return id;
	}

	private void invokeAnimationDownloadSuccess(String s_animation, String animationPath) {
		WritableMap payload = Arguments.createMap();
		payload.putString("filePath", animationPath);
		// The mediaType is fixed to "json" and the id is empty, whatever was downloaded.
		payload.putString("mediaType", "json");
		payload.putString("id","");
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
			.emit("animationDownloadHandler", payload);
	}

	public void invokeAnimationDownloadFalied() {
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
			.emit("animationDownloadFaildHandler", null);
	}

	/**
	 * Invoked on Download Success
	 *
	 * @param fileType
	 * @param filePath
	 */
	private void invokeFileDownloadSuccess(String fileType, String filePath) {
		WritableMap payload = Arguments.createMap();
		payload.putString("filePath", filePath);
		payload.putString("mediaType", MEDIA_TYPES.get(fileType));
		payload.putString("id", id);
		
		// Emit errors are caught and dropped, so the caller never sees them.
		try {
			reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
					.emit("fileDownloadHandler", payload);
		} catch (Exception e) {
		}
	}

	/**
	 * Invoked on Download Falied
	 */
	void invokeFileDownloadFalied() {
		try {
			// Success and failure share the event name fileDownloadHandler. A null payload marks a
			// failure.
			reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("fileDownloadHandler", null);
		} catch (Exception e) {
		}
	}

	/**
	 * On File Download Status Change, Update the JS
	 */
	private void updateActiveFileDownloadStatus(String downloadId, String percentage) {
		WritableMap payload = Arguments.createMap();
		payload.putString("progress", percentage);

		try {
			reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("updateActiveFileDownloadStatus", payload);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the animation response on disk and triggers animationDownloadHandler
	 * once the download is complete.
	 *
	 * @param body
	 * @param fileStorePath
	 */

	public void downloadAnimationAsync(Response<ResponseBody> body, String fileStorePath) {
		debugLog.log("ANIMATION_DOWNLOAD", "downloadAnimationAsync " + fileStorePath);
		Map<String, String> fileMap = writeResponseJsonBodyToDisk(body, fileStorePath, new ProgressListener() {
			private int percentage = 0;

			@Override
			public void onProgressChanged(int progressPercentage) {
				String downloadId = AppUtil.getLastIdFromPath(fileStorePath);

				// Progress is recorded only when the tens digit rises. For example, 7, 12, 19, 23
				// record only 12 and 23. Reaching 100 is always recorded, since its tens value
				// exceeds that of any lower number.
				if ((progressPercentage / 10) > (percentage / 10)) {
					percentage = progressPercentage;
					AppProperties.downloadStatusMap.put(downloadId, String.valueOf(progressPercentage));
					debugLog.log("ANIMATION_DOWNLOAD",
						"downloadAnimationAsync Progress " + fileStorePath + " " + progressPercentage);
				}
			}
		});
		String downloadId = AppUtil.getLastIdFromPath(fileStorePath);
		// A written file counts as done only if the stored status reached "100". A stream shorter
		// than contentLength leaves an earlier value and is treated as incomplete.
		if (fileMap != null && "true".equals(fileMap.get("flag"))) {
			String prog = AppProperties.downloadStatusMap.get(downloadId);
			if ("100".equals(prog)) {
				debugLog.log("ANIMATION_DOWNLOAD", "File downloaded successfully..." + fileMap);
				invokeAnimationDownloadSuccess("json", fileMap.get("path"));
			} else {
				debugLog.log("ANIMATION_DOWNLOAD", "File download failed, since file is incomplete ");
				// For animations, failures only clear the status entry. No event is sent to JS.
				AppProperties.downloadStatusMap.remove(downloadId);
			}
		} else {
			debugLog.log("ANIMATION_DOWNLOAD", "File download failed, failed request");
			AppProperties.downloadStatusMap.remove(downloadId);
		}
	}

	public void downloadFileAsync(Response<ResponseBody> body, String fileStorePath) {
		debugLog.log("FILE_DOWNLOAD", "downloadFileAsync " + fileStorePath);
		Map<String, String> fileMap = writeResponseBodyToDisk(body, fileStorePath, new ProgressListener() {
			private int percentage = 0;

			@Override
			public void onProgressChanged(int progressPercentage) {
				String downloadId = AppUtil.getLastIdFromPath(fileStorePath);

				// The same check limits updateActiveFileDownloadStatus events to at most one per
				// ten percent.
				if ((progressPercentage / 10) > (percentage / 10)) {
					percentage = progressPercentage;
					AppProperties.downloadStatusMap.put(downloadId, String.valueOf(progressPercentage));
					debugLog.log("FILE_DOWNLOAD",
						"downloadFileAsync Progress " + fileStorePath + " " + progressPercentage);
					updateDownloadProgress(FileDownloader.this, downloadId, Integer.toString(progressPercentage));
				}
			}
		});
		String downloadId = AppUtil.getLastIdFromPath(fileStorePath);
		// Every failure path below clears the status entry and emits fileDownloadHandler with a
		// null payload.
		if (fileMap != null && fileMap.get("flag") != null && fileMap.get("flag").equals("true")) {
			String prog = AppProperties.downloadStatusMap.get(downloadId);
			if (prog != null && prog.equals("100")) {
				debugLog.log("FILE_DOWNLOAD", "File downloaded successfully..." + fileMap);
				invokeFileDownloadSuccess(fileMap.get("fileType"), fileMap.get("path"));
			} else {
				debugLog.log("FILE_DOWNLOAD", "File download failed, since file is incomplete ");
				AppProperties.downloadStatusMap.remove(downloadId);
				invokeFileDownloadFalied();
			}
		} else {
			debugLog.log("FILE_DOWNLOAD", "File download failed, failed reques");
			AppProperties.downloadStatusMap.remove(downloadId);
			invokeFileDownloadFalied();
		}
	}

	public void setId(String id) {
		this.id = id;
	}

}
