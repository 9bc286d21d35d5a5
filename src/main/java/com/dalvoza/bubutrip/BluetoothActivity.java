/*
 * Sends a trip's destinations to a paired Bluetooth head unit, one record at a time. onCreate
 * reads the trip from the intent and makes sure Bluetooth is on. setupChat then creates the shared
 * chat service and protocol in MyApplication, and LinkDevice lets the user pick a bonded device
 * and connect. State changes arrive on mHandler, and reaching STATE_CONNECTED schedules sendData.
 * sendData sends the destination at sendIndex and reposts itself every 200 ms until all are sent
 * or one fails, then shows a result dialog. A CONNECT broadcast opens the session and a DISCONNECT
 * broadcast closes it; pressing home also sends DISCONNECT.
 */
package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.BuBuTrip.BluetoothChannel.Protocol;
import com.android.BTtest.HomeKeyWatch;
import com.dalvoza.bubutrip.utils.BluetoothChat;
import com.dalvoza.bubutrip.utils.BluetoothChatService;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class BluetoothActivity extends Activity {

    private String TAG = getClass().getSimpleName();
    private final int REQUEST_SNED_EMAIL = 123;

    String travelName;
    /**
     * These are parallel arrays indexed by destination. sendData reads the same index from each
     * and takes destName.length as the count, so the other three are read up to that length.
     */
    String[] destX, destY, destName, destAddress;
    /**
     * This value is passed unchanged as the first argument of every Protocol_Connect call.
     */
    String type = "3";
    BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    /**
     * onCreate replaces this with a fresh watcher, and setupChat registers its listener on that
     * one.
     */
    HomeKeyWatch mHomeWatcher = new HomeKeyWatch(this);
    private String[] entryDeviceValues;
    ProgressDialog progressDialog;
    /**
     * Holds the last connection state seen by mHandler, so that STATE_LISTEN can tell a failed
     * connect attempt apart from an ordinary listen.
     */
    int BT_con = 0;
    Handler send_handler = new Handler();
    boolean send_success = true;
    private Set<BluetoothDevice> pairedDevices = new HashSet<BluetoothDevice>();
    /**
     * Index into entryDeviceValues of the device chosen in the picker; it is preset to the device
     * saved in preferences.
     */
    private int device_selected = 0;
    private SharedPreferences preferences;
    /**
     * onStop sets this to false, and sendData does nothing while it is false.
     */
    private boolean isActivityAlive = true;

    @SuppressLint("HandlerLeak")
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothChat.MESSAGE_STATE_CHANGE:
                    Log.e(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // On connecting, the state is recorded and the data transfer is
                            // scheduled.
                            BT_con = msg.arg1;
                            sendAttractionToDevice();
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            BT_con = msg.arg1;
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                            // Dropping back from connecting means the connection failed
                            if (BT_con == BluetoothChatService.STATE_CONNECTING) {
                                sendRequest(true);
                                showConnectFailedDialog();
                            }
                            BT_con = msg.arg1;
                            break;
                        case BluetoothChatService.STATE_NONE:
                            BT_con = msg.arg1;
                            break;
                        case 5:
                            // Shows a toast whose text is read from the message data under the
                            // TOAST key.
                            Toast.makeText(BluetoothActivity.this, msg.getData().getString(BluetoothChat.TOAST), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        // This must run before setupChat, because sendData later reads the fields it fills.
        getIntentData();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHomeWatcher = new HomeKeyWatch(this);

        // A null adapter means the device has no Bluetooth, so only the toast is shown and no
        // connection is attempted.
        if (mBluetoothAdapter == null) {

            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
                    .show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // Ask the user to turn Bluetooth on
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Setup continues in onActivityResult once the user answers the enable request.
            startActivityForResult(enableIntent, BluetoothChat.REQUEST_ENABLE_BT);
        } else {
            // Any exception during setup shows the failure dialog, whose button finishes the
            // activity.
            try {
                setupChat();
            } catch (Exception e) {
                Log.e(TAG, "Bluetooth Exception:" + e.getMessage());
                showConnectFailedDialog();
            }
        }
    }

    void setupChat() {
        Log.d(TAG, "setupChat()");

        mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                Log.d("", "onHomePressed");
                sendRequest(false);
            }

            @Override
            public void onHomeLongPressed() {
                Log.d("", "onHomeLongPressed");
            }

            @Override
            public void onPowerPressed() {
                Log.d("", "onPowerPressed");
            }
        });
        mHomeWatcher.startWatch();

        // Initialize the BluetoothChatService to perform bluetooth connections
        if (MyApplication.mChatService != null) {
            MyApplication.mChatService.stop();
        }

        MyApplication.mChatService = new BluetoothChatService(this, mHandler);
        mChatService = MyApplication.mChatService;
        // Protocol wraps this service, and sendData reaches it through MyApplication.protocol.
        MyApplication.protocol = new Protocol(mChatService, getApplication());

        LinkDevice();
    }

    public void LinkDevice() {
        // Broadcast a CONNECT request
        sendRequest(true);

        if (mChatService != null) {
            mChatService.stop();
        }

        mChatService.start();

        // Only bonded devices are offered, so a head unit that is not yet paired never appears in
        // the list.
        pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            device_selected = 0;
            preferences = getSharedPreferences("device_preference", MODE_PRIVATE);
            String default_device = preferences.getString("device_address", "");

            // Two parallel arrays share the index i: the addresses are used to connect and to save
            // the choice, and the names are shown to the user.
            entryDeviceValues = new String[pairedDevices.size()];
            String[] entryDevice = new String[pairedDevices.size()];
            int i = 0;

            // For example, if the saved address belongs to the second device iterated,
            // device_selected becomes 1 and that row is preselected. If it matches none, including
            // the empty default, the selection stays at 0.
            for (BluetoothDevice device : pairedDevices) {
                if (default_device.equals(device.getAddress())) {
                    device_selected = i;
                }
                entryDeviceValues[i] = device.getAddress();
                entryDevice[i] = device.getName();
                i++;
            }

            // The dialog is created here but shown only when the user confirms. sendData,
            // showConnectFailedDialog or onPause dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("BuBuTrip");
            progressDialog.setMessage("傳送資料中...");
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("向車用主機傳送資料");
            builder.setSingleChoiceItems(entryDevice, device_selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    device_selected = which;
                }
            }).setPositiveButton("確認", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressDialog.show();
                    // The chosen address is saved so that the same device is preselected next
                    // time.
                    preferences.edit().putString("device_address", entryDeviceValues[device_selected]).commit();
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(entryDeviceValues[device_selected]);
                    // The outcome of the connect call comes back through mHandler as state
                    // changes, not as a return value.
                    mChatService.connect(device, false);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            }).setCancelable(false);
            AlertDialog alert = builder.create();

            alert.show();
        } else {
            // With no bonded devices, the user is offered the system Bluetooth settings. Either
            // answer finishes this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("找不到已配對的車用主機").setMessage("是否前往系統藍芽設定?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentOpenBluetoothSettings = new Intent();
                            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intentOpenBluetoothSettings);
                            finish();
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            }).setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        isActivityAlive = true;

        // Restarts the service when it has dropped to STATE_NONE, for example after a stop.
        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_NONE) {
            mChatService.start();
            Log.e(TAG, "+ START +");
        }
    }

    @Override
    protected void onPause() {
        // Leaving while the transfer dialog is showing finishes the activity, and the transfer is
        // abandoned.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        isActivityAlive = false;
        // Removes any pending sendData repost. Together with isActivityAlive being false, this
        // ends the send loop.
        send_handler.removeCallbacks(sendData);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mChatService != null)
            mChatService.stop();
        mHomeWatcher.stopWatch();
        super.onDestroy();
    }

    private void getIntentData() {
        travelName = getIntent().getStringExtra("travelName");
        // For example, a 25-character name becomes its first 18 characters plus an ellipsis, 19 in
        // all. Names of 20 characters or fewer are kept as they are.
        if (travelName.length() > 20) {
            travelName = travelName.substring(0, 18) + "\u2026";
        }
        destX = getIntent().getStringArrayExtra("destX");
        destY = getIntent().getStringArrayExtra("destY");
        destName = getIntent().getStringArrayExtra("destName");
        // Destination names are shortened by the same rule as the trip name. The other arrays are
        // not shortened.
        for (int i = 0; i < destName.length; i++) {
            if (destName[i].length() > 20) {
                destName[i] = destName[i].substring(0, 18) + "\u2026";
            }
        }
        destAddress = getIntent().getStringArrayExtra("destAddress");
    }

    /**
     * Dismisses any progress dialog, then shows a modal notice whose only button finishes the
     * activity.
     */
    private void showConnectFailedDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("無法連線到車用主機").setMessage("請確認手持裝置已與車用主機配對");
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        }).setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendAttractionToDevice() {
        // One second after connecting, a CONNECT request is broadcast, and sendData starts 200 ms
        // later on send_handler.
        mHandler.postDelayed(new Runnable() { //延時1秒
            @Override
            public void run() {
                // Broadcast a CONNECT request
                sendRequest(true);
                //Start Send
                send_handler.postDelayed(sendData, 200);
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BluetoothChat.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        setupChat();
                    } catch (Exception e) {
                        Log.e(TAG, "Bluetooth Exception:" + e.getMessage());
                        showConnectFailedDialog();
                    }
                } else {
                    Log.d(TAG, "BT not enabled");
                    finish();
                }
                break;

            // This request code returns from the debug share intent started in sendData, and the
            // activity then finishes.
            case REQUEST_SNED_EMAIL:
                finish();
                break;
        }
    }

    /**
     * Broadcasts a fixed action whose "Request" extra is CONNECT or DISCONNECT. Nothing in this
     * file receives the broadcast.
     */
    private void sendRequest(boolean connect) {
        if (connect) {
            Intent intent = new Intent("royaltek.com.sppdemo.requestsvr");
            intent.putExtra("Request", "CONNECT");
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent("royaltek.com.sppdemo.requestsvr");
            intent.putExtra("Request", "DISCONNECT");
            sendBroadcast(intent);
        }
    }

    /**
     * Index of the next destination to send. It is reset to 0 after success or failure, so a later
     * run starts from the first destination.
     */
    int sendIndex = 0;
    /**
     * This object is posted to send_handler as a Runnable, so run() executes on that handler's
     * looper rather than as a separate thread. Each call sends a single destination.
     */
    Thread sendData = new Thread() {
        @Override
        public void run() {
            // Once onStop has run, the call neither sends nor reposts.
            if (isActivityAlive) {
                String msg = "";
                try {
                    Log.e(TAG, "type" + type);
                    Log.e(TAG, "travelName" + travelName);
                    Log.e(TAG, "destName.length" + destName.length);
                    Log.e(TAG, "sendIndex + 1" + (sendIndex + 1));
                    Log.e(TAG, "destX" + destX[sendIndex]);
                    Log.e(TAG, "destY" + destY[sendIndex]);
                    Log.e(TAG, "destName" + destName[sendIndex]);
                    Log.e(TAG, "destAddress" + destAddress[sendIndex]);

                    // The coordinates are parsed with Integer.valueOf, and a non-numeric value
                    // throws the NumberFormatException caught below. The total count and a 1-based
                    // position are sent as strings. For example, with 3 destinations the calls
                    // carry "3" with positions "1", "2" and "3".
                    send_success = MyApplication.protocol.Protocol_Connect(type, travelName, String.valueOf(destName.length), String.valueOf(sendIndex + 1), Integer.valueOf(destX[sendIndex]), Integer.valueOf(destY[sendIndex]), destName[sendIndex], destAddress[sendIndex]);

                    sendIndex++;
                    Log.e(TAG, "send success:" + send_success);

                    // There are three outcomes: after the last destination is sent successfully
                    // the transfer succeeds; any failed send stops it; otherwise the next index is
                    // reposted. With 3 destinations, sendIndex reaches 3 after the third send,
                    // which equals the length, so the transfer succeeds.
                    if (send_success && sendIndex == destName.length) {
                        send_handler.removeCallbacks(sendData);
                        msg = "資料傳送成功";
                        sendIndex = 0;

                    } else if (!send_success) {
                        send_handler.removeCallbacks(sendData);
                        msg = "資料傳送失敗";
                        sendIndex = 0;
                    } else {
                        // Here this is sendData itself, so the same runnable is reposted 200 ms
                        // later for the next index.
                        send_handler.postDelayed(this, 200);
                    }

                } catch (NumberFormatException | UnsupportedEncodingException e) {
                    send_handler.removeCallbacks(sendData);
                    msg = "資料傳送失敗";
                    sendIndex = 0;
                }
                // An empty msg means the transfer is still in progress, so only a final outcome
                // reaches the dialog and the DISCONNECT broadcast.
                if (!msg.equals("")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // In debug mode, a success shares the protocol's recorded string, byte and hex
                    // dumps through ACTION_SEND instead of showing a dialog. Each dump that is
                    // missing adds "No record".
                    if (MyApplication.isDebug && msg.equals("資料傳送成功")) {
                        String info = "";
                        if (MyApplication.protocol.Read_Stringarray() != null) {
                            String[] Stringarray = MyApplication.protocol.Read_Stringarray();
                            info = info + "String:\n";
                            for (int i = 0; i < Stringarray.length; i++) {
                                info = info + Stringarray[i] + "\n";
                            }
                        } else {
                            info = info + "No record\n";
                        }

                        if (MyApplication.protocol.Read_bytearray() != null) {
                            String[] Bytearray = MyApplication.protocol.Read_bytearray();

                            info = info + "Arrays.toString(byte):\n";
                            for (int i = 0; i < Bytearray.length; i++) {
                                info = info + Bytearray[i] + "\n";
                            }
                        } else {
                            info = info + "No record\n";
                        }

                        if (MyApplication.protocol.Read_hexarray() != null) {
                            String[] Hexarray = MyApplication.protocol.Read_hexarray();
                            info = info + "Hex:\n";
                            for (int i = 0; i < Hexarray.length; i++) {
                                info = info + Hexarray[i] + "\n";
                            }
                        } else {
                            info = info + "No record\n";
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "發送資訊");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                        startActivityForResult(sendIntent, REQUEST_SNED_EMAIL);
                    } else {
                        // Otherwise, a result dialog whose button finishes the activity is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothActivity.this);
                        builder.setMessage(msg).setTitle("BuBuTrip")
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    // DISCONNECT is broadcast after either final outcome.
                    sendRequest(false);
                }
            }
        }
    };
}
