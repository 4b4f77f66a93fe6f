// Stand-in for the Weibo SDK (weibo4android): a sign-in and social service, not rebuilt here.
// Only the members the app calls.
package weibo4android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
