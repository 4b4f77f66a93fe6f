/*
 * Process-wide helper for Weibo binding. It starts the OAuth flow and finishes it by saving the
 * screen name locally and on the app server. It also uses the saved token pair to post statuses
 * and find mutual friends. A binding runs bindweibo first, then a callback handler stores the
 * access token in OAuthConstant, then setUserWeiboInfo. Later calls read the token pair from
 * RenMaiApplicataion. resetAuthString clears that pair when a post fails with a non-repeat 400,
 * after which bindweibo starts authorization again.
 */
package com.seldera.renmai.bindweibo;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import weibo4android.User;
import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

public class WeiboManager {

	/**
	 * Joins the token and the secret into the single auth string saved by setUserWeiboInfo, so any
	 * code that splits it must use the same separator.
	 */
	public static final String SPLIT_STRING = "!@##TOKEN_SPLIT##@!"; 
	
	static WeiboManager mInstance = null;
	
	public static final String	CONSUMER_KEY	= "YOUR_CONSUMER_KEY";
	public static final String	CONSUMER_SECRET	= "YOUR_CONSUMER_SECRET";
	
	RenMaiDataEngine	mDataEngine;
	
	Weibo	mWeibo;
	
	public WeiboManager()
	{
		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
		mWeibo = new Weibo();
	}
	
	public static WeiboManager getWeiboManager()
	{
		// Created on the first call and then reused, so mWeibo and mDataEngine are shared by every
		// caller.
		if(mInstance == null)
		{
			mInstance = new WeiboManager();
		}
		
		return mInstance;
	}
	
	/**
	 * Only a non-empty saved auth string counts as bound; resetAuthString stores an empty one.
	 */
	public boolean isAlreadyAuth()
	{
		boolean isAuth = false;
		
		String	auth = RenMaiApplicataion.getWeiboAuth();
		
		if((auth != null) && (auth.length() != 0))
		{
			isAuth = true;
		}
		
		return isAuth;
	}
	
