package com.ss.sspushsdk.common;

import android.content.Context;

public class AndroidUtil {

	/**
	 * 取得該資源名稱對應資源Id
	 * @param context  程式的內容
	 * @param resourceName  識別資源的名稱
	 * @return 該資源Id
	 */
	public static int getResourceId(Context context,String resourceName)
	{
		// With no type argument, resourceName must carry its type, such as "string/title"; an
		// unknown name yields 0.
		return context.getResources().getIdentifier(resourceName,null,context.getPackageName());
	}

	/**
	 * 取得該識別資源名稱對應字串的資源值
	 * @param context  程式的內容
	 * @param resourceName  識別資源的名稱
	 * @return  該資源名稱對應字串的資源值
	 */
	public static String getResourceValue(Context context,String resourceName)
	{
		// The id is not checked first, so a name that resolves to 0 makes getString throw instead
		// of returning a value.
		return context.getString(getResourceId(context,resourceName));
	}
	
}
