/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: an OAuth access token.
 */
package weibo4android.http;

public class AccessToken {
	private final String token, secret;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return secret;
	}
}
