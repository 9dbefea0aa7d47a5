/*
 * Static helpers for screen size, exception reporting, JPEG compression, file save, copy and
 * delete, storage paths, Base64 file decoding, stream closing and URL host parsing. The methods
 * are independent; they share closeIOStream for cleanup, and the directory helpers create the
 * folders they return when these are missing.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evtanix.financial.MainApplication;
import com.evtanix.performancemonitor.exceptionmonitor.ExceptionHandler;
import com.evtanix.performancemonitor.exceptionmonitor.ExceptionMonitor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtils {

	/**
	 * Returns {width, height} in pixels of the default display.
	 */
	public static int[] getScreenDispaly(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int[] display = new int[2];
		display[0] = dm.widthPixels;
		display[1] = dm.heightPixels;
		return display;
	}

	/**
	 * Acts only when the default uncaught-exception handler is an ExceptionHandler: it records the
	 * exception there, then starts the monitor with the application; otherwise nothing happens.
	 */
	public static void recordErrorMessage(final Exception exception) {
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (uncaughtExceptionHandler instanceof ExceptionHandler) {
			((ExceptionHandler) uncaughtExceptionHandler)
					.createExceptionInfo(exception);
			ExceptionMonitor.start(MainApplication.getHxApplication());
		}
	}
	/**
	 * Compresses at JPEG quality 80, then recompresses at lower qualities while the output exceeds
	 * size bytes. Example: 500000 bytes against size 100000 gives quality 80/5 = 16, and a
	 * 150000-byte result then gives 16/2 = 8. The loop stops at quality 0, so the output may still
	 * exceed size. A null bitmap gives an empty stream.
	 */
	public static ByteArrayOutputStream cropBitmap(Bitmap bitmap, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null) {
			int options = 80;
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, out);
			int len = out.toByteArray().length;
			int cateStep = caleQualityStep(len, size, options);
			while (len > size && cateStep > 0) {
				// Reset so each attempt replaces the previous bytes instead of appending to them.
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, cateStep, out);
				len = out.toByteArray().length;
				cateStep = caleQualityStep(len, size, cateStep);
				FLog.d("CommonUtils", "len " + len + " options " + cateStep);
			}
		}
		return out;
	}

	/**
	 * The integer ratio of len to ecpectSize picks the divisor: 5 or more divides by 5, 3 or 4 by
	 * 3, and below 3 by 2. For example, 250 against 100 gives ratio 2, so quality 80 becomes 40.
	 */
	private static int caleQualityStep(int len, int ecpectSize, int options) {
		int step = len / ecpectSize;
		if (step >= 5) {
			options = options / 5;
		} else if (step >= 3) {
			options = options / 3;
		} else {
			options = options / 2;
		}
		return options;
	}


	/**
	 * Returns false for null or recycled input, a failed mkdirs, or an IOException.
	 */
	public static boolean saveBitmap(File file, Bitmap bitmap) {
		if (file != null && bitmap != null && !bitmap.isRecycled()) {
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					return false;
				}
			}
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
				fileOutputStream.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeIOStream(fileOutputStream);
			}
		}
		return false;
	}

	public static boolean copyFile(File sourceFile, File desFile) {
		// The destination must already exist as a regular file, and its contents are overwritten.
		if (sourceFile == null || !sourceFile.exists() || desFile == null || !desFile.isFile() || !desFile.exists()) {
			return false;
		}
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileInputStream = new FileInputStream(sourceFile);
			fileOutputStream = new FileOutputStream(desFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fileInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeIOStream(fileInputStream, fileOutputStream);
		}
		return false;
	}

	public static File getExternalFilesDir(String type, String picName) {
		Context context = MainApplication.getHxApplication();
		// The external files dir may be null when shared storage is unavailable, hence the
		// fallback to the cache dir; only the path is built, not the file.
		File dir = context.getExternalFilesDir(type);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, picName);
	}

	public static File getShareFile(Context context, String name) {
		File dir = getShareDir(context);
		return new File(dir, name);
	}

	public static File getShareDir(Context context) {
		File dir;
		if (Environment.isExternalStorageEmulated()) {
			dir = context.getExternalFilesDir(null);
		} else {
			dir = context.getFilesDir();
		}
		dir = new File(dir, "licaishi");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children are removed before their directory, so the directory is empty when it is
		// deleted.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File childFile : files) {
				deleteFile(childFile);
			}
			deleteFinalFile(file);
		} else {
			deleteFinalFile(file);
		}
	}

	private static void deleteFinalFile(File file) {
		// 先重命名，再删除重命名后的文件
		File desFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(desFile);
		selfDeleteFile(desFile);
	}

	public static void selfDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// When the immediate delete fails, deletion is deferred until the VM exits.
		if (!file.delete()) {
			file.deleteOnExit();
		}
	}

	public static File getSysAlbumDir(Context context) {
		File dir;
		// Uses public DCIM/Camera when storage is mounted, otherwise the app's internal files dir.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			dir = new File(externalDir, "Camera");
		} else {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * @param from Base64编码的源文件
	 * @param to 解码后的输出文件
	 * @param delete from文件是否删除
	 */
	public static void base64FileToBinaryFile(File from, File to, boolean delete) {
		Base64InputStream bais = null;
		FileOutputStream fos = null;
		try {
			bais = new Base64InputStream(new FileInputStream(from),
					Base64.NO_WRAP);
			fos = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while ((len = bais.read(buf)) != -1) {
				fos.write(buf, 0, len);
				fos.flush();
			}
			// The streams are closed before the optional delete of the source. On an exception the
			// source is kept, and the finally block closes the streams again.
			bais.close();
			fos.close();
			if (delete) {
				from.delete();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			closeIOStream(bais);
			closeIOStream(fos);
		}
	}

	/**
	 * Ignores null, and prints rather than throws any IOException from close.
	 */
	public static void closeIOStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeIOStream(Closeable... closeables) {
		if (closeables == null) {
			return;
		}
		for (Closeable closeable : closeables) {
			closeIOStream(closeable);
		}
	}

	public static String getHost(String url){
		// Returns "" for null, empty or non-"http" input; the case-sensitive prefix check also
		// accepts "https".
		if(TextUtils.isEmpty(url) || !url.startsWith("http")){
			return "";
		}else{
			Uri uri = Uri.parse(url);
			return uri.getHost();
		}
	}

}
