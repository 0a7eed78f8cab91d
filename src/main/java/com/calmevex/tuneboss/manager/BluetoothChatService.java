/*
 * Keeps one Bluetooth RFCOMM link at a time. connect() cancels any old threads and starts a
 * ConnectThread. When that thread succeeds, it calls connected(), which starts a ConnectedThread
 * to frame incoming bytes; a failure or a dropped link goes through lost() instead. Events reach
 * the caller only as messages posted to the Handler. mState and the two thread references are
 * shared by the caller's thread and the worker threads, and are guarded by this object's lock.
 */
package com.calmevex.tuneboss.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to a TuneBoss unit: connects on a thread of its own, then reads whole messages
 * (a length byte N and N bytes) and hands each to the handler; writes go straight to the socket.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	// Serial port profile
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states
	public static final int STATE_NONE = 0;
	/**
	 * STATE_LISTEN is only a label that start() sets: no server socket is opened, so a link comes
	 * only from connect().
	 */
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Messages to the handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * MESSAGE_READ carries the payload without its length byte, and MESSAGE_DEVICE_NAME carries a
	 * String. CONN_FAILED and CONN_LOST carry nothing; they leave the state at STATE_NONE without
	 * a MESSAGE_STATE_CHANGE.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_CONN_FAILED = 5;
	public static final int MESSAGE_CONN_LOST = 6;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and waits for a connect. */
	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	/**
	 * Cancelling first closes any current link; its ConnectedThread is marked cancelled, so it
	 * does not also report CONN_LOST.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Runs on the ConnectThread. That thread's reference is dropped rather than cancelled, because
	 * the socket now belongs to the ConnectedThread. The device name is posted before
	 * STATE_CONNECTED.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		mHandler.obtainMessage(MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Writes one message, its length byte first. */
	public void write(byte[] payload) {
		// The thread reference is copied under the lock, and the socket write happens outside it.
		// The length byte holds payload.length only from 0 to 255; for example, {0x49} goes out as
		// {0x01, 0x49}.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		byte[] out = new byte[payload.length + 1];
		out[0] = (byte) payload.length;
		System.arraycopy(payload, 0, out, 1, payload.length);
		r.write(out);
	}

	/**
	 * Called from the worker threads. It sets mState directly, so no MESSAGE_STATE_CHANGE is sent,
	 * and it posts the message outside the lock.
	 */
	private void lost(int what) {
		synchronized (this) {
			mConnectThread = null;
			mConnectedThread = null;
			mState = STATE_NONE;
		}
		mHandler.obtainMessage(what).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				lost(MESSAGE_CONN_FAILED);
				return;
			}
			connected(mmSocket, mmDevice);
		}

		/**
		 * Closes only an unconnected socket, so cancelling after a successful connect leaves the
		 * socket to the ConnectedThread.
		 */
		void cancel() {
			try {
				if (mmSocket != null && !mmSocket.isConnected())
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean mmCancelled;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		public void run() {
			try {
				while (true) {
					// The first byte is the message length N (0 to 255), or -1 at end of stream.
					// For example, bytes 03 70 00 12 yield the message {70, 00, 12}; N = 0 posts
					// an empty array.
					int n = mmInStream.read();
					if (n < 0)
						break;
					byte[] message = new byte[n];
					int got = 0;
					// read may return fewer bytes than asked, so this loops until all N bytes have
					// arrived.
					while (got < n) {
						int r = mmInStream.read(message, got, n - got);
						if (r < 0)
							throw new IOException("end of stream");
						got += r;
					}
					mHandler.obtainMessage(MESSAGE_READ, message).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
			}
			// cancel() closes the socket, which makes the read throw. The flag keeps that
			// deliberate close from being reported as a lost link.
			if (!mmCancelled)
				lost(MESSAGE_CONN_LOST);
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			mmCancelled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
