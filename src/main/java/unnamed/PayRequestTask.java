package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvevio.pay.PayInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayRequestTask extends AsyncTask<Void, Integer, Void> {
	
	public interface PayCallback {
		void onPayResult(int flag, PayInfo payInfo);
	}

	private final String tag = "PayTask";
	private final String payUrl = "https://pay.vendor.example/api/request-pay";

	private PayInfo payInfo;
	private PayCredentials credentials;

	public PayCallback listener;

	public PayRequestTask(PayInfo payInfo, PayCredentials credentials) {
		this.payInfo = payInfo;
		this.credentials = credentials;
	}

	private Void sendRequest() {
		HttpClient httpclient = SignUtil.createHttpClient();
		HttpPost httpPost = new HttpPost();
		httpPost.setURI(URI.create(payUrl));
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

		String param = null;
		try {
			if (credentials != null) {
				if (payInfo != null) {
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

			StringEntity stringEntity = new StringEntity(param);
			httpPost.setEntity(stringEntity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpclient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		StringBuilder builder = new StringBuilder();
		if (null != httpResponse && null != httpResponse.getStatusLine() && 200 == httpResponse.getStatusLine().getStatusCode()) {
			InputStream is = null;
			BufferedReader buffReader = null;
			try {
				is = httpResponse.getEntity().getContent();
				buffReader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while (null != (line = buffReader.readLine())) {
					builder.append(line + "\n");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (null != buffReader) {
					try {
						buffReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// set once a result has been reported from the server response
		boolean handled = false;
		if (!TextUtils.isEmpty(builder.toString())) {
			try {
				JSONObject json = new JSONObject(builder.toString());
				boolean success = json.getBoolean("success");
				if (!success) {
					String msg = json.getString("msg");
					handled = true;
					// 3: the server rejected the request
					dispatchResult(3);
				} else {
					JSONObject dataJson = json.getJSONObject("data");
					String url = dataJson.getString("url");
					String orderid = dataJson.getString("order_id");

					synchronized (this) {
						payInfo.setCallbackURL(url);
						payInfo.setCallbackId(orderid);
					}

					handled = true;
					// 1: the order was created
					dispatchResult(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}

			if (handled)
				return null;
		}
		// 2: no usable response
		dispatchResult(2);

		return null;
	}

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
