/*
 * Plain holder for five optional free-text fields that an app fills before registering for push;
 * every getter returns what its setter last stored, and null until it is set.
 */
package com.ss.sspushsdk.model;

/**
 * 註冊推播時一併送到推播主機的應用程式自訂欄位(Info01~Info05)
 */
public class RegisterInfo {
	/**
	 * No field is checked or trimmed here, so empty or null values pass through as given.
	 */
	private String info01;
	private String info02;
	private String info03;
	private String info04;
	private String info05;

	public String getInfo01() {
		return info01;
	}
	public void setInfo01(String info01) {
		this.info01 = info01;
	}
	public String getInfo02() {
		return info02;
	}
	public void setInfo02(String info02) {
		this.info02 = info02;
	}
	public String getInfo03() {
		return info03;
	}
	public void setInfo03(String info03) {
		this.info03 = info03;
	}
	public String getInfo04() {
		return info04;
	}
	public void setInfo04(String info04) {
		this.info04 = info04;
	}
	public String getInfo05() {
		return info05;
	}
	public void setInfo05(String info05) {
		this.info05 = info05;
	}
}