	public void bindweibo(Context context, boolean bshareinfo)
	{
		System.setProperty("weibo4j.oauth.consumerKey", CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret", CONSUMER_SECRET);
		
		Weibo weibo = (new Weibo());
		weibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

		RequestToken requestToken = null;
		try
		{
			// The host of this callback URL is what RenMaiOAthActivity matches on. On failure a
			// toast is shown and requestToken stays null, so nothing below runs.
			requestToken = weibo.getOAuthRequestToken("weibo4android://BindResultActivity");
		}
		catch(WeiboException e)
		{
			UmsLog.error(e);
			RenMaiApplicataion.popToast(R.string.bind_weibo_fail, 1000);
		}
		
		if(requestToken != null)
		{
			// The pair is saved to application storage as well as to OAuthConstant, which lets
			// BindResultActivity rebuild the token if OAuthConstant no longer holds one.
			RenMaiApplicataion.saveRequsetToken(requestToken.getToken(), requestToken.getTokenSecret());

			Uri uri = Uri.parse(requestToken.getAuthenticationURL() + "&display=mobile");
	
			OAuthConstant.getInstance().setRequestToken(requestToken);
		
			Function_Utility.openWebView(context, uri);
		}
	}
	
	/**
	 * Finds the numeric id for the saved screen name, then fetches pages of 50 until a page comes
	 * back empty. For example, 120 friends come back as pages of 50, 50 and 20, page 4 is empty,
	 * and 120 users are passed on. Matching against mRequserID is left to the data engine.
	 */
	public int checkWeiboFriends(int mRequserID) throws Exception
	{
		String token = RenMaiApplicataion.getWeiboToken();
		String tokensec = RenMaiApplicataion.getWeiboTokenSec();

		Weibo weibo = (new Weibo());
		weibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		weibo.setOAuthAccessToken(token, tokensec);
		
		weibo.setToken(token, tokensec);
		String username = RenMaiApplicataion.getWeiboName();
		User user = weibo.showUser(username);
		long uid = user.getId();
		
		int page = 1;
		List<User> allfriends = new ArrayList<User>();
		
		for (List<User> friends = weibo.getFriendsBil(uid, page, 50); friends.size() != 0; friends = weibo.getFriendsBil(uid, page, 50))
		{
			allfriends.addAll(friends);
			page++;
		}
		
		UmsLog.info("weibo", "username : " + username + " ,followers: " + allfriends.size());
		
		return mDataEngine.searchWeibo(allfriends, mRequserID);
	}
	
	public void sendMsgThroughWeibo() throws Exception
	{
	
		String token = RenMaiApplicataion.getWeiboToken();
		String tokensec = RenMaiApplicataion.getWeiboTokenSec();

		Weibo weibo = (new Weibo());
		weibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		weibo.setOAuthAccessToken(token, tokensec);
		
		weibo.setToken(token, tokensec);
	}
	
	public void sendInviteMsgTo(final Context context, final String friendName)
	{
		// The dialog opens on the caller's thread before the worker starts, and the worker closes
		// it.
		RenMaiApplicataion.showProgressDialog(context, -1, context.getString(R.string.sending_requset));
		
		(new Thread()
        {

        	@Override
            public void run()
            {
                String token = RenMaiApplicataion.getWeiboToken();
                
                String tokensec = RenMaiApplicataion.getWeiboTokenSec();
                Weibo weibo = new Weibo();
                weibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                weibo.setOAuthAccessToken(token, tokensec);
                weibo.setToken(token, tokensec);
                
                String msg = RenMaiApplicataion.getInstance().getString(R.string.weibo_share_msg) + RenMaiApplicataion.getInstance().getString(R.string.umai_address);
            	
                int errcode = 0;
				try {
					weibo.updateStatus("@"+friendName+" " + msg);
				} catch (WeiboException e) {
					
					//可能是以及发过了
					UmsLog.error(e);
					// Status 400 with a message containing "repeated" counts as sent, so the toast
					// still shows. Any other 400 clears the saved auth and starts binding again.
					// Other status codes leave errcode non-zero, so no toast is shown.
					errcode = e.getStatusCode();

					String errmsg = e.getMessage();
					if(errcode == 400){
						if(errmsg.contains("repeated")){
							errcode = 0;
						}else{
							resetAuthString();
							bindweibo(RenMaiApplicataion.getInstance(), false);
						}
					}
				}
                
				// This is reached on every path, so the dialog never stays open.
				RenMaiApplicataion.dismissProgresDialog();
				if(errcode == 0)
				{
					RenMaiApplicataion.popToast(R.string.invitemsg_sent, 1000);
				}
            }
        }).start();
	     
	}
	
	public void sendShareInfo(final Context context)
	{
		RenMaiApplicataion.showProgressDialog(context, -1, context.getString(R.string.sending_requset));
		
		(new Thread()
        {

            @Override
            public void run()
            {
                String token = RenMaiApplicataion.getWeiboToken();
                String tokensec = RenMaiApplicataion.getWeiboTokenSec();
                Weibo weibo = new Weibo();
                weibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                weibo.setOAuthAccessToken(token, tokensec);

                weibo.setToken(token, tokensec);

                // Unlike the invite, this message gets no address appended and no mention.
                String msg = RenMaiApplicataion.getInstance().getString(R.string.weibo_share_msg);
            	
                int errcode = 0;
				try {
					weibo.updateStatus(msg);
				} catch (WeiboException e) {
					
					//可能是以及发过了
					UmsLog.error(e);
					errcode = e.getStatusCode();

					String errmsg = e.getMessage();
					if(errcode == 400){
						if(errmsg.contains("repeated")){
							errcode = 0;
						}else{
							resetAuthString();
							bindweibo(RenMaiApplicataion.getInstance(), false);
						}
					}
					
				}
                
				RenMaiApplicataion.dismissProgresDialog();
				if(errcode == 0)
				{
					RenMaiApplicataion.popToast(R.string.weibo_msg_sent, 1000);
				}
            }
        }).start();
	}

	/**
	 * Reads the token and id that the callback handler put in OAuthConstant, so it must run after
	 * setAccessToken and setWeiboID. If showUser throws, nothing is saved and the exception
	 * reaches the caller. Failures in the server save and the profile update are only logged. The
	 * success toast shows only when the server returns 1.
	 */
	public void setUserWeiboInfo() throws Exception
	{
				
		//获取默认存储的AccessToken对象
		
		String szToken = OAuthConstant.getInstance().getToken();
		
		String szTokenSecret = OAuthConstant.getInstance().getTokenSecret();
		
		mWeibo.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		mWeibo.setOAuthAccessToken(szToken, szTokenSecret);

		mWeibo.setToken(szToken, szTokenSecret);
		
		long  weiboID = OAuthConstant.getInstance().getWeiBoID();
		
		User	user = mWeibo.showUser(weiboID + "");
		 
		String	screenName = user.getScreenName();
		
		OAuthConstant.getInstance().setScreenName(screenName);
				
		// For example, token a and secret b are stored as a, then SPLIT_STRING, then b.
		String	param = szToken + SPLIT_STRING + szTokenSecret;
		
		RenMaiApplicataion.saveWeiboAuth(param);
		
		RenMaiApplicataion.saveWeiboName(screenName);	

		int ret = 0;
		try {
			// If this throws, ret stays 0 and the success toast is skipped.
			ret = mDataEngine.setUserWeiboInfo(screenName, param);
		} catch (Exception e) {
			UmsLog.error(e);
		}
		
		UserInfo userInfo = RenMaiApplicataion.getUserInfo();
		
		userInfo.u_weibo = "@"+screenName;

		try {
			mDataEngine.sendUpdateUserInfo(userInfo, false);
		} catch (Exception e) {
			UmsLog.error(e);
		}
		
		RenMaiApplicataion.dismissProgresDialog();
		
		if(ret == 1){		
			RenMaiApplicataion.popToast(R.string.binding_success, 1000);
		}
		
	}
	
	/**
	 * Returns 1 at the first response element whose result attribute is "ok". Any other document,
	 * including an empty one or one with no such attribute, reaches END_DOCUMENT and returns 0.
	 */
	public int parseSetWeiboInfo(InputStream content) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(content, null);
		int eventCode = parser.getEventType();
		
		int	ret = 0;
		
		while(eventCode != XmlPullParser.END_DOCUMENT)
		{
			if(eventCode == XmlPullParser.START_TAG)
			{
				String tagName = parser.getName();
				
				if(tagName.equals("response"))
				{
					int attCount = parser.getAttributeCount();
					for(int i = 0; i < attCount; ++i)
					{
						String	attname = parser.getAttributeName(i);
						String	attvalue = parser.getAttributeValue(i);
						
						if(attname.equals("result"))
						{
							if("ok".equals(attvalue))
							{							
								return 1;
							}
						}					
					}
				}
			}
			
			eventCode = parser.next();
		}
				
		return ret;
		
	}
	
	/**
	 * 由于非法用户需要重新授权，此方法会重置本地记录的token信息
	 */
	public void resetAuthString(){
		
		// Empty strings are stored rather than null, and isAlreadyAuth treats a zero-length auth
		// string as unbound.
		RenMaiApplicataion.saveWeiboAuth("");
		
		RenMaiApplicataion.saveWeiboToken("");
		
		RenMaiApplicataion.saveWeiboTokenSec("");
	}
}
