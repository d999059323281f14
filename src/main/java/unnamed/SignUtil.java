/*
 * Builds signed form-encoded payloads and posts them over HTTP or HTTPS. buildSignedQuery
 * URL-encodes each key and value, sorts the pairs case-insensitively, joins them with '&' and
 * appends a sign field that is the MD5 hex of the joined text followed by the secret. post sends
 * such a string as a POST body through a client from createHttpClient and returns the reply text.
 * Errors in each step are printed and swallowed, so callers get an empty or partial string rather
 * than an exception.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class SignUtil {

	/**
	 * Port 80 uses plain sockets and 443 uses TlsSocketFactory with hostname checks; if any step
	 * throws, a default client is returned instead.
	 */
	public static HttpClient createHttpClient() {
        try {
            // load(null, null) initialises an empty store, which a KeyStore needs before it can be
            // used.
            KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

	/**
	 * Returns "" when the request fails or the status is not 200; every line read gets a trailing
	 * newline, so a body "ok" comes back as "ok\n".
	 */
	public static String post(String url, String param) {
		HttpClient httpclient = SignUtil.createHttpClient();
		HttpPost httpPost = new HttpPost();
		httpPost.setURI(URI.create(url));
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

		try {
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

		return builder.toString();
	}

	/**
	 * Example: {b=2, A=1} sorts to "A=1", "b=2", giving "A=1&b=2&sign=" followed by the MD5 hex of
	 * "A=1&b=2" plus the secret.
	 */
	public static String buildSignedQuery(HashMap<String, String> data, String secret) {
		List<String> params = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		
		try {
			Set<Entry<String, String>> entrySet = data.entrySet();
			
			for (Entry<String, String> entry : entrySet) {
				String item = URLEncoder.encode(entry.getKey(),"UTF-8") +
							  "=" +
							  URLEncoder.encode(entry.getValue(), "UTF-8");
				params.add(item);
			}
			
			Collections.sort(params, new Comparator<String>() {
				public int compare(String object1, String object2) {
					return object1.compareToIgnoreCase(object2);
				}
			});
			
			for (String param : params) {
				sb.append(param);
				sb.append("&");
			}
			
			// An empty map signs just the secret and yields only "sign=...".
			if (TextUtils.isEmpty(sb.toString())) {
				sb.append("sign=" + md5Hex(sb.toString(), secret));
			}else {
				// The trailing '&' is left out of the signed text but stays in the output as the
				// separator before sign.
				String strTmp = sb.substring(0, sb.length() - 1);
				sb.append("sign=" +  md5Hex(strTmp, secret));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Yields 32 lowercase hex digits, or "" if hashing fails.
	 */
	private static String md5Hex(String src, String secret) {
		String signSource = src + secret;
		byte[] b;
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signSource.getBytes("UTF-8"));
			b = md.digest();
			for(byte bTmp : b) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
				// "ff" rather than a sign-extended value.
				sb.append(String.format("%02x", bTmp & 0xFF));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
