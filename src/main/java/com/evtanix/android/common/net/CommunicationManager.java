/*
 * Runs the push connection as an Android service that acts on METHOD intents, and is both the
 * status listener and the packet handler of the ConnectionManager it creates in onCreate. When
 * status 4 arrives it sends authentication. The auth reply marks the current session as authed,
 * notifies and binds every held client, and starts the heartbeat alarm chain. Failure statuses
 * drop the session and set the next alarm, whose heartbeat reconnects. Server pushes and failed
 * bind replies go to each client's receiver service as explicit intents.
 */
package com.evtanix.android.common.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.pushservice.Client;
import com.evtanix.android.pushservice.PushManager;
import com.evtanix.android.pushservice.PushSetting;
import com.evtanix.android.pushservice.message.PushMessage;
import com.evtanix.android.pushservice.util.PushUtils;

/**
 * push 核心服务：收 PushManager 发来的 METHOD intent，持有与 push 服务器的连接（ConnectionManager），
 * 连上后认证并绑定所有客户端，把服务器的推送和应答交给客户端的回调 Service，定时心跳，断线后由心跳重连。
 */
public class CommunicationManager extends Service implements SessionStatusListener, ReceivedDataHandler {

	/** 心跳间隔 */
	private static final long HEARTBEAT_INTERVAL = 3 * 60 * 1000L;

	/**
	 * Action for the restart and auth callbacks, used instead of the client's own receiver action.
	 */
	private static final String ACTION_CALLBACKALL = "com.evtanix.android.push.action.CALLBACKALL";

	/** 认证、绑定等请求的包头类型 */
	private static final int TYPE_APP_REQUEST = 524288;
	/** 服务器主动推送的消息的包头类型 */
	private static final int TYPE_PUSH_MESSAGE = 1;

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static CommunicationManager instance = null;

	private ConnectionManager mConnectionManager;
	/**
	 * Held only in memory, so it is empty again when the system recreates the service; the
	 * null-intent branch of onStartCommand covers that case.
	 */
	private ClientManager mClientManager = new ClientManager();
	/** 已认证的 session，session 换了要重新认证 */
	private volatile Session mAuthedSession = null;

