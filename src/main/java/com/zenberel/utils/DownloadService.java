package com.zenberel.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * DownloadService is a simple class for downloading one file
 * into local file system by using http GET method
 * 
 */

// NOTE: downloads single file at a time

public class DownloadService extends IntentService {
	public static final String EXTRA_REMOTE_URL = "net.valtanor.faceme.util.DownloadService.remote_url";
	public static final String EXTRA_LOCAL_FILEPATH = "net.valtanor.faceme.util.DownloadService.local_path";
	public static final String EXTRA_MESSENGER = "net.valtanor.faceme.util.DownloadService.messendger";
	public static final int RESULT_DOWNLOAD_COMPLETE = 1;
	public static final int RESULT_DOWNLOAD_FAILED = 2;
	/**
	 * Created in onCreate and shut down in onDestroy. IntentService hands over intents one at a
	 * time on its worker thread.
	 */
	private HttpClient client = null;

	public DownloadService() {
		super("DownloadService");
	}

	/*
	 * Lifecycle methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();

		// create http client
		HttpParams httpParameters = new BasicHttpParams();
		// The connect and read timeouts are 10 seconds each.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		client = new DefaultHttpClient(httpParameters);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// need to release http client
		// this will close all connections, but it does not matter, because
		// client is released
		client.getConnectionManager().shutdown();
	}

	/*
	 * It is executed in worker thread by intent service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// check if service can actually download the file

		String remoteUrl;
		String localPath;
		Messenger messenger;

		try {
			remoteUrl = intent.getExtras().getString(EXTRA_REMOTE_URL);
			localPath = intent.getExtras().getString(EXTRA_LOCAL_FILEPATH);
			messenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);

			if ((TextUtils.isEmpty(remoteUrl) == true)
					|| (TextUtils.isEmpty(localPath) == true)
					|| (messenger == null)) {
				throw new RuntimeException("missing params: url:" + remoteUrl
						+ "; filepath:" + localPath + "; messenger"
						+ messenger + ".");
			}
		} catch (Exception e) {
			// Bad or missing extras end the intent with an exception before any reply, so the
			// messenger gets no result.
			throw new RuntimeException(e);
		}

		int result;
		FileOutputStream fileOut = null;
		try {
			// open connection and download the file
			HttpGet get = new HttpGet(remoteUrl);
			ResponseHandler<byte[]> handler = new ByteArrayResponseHandler();
			byte[] output;
			// The whole body is held in memory before writing. An error status or a null body
			// (write throws) ends up as RESULT_DOWNLOAD_FAILED.
			output = client.execute(get, handler);

			// create path to local file
			File fileToStore = new File(localPath);
			// delete file if it exists
			if (fileToStore.exists() == true) {
				// The delete result is not checked. FileOutputStream truncates an existing file
				// anyway.
				fileToStore.delete();
			}
			// create output stream to write data
			fileOut = new FileOutputStream(fileToStore.getPath());
			// write output to file
			fileOut.write(output);
			fileOut.close();

			// indicate success
			result = RESULT_DOWNLOAD_COMPLETE;
		} catch (Exception e) {
			Log.e("Failed to download file: " + remoteUrl);
			e.printStackTrace();

			// indicate failure
			result = RESULT_DOWNLOAD_FAILED;
		} finally {
			// After success the stream is already closed, and closing it again here does no harm.
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e1) {
					// ignored, stream is being released anyway
				}
			}
		}
		
		try {
			// send result to anyone who is interested
			Message msg = Message.obtain();
			// arg1 is RESULT_DOWNLOAD_COMPLETE (1) or RESULT_DOWNLOAD_FAILED (2).
			msg.arg1 = result;
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.w("Download service failed to notify user about completed operation");
		}
	}

	/*
	 * Helper class
	 */

	// this handler simply converts http entity to byte array
	private static class ByteArrayResponseHandler implements
			ResponseHandler<byte[]> {

		@Override
		public byte[] handleResponse(final HttpResponse response)
				throws IOException, HttpResponseException {
			// Check response code
			final StatusLine statusLine = response.getStatusLine();
			// Any status of 300 or above is thrown instead of returning a body.
			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}

			// Parse Response
			final HttpEntity entity = response.getEntity();
			return entity == null ? null : EntityUtils.toByteArray(entity);
		}
	}
}
