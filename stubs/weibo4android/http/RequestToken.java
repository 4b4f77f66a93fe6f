// Stand-in for the Weibo SDK (weibo4android): a sign-in and social service, not rebuilt here.
// The authentication URL leads straight back to the app's callback with the verifier.
package weibo4android.http;

import weibo4android.WeiboException;

public class RequestToken {

	private String token;
	private String tokenSecret;
	private String callbackUrl;

	public RequestToken(String token, String tokenSecret) {
		this(token, tokenSecret, null);
	}

	public RequestToken(String token, String tokenSecret, String callbackUrl) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.callbackUrl = callbackUrl;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getAuthenticationURL() {
		return callbackUrl + "?oauth_token=" + token + "&oauth_verifier=" + verifier();
	}

	public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		if (token == null || !verifier().equals(oauthVerifier)) {
			throw new WeiboException("invalid oauth_verifier", 401);
		}
		// The account id follows from the request token.
		return new AccessToken("acc" + token, "accsec" + tokenSecret, (token.hashCode() & 0x7fffffffL) + 1);
	}

	private String verifier() {
		return Integer.toHexString(token.hashCode());
	}
}