	/**
	 * 服务未运行时为 null
	 */
	public static CommunicationManager getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PushSetting.getInstance().setContext(getApplicationContext());
		mConnectionManager = new ConnectionManager();
		mConnectionManager.setSessionStatusListener(this);
		// Both are registered before any connect call, so the first status change and the first
		// packet reach this service.
		mConnectionManager.setmReceivedDataHandler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// 服务被系统重启，内存里的客户端已丢失：通知缓存的客户端重新绑定
			Client client = PushManager.getClientInfoForCache(this);
			if (client != null) {
				sendCallback(client, ACTION_CALLBACKALL, "callbackaction_restart", null);
			}
			// START_STICKY asks the system to restart a killed service with a null intent, which
			// is the case handled above.
			return START_STICKY;
		}
		String method = intent.getStringExtra(PushManager.EXTRA_METHOD);
		if (PushManager.METHOD_BIND.equals(method)) {
			Client client = intent.getParcelableExtra(PushManager.EXTRA_CLIENT);
			mClientManager.addClient(client);
			// Every bind points the connection at the server of the client just bound, so the last
			// bind decides the address.
			mConnectionManager.setServerAddress(client.getIp(), client.getPort());
			// There are three cases. With no session, it connects, and binding follows
			// authentication. With a session that is authed, only this client's bind is sent. With
			// a session not yet authed, nothing is sent now, because the auth reply binds all
			// clients, this one included.
			if (!mConnectionManager.isSessionExit()) {
				// 连上并认证后绑定所有客户端
				mConnectionManager.connectServer();
			} else if (isAuthed()) {
				mConnectionManager.sendBindAppRequest(client);
			}
		} else if (PushManager.METHOD_UNBIND.equals(method)) {
			String appId = intent.getStringExtra(PushManager.EXTRA_APPID);
			// The client is removed locally first so that a later authentication does not bind it
			// again; then the server is told.
			mClientManager.removeClient(appId);
			mConnectionManager.sendUnBindAppRequest(appId);
		} else if (PushManager.METHOD_FEEDBACK.equals(method)) {
			mConnectionManager.sendFeedBackRequest(intent.getStringExtra(PushManager.EXTRA_APPID),
					intent.getStringExtra(PushManager.EXTRA_PUSHID), intent.getStringExtra(PushManager.EXTRA_UID),
					intent.getStringExtra(PushManager.EXTRA_STATUS));
		} else if (PushManager.METHOD_HEARTBEAT.equals(method)) {
			// 没有 session 时 sendHeartBeatRequest 会重连
			mConnectionManager.sendHeartBeatRequest();
			// Each heartbeat sets the next alarm, so once started the chain keeps itself going.
			addHeartbeatToSystem();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mConnectionManager.disconnectServer();
		instance = null;
		super.onDestroy();
	}

	/**
	 * 设置下一次心跳
	 */
	public void addHeartbeatToSystem() {
		Intent intent = PushUtils.createMethodIntent(this);
		intent.putExtra(PushManager.EXTRA_METHOD, PushManager.METHOD_HEARTBEAT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
		// replaces the pending one instead of adding a second.
		PendingIntent operation = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
		// so the heartbeat fires three minutes later even while asleep.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL,
				operation);
	}

	private boolean isAuthed() {
		// The sessions are compared by reference: a reconnect creates a new session, so the
		// earlier auth stops counting until the new session is authenticated.
		return mAuthedSession != null && mAuthedSession == mConnectionManager.getmSession();
	}

	@Override
	public void sessionStatusChanged(Session session, int status) {
		switch (status) {
		// The reply comes back in handleReceveData as a TYPE_APP_REQUEST response whose masked
		// subtype is 0.
		case 4:
			// 已连上，先认证
			Logcat.d("CommunicationManager", "连上服务器，发送认证");
			PushSetting setting = PushSetting.getInstance();
			mConnectionManager.sendAuthAppRequest(setting.getDevid(), PushSetting.getCert(this), setting.getSdkv(),
					setting.getExtr());
			break;
		// These are connect failed, connect timeout, DNS failure and DNS timeout; statuses 1, 2, 3
		// and 7 fall to default and are ignored.
		case 8:
		case 10:
		case 12:
		case 13:
			// 连接失败：释放 session，由下一次心跳重连
			Logcat.d("CommunicationManager", "连接失败 " + status);
			mConnectionManager.disconnectServer();
			addHeartbeatToSystem();
			break;
		default:
			break;
		}
	}

	@Override
	public void handleReceveData(StuffBaseStruct data) {
		if (data == null) {
			return;
		}
		// Content and extra data are copied for every packet, since both the push path and the
		// reply path read fields from this PushMessage.
		PushMessage pushMessage = new PushMessage();
		pushMessage.setMsg(data.getContent());
		pushMessage.setExtraData(data.getExtraData());
		if (data.getType() == TYPE_PUSH_MESSAGE) {
			// The target is found by the appId inside the message text; a push for an appId that
			// is not bound is dropped.
			Client client = mClientManager.getClient(pushMessage.getAppIdFromMsg());
			if (client != null) {
				pushMessage.setUid(client.getUid());
				sendCallback(client, client.getMessageReceiverAction(), "callbackaction_pushmsg", pushMessage);
			}
			return;
		}
		// The reply is matched to its request by package id, and the entry is deleted right after,
		// so a repeated reply with the same id finds no request and returns below.
		RequestInfo request = mConnectionManager.getRequestInfoFromPackageList(data.getPackageId());
		mConnectionManager.delRequestInfoInPackageCheckList(data.getPackageId());
		// 心跳、回馈的应答不用处理
		if (request == null || request.getType() != TYPE_APP_REQUEST) {
			return;
		}
		// Clears the charset flag bits so only the request kind remains: 0 is authentication and 1
		// is bind. For example, with a flag of 0x100, a stored 0x101 becomes 1.
		int subtype = request.getSubtype() & ~mConnectionManager.getCharsetFlag();
		if (subtype == 0) {
			if (pushMessage.isResultSuccess()) {
				Logcat.d("CommunicationManager", "认证成功");
				// Records the authed session, so isAuthed lets later binds go straight to the
				// server.
				mAuthedSession = mConnectionManager.getmSession();
				for (Client client : mClientManager.getClients()) {
					sendCallback(client, ACTION_CALLBACKALL, "callbackaction_auth", null);
				}
				// Binds every client held now, including any added while the connection was being
				// made.
				mConnectionManager.sendBindAllAppRequest(mClientManager);
				addHeartbeatToSystem();
			} else {
				Logcat.d("CommunicationManager", "认证失败 " + data.getContent());
			}
		} else if (subtype == 1 && !pushMessage.isResultSuccess()) {
			// 绑定失败告诉客户端（绑定所有客户端的应答按 APPID 区分）
			if (request.getAppId() != null) {
				// A single bind request carries its appId, which is written into the message so
				// the lookup below finds the client even when the reply text alone does not name
				// it.
				pushMessage.setAppId(request.getAppId());
			}
			Client client = mClientManager.getClient(pushMessage.getAppIdFromMsg());
			if (client != null) {
				sendCallback(client, client.getMessageReceiverAction(), "callbackaction_bind", pushMessage);
			}
		}
	}

	/**
	 * 交给客户端的回调 Service（PushCallbackReceiveService）
	 */
	private void sendCallback(Client client, String action, String callbackAction, PushMessage pushMessage) {
		// The explicit class name inside this app's package means only the client's receiver
		// service gets the intent.
		Intent intent = new Intent(action);
		intent.setClassName(getPackageName(), client.getMessageReceiverName());
		intent.putExtra("callbackaction", callbackAction);
		if (pushMessage != null) {
			intent.putExtra("callbackmsg", pushMessage);
		}
		// startService launches the receiver if it is not running; the extras are callbackaction
		// and, when given, the parcelled callbackmsg.
		startService(intent);
	}
}
