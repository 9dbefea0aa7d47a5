/*
 * Runs one push session. It opens a Socket session, frames outgoing JSON requests behind a binary
 * header, and parses incoming packets for a registered handler. Each send method builds text with
 * RequestTextBuilder, wraps it through createRequestInfo, and hands it to sendRequest. sendRequest
 * assigns the next package id, records the request in a bounded check list and writes header plus
 * body to the session. Incoming bytes come back through the session data listener, where
 * ReceiveDataParser rebuilds a StuffBaseStruct and rejects replies whose id is not in that list,
 * unless their type is 1.
 */
package com.evtanix.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtanix.android.common.CommonConstants;
import com.evtanix.android.common.logging.Logcat;
import com.evtanix.android.common.util.HXDataOutputStream;
import com.evtanix.android.pushservice.Client;
import com.evtanix.android.pushservice.PushSetting;
import com.evtanix.android.pushservice.util.PushFileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 通讯管理
 */
public class ConnectionManager {

	/**
	 * Null until createAndOpenSession runs, and again after disconnectServer; sendRequest treats
	 * null as its cue to reconnect instead of sending.
	 */
	private Session mSession = null;
	/** 唯一标志每个包 */
	protected int mPackageId;
	
	/**
	 * Optional override from setServerAddress; while null, the session uses
	 * ServerManager.getServerIp().
	 */
	private String ip;
	/** 字符集标志：0x10000000 为 UTF-8，0 为 GB2312 */
	private int mCharsetFlag = 0x10000000;
	/**
	 * Recent outgoing requests, oldest first, capped at 20 by requestInfoCheckIn; the parser
	 * matches incoming packet ids against it.
	 */
	private Vector<RequestInfo> packageCheckList = new Vector<RequestInfo>();
	private ReceiveDataParser mReceiveDataParser = new ReceiveDataParser();
	private ReceivedDataHandler mReceivedDataHandler = null;
	/** session当前设置的服务器端口 */
	private int port = 0;
	private SessionStatusListener mSessionStatusListener = null;
	
	public Session getmSession() {
		return mSession;
	}

	public void setmReceivedDataHandler(ReceivedDataHandler mReceivedDataHandler) {
		this.mReceivedDataHandler = mReceivedDataHandler;
	}

	private SessionDataHandler mSessionDataHandler = new SessionDataHandler() {

		@Override
		public void dataStatusChange(final int sessionEvent) {
			// Event 9 has no break and falls into case 10, so a failed send and a failed receive
			// both log and end in disconnectServer; every other event is ignored.
			switch (sessionEvent) {
			case 9:
				Logcat.d("ConnectionManager", "数据发送失败");
			case 10:
				Logcat.d("ConnectionManager", "接收数据失败");
				Logcat.d("ConnectionManager", "断开session");
				disconnectServer();
				break;
			default:
				break;
			}
		}

		@Override
		public void dataReceived(byte[] data, int offset, int length, int sessionId) {
			Logcat.d("ConnectionManager", "收到socket数据包");
			// A packet the parser rejects still reaches the handler, as null.
			StuffBaseStruct packageData = mReceiveDataParser.parseReceivedData(data, offset, length, sessionId);
			if (mReceivedDataHandler != null) {
				Logcat.d("ConnectionManager", "传递数据包");
				mReceivedDataHandler.handleReceveData(packageData);
			}
		}

	};

	public ConnectionManager() {

	}

	public void setSessionStatusListener(SessionStatusListener mSessionStatusListener) {
		this.mSessionStatusListener = mSessionStatusListener;
	}

	/**
	 * Keeps at most 20 entries by dropping the oldest: with 20 held, adding a 21st removes index
	 * 0, and the new entry lands at index 19.
	 */
	private void requestInfoCheckIn(RequestInfo packageInfo) {
		if (packageCheckList != null) {
			if (packageCheckList.size() >= 20) {
				packageCheckList.remove(0);
			}
			packageCheckList.add(packageInfo);
		}
	}

