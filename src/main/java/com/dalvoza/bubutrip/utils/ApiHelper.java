/*
 * Holds one process-wide Volley RequestQueue bound to the application context, plus
 * device-identity and DES-encoding helpers. getInstance lazily creates the single instance under
 * the class lock, and the constructor creates the queue. getUDID prefers ANDROID_ID and otherwise
 * falls back to a random ID it persists. encodeDES is static and needs no instance.
 */
package com.dalvoza.bubutrip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ApiHelper {

    private static final String TAG = "ApiHelper";

    /**
     * 與活動網站約定的 DES 金鑰 (8 bytes ASCII), 演算法 DES/ECB/PKCS5Padding, 輸出 Base64 (NO_WRAP)
     */
    public static final String DES_KEY = "BuBuTrip";

    /**
     * Created on the first getInstance call and never replaced, so Context arguments on later
     * calls are ignored.
     */
    private static ApiHelper mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private ApiHelper(Context context) {
        // The application context keeps the singleton from holding on to an Activity past its
        // lifetime.
        mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ApiHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiHelper(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * 本機裝置識別碼 (ANDROID_ID); 裝置未提供時改用第一次產生後保存的亂數識別碼
     */
    public String getUDID() {
        String udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both a null and an empty ANDROID_ID fall back to the stored ID.
        if (udid == null || udid.equals("")) {
            SharedPreferences preferences = mContext.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            udid = preferences.getString("udid", "");
            if (udid.equals("")) {
                // A random UUID has 32 hex characters without dashes; the first 16 are kept.
                udid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                // Persisted so later calls and later launches return the same ID.
                preferences.edit().putString("udid", udid).commit();
            }
        }
        return udid;
    }

    /**
     * DES 加密字串, 回傳 Base64 文字
     */
    public static String encodeDES(String text) {
        if (text == null) {
            // Null is encrypted as empty text rather than failing.
            text = "";
        }
        try {
            DESKeySpec keySpec = new DESKeySpec(DES_KEY.getBytes(StandardCharsets.US_ASCII));
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 pads the UTF-8 bytes to a multiple of 8. A 5-byte input becomes 8 bytes, which
            // is 12 Base64 characters; an 8-byte input becomes 16 bytes, which is 24 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encodeDES:" + e.getMessage());
            // Any failure is logged and yields an empty string instead of an exception.
            return "";
        }
    }
}
