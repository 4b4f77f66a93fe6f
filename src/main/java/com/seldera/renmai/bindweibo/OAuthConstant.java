/*
 * Keeps the weibo authorization state in one shared instance: a request token, an access token,
 * the weibo id and a screen name, each stored and read through plain accessors.
 */
package com.seldera.renmai.bindweibo;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * 保存微博授权过程中的 RequestToken、AccessToken、微博ID和昵称
 */
public class OAuthConstant {

	static OAuthConstant mInstance = null;

	RequestToken	mRequestToken;

	AccessToken		mAccessToken;

	long			mWeiboID;

	String			mScreenName;

	/**
	 * Lazily created; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized OAuthConstant getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new OAuthConstant();
		}

		return mInstance;
	}

	public RequestToken getRequestToken() {
		return mRequestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		mRequestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * Needs setAccessToken first; until then mAccessToken is null and this and getTokenSecret
	 * throw NullPointerException.
	 */
	public String getToken() {
		return mAccessToken.getToken();
	}

	public String getTokenSecret() {
		return mAccessToken.getTokenSecret();
	}

	public long getWeiBoID() {
		return mWeiboID;
	}

	public void setWeiboID(long weiboID) {
		mWeiboID = weiboID;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}
}
