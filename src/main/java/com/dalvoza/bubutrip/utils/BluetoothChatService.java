package com.dalvoza.bubutrip.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth SPP (serial port profile) link between the phone and the car's head unit.
 * A thread listens for an incoming connection after start(), a thread makes the outgoing
 * connection for connect(), and a thread runs the connection once it is up: it reads what
 * the head unit sends and write() sends to it.
 * Every change of state reaches the Handler as BluetoothChat.MESSAGE_STATE_CHANGE with the
 * new state in arg1. A connection that fails or is lost falls back to STATE_LISTEN.
 */
public class BluetoothChatService {

    private static final String TAG = "BluetoothChatService";

    private static final String NAME_SECURE = "BuBuTripSecure";
    private static final String NAME_INSECURE = "BuBuTripInsecure";

    // Serial port profile, the service the head unit offers
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // listening for incoming connections
    public static final int STATE_CONNECTING = 2; // making an outgoing connection
    public static final int STATE_CONNECTED = 3;  // connected to a remote device

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Volatile because AcceptThread reads it in its loop without holding the lock.
     */
    private volatile int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    /**
     * Always called while holding the lock, so state messages reach the handler in the order the
     * changes happened.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Listens for incoming connections (AcceptThread), dropping any connection in progress.
     */
    public synchronized void start() {
        Log.d(TAG, "start");

        // Keeps any accept threads that are already running and creates only the missing ones.
        cancelConnection();

        // Set before the accept threads start, so a socket accepted right away finds STATE_LISTEN.
        setState(STATE_LISTEN);

        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
        }
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
    }

    /** Drops the connection being made and the one running. */
    private void cancelConnection() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /** Stops listening for incoming connections. */
    private void cancelAccept() {
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
    }

    /**
     * Connects to a remote device (ConnectThread).
     * @param secure an authenticated (paired, encrypted) link or an insecure one
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d(TAG, "connect to: " + device);

        // The accept threads keep running during an outgoing attempt, so an incoming connection
        // can still win.
        if (mState == STATE_CONNECTING && mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Runs the connection made on the socket (ConnectedThread).
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");

        // Only the reference is dropped, not cancelled: cancelling would close the socket being
        // handed over.
        if (mConnectThread != null) {
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Only one connection at a time: stop listening
        cancelAccept();

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // The device may be null; the name and address are then sent as null.
        bundle.putString(BluetoothChat.DEVICE_NAME, device == null ? null : device.getName());
        bundle.putString(BluetoothChat.DEVICE_ADDRESS, device == null ? null : device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Sent after the device name, so the handler already has the name when STATE_CONNECTED
        // arrives.
        setState(STATE_CONNECTED);
    }

    /**
     * Stops all threads.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");

        cancelConnection();
        cancelAccept();
        setState(STATE_NONE);
    }

    /**
     * Writes to the connected device, on the caller's thread.
     * @return whether the bytes were written (false when not connected or the write failed)
     */
    public boolean write(byte[] out) {
        // The thread reference is taken under the lock, but the write runs outside it, so a slow
        // write does not block state changes. If stop() closes the socket during the write, it
        // returns false.
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED || mConnectedThread == null) {
                return false;
            }
            r = mConnectedThread;
        }
        return r.write(out);
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChat.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The outgoing connection failed: back to listening (STATE_CONNECTING -> STATE_LISTEN).
     */
    private void connectionFailed() {
        sendToast("Unable to connect device");
        // Runs on the worker thread; start() takes the service lock itself.
        BluetoothChatService.this.start();
    }

    /**
     * The connection dropped: back to listening.
     */
    private void connectionLost() {
        sendToast("Device connection was lost");
        BluetoothChatService.this.start();
    }

    /**
     * Listens for an incoming connection until one is accepted or it is cancelled.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        private final String mSocketType;

        public AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";
            // Daemon thread: it does not keep the process from exiting.
            setDaemon(true);

            try {
                if (secure) {
                    tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, SPP_UUID);
                } else {
                    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SPP_UUID);
                }
            } catch (IOException | RuntimeException e) {
                // On failure the server socket stays null and run() returns at once. Because the
                // thread field is still set, start() will not create this listener again until
                // cancelAccept().
                Log.e(TAG, "Socket Type: " + mSocketType + " listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread" + mSocketType);
            if (mmServerSocket == null) {
                return;
            }

            BluetoothSocket socket;
            // Each accepted socket is handled under the service lock, so the state cannot change
            // between the check and connected().
            while (mState != STATE_CONNECTED) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.d(TAG, "Socket Type: " + mSocketType + " accept() ended: " + e.getMessage());
                    // cancel() closes the server socket, which makes accept() throw; this is the
                    // normal way the loop ends.
                    break;
                }

                if (socket != null) {
                    synchronized (BluetoothChatService.this) {
                        switch (mState) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // An incoming connection also wins over an outgoing attempt.
                                // ConnectThread then sees it is no longer current and closes its
                                // own socket.
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Not ready or already connected: drop the new socket
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
        }

        public void cancel() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Socket Type " + mSocketType + " close() of server failed", e);
            }
            // Interrupting alone does not unblock accept(); closing the server socket does.
            interrupt();
        }
    }

    /**
     * Makes the outgoing connection; it either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";
            setDaemon(true);

            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Socket Type: " + mSocketType + " create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread" + mSocketType);

            // Discovery slows a connection down
            mAdapter.cancelDiscovery();

            try {
                if (mmSocket == null) {
                    // A socket that could not be created is treated like a failed connect.
                    throw new IOException("no socket");
                }
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + mSocketType + " connect() failed: " + e.getMessage());
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
                }
                synchronized (BluetoothChatService.this) {
                    if (mConnectThread != this) {
                        return; // cancelled meanwhile
                    }
                    mConnectThread = null;
                }
                // Called outside the lock; start() acquires it again.
                connectionFailed();
                return;
            }

            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) {
                    cancel(); // cancelled or replaced meanwhile: drop the socket it connected
                    return;
                }
                // Still holding the lock; connected() is synchronized on the same object, which is
                // reentrant.
                connected(mmSocket, mmDevice);
            }
        }

        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
            }
        }
    }

    /**
     * Runs a connection: reads what the remote device sends, writes what write() is given.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Tells a local cancel apart from a remote drop, so cancel() does not report a lost
         * connection and restart listening.
         */
        private volatile boolean mmCanceled = false;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            setDaemon(true);

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            setName("ConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;

            while (!mmCanceled) {
                try {
                    // Blocks until data arrives. One read returns up to 1024 bytes with no message
                    // boundaries.
                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // The buffer is cloned because the next read overwrites it while the handler
                    // may still use it. arg1 gives the valid count: after a 20-byte read, arg1 is
                    // 20 and the 1024-byte copy holds 20 valid bytes.
                    mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException | NullPointerException e) {
                    if (!mmCanceled) {
                        Log.e(TAG, "disconnected", e);
                        connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * @return whether the bytes were written
         */
        public boolean write(byte[] buffer) {
            if (mmOutStream == null) {
                return false;
            }
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                // The caller's array itself goes to the handler, so it must not be reused until
                // that message is handled.
                mHandler.obtainMessage(BluetoothChat.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                return false;
            }
        }

        public void cancel() {
            mmCanceled = true;
            try {
                // Closing the socket unblocks read(). Since mmCanceled is set first, the thread
                // then exits without reporting a lost connection.
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
            interrupt();
        }
    }
}
