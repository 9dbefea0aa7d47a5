/*
 * TCP client session that frames each outgoing payload with a 13-byte header and unframes incoming
 * data back into payloads. openSession connects on a background thread under the 5-second timeout,
 * resolving a host name first when required, then starts a send thread and a receive thread. send
 * only queues data; the send thread waits on that queue, adds the header and writes. The receive
 * thread looks for the header, reads the body and passes it to the data listener. closeSession
 * stops both threads, closes the streams and detaches the listeners.
 */
package com.evtanix.android.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 连接类
 * 
 */
public class Socket extends Session {

	private java.net.Socket sc;
	private OutputStream os;
	private InputStream is;

	private ReceiveThread receiveThread;
	private SendThread sendThread;

	/**
	 * Its own monitor guards it: send appends and notifies, and SendThread waits on it and polls.
	 */
	private Queue<byte[]> queue;

	/**
	 * ASCII '0', used to left-pad the hex length field.
	 */
	private final static int ZERO = 0x30;
	/**
	 * Marker byte; four in a row begin every header.
	 */
	private final static int HEX = 0xfd;

	/**
	 * Reused for each packet body; a longer body gets a larger copy for that packet only, and this
	 * field keeps 10240 bytes.
	 */
	private byte[] buffer;
	/**
	 * Header buffer of this instance's receive thread; writeHexinPackageProtocol uses its own
	 * local array instead.
	 */
	private byte[] m_szPackHead = new byte[13];

	/**
	 * 初始化
	 * 
	 */
	public Socket() {
		queue = new LinkedList<byte[]>();
		buffer = new byte[10240];
	}

