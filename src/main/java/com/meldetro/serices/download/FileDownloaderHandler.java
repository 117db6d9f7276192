/*
 * Queues download requests on one worker thread, runs each as a blocking Retrofit call and passes
 * a successful response to a new FileDownloader, which writes it to disk and emits the JS events.
 * Plain file downloads go through a DownloadRunnable built with this handler, the URL, the store
 * path and the device id. Animation downloads run as a lambda on the same executor. A failed file
 * request clears its download status and emits the failure event. A failed animation request is
 * only logged. One instance is shared through getInstance.
 */
package com.meldetro.serices.download;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.meldetro.edge.service.ApiClient;
import com.meldetro.edge.service.ApiService;
import com.meldetro.react.service.DownloadRunnable;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

import okio.Buffer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * <h1>Download File</h1>
 * This is based on Async Call back, the incoming response object is converted as a file.
 */

public class FileDownloaderHandler {

	private ApiService apiService;
	/**
	 * With one thread, queued file and animation downloads run one at a time in the order they
	 * were submitted, so they never overlap on the shared apiService field.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Static and set by init, so getInstance must run before any method that logs.
	 */
	static DebugLoggingHandler debugLog;

	static FileDownloaderHandler instance;

	ReactContext reactContext;
	boolean init = false;
	Map<String, WritableArray> activeDownloadMap = new HashMap<>();

	private FileDownloaderHandler() {

	}

	/**
	 * Runs a queued file download on the calling thread.
	 */
	public static void runFileDownload(FileDownloaderHandler handler, String url, String fileStorePath, String deviceId) {
		handler.performFileDownload(url, fileStorePath, deviceId);
	}

	/**
	 * Get Instance of FileDownloaderHandler.
	 *
	 * @param reactContext
	 */
	public static FileDownloaderHandler getInstance(ReactContext reactContext) {
		// The ReactContext given on the first call is kept, and contexts passed on later calls are
		// ignored.
		if (instance == null) {
			instance = new FileDownloaderHandler();
			instance.reactContext = reactContext;
			instance.init();
		}
		return instance;
	}

