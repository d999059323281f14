/*
 * Drives one payment from request to final status and reports each step through a single
 * PayCallback. getInstance builds the singleton and reads the key, secret and optional server URL
 * from manifest metadata. pay runs a PayRequestTask whose result either reports a request error or
 * opens XMXPayActivity on the returned callback URL. When that activity finishes, notifyWebOver
 * starts an OrderStatusTask, and any non-success status is queried once more before it is
 * reported. mCallback, mCallbackInfo and orderCount are shared by all these steps, so a new pay
 * call replaces the earlier callback.
 */
package com.ixvevio.pay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.OrderStatusTask;
import unnamed.PayCredentials;
import unnamed.PayRequestTask;

public class XMXPayManager {
	
	private static XMXPayManager mManager=null;
	private Context mContext;
	private final String TAG = "XMXPayManager";
	private PayCredentials mAppInfo;
	private PayRequestTask mPayTask;
	private OrderStatusTask mQueryTask;
	/**
	 * Set only by init; stays false when the manifest has no metadata bundle, and pay then throws.
	 */
	private boolean mInited = false;
	private PayInfo mCallbackInfo = null;
	private PayCallback mCallback;
	
	public final static int STATUS_ORDER_BACK=1;
	public final static int STATUS_ERROR_OVER_TIME=0;
	public final static int STATUS_ORDER_REQUEST_ERROR=2;
	public final static int STATUS_ORDER_STATUS_ERROR=4;
	public final static int STATUS_ORDER_STATUS_OPEN=5;
	public final static int STATUS_ORDER_STATUS_SUCCESS=6;
	public final static int STATUS_ORDER_STATUS_CLOSE=7;
	
	private XMXPayManager(Context context){
		this.mContext=context.getApplicationContext();
	}
	
	public interface PayCallback {
		
		/**
		 * 支付结果回调方法
		 * @param status  回调状态码
		 	@see #STATUS_ERROR_OVER_TIME  请求超时
		 	@see #STATUS_ORDER_BACK  支付后返回
		 	@see #STATUS_ORDER_REQUEST_ERROR  服务器请求失败
		 	@see #STATUS_ORDER_STATUS_SUCCESS  订单支付成功
		 	@see #STATUS_ORDER_STATUS_ERROR  订单支付失败
		 	@see #STATUS_ORDER_STATUS_OPEN  订单待支付
		 	@see #STATUS_ORDER_STATUS_CLOSE  订单已关闭
		 * @param info  PayInfo对象表示订单详情
		 */
		void OnStatusCallback(int status,PayInfo info);
	}
	
