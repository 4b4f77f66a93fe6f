/*
 * Shows the result of a Weibo OAuth binding when the authorization callback reopens this screen
 * with a verifier in its intent data. onResume trades the request token and the verifier for an
 * access token, then records the user id and token in OAuthConstant. It then saves the token pair
 * and has WeiboManager fetch and save the screen name. On any failure it clears the saved
 * authorization and changes the label from success to failure text.
 */
package com.seldera.renmai.bindweibo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldera.renmai.ParentActivity;
import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.UmsLog;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class BindResultActivity extends ParentActivity {

	Button		mFinishBtn;
	
	TextView	mTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.binding);
		
		mFinishBtn = (Button) findViewById(R.id.bind_ok);
		
		mTextView = (TextView) findViewById(R.id.bind_rsl);
		
		// The label starts with the success text, and onResume replaces it only when the exchange
		// throws.
		mTextView.setText(R.string.binding_success);
		
		mFinishBtn.setOnClickListener(Listener);
		
	}
	
	private View.OnClickListener Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(v == mFinishBtn) {
				BindResultActivity.this.finish();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = this.getIntent();
		
		if(intent != null) {
			
			Uri uri = intent.getData();
			
			if(uri != null) {
			
				// The verifier is spent once exchanged, so a later resume leaves the binding alone.
				intent.setData(null);
				
				try {
				
					RequestToken token = OAuthConstant.getInstance().getRequestToken();
					// After a restart of the app the token pair that bindweibo saved stands in.
					if(token == null){
						token = new RequestToken(RenMaiApplicataion.getRequestToken(),
								RenMaiApplicataion.getRequestTokenSec());
					}
					// The verifier comes from the callback URL's oauth_verifier query parameter;
					// if the exchange throws, the catch below handles it.
					AccessToken accessToken = token.getAccessToken(uri.getQueryParameter("oauth_verifier"));
					
					long weiboId = accessToken.getUserId();
					
					OAuthConstant.getInstance().setWeiboID(weiboId);
					
					OAuthConstant.getInstance().setAccessToken(accessToken);
					
					// This reads the pair back from OAuthConstant, so it has to come after
					// setAccessToken.
					saveAccessToken();
					
					//这里还应该显示Loading Dialog来提示正在存入信息
					RenMaiApplicataion.showProgressDialog(BindResultActivity.this, R.string.saving, getString(R.string.saving_weibo));
					
					//获取微博的用户名称和用户ID(保存至网络Server, 同时保存在本地)
					WeiboManager.getWeiboManager().setUserWeiboInfo();
				} catch (Exception e) {
					UmsLog.error(e);
					//如果抛出异常，则重设一下微博的关联ID
					WeiboManager.getWeiboManager().resetAuthString();
					// The dialog may already be up if setUserWeiboInfo threw after it was shown,
					// so it is closed here.
					RenMaiApplicataion.dismissProgresDialog();
					mTextView.setText(R.string.bind_weibo_fail);
				}
			}
		}
	}
	
	private void saveAccessToken()
	{
		String	token = OAuthConstant.getInstance().getToken();
		String	tokensec = OAuthConstant.getInstance().getTokenSecret();
		
		RenMaiApplicataion.saveBindingItem(token, tokensec);
	}
}