	private boolean isInPackageCheckList(int packageId) {
		boolean retValue = false;
		if (packageCheckList != null) {
			// Scans from the newest entry backward, so the latest request with a matching id is
			// found first.
			for (int index = packageCheckList.size() - 1; index >= 0; index--) {
				RequestInfo packageInfo = packageCheckList.get(index);
				if (packageInfo != null && packageInfo.getPackageId() == packageId) {
					retValue = true;
					break;
				}
			}
		}
		return retValue;
	}

	/**
	 * Returns the newest entry with that id, or null when none matches.
	 */
	public RequestInfo getRequestInfoFromPackageList(int packageId) {
		RequestInfo requestInformation = null;
		if (packageCheckList != null) {
			for (int index = packageCheckList.size() - 1; index >= 0; index--) {
				RequestInfo packageInfo = packageCheckList.get(index);
				if (packageInfo != null && packageInfo.getPackageId() == packageId) {
					requestInformation = packageInfo;
					break;
				}
			}
		}
		return requestInformation;
	}

	/**
	 * Removes nothing while fewer than 10 entries are held. At 10 or more it removes the newest
	 * entry with that id.
	 */
	public void delRequestInfoInPackageCheckList(int packageId) {
		if (packageCheckList != null) {
			if (packageCheckList.size() >= 10) {
				packageCheckList.remove(getRequestInfoFromPackageList(packageId));
			}
		}
	}

	/**
	 * 连接服务
	 */
	public void connectServer() {
		Logcat.d("ConnectionManager", "连接服务器");
		// Closing any existing session first leaves at most one open session after this call.
		disconnectServer();
		boolean isNetAvailable = isNetworkAvailable();
		if (isNetAvailable) {
			createAndOpenSession();
		} else {
			Logcat.d("ConnectionManager", "没有网络");
			// 没有网络情况处理 即重新连接心跳
			if (CommunicationManager.getInstance() != null) {
				Logcat.d("ConnectionManager", "没有网络，设置心跳");
				CommunicationManager.getInstance().addHeartbeatToSystem();
			}
		}
	}

