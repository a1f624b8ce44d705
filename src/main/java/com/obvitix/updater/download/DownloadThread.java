/*
 * Downloads one URL to a local file on a background thread and reports start and finish to one
 * registered observer. run() builds the HTTP client and GET request. executeDownload then adds the
 * caller's headers, rejects any status but 200, reads Content-Length and streams the body into the
 * file in 4096-byte chunks. Each failing step throws DownloadException, which run() catches, so
 * its finally block releases the client, deletes a failed file and reports the final status. The
 * observer must be registered before start() to see either event.
 */
package com.obvitix.updater.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.obvitix.updater.utils.ConnNetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadThread extends Thread {
	private static final String TAG = DownloadThread.class.getSimpleName();
	public static final int BUFFER_SIZE = 4096;
	Context mContext;
	DownloadObserver mObserver;
	String mUserAgent = "";
	String mHeaderContentLength, mRequestUri, mFilePath;
	List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
	FileOutputStream mStream;
	long mCurrentBytes = 0;// 当前下载到的位置
	/**
	 * Stays -1 when the response has no Content-Length, which makes handleEndOfStream skip its
	 * length check.
	 */
	long mTotalBytes = -1;// 下载文件的大小

	public DownloadThread(Context context, String userAgent, String requestUri, String file_path, List<Pair<String, String>> headers) {
		this.mContext = context;
		this.mUserAgent = userAgent;
		this.mRequestUri = requestUri;
		this.mFilePath = file_path;
		// A null list falls back to the empty list from the field initializer, so
		// addRequestHeaders never iterates null.
		mRequestHeaders = headers == null ? mRequestHeaders : headers;
	}

	public void regirstObserver(DownloadObserver observer) {
		this.mObserver = observer;
	}

	public void unregirstObserver(DownloadObserver observer) {
		this.mObserver = null;
	}

	@Override
	public void run() {
		Log.d(TAG, "thread start");
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Starts as the failure value; only a normal return from executeDownload replaces it with
		// 200, and any other value makes the finally block delete the target file.
		int finalStatus = 491;
		if (mObserver != null) {
			mObserver.onChange(DownloadObserver.EVENT_START, finalStatus);
		}
		AndroidHttpClient client = AndroidHttpClient.newInstance(mUserAgent, mContext);
		HttpGet request = new HttpGet(mRequestUri);
		try {
			executeDownload(mFilePath, client, request);
			finalStatus = 200;
		} catch (DownloadException e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "thread end");
			request.abort();
			if (client != null) {
				client.close();
			}
			if (mStream != null) {
				try {
					mStream.close();
					mStream = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (finalStatus != 200) {
				File f = new File(mFilePath);
				if (f.exists()) {
					f.delete();
				}
			}
			if (mObserver != null) {
				mObserver.onChange(DownloadObserver.EVENT_COMPLITE, finalStatus);
			}
		}
	}

	private void executeDownload(String file_path, AndroidHttpClient client, HttpGet request) throws DownloadException {
		byte data[] = new byte[BUFFER_SIZE];
		addRequestHeaders(request);
		// Checked before sending and again after the headers arrive, so a connection lost during
		// the request fails before the file is touched.
		checkConnectivity();
		HttpResponse response = sendRequest(client, request);
		handleExceptionalStatus(response);
		processResponseHeaders(response);
		checkConnectivity();
		InputStream entityStream = openResponseEntity(response);
		transferData(file_path, data, entityStream);
	}

	private void checkConnectivity() throws DownloadException {
		if (!ConnNetUtils.checkNetworkState(mContext)) {
			throw new DownloadException(1);
		}
	}

	private void addRequestHeaders(HttpGet request) {
		for (Pair<String, String> header : Collections.unmodifiableList(mRequestHeaders)) {
			Log.d(TAG, header.first + ":" + header.second);
			request.addHeader(header.first, header.second);
		}
	}

	private void handleExceptionalStatus(HttpResponse response) throws DownloadException {
		// Only exactly 200 passes, so a 206 partial-content response also fails the download.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new DownloadException(1);
		}
	}

	private HttpResponse sendRequest(AndroidHttpClient client, HttpGet request) throws DownloadException {
		try {
			return client.execute(request);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(1);
		}
	}

	private void processResponseHeaders(HttpResponse response) {
		// Only the first Content-Length header counts; a value of "1048576" sets mTotalBytes to
		// 1048576 for the end-of-stream check.
		Header header = response.getFirstHeader("Content-Length");
		if (header != null) {
			mHeaderContentLength = header.getValue();
			mTotalBytes = Long.parseLong(mHeaderContentLength);
		}
	}

	private InputStream openResponseEntity(HttpResponse response) throws DownloadException {
		try {
			return response.getEntity().getContent();
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(1);
		}
	}

	private void transferData(String file_path, byte[] data, InputStream entityStream) throws DownloadException {
		prepareFileSystem();
		for (;;) {
			int bytesRead = readFromResponse(data, entityStream);
			if (bytesRead == -1) { // end of stream: success once all the bytes came
				handleEndOfStream();
				return;
			}
			writeDataToDestination(file_path, data, bytesRead);
			// Counted after each successful write, so it matches the bytes on disk; three full
			// 4096-byte reads and one of 100 give 12388.
			mCurrentBytes += bytesRead;
			reportProgress();
		}
	}

	private void handleEndOfStream() throws DownloadException {
		// A stream that ends before Content-Length bytes is a failed download.
		if (mTotalBytes != -1 && mCurrentBytes != mTotalBytes) {
			throw new DownloadException(1);
		}
	}

	private void reportProgress() {

	}

	/**
	 * The old file must go first because writeDataToDestination opens in append mode; otherwise
	 * earlier bytes would precede the new download.
	 */
	private void prepareFileSystem() {
		File file = new File(mFilePath);
		if (file.exists()) {
			file.delete();
		}
		File file_dir = new File(file.getParent());
		if (!file_dir.exists()) {
			file_dir.mkdirs();
		}

	}

	private int readFromResponse(byte[] data, InputStream entityStream) throws DownloadException {
		try {
			return entityStream.read(data);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new DownloadException(1);
		}
	}

	private void writeDataToDestination(String file_path, byte[] data, int bytesRead) throws DownloadException {
		if (mStream == null) {
			try {
				// Append mode plus the close in the finally below means each chunk reopens the
				// file and adds to its end, so mStream is non-null only during one write.
				mStream = new FileOutputStream(mFilePath, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new DownloadException(4);
			}
		}
		try {
			mStream.write(data, 0, bytesRead);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(4);
		}finally{
			if (mStream != null) {
				try {
					mStream.close();
					mStream = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * run() calls onChange with EVENT_START and 491 before the request, then EVENT_COMPLITE with
	 * 200 on success or 491 otherwise.
	 */
	public interface DownloadObserver {
		public static final int EVENT_START = 0x1;
		public static final int EVENT_COMPLITE = 0x2;

		public void onChange(int event, int status);
	}
}
