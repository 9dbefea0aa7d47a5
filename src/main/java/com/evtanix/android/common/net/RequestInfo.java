/*
 * Plain bean for one outgoing request, kept by the connection manager under its package id until
 * the reply is matched and removed.
 */
package com.evtanix.android.common.net;

/**
 * 一次请求的信息：包头的类型、标志和子类型，文本和数据部分，以及发出后登记的包 id
 */
public class RequestInfo {

	/**
	 * Set once the request is sent; handleReceveData looks up the reply's package id against it.
	 */
	private int packageId;
	private int type;
	private int flag;
	/**
	 * May carry charset flag bits, which readers mask off before comparing, as
	 * CommunicationManager does.
	 */
	private int subtype;
	private String askText;
	private byte[] dataBuffer;
	/**
	 * There is no setter here, so it stays false unless changed inside this class.
	 */
	private boolean needWaitAck = false;
	/** 请求所属的 appId（绑定、解绑、标签请求） */
	private String appId;

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public String getAskText() {
		return askText;
	}

	public void setAskText(String askText) {
		this.askText = askText;
	}

	public byte[] getDataBuffer() {
		return dataBuffer;
	}

	public boolean isNeedWaitAck() {
		return needWaitAck;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
