// Stand-in for the Weibo SDK (weibo4android): a sign-in and social service, not rebuilt here.
// No network: the request token leads straight back to the callback, the user is the one the
// token was set up for, and the friends list is what a test puts in with setFriends.
package weibo4android;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import weibo4android.http.RequestToken;

public class Weibo {

	static List<User> sFriends = new ArrayList<User>();

	String consumerKey;
	String consumerSecret;
	String token;
	String tokenSecret;

	/** For tests: the mutual friends every account gets. */
	public static void setFriends(List<User> friends) {
		sFriends = new ArrayList<User>(friends);
	}

	public void setOAuthConsumer(String key, String secret) {
		consumerKey = key;
		consumerSecret = secret;
	}

	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		String id = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
		return new RequestToken("req" + id, "reqsec" + id, callbackUrl);
	}

	public void setOAuthAccessToken(String token, String tokenSecret) {
		setToken(token, tokenSecret);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/** idOrName is a numeric user id or a screen name "weibo" + id. */
	public User showUser(String idOrName) throws WeiboException {
		String id = idOrName.startsWith("weibo") ? idOrName.substring(5) : idOrName;
		try {
			return new User(Long.parseLong(id), "weibo" + id);
		} catch (NumberFormatException e) {
			throw new WeiboException("User does not exists!", 400);
		}
	}

	public List<User> getFriendsBil(long uid, int page, int count) throws WeiboException {
		int from = Math.min((page - 1) * count, sFriends.size());
		return new ArrayList<User>(sFriends.subList(from, Math.min(from + count, sFriends.size())));
	}

	public void updateStatus(String status) throws WeiboException {
	}
}
