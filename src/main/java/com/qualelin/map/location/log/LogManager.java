package com.qualelin.map.location.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.qualelin.map.location.LocationConfig;
import com.qualelin.map.location.util.LocationUtils;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager {

	private static LogManager instance = null;
	private static Intent serviceIntent = null;
	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocationUtils.log("up serv connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LocationUtils.log("up serv disconnected");
		}
	};

	private LogManager() {
	}

	public synchronized static LogManager getInstance() {
		if (instance == null) {
			instance = new LogManager();
		}
		return instance;
	}

	public static String getLogDir(Context ctx) {
		File logDir = null;
		if (isSdCardMounted()) {
			logDir = Environment.getExternalStorageDirectory();
		} else {
			logDir = ctx.getCacheDir();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(logDir.getAbsolutePath()).append("/");
		sb.append("leadorlocapi").append("/");
		String full = sb.toString();
		sb = null;
		return full;
	}

	public static boolean zipFile(File zipFile, File file) {
		if (zipFile == null || !file.isFile()) {
			return false;
		}
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		boolean result = false;
		try {
			fos = new FileOutputStream(zipFile, true);
			ZipEntry ze = new ZipEntry(file.getName());
			zos = new ZipOutputStream(fos);
			zos.putNextEntry(ze);
			fis = new FileInputStream(file);
			byte[] buffer = new byte[2048];
			int bytesRead = 0;
			while ((bytesRead = fis.read(buffer)) != -1) {
				zos.write(buffer, 0, bytesRead);
			}
			buffer = null;
			zos.closeEntry();
			fis.close();
			zos.close();
			fos.close();
			result = true;
			LocationUtils.log("zip file success");
		} catch (Exception e) {
			LocationUtils.log(e);
			LocationUtils.log("zip file fail");
		} finally {
			close(fis);
			close(zos);
			close(fos);
			fis = null;
			zos = null;
			fos = null;
		}
		return result;
	}

	private static boolean isLogFileLarge(File file) {
		long size = file.length() / 1024;
		LocationUtils.log("current log file size:", size, "kb");
		return size > 10;
	}

	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static void startUploadService(Context ctx) {
		if (!LocationConfig.UPLOAD_LOG_CACHE) {
			LocationUtils.log("up zip disabled");
			return;
		}
		LocationUtils.log("up zip");
		Context appCtx = ctx.getApplicationContext();
		if (serviceIntent == null) {
			serviceIntent = new Intent();
			serviceIntent.setClass(appCtx, UploadService.class);
		}
		ComponentName cn = appCtx.startService(serviceIntent);
		if (cn == null) {
			LocationUtils.log("up serv start fail");
			return;
		}
		boolean result = appCtx.bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		if (result) {
			LocationUtils.log("up serv bind success");
		} else {
			LocationUtils.log("up serv bind fail");
		}
	}

	public static void stopUploadService(Context ctx) {
		if (serviceIntent == null) {
			return;
		}

		try {
			ctx.unbindService(serviceConnection);
			LocationUtils.log("up un bind success");
		} catch (Exception e) {
			LocationUtils.log("up un bind fail");
		}
		if (ctx.stopService(serviceIntent)) {
			LocationUtils.log("up stop success");
		} else {
			LocationUtils.log("up stop fail");
		}
	}

	public byte[] toBytes(LogEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append(entry.encodeType());
		sb.append(entry.encodeDevice());
		sb.append(entry.encodeTime());
		sb.append(entry.encodeLocation());
		sb.append(entry.encodeGsmCells());
		sb.append(entry.encodeCdmaCell());
		sb.append(entry.encodeWifis());
		sb.append(LogEntry.bytesToString(LogEntry.toSingleByte(9)));

		// remove continuous spaces
		String tmp = sb.toString().replaceAll(" + ", " ");
		String[] tokens = tmp.split(" ");
		sb.delete(0, sb.length());
		sb = null;

		LocationUtils.log("log ba length is ", tokens.length);
		byte[] data = new byte[tokens.length];
		int i = 0;
		try {
			for (; i < tokens.length; i++) {
				data[i] = Byte.parseByte(tokens[i]);
			}
		} catch (Exception e) {
			LocationUtils.log("parse error in ba index ", (i + 1));
			LocationUtils.log(e);
		}

		if (!isValidBytes(data)) {
			data = null;
		}

		return data;
	}

	/**
	 * Expects the end marker 9 as last byte and a type byte of at most 1, or 9.
	 */
	private boolean isValidBytes(byte[] ba) {
		if (ba == null) {
			return false;
		}
		if (ba[ba.length - 1] != 9) {
			return false;
		}
		if (ba[0] > 1 && ba[0] != 9) {
			return false;
		}
		return true;
	}

	public synchronized void writeDebugLog(String msg) {
		if (!isSdCardMounted()) {
			// if no external storage
			return;
		}
		StringBuilder sb = new StringBuilder(200);
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append("/");
		sb.append("leadorlocapi").append("/");
		String fp = sb.append("loc-debug.txt").toString();
		File file = new File(fp);
		// creation as necessary
		File baseDir = file.getParentFile();
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			sb.delete(0, sb.length());
			sb.append(LogEntry.formatTime(LocationUtils.currentTime(),
					"yyyy-MM-dd HH:mm:ss"));
			sb.append("#").append(msg).append("\r\n");
			String data = sb.toString();
			fos = new FileOutputStream(fp, true);
			dos = new DataOutputStream(fos);
			dos.write(data.getBytes("UTF-8"));
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			LocationUtils.log("permission WRITE_EXTERNAL_STORAGE denied", false);
		} catch (Exception e) {
			LocationUtils.log(e);
		} finally {
			close(dos);
			close(fos);
			dos = null;
			fos = null;
			file = null;
			sb.delete(0, sb.length());
			sb = null;
			msg = null;
		}
	}

	public synchronized void writeLog(LogEntry entry, Context ctx) {
		if (!LocationConfig.SAVE_LOG) {
			LocationUtils.log("write log disabled");
			return;
		}

		if (!LocationUtils.isInChina(entry.lon, entry.lat)) {
			LocationUtils.log("coord out of CN");
		}
		byte[] data = toBytes(entry);
		if (data == null) {
			LocationUtils.log("not write log, ba is null");
			return;
		}

		boolean append = true;
		StringBuilder sb = new StringBuilder();
		sb.append(getLogDir(ctx)).append("tmp.dat");
		String filePath = sb.toString();
		sb = null;
		File file = new File(filePath);
		File baseDir = file.getParentFile();
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		if (isLogFileLarge(file)) {
			File zipFile = getAvailableZipFile(ctx);
			if (zipFile(zipFile, file)) {
				file.delete();
			} else {
				append = false;
			}
		}
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			if (append) {
				fos = new FileOutputStream(filePath, true);
				dos = new DataOutputStream(fos);
				dos.write(data);
				dos.write("\r\n".getBytes());
				dos.flush();
				dos.close();
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			LocationUtils.log(e);
		} finally {
			close(dos);
			close(fos);
			data = null;
			dos = null;
			fos = null;
			file = null;
		}
	}

	private static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			LocationUtils.log(e);
		}
	}

	private File getAvailableZipFile(Context ctx) {
		int index = 1;
		File zipFile = new File(zipFileName(ctx, index));
		while (zipFile.exists()) {
			index++;
			zipFile = new File(zipFileName(ctx, index));
			if (index > 50) {
				zipFile = null;
				LocationUtils.log("reach max zip log file num");
				break;
			}
		}
		return zipFile;
	}

	private String zipFileName(Context ctx, int zipIndex) {
		return String.format("%s%s%s", getLogDir(ctx),
				"new", zipIndex);
	}
}