	/**
	 * 有无网络
	 */
	private boolean isNetworkAvailable() {
		boolean retValue = false;
		// Any exception, such as a missing context or connectivity service, is swallowed and
		// reported as no network.
		try {
			ConnectivityManager conn = (ConnectivityManager) PushSetting.getInstance().getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = conn.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnected()) {
				retValue = true;
			}
		} catch (Exception e) {
		}
		return retValue;
	}

	public int getCharsetFlag() {
		return mCharsetFlag;
	}

	/**
	 * 建立session链接<br>
	 * 
	 */
	private void createAndOpenSession() {
		// Both listeners are attached before openSession. A null ip, or a port of zero or less,
		// selects the ServerManager defaults.
		mSession = new Socket();
		mSession.setSessionDataListener(mSessionDataHandler);
		mSession.setSessionStatusListener(mSessionStatusListener);
		mSession.setUsedIP(this.ip == null ? ServerManager.getServerIp() : this.ip);
		mSession.setPort(this.port <= 0 ? ServerManager.getServerPort() : this.port);
		mSession.setServerAddressType(ServerManager.getUsedNetType());
		mSession.openSession(true);
		Logcat.d("ConnectionManager", "链接服务器信息 ： " + mSession.getUsedIP() + " ; " + mSession.getPort());
	}

	/**释放session*/
	public void disconnectServer() {
		// Clearing the listeners and nulling the field makes isSessionExit return false
		// afterwards, so the next sendRequest reconnects.
		if (mSession != null) {
			mSession.setSessionDataListener(null);
			mSession.setSessionStatusListener(null);
			mSession.closeSession();
			mSession = null;
			Logcat.d("ConnectionManager", "释放session");
		}
	}

	/**
	 * <b>描述:</b> 认证请求
	 * <p/>
	 */
	public void sendAuthAppRequest(String devId, String cert, String sdkv, String extraInfo) {
		String requestBuf = RequestTextBuilder.buildAuthRequestText(devId, cert, sdkv, extraInfo);
		if (requestBuf == null) {
			return;
		}
		Logcat.d("ConnectionManager", "发送认证信息");
		// Every request here shares the same type and flag values. Only the subtype differs: auth
		// 0, bind and bind-all 1, unbind 2, add tag 3, delete tag 4.
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 0,
				requestBuf);
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述：</b> 绑定某一个appId
	 * <p/>
	 *
	 * @param client app端的信息
	 */
	public void sendBindAppRequest(Client client) {
		String requestBuf = RequestTextBuilder.buildBindRequestText(client);
		if (requestBuf == null) {
			return;
		}
		Logcat.d("ConnectionManager", "发送绑定请求");
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 1,
				requestBuf);
		requestInfo.setAppId(client.getAppId());
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述:</b> 发送绑定所有客户端app请求
	 * <p/>
	 */
	public void sendBindAllAppRequest(ClientManager clientManager) {
		// A null manager, a null client list or an empty list all return before any text is built;
		// buildBindAllRequestText relies on this because it does not check its argument.
		if (clientManager == null || clientManager.getClients() == null || clientManager.getClients().size() <= 0) {
			// 没有需要绑定的服务
			return;
		}
		String requestBuf = RequestTextBuilder.buildBindAllRequestText(clientManager);
		if (requestBuf == null) {
			return;
		}
		Logcat.d("ConnectionManager", "发送绑定all请求");
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 1,
				requestBuf);
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述：</b> 解绑某个appId的app信息
	 * <p/>
	 *
	 * @param appId 某个appId的app信息
	 */
	public void sendUnBindAppRequest(String appId) {
		String requestBuf = RequestTextBuilder.buildUNBindRequestText(appId);
		if (requestBuf == null) {
			return;
		}
		Logcat.d("ConnectionManager", " ####sendUnBindAppRequest=" + requestBuf);
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 2,
				requestBuf);
		requestInfo.setAppId(appId);
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述：</b> 添加标签（请求体中的APPID固定为"cba"）
	 * <p/>
	 *
	 * @param appId 客户端app信息
	 */
	public void sendAddTagRequest(String appId, String tags) {
		String requestBuf = RequestTextBuilder.buildAddTagRequestText("cba", tags);
		if (requestBuf == null) {
			return;
		}
		Logcat.d("ConnectionManager", "发送添加标签数据 ：" + requestBuf);
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 3,
				requestBuf);
		// The caller's appId is kept only on the RequestInfo, not in the body text.
		requestInfo.setAppId(appId);
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述：</b> 删除标签
	 * <p/>
	 *
	 * @param appId 客户端app信息
	 */
	public void sendDelTagRequest(String appId, String tags) {
		String requestBuf = RequestTextBuilder.buildDelTagRequestText(appId, tags);
		// The body is logged before the null check, so a rejected request still logs a null body.
		Logcat.d("ConnectionManager", " ####sendDelTagRequest=" + requestBuf);
		if (requestBuf == null) {
			return;
		}
		RequestInfo requestInfo = createRequestInfo(524288, 65280, 4,
				requestBuf);
		requestInfo.setAppId(appId);
		sendRequest(requestInfo);
	}

	/**
	 * <b>描述:</b> 发送心跳<br>
	 * 心跳请求没有object信息
	 * <p/>
	 */
	public void sendHeartBeatRequest() {
		Logcat.d("ConnectionManager", "发送一个心跳包");
		// The heartbeat carries no text body.
		RequestInfo requestInfo = createRequestInfo(589824, 65280, 0, null);
		sendRequest(requestInfo);
		// Only while the network is up is feedback cached by sendFeedBackRequest read back and
		// sent after the heartbeat, as a separate request with its own type value.
		boolean isAvailable = isNetworkAvailable();
		if (isAvailable) {
			// 读取缓存的回馈信息
			String mCount = PushFileManager.readerPushCount(PushSetting.getInstance().getContext());
			if (mCount != null) {
				sendRequest(createRequestInfo(393216, 65280, 0, mCount));
				Logcat.d("ConnectionManager", "发送缓存回馈");
			}
		}
	}

	/**
	 * <b>描述:</b>创建回馈信息(缓存)
	 * <p/>
	 */
	public void sendFeedBackRequest(String appId, String pushid, String uid, String status) {
		String requestBuf = RequestTextBuilder.buildFeedBackRequestText(appId, pushid, uid, status);
		if (requestBuf == null) {
			return;
		}
		// Feedback is only written to the local cache here; it is sent later, when
		// sendHeartBeatRequest finds it in the cache.
		PushFileManager.wirtePushCount(PushSetting.getInstance().getContext(), requestBuf);
		Logcat.d("ConnectionManager", "缓存回馈");
	}

	/**
	 * <b>描述:</b> 初始化请求内容
	 * <p/>
	 */
	private RequestInfo createRequestInfo(int type, int flag, int subType, String askText) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setType(type);
		requestInfo.setFlag(flag);
		// The charset flag is ORed into the subtype, so with the default 0x10000000 a subtype of 3
		// becomes 0x10000003.
		requestInfo.setSubtype(mCharsetFlag | subType);
		if (askText != null) {
			requestInfo.setAskText(askText);
		}
		return requestInfo;
	}

	/**
	 * <b>描述:</b> session是否存在
	 * <p/>
	 */
	public boolean isSessionExit() {
		return (mSession != null);
	}

	/**
	 * <b>描述:</b> 增加当前请求次数
	 * <p/>
	 */
	private int generateRequestPackageId(RequestInfo packageInfo) {
		// Pre-increment gives the first request id 1. The counter is shared by every request on
		// this manager and is not reset by disconnectServer or connectServer.
		++mPackageId;
		return mPackageId;
	}

	/**
	 * <b>描述:</b> 发送数据<br>
	 * 组装包头、文本和数据部分，登记请求后发送
	 * <p/>
	 */
	private void sendRequest(RequestInfo requestInfo) {
		if (requestInfo == null) {
			return;
		}
		// Without a session the request is dropped: this path only reconnects and returns, and the
		// request is neither queued nor resent.
		if (mSession == null) {
			// 断开重连
			disconnectServer();
			connectServer();
			return;
		}
		byte[] sourceData = requestInfo.getDataBuffer();

		MiniDataHead head = new MiniDataHead();
		byte[] requestBuffer = null;
		String askText = requestInfo.getAskText();
		// The id is written into the header and later stored on the RequestInfo, which is how
		// replies are matched.
		int requestPackageId = this.generateRequestPackageId(requestInfo);
		int textLen = 0;
		int dataLen = 0;
		if (askText != null) {
			// Counts encoded bytes rather than characters, with the same getBytes() call that
			// writes the text below, so the header length matches the bytes sent.
			textLen = askText.getBytes().length;
		}
		if (sourceData != null) {
			dataLen = sourceData.length;
		}
		head.setSubtype(requestInfo.getSubtype());
		head.setFlag(requestInfo.getFlag());
		head.setTextLength(textLen);
		head.setDataLength(dataLen);
		head.setId(requestPackageId);
		// A new header's type starts at 0, so this yields just the request's type.
		head.setType(head.getType() | requestInfo.getType());

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		HXDataOutputStream dataOutputStream = new HXDataOutputStream(byteArrayOutputStream);
		// The buffer gets header, then text, then data, the order in which ReceiveDataParser
		// slices incoming packets.
		head.write(dataOutputStream, requestPackageId);
		try {
			if (askText != null && askText.length() > 0) {
				dataOutputStream.write(askText.getBytes());
			}
			if (sourceData != null && sourceData.length > 0) {
				dataOutputStream.write(sourceData);
			}
			requestBuffer = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			// 暂不处理
		} finally {
			try {
				dataOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The request is registered under its id before sending, so the parser can match a reply
		// to it.
		requestInfo.setPackageId(requestPackageId);
		this.requestInfoCheckIn(requestInfo);
		// 发送数据缓存
		this.sendBuffer(requestBuffer, requestInfo.isNeedWaitAck(), requestInfo.getSubtype(), requestInfo.getPackageId());

	}

	public void sendBuffer(byte[] source, boolean needAck, int socketTag, int packageId) {
		if (mSession != null) {
			try {
				// Concurrent sends are serialized by locking the session object.
				synchronized (mSession) {
					mSession.send(source, needAck, socketTag, packageId);
				}
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Applies only when the next session is created; an open session keeps its current address.
	 */
	public void setServerAddress(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * 描述：接收数据解析类
	 */
	class ReceiveDataParser {

		/**
		 * <b>描述:</b> 解析接收数据
		 * <p/>
		 * 
		 * @param data
		 * @param offset
		 * @param length
		 * @param sessionContext
		 */
		public StuffBaseStruct parseReceivedData(byte[] data, int offset, int length, int sessionContext) {
			StuffBaseStruct packageInfo = null;
			if (data == null) {
				Logcat.d("数据解析：", "数据为null");
				return packageInfo;
			}

			// Counts the bytes available from offset. The OR of offset and length is negative when
			// either one is, so one test rejects both. For example, a 50-byte array with offset 10
			// leaves 40 bytes, so a length of 41 is refused.
			int dataLength = data.length - offset;
			if ((offset | length) < 0 || length > dataLength) {
				Logcat.d("数据解析：", "数据长度不合法");
				return packageInfo;
			}
			MiniDataHead head = MiniDataHead.read(data, offset, length);
			if (head == null) {
				Logcat.d("数据解析：", "数据包头为空");
				return packageInfo;
			} else {
				int headerLent = head.getHeadLength();
				if (head.getDataLength() < 0 || head.getTextLength() < 0) {
					Logcat.d("数据解析：", "数据长度不合法");
					return packageInfo;
				}
				// The declared header length must be at least 24, and together with the text and
				// data lengths must fit within length. The sum is taken as a long so large values
				// cannot wrap.
				if ((headerLent < 24) || (((long) headerLent + head.getDataLength() + head.getTextLength()) > length)) {
					Logcat.d("数据解析：", "数据包头长度不合法");
					return packageInfo;
				}
				// Keeps both slices below inside length. The data starts 24 bytes plus the text
				// length past offset.
				if ((24L + head.getTextLength() + head.getDataLength()) > length) {
					Logcat.d("数据解析：", "数据长度不合法");
					return packageInfo;
				}
			}

			// 校验收到包
			int id = head.getId();
			int type = head.getType();
			// Packets of type 1 always pass; any other type must carry the id of a request still
			// held in the 20-entry check list.
			boolean isInPackageList = checkDataValidity(id, type);
			if (!isInPackageList) {
				return null;
			}

			// 封装文本信息
			int index = offset;
			// Text begins 24 bytes past offset, right after the fields MiniDataHead.read consumed.
			index += 24;
			packageInfo = new StuffBaseStruct() {

			};
			packageInfo.stuffBase(head);

			String msg = null;
			try {

				// Only the 0x10000000 bit is kept, so the result is that value or 0, and one
				// charset is always chosen: UTF-8 when the bit is set, GB2312 otherwise.
				int paramSubtype = head.getSubtype() & 0x10000000;
				String charsetName = null;
				if (paramSubtype == 0x10000000) {
					charsetName = CommonConstants.ProtocalDef.CHARSET_UTF8;
				} else if (paramSubtype == 0x0) {
					charsetName = CommonConstants.ProtocalDef.CHARSET_GB2312;
				}
				msg = new String(data, index, head.getTextLength(), charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			packageInfo.setContent(msg);

			// 封装数据部分
			index += head.getTextLength();
			String extraInfo = null;
			try {
				// 取接口数据成String 为处理业务便捷
				extraInfo = new String(data, index, head.getDataLength(), CommonConstants.ProtocalDef.CHARSET_UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			packageInfo.setExtraData(extraInfo);

			if (packageInfo != null) {
				packageInfo.setPackageId(head.getId());
			}
			return packageInfo;
		}

		/**
		 * <b>描述:</b> 检查数据合法性
		 * <p/>
		 * 
		 * @param packageId
		 * @return
		 */
		final boolean checkDataValidity(int packageId, int type) {
			boolean retValue = true;
			// type为1的包不做校验
			if (type == 1) {
				return retValue;
			}

			retValue = isInPackageCheckList(packageId);
			return retValue;
		}
	}
}
