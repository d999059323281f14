package unnamed;

public final class PayCredentials {

	public PayCredentials(String apiKey, String secret) {
		this.apiKey = apiKey;
		this.secret = secret;
	}
	
	public String apiKey;
	public String secret;
	
}
