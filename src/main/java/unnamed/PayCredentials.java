package unnamed;

/**
 * apiKey travels in the request; secret only enters the signature hash.
 */
public final class PayCredentials {

	public PayCredentials(String apiKey, String secret) {
		this.apiKey = apiKey;
		this.secret = secret;
	}
	
	public String apiKey;
	public String secret;
	// the pay server's base address, set by the meta-data pay.server.url
	public String serverUrl = "https://pay.vendor.example";
	
}
