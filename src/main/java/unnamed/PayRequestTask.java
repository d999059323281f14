/*
 * Sends one payment request off the UI thread and reports the outcome to a listener as an integer
 * code. doInBackground runs sendRequest, which builds signed form parameters with SignUtil, posts
 * them to the request-pay path on the credentials' server and parses the JSON reply. Each outcome
 * goes through publishProgress, so onProgressUpdate hands the code and the PayInfo to the
 * PayCallback on the main thread. On success the PayInfo gets the returned url and order id before
 * code 1 is delivered.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvevio.pay.PayInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayRequestTask extends AsyncTask<Void, Integer, Void> {
	
	public interface PayCallback {
		void onPayResult(int flag, PayInfo payInfo);
	}

	private final String tag = "PayTask";
	private final String payUrl = "/api/request-pay";

	private PayInfo payInfo;
	private PayCredentials credentials;

	/**
	 * If this is null when a result arrives, dispatchResult drops the code without calling
	 * anything.
	 */
	public PayCallback listener;

	public PayRequestTask(PayInfo payInfo, PayCredentials credentials) {
		this.payInfo = payInfo;
		this.credentials = credentials;
	}

	private Void sendRequest() {
		String param = null;
		if (credentials != null) {
			if (payInfo != null) {
				// payment_type is fixed at "1" and key carries the API key; SignUtil sorts these
				// pairs and appends the sign field.
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("name", payInfo.getName());
				paramsMap.put("price", String.valueOf(payInfo.getPrice()));
				paramsMap.put("quantity", String.valueOf(payInfo.getQuantity()));
				paramsMap.put("payment_type", "1");
				paramsMap.put("notify_url", payInfo.getNotifyUrl());
				paramsMap.put("custom_data", payInfo.getCustomData().toString());
				paramsMap.put("key", credentials.apiKey);
				
				param = SignUtil.buildSignedQuery(paramsMap, credentials.secret);
			}
		}

		// The reply is an empty string unless the server answered with status 200, which sends
		// control straight to code 2.
		String response = SignUtil.post(credentials.serverUrl + payUrl, param);

		// set once a result has been reported from the server response
		boolean handled = false;
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				boolean success = json.getBoolean("success");
				if (!success) {
					String msg = json.getString("msg");
					handled = true;
					// 3: the server rejected the request
					publishProgress(3);
				} else {
					JSONObject dataJson = json.getJSONObject("data");
					String url = dataJson.getString("url");
					String orderid = dataJson.getString("order_id");

					// Holds the same lock as dispatchResult, so the listener sees the url and
					// order id written together.
					synchronized (this) {
						payInfo.setCallbackURL(url);
						payInfo.setCallbackId(orderid);
					}

					handled = true;
					// 1: the order was created
					publishProgress(1);
				}
			} catch (JSONException e) {
				// A malformed reply or a missing key throws before handled is set, so control
				// falls through to code 2.
				e.printStackTrace();
				
			}

			if (handled)
				return null;
		}
		// 2: no usable response
		publishProgress(2);

		return null;
	}

	/**
	 * Only the first value is used; a null or empty array reports nothing.
	 */
	private void dispatchResult(Integer... result) {
		if (result != null && result.length > 0) {
			int code = result[0];
			synchronized (this) {
				if (listener != null) {
					listener.onPayResult(code, payInfo);
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return sendRequest();
	}

	@Override
	protected void onProgressUpdate(Integer... result) {
		dispatchResult(result);
	}
}
