/*
 * Holds one order's details plus the callback URL and callback order ID; the manager opens that
 * URL in XMXPayActivity. Every field is a plain get/set pair except quantity.
 */
package com.ixvevio.pay;

import org.json.JSONObject;

public class PayInfo {

	private String mName;
	private double mPrice;
	private int mQuantity;
	private int mPayWay;
	private JSONObject mCustomData;
	private String mNotifyUrl;
	
	private String mCallbackUrl;
	private String mCallbackID;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public double getPrice() {
		return mPrice;
	}

	public void setPrice(double price) {
		this.mPrice = price;
	}

	/**
	 * Falls back to 1 for unset or non-positive values, e.g. after setQuantity(0) or
	 * setQuantity(-3) this returns 1.
	 */
	public int getQuantity() {
		if(mQuantity<=0) {
			return 1;
		}
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		this.mQuantity = quantity;
	}

	public int getPay_Way() {
		return mPayWay;
	}

	public void setPay_Way(int payWay) {
		this.mPayWay = payWay;
	}

	public JSONObject getCustomData() {
		return mCustomData;
	}

	public void setCustomData(JSONObject customData) {
		this.mCustomData = customData;
	}
	
	public String getNotifyUrl() {
		return mNotifyUrl;
	}
	
	public void setNotifyUrl(String notifyUrl) {
		this.mNotifyUrl = notifyUrl;
	}
	
	public String getCallbackURL() {
		return mCallbackUrl;
	}
	
	public String getCallbackOrderID() {
		return mCallbackID;
	}
	
	public void setCallbackId(String id) {
		this.mCallbackID=id;
	}
	
	public void setCallbackURL(String url) {
		this.mCallbackUrl=url;
	}
}
