// Stand-in for the Weibo SDK (weibo4android): a sign-in and social service, not rebuilt here.
package weibo4android.http;

public class AccessToken {

	private String token;
	private String tokenSecret;
	private long userId;

	public AccessToken(String token, String tokenSecret, long userId) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public long getUserId() {
		return userId;
	}
}
