/*
 * Asks the pay server for one order's status on a background thread and hands a single code to an
 * optional listener on the UI thread. sendRequest signs the app key and order id, posts them, and
 * turns the JSON reply into a code, which onProgressUpdate forwards.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvevio.pay.PayInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderStatusTask extends AsyncTask<Void, Integer, Void> {

	public interface OrderStatusCallback {
		void onStatus(int status);
	}

	private final String statusUrl = "/api/order-status";

	private PayInfo payInfo;
	private PayCredentials credentials;

	/**
	 * Read only when the code is delivered, so it must be set before execute for the result to be
	 * seen; left null, the code is dropped.
	 */
	public OrderStatusCallback listener;

	public OrderStatusTask(PayInfo payInfo, PayCredentials credentials) {
		this.payInfo = payInfo;
		this.credentials = credentials;
	}

	private Void sendRequest() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("key", credentials.apiKey);
		paramsMap.put("order_id", payInfo.getCallbackOrderID());
		String param = SignUtil.buildSignedQuery(paramsMap, credentials.secret);

		String response = SignUtil.post(credentials.serverUrl + statusUrl, param);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				if (!json.getBoolean("success")) {
					// 4: the server rejected the request
					publishProgress(4);
				} else {
					// 0 open, 1 paid, 2 closed, 3 failed
					publishProgress(json.getJSONObject("data").getInt("status"));
				}
				return null;
			} catch (JSONException e) {
				// A malformed reply, or one lacking success or data.status, lands here and falls
				// through to code 5.
				e.printStackTrace();
			}
		}
		// 5: no usable response
		publishProgress(5);
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return sendRequest();
	}

	@Override
	protected void onProgressUpdate(Integer... result) {
		if (listener != null) {
			listener.onStatus(result[0]);
		}
	}
}
