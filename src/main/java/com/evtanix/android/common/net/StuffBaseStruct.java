/*
 * Abstract base for a parsed incoming packet: the type is copied from the header by stuffBase, and
 * the other fields are filled through setters.
 */
package com.evtanix.android.common.net;

/**
 * 收到的数据包：包 id、包头类型、文本和数据部分
 */
public abstract class StuffBaseStruct {

	private int packageId;
	/**
	 * Has no setter; CommunicationManager compares it with the push message type, and a packet of
	 * any other type is treated as a reply.
	 */
	private int type;
	private String content;
	private String extraData;

	/**
	 * 从包头取类型信息
	 */
	public void stuffBase(MiniDataHead head) {
		type = head.getType();
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
}
