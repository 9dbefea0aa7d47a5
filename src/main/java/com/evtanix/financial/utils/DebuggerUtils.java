/*
 * Checks the running app for an unexpected signing certificate, the debuggable build flag or an
 * attached tracer, and reports the first one found through a Handler built from the caller's
 * callback.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DebuggerUtils {

	// 获取apk签名的摘要
	public static String getApkSignInfo(Context context, String algorithm) {
		// Digests only the first signature and hex-encodes it. Returns "" when the package is
		// missing, the algorithm is unknown, or there are no signatures.
		String signInfo = "";
		try {
			Signature[] signs = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;
			if (signs != null && signs.length != 0) {
				byte[] signatureBytes = signs[0].toByteArray();
				MessageDigest messageDigest = MessageDigest
						.getInstance(algorithm);
				byte[] digestBytes = messageDigest.digest(signatureBytes);
				signInfo = HashUtils.hex(digestBytes);
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return signInfo;
	}

	public static void exitByThrowError() {
		String a = null;
		if(a.equals("")){

		}
	}

	/**
	 * 检测当前app是否为Debuggable
	 *
	 * @param mContext Application上下文
	 * @return true为 Debuggable , false 当前状态不是Debuggable
	 */
	public static boolean isDebuggable(Context mContext) {
		boolean debuggable = false;
		try {
			ApplicationInfo appinfo = mContext.getApplicationInfo();
			// Tests the FLAG_DEBUGGABLE bit; any exception leaves the result false.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
		}
		return debuggable;
	}

	private static boolean isUnderTraced() {
		String tracerpid = "TracerPid";
		// Reads this process's status file; a TracerPid line with a nonzero value means the
		// process is being traced. Read or parse errors give false.
		String location = String.format(Locale.US, "/proc/%d/status", android.os.Process.myPid());
		File statusFile = new File(location);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(statusFile));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(tracerpid)) {
					String[] tracer = line.split(":");
					if (tracer.length == 2) {
						int pid = Integer.parseInt(tracer[1].trim());
						if (pid != 0) {
							return true;
						}
					}
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 检测被二次打包、Debuggable模式和被调试状态
	public static void checkReSignOrDebuggbale(Context context, Handler.Callback callback) {
		// Handler(Callback) binds to the calling thread's Looper. The checks run in the order
		// signature, debuggable, tracer, and each sends what -1 and stops, so at most one message
		// is sent.
		Handler handler = new Handler(callback);
		// Uppercased because the expected digest is compared as uppercase hex.
		String localSha1 = DebuggerUtils.getApkSignInfo(context, "SHA1").toUpperCase();
		if (!"77F14AEABB5620A3B98BC0008DC4E4650EC61F35".equals(localSha1)) {
			//新打包的APK,直接发UI 通知UI进行提示
			handler.sendEmptyMessage(-1);
			return;
		}
		if(DebuggerUtils.isDebuggable(context)){
			//Debuggable模式,通知UI进行提示
			handler.sendEmptyMessage(-1);
			return;
		}
		if(DebuggerUtils.isUnderTraced()){
			//正在被调试,通知UI进行提示
			handler.sendEmptyMessage(-1);
		}
	}



}
