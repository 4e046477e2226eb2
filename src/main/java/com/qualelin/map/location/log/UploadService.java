package com.qualelin.map.location.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.qualelin.map.location.LocationConfig;
import com.qualelin.map.location.util.LocationUtils;
import com.qualelin.map.location.util.NetworkUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends Service {

	private List<File> pendingFiles = new ArrayList<File>();
	private UploadBinder binder = new UploadBinder();

	public class UploadBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		LocationUtils.log("up|on bind");
		return binder;
	}

	@Override
	public void onCreate() {
		LocationUtils.log("up|on create");
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId) {
		LocationUtils.log("up|on start");
		// an upload is already running
		if (pendingFiles.size() > 0) {
			return;
		}
		File logDir = new File(LogManager.getLogDir(this));
		if (!logDir.isDirectory()) {
			return;
		}
		File[] fileList = logDir.listFiles();
		if (fileList.length == 0) {
			LocationUtils.log("up|no zip existed");
			return;
		}
		pendingFiles.clear();
		for (File file : fileList) {
			if (file.getName().indexOf("new") != -1 && file.exists()) {
				LocationUtils.log("up|add \"", file.getName(), "\"");
				pendingFiles.add(file);
			}
		}

		startUpload();
	}

	@Override
	public void onDestroy() {
		LocationUtils.log("up|on destroy");
		pendingFiles.clear();
		binder = null;
		super.onDestroy();
	}

	private void startUpload() {
		if (pendingFiles.size() == 0) {
			LocationUtils.log("up|no zip existed");
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) LocationUtils
				.getSystemService(this, Context.CONNECTIVITY_SERVICE);
		NetworkInfo connInfo = cm.getActiveNetworkInfo();
		if (NetworkUtils.getNetworkType(connInfo) == -1) {
			LocationUtils.log("up|no net available");
			pendingFiles.clear();
			return;
		}

		new Thread() {
			@Override
			public void run() {
				StringBuffer url = new StringBuffer();
				url.append("http://");
				url.append(LocationConfig.serverHost).append("/collection/writedata?")
						.append("ver=");
				url.append("xxx");
				url.append("&zei=").append(LocationConfig.ZIP_EMPTY_INTERVAL);
				url.append("&zsi=").append(LocationConfig.ZIP_SEND_INTERVAL);
				File file = null;
				while (pendingFiles.size() > 0) {
					file = pendingFiles.get(0);
					LocationUtils.log("up|pre \"", file.getName(), "\"");
					if (!file.exists()) {
						LocationUtils.log("up|\"", file.getName(),
								"\"not existed");
						pendingFiles.remove(file);
						continue;
					} else {
						// a refused zip stays on disk for the next start
						if (uploadFile(url.toString(), file)) {
							file.delete();
						}
						pendingFiles.remove(0);
					}
					// sleep 2s before the next attempt
					try {
						Thread.sleep(2 * 1000);
					} catch (Exception e) {
						LocationUtils.log(e);
					}
				}
				url.delete(0, url.length());
				url = null;
			}
		}.start();

	}

	private boolean uploadFile(String url, File file) {
		boolean uploaded = false;
		HttpClient httpClient = new DefaultHttpClient();
		LocationUtils.setConnectionTimeout(httpClient.getParams(),
				60 * 1000);
		HttpPost httpPost = new HttpPost(url);
		FileEntity fileEntity = new FileEntity(file,
				"binary/octet-stream");
		fileEntity.setContentEncoding("UTF-8");
		httpPost.setEntity(fileEntity);
		try {
			HttpResponse httpResp = httpClient.execute(httpPost);
			int resultCode = httpResp.getStatusLine().getStatusCode();
			String content = LocationUtils.streamToString(httpResp.getEntity()
					.getContent());
			if (resultCode != 200) {
				uploaded = false;
				LocationUtils.log("up|err:status code ", resultCode);
			} else {
				if (!content.equals("true")) {
					uploaded = false;
					LocationUtils.log("up|err:resp content ", content);
				} else {
					uploaded = true;
					LocationUtils.log(httpResp.getStatusLine(), "#", content);
				}
			}
		} catch (UnknownHostException e) {
			LocationUtils.log("unknown host e");
		} catch (Exception e) {
			LocationUtils.log(e);
		} finally {
			if (httpPost != null) {
				httpPost.abort();
				httpPost = null;
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		}
		return uploaded;
	}
}
