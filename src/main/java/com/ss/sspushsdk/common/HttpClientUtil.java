package com.ss.sspushsdk.common;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class HttpClientUtil {

	/**
	 * One client serves every static call here, so any setting changed on it applies to all
	 * requests.
	 */
	private static AsyncHttpClient mClient = new AsyncHttpClient();
	private static final String CONTENT_TYPE = "application/json;charset=utf-8";
	
	/**
	 * 以AsyncHttpClient非同步方式Get資料
	 * @param url  網址
	 * @param params RequestParams集合
	 * @param responseHandler 回應取得資料執行動作
	 * @return  非同步task
	 */
	public static RequestHandle asyncGet(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return mClient.get(url, params, responseHandler);
	}

	/**
	 * 以AsyncHttpClient非同步方式Post表單資料
	 * @param url 網址
	 * @param params RequestParams集合
	 * @param responseHandler  發佈後回應執行動作
	 * @return 非同步task
	 */
	public static RequestHandle asyncPost(String url, RequestParams params,AsyncHttpResponseHandler responseHandler) {
        // This switches the caller's params object to be sent as a JSON body instead of form
        // fields; the flag stays set on that object afterwards.
        params.setUseJsonStreamer(true);
		return mClient.post(url, params, responseHandler);
	}

	
	/**
	 * 以AsyncHttpClient非同步方式Post JSON資料，發佈後回應執行動作使用範例
        <p>
        &nbsp;
        </p>
        <div style="background-color:#eeeeee;border:1px solid #cccccc;padding:5px 10px;">httpClientUtil.asyncPostJson(context,url,
		place,new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }
                @Override
                public void onSuccess(int arg0, Header[] arg1,byte[] arg2)
                {
                    // called when response HTTP status is "200 OK"
                }
                @Override
                public void onFailure(int arg0, Header[] arg1,byte[] arg2,Throwable arg3)
                {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                }
                @Override
                public void onRetry(int retryNo)
                {
                    // called when request is retried
                }
            });
        </div>
	 * @param context  程式的內容
	 * @param url 網址
	 * @param paramObject  序列化物件
	 * @param responseHandler  發佈後回應執行動作
	 * @return 非同步task
	 */
	public static <T>  RequestHandle asyncPostJson(Context context,String url,
			T paramObject, AsyncHttpResponseHandler responseHandler) {
		// Gson turns a null paramObject into the string "null", which is then posted as the body.
		String jsonString = new Gson().toJson(paramObject);
		return asyncPostJsonString(context,url, jsonString, responseHandler);
	}

	
	/**
	 * 以AsyncHttpClient非同步方式Post JSON字串
	 * @param context 程式的內容
	 * @param url 網址
	 * @param jsonString 序列化字串
	 * @param responseHandler 發佈後回應執行動作
	 * @return 非同步task，編碼失敗時為null
	 */
	public static RequestHandle asyncPostJsonString(Context context,String url,
			String jsonString, AsyncHttpResponseHandler responseHandler) {
		// Stays null unless the post is reached; callers must handle a null handle.
		RequestHandle requestHandle = null;
		try {
			StringEntity entity = new StringEntity(jsonString, "application/json", "utf-8");
			Header accept= new BasicHeader("Accept", "application/json");
            // Only Accept goes in the headers; the Content-Type comes from CONTENT_TYPE passed to
            // post.
            Header[] headers = new Header[1];
            headers[0] = accept;
			requestHandle =mClient.post(context, url,
					headers, entity
					,CONTENT_TYPE, responseHandler);
		} catch (UnsupportedEncodingException e) {
			Logger.error(HttpClientUtil.class, e.getMessage());
			// The handler still hears about the failure, with status 0 and null headers and body,
			// so callers waiting on it are not left hanging.
			responseHandler.onFailure(0, null, null, e);
		}

		return requestHandle;
	}
	
}
