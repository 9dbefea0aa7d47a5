/*
 * Holds the binary header that frames every push packet and converts it to and from bytes. read
 * decodes the first 24 bytes at an offset into a new instance, or returns null on bad bounds, a
 * short buffer or a read failure. ConnectionManager.sendRequest fills the lengths, id and type
 * through the setters and then calls write, which emits the fields in order. Multi-byte fields go
 * through HXDataInputStream and HXDataOutputStream.
 */
package com.evtanix.android.common.net;

import com.evtanix.android.common.util.HXDataInputStream;
import com.evtanix.android.common.util.HXDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 功能描述： 数据包头<br>
 * 
 */
public class MiniDataHead {

	/**
	 * Used by write for headers built locally; read replaces it with the value found in the
	 * packet.
	 */
	private int headLength = 28;

	private int id;
	private int type;
	private int subtype;
	private int flag;
	private int dataLength;
	private int textLength;

	public static MiniDataHead read(byte data[], int offset, int length) {
		int dataLength = data.length - offset;
		MiniDataHead miniDataHead = null;
		// Besides the shared bounds test, at least 24 bytes must remain in the array from offset,
		// checked against the array rather than length.
		if ((offset | length) < 0 || length > dataLength) {
			return null;
		} else if (dataLength < 24) {
			return null;
		} else {
			// The stream is limited to 24 bytes, read as a 2-byte header length, a 4-byte id, a
			// 4-byte type, a 2-byte flag, then 4-byte data length, subtype and text length.
			HXDataInputStream dataInputStream = new HXDataInputStream(new ByteArrayInputStream(data, offset, 24));
			try {
				int headerLength = dataInputStream.readUnsignedShort();
				int id = dataInputStream.readInt();
				int type = dataInputStream.readInt();
				int flag = dataInputStream.readUnsignedShort();
				int dataLent = dataInputStream.readInt();
				int subType = dataInputStream.readInt();
				int textLent = dataInputStream.readInt();
				miniDataHead = new MiniDataHead();
				miniDataHead.headLength = headerLength;
				miniDataHead.id = id;
				miniDataHead.type = type;
				miniDataHead.flag = flag;
				miniDataHead.dataLength = dataLent;
				miniDataHead.subtype = subType;
				miniDataHead.textLength = textLent;
			} catch (IOException e) {

			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {

				}
			}
		}
		// An IOException before construction leaves this null, so callers see null.
		return miniDataHead;
	}

	/**
	 * <b>描述:</b> 按照协议规则构造数据包中的头部
	 * <p/>
	 */
	public void write(HXDataOutputStream dos, int id) {
		if (dos == null) {
			return;
		}
		try {
			// Writes 28 bytes: the seven fields in the order read expects, then a zero int. The id
			// comes from the argument, not the id field.
			dos.writeShort(this.headLength); // 2
			dos.writeInt(id); // 4 id 信息包
			dos.writeInt(this.type); // 4 types 信息
			dos.writeShort(this.flag); // 2 flags 信息
			dos.writeInt(this.dataLength); // 长度 信息数据长度 4
			dos.writeInt(this.subtype); // 4
			dos.writeInt(this.textLength); // 4
			dos.writeInt(0);
		} catch (IOException e) {

		}
	}

	public int getHeadLength() {
		return headLength;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getSubtype() {
		return subtype;
	}

	public int getFlag() {
		return flag;
	}

	public int getDataLength() {
		return dataLength;
	}

	public int getTextLength() {
		return textLength;
	}

	/**
	 * 返回flag字段的值
	 * 
	 * @return
	 */
	public int getInstanceId() {
		return flag;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public void setTextLength(int textLength) {
		this.textLength = textLength;
	}

}
