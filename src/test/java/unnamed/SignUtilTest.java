/*
 * Checks the signed query string SignUtil builds from a parameter map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.junit.Test;

public class SignUtilTest {

	@Test
	public void pairsAreEncodedSortedIgnoringCaseAndSigned() throws Exception {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("key", "k1");
		data.put("Name", "a b&c");
		data.put("order_id", "42");

		String query = SignUtil.buildSignedQuery(data, "s3cret");

		// Keys sort ignoring case as key, Name, order_id; values are form-encoded, so a space
		// becomes + and & becomes %26.
		String pairs = "key=k1&Name=a+b%26c&order_id=42";
		byte[] md5 = MessageDigest.getInstance("MD5").digest((pairs + "s3cret").getBytes("UTF-8"));
		// The sign is the MD5 of the pairs plus the secret, in lowercase hex padded to 32 digits.
		assertEquals(pairs + "&sign=" + String.format("%032x", new BigInteger(1, md5)), query);
	}
}
