// Stand-in for the Weibo SDK (weibo4android): a sign-in and social service, not rebuilt here.
// Only the members the app calls, plus a constructor for tests.
package weibo4android;

public class User {

	private long id;
	private String screenName;

	public User(long id, String screenName) {
		this.id = id;
		this.screenName = screenName;
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getName() {
		return screenName;
	}
}