	public static XMXPayManager getInstance(Context context){
		synchronized (XMXPayManager.class) {
			// Only the first call with a non-null context builds the instance; later calls ignore
			// their context, and a null context before that returns null.
			if(mManager==null&&context!=null)
			{
				mManager=new XMXPayManager(context);
				PackageManager pm = context.getPackageManager(); 
				PackageInfo packageInfo = null;
				try {
					packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if(packageInfo!=null)
				{
					Bundle metaData=packageInfo.applicationInfo.metaData;
					if(metaData!=null)
					{
						String appkey=metaData.getString("pay.shafa.key");
						String appsecret=metaData.getString("pay.shafa.secret");
						if(TextUtils.isEmpty(appkey)||TextUtils.isEmpty(appsecret)) {
							// A missing key or secret fails the first getInstance call; the server
							// URL is optional.
							throw new RuntimeException("pay.shafa.key and pay.shafa.secret must add to metadata in manifest");
						}  else {
							mManager.init(appkey, appsecret, metaData.getString("pay.server.url"));
						}
					}
				}
			}
			return mManager;
		}
	}

	protected void notifyWebOver() {
		// Resets the retry count so the first non-success status of this new query is asked again
		// once.
		orderCount=0;
		beginAskOrder(mCallbackInfo);
	}

	private void init(String key,String secret,String serverUrl) {
		mAppInfo=new PayCredentials(key, secret);
		if(!TextUtils.isEmpty(serverUrl)) {
			mAppInfo.serverUrl=serverUrl;
		}
		mInited=true;
	}

	public void pay(PayInfo info,PayCallback callback) {
		if (!mInited) {
			throw new RuntimeException("You must call method init first!");
		}
		mCallback = callback;
		if (mAppInfo != null && !TextUtils.isEmpty(mAppInfo.apiKey) && !TextUtils.isEmpty(mAppInfo.secret)) {
			// A still-running request is cancelled before a new one starts.
			if (mPayTask != null && mPayTask.getStatus() == AsyncTask.Status.RUNNING) {
				mPayTask.cancel(true);
			}
			mPayTask = new PayRequestTask(info, mAppInfo);
			mPayTask.listener = mPayCallback;
			mPayTask.execute();
		}else{
			throw new RuntimeException("Appkey and AppSecret can not be null!");
		}
	}
	
	private PayRequestTask.PayCallback mPayCallback=new PayRequestTask.PayCallback() {
		
		@Override
		public void onPayResult(int type,PayInfo info) {
			// Stored before branching so notifyWebOver and the status queries use this order.
			mCallbackInfo=info;
			switch (type) {
			// Result codes -1, 0, 2 and 3 all map to STATUS_ORDER_REQUEST_ERROR; any other code
			// except 1 is ignored.
			case -1:
			case 0:
			case 2:
			case 3:
				
				if(mCallback!=null)
				{
					mCallback.OnStatusCallback(STATUS_ORDER_REQUEST_ERROR,mCallbackInfo);
				}
				
				break;
			case 1:
				
				Intent intent=new Intent();
				// NEW_TASK is needed because the activity is started from the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(mContext, XMXPayActivity.class);
				intent.putExtra("notify_url", info.getCallbackURL());
				mContext.startActivity(intent);
				
				if(mCallback!=null)
				{
					// STATUS_ORDER_BACK is reported right after the page is opened, not when the
					// user leaves it.
					mCallback.OnStatusCallback(STATUS_ORDER_BACK,mCallbackInfo);
				}
				
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * Counts status re-queries since the last notifyWebOver: 0 means the next non-success status
	 * triggers a re-query, 1 means it is reported.
	 */
	public int orderCount=0;
	
	private OrderStatusTask.OrderStatusCallback mOrderStatusCallback=new OrderStatusTask.OrderStatusCallback() {
		
		@Override
		public void onStatus(int status) {
			switch (status) {
			// Success is reported at once, without the retry the other statuses get.
			case 1:
				
				if(mCallback!=null)
				{
					mCallback.OnStatusCallback(STATUS_ORDER_STATUS_SUCCESS,mCallbackInfo);
				}
				
				break;
			case 3:
			case 4:
				
				// Example: a first reply of 3 with orderCount 0 raises it to 1 and queries again;
				// a second 3 or 4 then reports STATUS_ORDER_STATUS_ERROR.
				if(orderCount>0)
				{
					if(mCallback!=null)
					{
						mCallback.OnStatusCallback(STATUS_ORDER_STATUS_ERROR,mCallbackInfo);
					}
				}
				else
				{
					orderCount++;
					beginAskOrder(mCallbackInfo);
				}
				
				break;
			case 2:
				
				if(orderCount>0)
				{
					if(mCallback!=null)
					{
						mCallback.OnStatusCallback(STATUS_ORDER_STATUS_CLOSE,mCallbackInfo);
					}
				}
				else
				{
					orderCount++;
					beginAskOrder(mCallbackInfo);
				}
				
				break;
			case 0:
				
				if(orderCount>0)
				{
					if(mCallback!=null)
					{
						mCallback.OnStatusCallback(STATUS_ORDER_STATUS_OPEN,mCallbackInfo);
					}
				}
				else
				{
					orderCount++;
					beginAskOrder(mCallbackInfo);
				}
				
				break;
			// Status 5 maps to STATUS_ERROR_OVER_TIME after the same single retry.
			case 5:
				
				if(orderCount>0)
				{
					if(mCallback!=null)
					{
						mCallback.OnStatusCallback(STATUS_ERROR_OVER_TIME,mCallbackInfo);
					}
				}
				else
				{
					orderCount++;
					beginAskOrder(mCallbackInfo);
				}
				
				break;

			default:
				break;
			}
		}
	};
	
	private void beginAskOrder(PayInfo info) {
		// Does nothing when no order result has been stored yet, e.g. if the activity finishes
		// before any pay result arrives.
		if(info!=null)
		{
			if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
				mQueryTask.cancel(true);
			}
			mQueryTask = new OrderStatusTask(info, mAppInfo);
			mQueryTask.listener = mOrderStatusCallback;
			mQueryTask.execute();
		}
	}

}