	/**
	 * Creates the shared logger on first use.
	 */
	private synchronized void init() {
		if (!init) {
			if (debugLog == null) {
				debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Download File.
	 *
	 * @param url
	 * @param fileStorePath
	 */
	public void downloadFile(final String deviceId, final String url, final String fileStorePath) {
		// Returns at once. The runnable receives this handler and the call's arguments, and the
		// download happens later on the executor thread.
		executor.execute(new DownloadRunnable(this, url, fileStorePath, deviceId));
	}


	/**
	 * Analysis the request query.
	 *
	 * @param call
	 * @param response
	 */
	private void analysisRequestQuery(Call<ResponseBody> call, Response<ResponseBody> response) {
		String url = call.request().url().toString();
		try {
			okhttp3.RequestBody requestBody = call.request().body();
			Buffer buffer = new Buffer();
			requestBody.writeTo(buffer);
			String _requestBody = buffer.readUtf8();
			debugLog.log("DEVICE_PLAYLIST", "Request Body: " + _requestBody);
		} catch (Exception e) {
			e.printStackTrace();
		}
		debugLog.log("DEVICE_PLAYLIST", "URL INVOKED: " + url);
		ResponseBody errBody = response.errorBody();
		if (errBody != null) {
			try {
				String string = errBody.string();
				debugLog.log("DEVICE_PLAYLIST", "Error message: " + string);
			} catch (IOException e) {
				debugLog.log("DEVICE_PLAYLIST", "Error message 2: " + e.getMessage());
			}
		}
	}

	/**
	 * download file.
	 *
	 * @param url
	 * @param fileStorePath
	 */
	private void performFileDownload(final String url, final String fileStorePath, final String deviceId) {
		// A fresh ApiService is created for every download and replaces the field's previous
		// value.
		apiService = ApiClient.getRetrofitDownloaderInstance().create(ApiService.class);
		Call<ResponseBody> call = apiService.downloadFile(url);
		debugLog.log("FILE_DOWNLOAD", "downloadFile Invoked " + url + " " + fileStorePath);
		try {

			// Blocks until the response headers arrive, so this must not run on the UI thread.
			Response<ResponseBody> response = call.execute();

			ResponseBody body = response.body();
			debugLog.log("FILE_DOWNLOAD", "onResponse " + response.isSuccessful() + " " + body);
			// When this check fails, nothing is written and JS gets the failure event.
			if (response.isSuccessful()) {

				File fileDestination = new File(fileStorePath);
				if (fileDestination.exists()) {
					debugLog.log("FILE_DOWNLOAD", "fileDestination alreadyExists, Hence Delete " + fileStorePath);
					try {
						// Deletes only the bare path. FileDownloader writes to this path plus the
						// extension it detects, and it deletes that file on its own before
						// writing.
						fileDestination.delete();
					} catch (Exception e) {
						debugLog.log("FILE_DOWNLOAD", "onFailure File Delete " + fileStorePath);
					}

				}

				debugLog.log("FILE_DOWNLOAD", "File Store Started " + fileStorePath);
				String urlPath = call.request().url().toString();
				debugLog.log("FILE_DOWNLOAD", "URL INVOKED: " + urlPath);
				// A new FileDownloader is created for each download. It streams the body, tracks
				// progress and emits the success or failure event.
				new FileDownloader(deviceId, reactContext).downloadFileAsync(response, fileStorePath);

			} else {
				notifyFileDownloadFailed(deviceId, fileStorePath);
			}
		} catch (IOException e) {
			// An IOException, such as an unreachable server, also sends the failure event.
			debugLog.log("FILE_DOWNLOAD", "onFailure: " + e.getMessage());
			notifyFileDownloadFailed(deviceId, fileStorePath);
		}
	}

	/**
	 * Clears the download status so a later request can retry, and sends the failure event.
	 */
	private void notifyFileDownloadFailed(String deviceId, String fileStorePath) {
		// Runs before the event is sent, so a handler that reacts to the failure already sees the
		// status cleared.
		AppUtil.removeMediaDownloadStatus(fileStorePath);
		new FileDownloader(deviceId, reactContext).invokeFileDownloadFalied();
	}

	public void downloadAnimation(final String deviceId, final String url, final String fileStorePath) {
		executor.execute(() -> {
			apiService = ApiClient.getRetrofitDownloaderInstance().create(ApiService.class);
			Call<ResponseBody> call = apiService.downloadAnimation(url);
			debugLog.log("ANIMATION_DOWNLOAD", "downloadFile Invoked " + url + " " + fileStorePath);
			try {

				Response<ResponseBody> response = call.execute();

				ResponseBody body = response.body();
				debugLog.log("ANIMATION_DOWNLOAD", "onResponse " + response.isSuccessful() + " " + body);
				// Unlike file downloads, an unsuccessful response here sends no event and clears
				// no status, and an IOException is only logged.
				if (response.isSuccessful()) {

					File fileDestination = new File(fileStorePath);
					if (fileDestination.exists()) {
						debugLog.log("ANIMATION_DOWNLOAD",
							"fileDestination alreadyExists, Hence Delete " + fileStorePath);
						try {
							fileDestination.delete();
						} catch (Exception e) {
							debugLog.log("ANIMATION_DOWNLOAD", "onFailure File Delete " + fileStorePath);
						}

					}

					debugLog.log("ANIMATION_DOWNLOAD", "File Store Started " + fileStorePath);
					String urlPath = call.request().url().toString();
					debugLog.log("ANIMATION_DOWNLOAD", "URL INVOKED: " + urlPath);
					// Writes to exactly fileStorePath with no extension detection, and reports
					// success only when the stored progress is "100".
					new FileDownloader(deviceId, reactContext).downloadAnimationAsync(response, fileStorePath);

				}
			} catch (IOException e) {
				debugLog.log("ANIMATION_DOWNLOAD", "onFailure: " + e.getMessage());
			}

		});
	}
}
