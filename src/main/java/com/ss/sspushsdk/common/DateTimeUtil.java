package com.ss.sspushsdk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {
	
	/**
	 * Long日期转Unix日期（是以1970年1月1日 0点（GMT）到该时刻所经过的秒数）
	 * @param date 时间
	 * @return 该时间的Unix日期值
	 */
	public static long toUnixTime(Date date) {
        // A null date maps to 0, which is how unset times are stored; milliseconds are dropped, so
        // 1999 ms becomes 1 second.
        return date == null ? 0 : date.getTime() / 1000;
    }
	
	/**
	 * 取得Unix日期（是以1970年1月1日 0点（GMT）到该时刻所经过的秒数）转日期
	 * @param now Unix值的时间长度
	 * @return 该日期
	 */
	public Date fromUnixTime(long now) {
        // The long multiply keeps large second values from overflowing int range before Date sees
        // them.
        return new Date(now * 1000L);
    }

	/**
	 * 取得Unix日期转日期(依Format字串来轉換，字串格式參考java SimpleDateFormat定義)
	 * @param unixTime Unix值的时间长度
	 * @param format  日期轉換字串
	 * @return 轉換後的日期字串
	 */
    public static String unixTimeToString(long unixTime,String format) {
    	final Date postTime = new Date(unixTime*1000L);
        // The pattern is applied in the device's default time zone; the locale only affects text
        // fields such as month and day names.
        SimpleDateFormat df = new SimpleDateFormat(format, java.util.Locale.TAIWAN);
        return df.format(postTime);
	}
    

	/**
	 * 取得Unix日期轉日期(格式：當天為 HH:mm 非當天為 YYYY-MM-DD HH:mm)
	 * @param unixTime Unix值的时间长度
	 * @return 轉換後的日期字串
	 */
    public static String unixTimeToString(long unixTime) {
    	final Date now = new Date();
    	final Date postTime = new Date(unixTime*1000L);
        // Same calendar day in the default time zone shows time only: a post at 09:05 today gives
        // "09:05", any other day adds the date.
        String dateFormat = now.getYear() == postTime.getYear() && now.getMonth() == postTime.getMonth() && now.getDate() == postTime.getDate() ? "HH:mm" : "yyyy-MM-dd HH:mm";
        return unixTimeToString(unixTime,dateFormat);
	}
    
    
	/**
	 * Date日期依日期格式轉為日期字串
	 * @param date 日期
	 * @param format 日期轉換字串
	 * @return 格式化之後的日期字串
	 */
    public static String toUtcString(Date date,String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, java.util.Locale.TAIWAN);
        return df.format(date);
    }
    

	/**
	 * 日期字串轉Date日期
	 * @param utcLongDateTime 日期字串
	 * @return Date日期
	 * @throws ParseException  日期格式轉換例外
	 */
    public static java.util.Date fromUtcString(String utcLongDateTime) throws ParseException {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// Without this the pattern would be read in the device zone and the result shifted by its
    	// offset.
    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return dateFormat.parse(utcLongDateTime);
    }


	/**
	 * utc日期字串轉本地時間日期字串
	 * @param utcLongDateTime 日期字串
	 * @return 日期字串
	 * @throws ParseException 日期格式轉換例外
	 */
    public static String utcStringToLocalDateString(String utcLongDateTime) throws ParseException {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.TAIWAN);
    	// Parsed in the default zone, not UTC; the shift below moves the wall-clock fields by the
    	// local offset.
    	java.util.Date utcDate = dateFormat.parse(utcLongDateTime);
    	long utcMillis = utcDate.getTime();
    	// Raw offset plus DST savings when that instant falls in daylight time; at UTC+8 without
    	// DST, 00:00:00 becomes 08:00:00, rolling the date forward when it passes midnight.
    	long timezoneAlteredTime = utcMillis + TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(utcDate) ? TimeZone.getDefault().getDSTSavings() : 0);
    	Date localDate = new Date(timezoneAlteredTime);
    	return dateFormat.format(localDate);
    }
}
