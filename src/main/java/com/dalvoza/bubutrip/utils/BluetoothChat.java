/*
 * Declares shared constants with no behavior: integer codes for message types, string keys for
 * passed values, and one intent request code.
 */
package com.dalvoza.bubutrip.utils;

public class BluetoothChat {
	/**
	 * Message types
	 */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_SEND = 6;

    /**
	 * Key names
	 */
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";
    /**
     * The key strings differ from the constant names: latitude is stored under "destX" and
     * longitude under "destY", so readers must use these constants rather than guess the key from
     * the name.
     */
    public static final String ATTRACTION_LAT = "destX";
    public static final String ATTRACTION_LNG = "destY";
    public static final String ATTRACTION_NAME = "destName";
    public static final String ATTRACTION_ADDRESS = "destAddress";
    public static final String ATTRACTION_TRAVELNAME = "travelName";
    public static final String DEVICE_PREFERENCE = "device_preference";

    /**
	 * Intent request codes
	 */
    public static final int REQUEST_ENABLE_BT = 3;
}
