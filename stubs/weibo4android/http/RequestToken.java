/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: the OAuth request
 * token, whose authentication page the user confirms or refuses on the network.
 */
package weibo4android.http;

import weibo4android.Weibo;
import weibo4android.WeiboException;

import java.util.Map;

public class RequestToken {
	private final String token, secret;

	public RequestToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getAuthenticationURL() {
		return Weibo.url() + "/oauth/authorize?oauth_token=" + token;
	}

	/** Trades this token and the verifier that the confirmed page gave for an access token. */
	public AccessToken getAccessToken(String verifier) throws WeiboException {
		// As in the Weibo calls, the token secret travels here as a plain form field rather than
		// as an OAuth signature the SDK would compute.
		Map<String, String> answer = Weibo.form(Weibo.call("/oauth/access_token", null, "oauth_token", token,
				"oauth_token_secret", secret, "oauth_verifier", verifier));
		return new AccessToken(answer.get("oauth_token"), answer.get("oauth_token_secret"));
	}
}
