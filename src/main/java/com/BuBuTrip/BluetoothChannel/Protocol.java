package com.BuBuTrip.BluetoothChannel;

import android.app.Application;
import android.util.Log;

import com.dalvoza.bubutrip.utils.BluetoothChatService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The protocol spoken to the car's head unit: one frame per destination, written through the
 * Bluetooth chat service. Numbers are big-endian; strings are CHARSET bytes.
 *
 * <pre>
 * offset  size  field
 * 0       1     0xAA        start of frame (HEADER)
 * 1       2     length      bytes from offset 3 up to the end of address (unsigned)
 * 3       1     type        kind of request ("3": navigate to the destinations of a trip)
 * 4       1     total       destinations in the trip
 * 5       1     index       this destination, 1-based
 * 6       4     x           latitude  x 10^6 (signed)
 * 10      4     y           longitude x 10^6 (signed)
 * 14      2+n   travelName  length n (unsigned) then n bytes
 * ..      2+n   name        destination name
 * ..      2+n   address     destination address
 * ..      1     checksum    XOR of every byte from offset 1 up to the end of address
 * ..      1     0x55        end of frame (TRAILER)
 * </pre>
 *
 * Every frame sent is kept, as text, as bytes and as hex (Read_Stringarray, Read_bytearray, Read_hexarray).
 */
public class Protocol {

    /**
     * Frame layout, offsets and checksum rule are in the class comment above; encode() is the only
     * place that builds a frame.
     */
    private static final String TAG = "Protocol";

    public static final String CHARSET = "UTF-8";
    public static final int HEADER = 0xAA;
    public static final int TRAILER = 0x55;

    private final BluetoothChatService mChatService;
    private final Application mApplication;

    private final List<String> sentStrings = new ArrayList<String>();
    private final List<byte[]> sentFrames = new ArrayList<byte[]>();

    public Protocol(BluetoothChatService chatService, Application application) {
        mChatService = chatService;
        mApplication = application;
    }

    /**
     * Encodes one destination into one frame and writes it to the head unit.
     * @return whether the frame was written (false when the head unit is not connected)
     * @throws NumberFormatException type, total or index is not a number from 0 to 255
     */
    public boolean Protocol_Connect(String type, String travelName, String total, String index, int x, int y,
                                    String name, String address) throws UnsupportedEncodingException {
        // Encoding happens before the connection check, so a bad type, total or index throws
        // NumberFormatException even when the head unit is not connected.
        byte[] frame = encode(toByte(type), travelName, toByte(total), toByte(index), x, y, name, address);

        // A missing service and a service that is not connected both return false, and nothing is
        // recorded.
        if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Log.e(TAG, "not connected");
            return false;
        }
        if (!mChatService.write(frame)) {
            return false;
        }

        // Uses the same monitor as the synchronized Read_ methods, so a reader never sees a text
        // entry without its frame.
        synchronized (this) {
            sentStrings.add("type=" + type + ", travelName=" + travelName + ", total=" + total + ", index=" + index
                    + ", x=" + x + ", y=" + y + ", name=" + name + ", address=" + address);
            sentFrames.add(frame);
        }
        return true;
    }

    /**
     * Worked example: with all three strings empty the body is 3 + 4 + 4 + 3*2 = 17 bytes, so the
     * frame is AA 00 11, then the 17 bytes, then the checksum and 55, 22 bytes in all.
     */
    static byte[] encode(int type, String travelName, int total, int index, int x, int y, String name,
                         String address) throws UnsupportedEncodingException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type);
        body.write(total);
        body.write(index);
        writeInt(body, x);
        writeInt(body, y);
        writeString(body, travelName);
        writeString(body, name);
        writeString(body, address);
        byte[] bodyBytes = body.toByteArray();
        // Each string is checked for 65535 bytes in writeString, but the three together can still
        // exceed the two-byte length field.
        if (bodyBytes.length > 0xFFFF) {
            throw new NumberFormatException("frame too long: " + bodyBytes.length);
        }

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(HEADER);
        // write(int) keeps only the low 8 bits, so these two calls give the high and low bytes; a
        // body of 47 bytes gives 00 2F.
        frame.write(bodyBytes.length >> 8);
        frame.write(bodyBytes.length);
        frame.write(bodyBytes, 0, bodyBytes.length);

        byte[] sofar = frame.toByteArray();
        int checksum = 0;
        // Starts at 1 to skip HEADER; sofar ends with the address, so the checksum covers the
        // length, type and body only. Sign extension of the byte does not matter because only the
        // low 8 bits are written.
        for (int i = 1; i < sofar.length; i++) {
            checksum ^= sofar[i];
        }
        frame.write(checksum);
        frame.write(TRAILER);
        return frame.toByteArray();
    }

    /**
     * Surrounding blanks are allowed (" 3 " gives 3); "256", "-1" or a non-number throw
     * NumberFormatException, and null fails in trim().
     */
    private static int toByte(String number) {
        int value = Integer.parseInt(number.trim());
        if (value < 0 || value > 0xFF) {
            throw new NumberFormatException("out of range: " + number);
        }
        return value;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian, low 8 bits of each shift: 25033000 gives 01 7D F9 28, and -1 gives FF FF FF
        // FF.
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeString(ByteArrayOutputStream out, String text) throws UnsupportedEncodingException {
        // null is sent as an empty string (length 00 00). The length counts UTF-8 bytes, not
        // characters: "台北" gives 00 06.
        byte[] bytes = (text == null ? "" : text).getBytes(CHARSET);
        if (bytes.length > 0xFFFF) {
            throw new NumberFormatException("text too long: " + bytes.length);
        }
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** The frames sent, as text; null when none was sent. */
    public synchronized String[] Read_Stringarray() {
        // Callers must handle null, not an empty array, before the first frame is sent.
        if (sentStrings.isEmpty()) {
            return null;
        }
        return sentStrings.toArray(new String[sentStrings.size()]);
    }

    /** The frames sent, each as Arrays.toString of its bytes; null when none was sent. */
    public synchronized String[] Read_bytearray() {
        if (sentFrames.isEmpty()) {
            return null;
        }
        String[] result = new String[sentFrames.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Arrays.toString(sentFrames.get(i));
        }
        return result;
    }

    /** The frames sent, each in hex ("AA 00 2F ..."); null when none was sent. */
    public synchronized String[] Read_hexarray() {
        if (sentFrames.isEmpty()) {
            return null;
        }
        String[] result = new String[sentFrames.size()];
        for (int i = 0; i < result.length; i++) {
            StringBuilder hex = new StringBuilder();
            for (byte b : sentFrames.get(i)) {
                // Separates bytes with single spaces, with no leading or trailing space.
                if (hex.length() > 0) {
                    hex.append(' ');
                }
                // Masking with 0xFF prints 0xAA as "AA" rather than as a negative value.
                hex.append(String.format("%02X", b & 0xFF));
            }
            result[i] = hex.toString();
        }
        return result;
    }
}