	/**
	 * 连接服务器，如果连接成功启动发送和接收线程
	 * 
	 */
	@Override
	public void openSession(final boolean ttl) {
		// Runs on its own thread so the caller does not block; it proceeds only from status 7, so
		// a call while connecting or connected does nothing.
		new Thread("connectionThread") {
			@Override
			public void run() {
				// 7: 未连接
				if (getSessionStatus() == 7) {
					try {
						// 1: 正在连接
						setSessionStatus(1);
						// 启动连接定时器
						startConnTimer();
						if (ttl) {
							setTTL();
						}
						String tempIP = getUsedIP();
						// 1: 域名连接
						if (getServerAddressType() == 1) {
							// 2: 正在解析域名
							setSessionStatus(2);
							tempIP = InetAddress.getByName(tempIP)
									.getHostAddress();
							if (tempIP == null) {
								throw new UnknownHostException();
							}
							if (tempIP.length() == 0) {
								throw new UnknownHostException();
							}
						}
						// 3: 正在连接服务器
						setSessionStatus(3);

						sc = new java.net.Socket(tempIP, getPort());

						// forceClose is set when closeSession ran while the connect was blocking;
						// the new socket is then closed and no threads start.
						if (!forceClose) {
							sc.setSendBufferSize(1024);
							sc.setReceiveBufferSize(10240);
							is = sc.getInputStream();
							os = sc.getOutputStream();
							stopConnTimer();
							if (sc != null) {
								setConnectedIP(tempIP);
							}
							startReceiveThread();
							startSendThread();
						} else {
							close();
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
						// connTask is null once the timeout has already reported 10 or 13, so no
						// second failure code is sent.
						if (connTask != null) {
							if (sessionStatus == 2) {
								setSessionStatus(12);
							} else {
								setSessionStatus(8);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (connTask != null) {
							setSessionStatus(8);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (connTask != null) {
							setSessionStatus(8);
						}
					} finally {
						stopConnTimer();
					}
				}
			}
		}.start();
	}

	/**
	 * 启动接收线程
	 * 
	 */
	private void startReceiveThread() {
		receiveThread = new ReceiveThread("ReceiveThread");
		receiveThread.start();
	}

	/**
	 * 启动发送线程
	 * 
	 */
	private void startSendThread() {
		sendThread = new SendThread("SendThread");
		sendThread.start();
	}

	/**
	 * 停止发送和接收线程
	 * 
	 */
	private synchronized void stopThread() {
		// 停止发送线程
		if (sendThread != null) {
			sendThread.setDone(true);
			if (sendThread.isAlive()) {
				sendThread.interrupt();
			}
			sendThread = null;
		}
		// 停止接收线程
		if (receiveThread != null) {
			receiveThread.setDone(true);
			if (receiveThread.isAlive()) {
				receiveThread.interrupt();
			}
			receiveThread = null;
		}
	}

	/**
	 * 关闭连接，输入输出流，连接
	 * 
	 */
	private synchronized void close() {
		if (os != null) {
			try {
				// Half-closes the output first so the peer sees end of stream before the stream is
				// closed.
				sc.shutdownOutput();
				os.close();
			} catch (IOException e) {
			} finally {
				os = null;
			}
		}

		if (is != null) {
			try {
				sc.shutdownInput();
				is.close();
			} catch (IOException e) {
			} finally {
				is = null;
			}
		}

		if (sc != null) {
			try {
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				sc = null;
			}
		}

	}

	/**
	 * 添加包头
	 * 
	 * @param packSize
	 *            包体长度
	 * @return 添加包头
	 */
	private static byte[] writeHexinPackageProtocol(int packSize)
			throws Exception {
		// Example: packSize 300 gives "12c", copied into bytes 9–11, so bytes 4–11 read
		// "0000012c", after four 0xFD and before a final 0. An int's hex form has at most 8
		// digits, so it always fits.
		byte[] m_szPackHead = new byte[13];
		int index = 0;
		// 包头以4个0xFD开始
		for (int i = 0; i < 4; i++) {
			m_szPackHead[index++] = (byte) Socket.HEX;
		}

		for (int i = 0; i < 8; i++) {
			// index is 4 here, so bytes 4–11 are filled.
			m_szPackHead[index + i] = Socket.ZERO;

		}

		// 输入包长度
		String str_packSize = Integer.toHexString(packSize);
		System.arraycopy(str_packSize.getBytes(), 0, m_szPackHead, 12
				- str_packSize.length(), str_packSize.length());

		// 结尾一律为0
		m_szPackHead[m_szPackHead.length - 1] = '\0';
		return m_szPackHead;
	}

	/**
	 * 发送信息
	 * 
	 */
	@Override
	public void send(byte[] data, boolean needPackageHead, int socketTag, int packageId) {
		if (data == null) {
			return;
		}
		// Counts payload bytes only, without the header, and counts them when queued rather than
		// when written.
		sendTotalDataUsage += data.length;
		synchronized (queue) {
			queue.offer(data);
			queue.notify();
		}
	}

	/**
	 * 关闭连接
	 * 
	 */
	@Override
	public synchronized void closeSession() {
		// Threads are marked done before the streams close, so a read that fails at close is not
		// treated as a live error loop; listeners are cleared last so the change to 7 is still
		// delivered.
		stopThread();
		close();
		if (sessionStatus != 7) {
			setSessionStatus(7);
		}
		forceClose = true;
		sessionDataListener = null;
		sessionStatusListener = null;
	}

	/**
	 * 上传线程
	 * 
	 */
	class SendThread extends BaseThread {

		public SendThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			this.setRunning(true);
			// 4: 发送数据中
			setSessionStatus(4);
			try {
				while (!isDone()) {
					byte[] data;
					synchronized (queue) {
						while (queue != null && queue.isEmpty()) {
							try {
								// The interrupt from stopThread lands here; the loop exits only if
								// done was set.
								queue.wait();
							} catch (InterruptedException e) {
								if (isDone()) {
									break;
								}
							}
						}
						data = queue.poll();
					}
					// Null with an empty queue after a break: nothing is sent, and the outer
					// loop rechecks isDone.
					// 发送数据
					if (data != null && os != null && !isDone()) {
						byte[] hexinPackHead = Socket
								.writeHexinPackageProtocol(data.length);
						byte[] sendData = new byte[hexinPackHead.length
								+ data.length];
						System.arraycopy(hexinPackHead, 0, sendData, 0,
								hexinPackHead.length);
						System.arraycopy(data, 0, sendData,
								hexinPackHead.length, data.length);
						os.write(sendData, 0, sendData.length);
						os.flush();
						allSendTrafficKB += data.length;
						// 11: 发送成功
						setDataStatus(11);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// 9: 发送失败
				setDataStatus(9);
			} catch (Exception e) {
				e.printStackTrace();
				setDataStatus(9);
			} finally {
				// Data still queued when the thread ends is discarded.
				if (queue != null) {
					synchronized (queue) {
						queue.clear();
					}
				}
				this.setRunning(false);
			}
		}
	}

	/**
	 * 接收线程
	 * 
	 */
	class ReceiveThread extends BaseThread {

		public ReceiveThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			this.setRunning(true);
			try {
				while (!isDone() && is != null) {
					int index = 0;
					int tmp = -1;
					// Reads byte by byte until four 0xFD arrive in a row; any other byte resets
					// the count, so the stream resyncs after stray data.
					while (index < 4) {
						if (isDone()) {
							return;
						}
						tmp = is.read();
						if (tmp == -1) {
							// 断掉了，10: 接收失败
							setDataStatus(10);
							return;
						} else {
							if (tmp == HEX) {
								m_szPackHead[index++] = (byte) tmp;
							} else {
								// 接着找，但是清0
								index = 0;
							}
						}
					}
					// Reads the remaining 9 header bytes; the last one must be 0 or the search
					// restarts.
					while (index < 13) {
						if (isDone()) {
							return;
						}
						tmp = is.read();
						m_szPackHead[index] = (byte) tmp;
						index++;
					}
					if (tmp != 0) {
						// 包头结尾不是0，重新查找包头
						continue;
					}

					// 包头第4到11字节为十六进制的包体长度
					String szLength = new String(m_szPackHead, 4, 8);
					int size = 0;
					try {
						size = Integer.parseInt(szLength, 16);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
					if (size <= 0) {
						continue;
					}

					byte[] realBuffer = buffer;
					// Only bodies larger than the fixed buffer are checked against free heap;
					// status 13 skips them without reading the body.
					if (size > buffer.length) {
						if (size >= Runtime.getRuntime().freeMemory()) {
							// 包太大了，超过了手机的内存
							setDataStatus(13);
							continue;
						}
					}

					int sizeRead = 0;
					int once = 0;
					while (sizeRead != size && once != -1) {
						// Grows only when full. Example: size 30000 fills 10240, grows to 20480,
						// then to 30000, never beyond size.
						if (sizeRead == realBuffer.length) {
							// 按实际收到的数据逐步扩大缓冲区
							realBuffer = Arrays.copyOf(realBuffer, (int) Math
									.min(size,
											realBuffer.length * 2L));
						}
						once = is.read(realBuffer, sizeRead,
								Math.min(size, realBuffer.length) - sizeRead);
						sizeRead += once;
					}
					if (once == -1) {
						// 读包体时连接断开
						setDataStatus(10);
						return;
					}
					// For bodies up to 10240 bytes the array passed is the shared buffer, which
					// the next packet overwrites. Listener exceptions are caught so the thread
					// keeps receiving, and bytes are counted only when a listener is set.
					if (sessionDataListener != null) {
						try {
							receiveTotalDataUsage += size;
							sessionDataListener.dataReceived(realBuffer, 0,
									size, sessionId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				setDataStatus(10);
			} catch (Exception e) {
				e.printStackTrace();
				setDataStatus(10);
			} finally {
				this.setRunning(false);
			}
		}

	}

}
