/*
 * Hosts the Weibo authorization page in a WebView and handles the callback inside that view. The
 * page URL comes from the launching intent's data. When a finished page's host is
 * BindResultActivity, the WebView is hidden and the loading panel shows a saving message. A worker
 * thread then trades the verifier for an access token, stores the token pair and user id, and asks
 * WeiboManager to save the screen name. The activity finishes once that thread ends, whether or
 * not the exchange succeeded.
 */
package com.seldera.renmai.bindweibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.UmsLog;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class RenMaiOAthActivity extends Activity {

	WebView webView;
	
	public static final String VIEW_ACTION = "com.seldera.renmai.OATH_VIEW";
	
	View	mLoadingView;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.oath_view);
        
        initialView();
    	
    }
    
    private void initialView()
    {
    	mLoadingView = findViewById(R.id.loading_web);
    	
    	final TextView loadTextView = (TextView) mLoadingView.findViewById(R.id.load_text);
    	
    	loadTextView.setText(R.string.loading_web);
    	
    	final ProgressBar progressBar = (ProgressBar) mLoadingView.findViewById(R.id.load_progress);
    	    	
        Intent intent = getIntent();	
    	// The intent must carry a URI, because loadUrl below calls toString on it without a null
    	// check.
    	Uri data = intent.getData();
		
        webView = (WebView) findViewById(R.id.web_oath);
        
        
        WebSettings settings = webView.getSettings();
			
		settings.setJavaScriptEnabled(true);
			
		settings.setSupportZoom(true);
			
		webView.requestFocus();

		webView.loadUrl(data.toString());
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				
				//先设置加载UI提示不显示
				mLoadingView.setVisibility(View.GONE);
										
				// Each finished page is checked, so redirects within the login flow pass through
				// here with other hosts and are ignored.
				final Uri uri = Uri.parse(url);
				
				if(uri != null)
				{
					String host = uri.getHost();
				
					if("BindResultActivity".equals(host))
					{
						mLoadingView.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
						
						loadTextView.setText(R.string.saving_weibo);
						
						// The token exchange and the user lookup wait on the network, so they run
						// off the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try
								{
									saveAccessToken(uri);
									
									// This code runs on the worker thread, so the view changes are
									// posted to the UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressBar.setVisibility(View.INVISIBLE);
											loadTextView.setText(R.string.binding_success);
										}
									});
								}
								catch (Exception e) {
										
									UmsLog.error(e);
									RenMaiApplicataion.dismissProgresDialog();
									RenMaiApplicataion.popToast(R.string.bind_weibo_fail, 1000);
								}
									
								// This runs on both the success and the failure path, so the
								// activity closes either way.
								finish();
							}
						}).start();
					}
				}
				super.onPageFinished(view, url);
			}
				
		});
    }
    

    
    /**
     * Uses the request token that bindweibo stored in OAuthConstant. getToken and getTokenSecret
     * are read only after setAccessToken and setWeiboID, the same order that BindResultActivity
     * follows. Any failure in the exchange or in setUserWeiboInfo is thrown to the caller's catch.
     */
    protected void saveAccessToken(Uri uri) throws Exception
    {
						
		RequestToken token = OAuthConstant.getInstance().getRequestToken();
		
		AccessToken accessToken = token.getAccessToken(uri.getQueryParameter("oauth_verifier"));
		
		OAuthConstant.getInstance().setAccessToken(accessToken);
		
		long weiboId = accessToken.getUserId();
		
		OAuthConstant.getInstance().setWeiboID(weiboId);
		
		String	szToken = OAuthConstant.getInstance().getToken();
		
		String	szTokenSec = OAuthConstant.getInstance().getTokenSecret();
		
		//辅助保存AccessToken -- 保存用户微博Token，TokenSec
		RenMaiApplicataion.saveBindingItem(szToken, szTokenSec);
	
		//这里还应该显示Loading Dialog来提示正在存入信息
		
		// Called on a worker thread, so the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RenMaiApplicataion.showProgressDialog(RenMaiOAthActivity.this, R.string.saving, getString(R.string.saving_weibo));
			}
		});
		
		//获取微博的用户名称和用户ID(保存至网络Server, 同时保存在本地)
		WeiboManager.getWeiboManager().setUserWeiboInfo();

    }
    
    
 
}
