/*
 * Downloads an update package in the background and shows its progress in notification 100.
 * startDownload posts a new instance to AppExecutor's pool. run, on that pool thread, builds the
 * notification and starts a Download whose callbacks are turned into Handler messages. The
 * main-looper handler maps message 0 to the finished state, an optional channel rewrite and the
 * install call. It maps 1 to a progress update and 2 to removal of the notification.
 */
package com.evtanix.financial.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.evtanix.financial.MainActivity;
import com.evtanix.imsdk.R;

import java.io.File;

/**
 * 升级服务,不显示界面，放后台下载
 *
 */
@SuppressLint({"HandlerLeak", "Instantiatable"})
public class AppUpgradeService implements Runnable{
	private static final String TAG = "AppUpgradeService";

	private Context mCon;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	private String mDownloadUrl;
	private Download.DownloadListener mDownloadListener;
	private boolean mNeedModifyChannel;

	// Bound to the main looper explicitly, so notification updates and the install call run on the
	// main thread whatever thread sends the message.
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mNotification.contentView.setViewVisibility(com.evtanix.financial.R.id.progress_layout, View.GONE);
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.contentIntent = mPendingIntent;
				mNotification.contentView.setTextViewText(R.id.progress_text, "下载完成。");
				mNotificationManager.notify(100, mNotification);
				mNotificationManager.cancel(100);
				if (mDownloadListener != null) {
					mDownloadListener.onSuccess(String.valueOf(msg.obj));
				}
				
				String path = msg.obj.toString();
				File file = new File(path);
				// The channel is written before UriUtil.install, so the installed file carries it;
				// exceptions inside modifyChannel are caught there and installation still goes
				// ahead.
				if (mNeedModifyChannel) {
					modifyChannel(file); // 修改apk包的 渠道号信息
				}
				UriUtil.install(mCon, file);
				break;
			case 1:
				// obj holds the Integer boxed in notifyProgress; with a bar maximum of 100 the
				// value is shown as a percent.
				int progress = (Integer) (msg.obj);
				mNotification.contentView.setProgressBar(R.id.progress_view, 100, progress, false);
				mNotification.contentView.setTextViewText(R.id.progress_text, progress + "%");
				mNotificationManager.notify(100, mNotification);
				if (mDownloadListener != null) {
					mDownloadListener.onProgress(progress);
				}
				break;
			// Sent for both failure and cancel; a listener, if set, gets code -1 and an empty
			// message.
			case 2:
				mNotificationManager.cancel(100);
				if (mDownloadListener != null) {
					mDownloadListener.onFailed(-1, "");
				}
				break;
			default:
				break;
			}
		}
	};

	private AppUpgradeService(Context context, String url, boolean needModifyChannel, Download.DownloadListener listener) {
		mCon = context.getApplicationContext();
		mDownloadUrl = url;
		mNeedModifyChannel = needModifyChannel;
		mDownloadListener = listener;
	}

	public static void startDownload(Context context, String url, boolean needModifyChannel) {
		AppExecutor.postIOThread(new AppUpgradeService(context, url, needModifyChannel, null));
	}

	@Override
	public void run() {
		// A null or empty URL ends the task without a notification or download.
		if (!TextUtils.isEmpty(mDownloadUrl)) {
			// 声明一个状态栏通知
			mNotificationManager = (NotificationManager) mCon.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotification = new NotificationCompat.Builder(mCon, "chat").build();
			mNotification.contentView = new RemoteViews(mCon.getPackageName(),
					R.layout.app_upgrade_notification_view);
			
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			//点击通知栏后转向的类
		    intent.setClass(mCon,MainActivity.class);

			// FLAG_UPDATE_CURRENT makes a repeat request with the same code update the existing
			// PendingIntent; tapping opens MainActivity as single top.
			mPendingIntent = PendingIntent.getActivity(mCon, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "开始下载";
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setProgressBar(R.id.progress_view, 100, 0, false);
			
			mNotification.contentView.setTextViewText(R.id.progress_text, "0%");

			// Cancelling first clears an entry left by an earlier download before the new one
			// starts at 0%.
			mNotificationManager.cancel(100);
			mNotificationManager.notify(100, mNotification);

			startDownload();
		}
	}

	private void startDownload() {
		// The target path is the file name derived from the URL, placed under
		// CommonUtils.getShareFile.
		String filename = Download.getDownloadFile(mDownloadUrl);

		File shareFile = CommonUtils.getShareFile(mCon, filename);
		Download download = new Download(mCon, mDownloadUrl, shareFile.getPath());
		download.setIfExistDelete(true);
		
		// The callbacks only log and post messages, so the shared notification state is changed
		// only on the handler's thread.
		download.setDownloadListener(new Download.DownloadListener() {
			
			@Override
			public void onSuccess(String path) {
				FLog.d(TAG, "onSuccess " + path);
				notifySucc(path);
			}			
			
			@Override
			public void onProgress(int progress) {
				FLog.d(TAG, "onProgress " + progress);
				notifyProgress(progress);
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				FLog.d(TAG, "onFailed " + errorCode + " " + errorMsg);
				notifyFail();
			}

			@Override
			public void onCancel() {
				notifyFail();
			}
		});
		download.start();
	}

	private void notifySucc(String path) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		msg.obj = path;
		mHandler.sendMessage(msg);
	}

	private void notifyFail() {
		Message msg = mHandler.obtainMessage();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}

	private void notifyProgress(int progress) {
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.obj = progress;
		mHandler.sendMessage(msg);
	}

	/**
	 * 修改apk包的 渠道号信息
	 *
	 * @param file apk文件
	 */
	private void modifyChannel(File file) {
		try {
			// Reads the current channel id through MCPTool and writes that value into the
			// downloaded file; any exception is printed and swallowed.
			String oldChannel = MCPTool.getChannelId(mCon, "MCPTOOL_PASSWORD", "ths_68546c2ef6d62d48b329c1f20be1b8b6").trim();
			FLog.d(TAG, "oldChannel " + oldChannel);
			MCPTool.write(file, oldChannel, "MCPTOOL_PASSWORD"); // 修改渠道号
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
