/*
 * Shows a paged list of contacts returned by one of four lookups picked by the "tag" intent extra:
 * keyword search (0), second-degree contacts (1), refresh (2) and weibo friends (3). initialData
 * starts the chosen request on a background thread, and results come back through listener and
 * mRspListener, which are registered with the UserSearchManager under mRequsetID in onCreate and
 * removed in onDestroy. Callbacks post their view changes through mHandler. Footer taps fetch the
 * next page only for tags 0 and 1, and a request that returns 0 or throws puts a failure note in
 * the loading header.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.bindweibo.WeiboManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.AbstractAdapter;
import com.seldera.renmai.view.ContactListAdapter;

import java.util.List;

public class RenmaiSearchRslActivity extends ParentActivity {
	/**
	 * Page size sent with each keyword and second-degree request.
	 */
	static final int COUNT = 15;

	String mContent;

	String mTypeString;

	int mTag;

	TextView mTitleView;

	ImageButton mLeftButton;

	Button mSendCardButton;

	RenMaiDataEngine mDataEngine;

	ListView mListView;

	ContactListAdapter mAdapter;

	UserSearchManager manager;

	int currentPage = 1;

	Handler mHandler = new Handler();

	/**
	 * Key for both listener registrations and passed with every request, so results for this
	 * activity instance reach its own listeners.
	 */
	int mRequsetID;
	/**
	 * Holds the "phone" extra; when it is "1", opened contacts get type "scan_rsl".
	 */
	String ispbfriend;
	RenMaiDataOperator.SearchDataListener listener = new RenMaiDataOperator.SearchDataListener() {

		// Total and page number are set on the calling thread; only the header update is posted.
		public void notifyTotalCount(final int count) {
			mAdapter.setTotalCount(count);
			mAdapter.setCurPage(mAdapter.getPageSeq() + 1);
			mHandler.post(new Runnable() {
				public void run() {
					mAdapter.showHeaderNote(true);
					// Tags 2 and 3 set no message, so the header text becomes empty for them.
					String info = "";
					if (mTag == 0) {
						// With no results, the loading header stays visible showing the "no key"
						// message and the send-card button appears.
						if (count == 0) {
							mSendCardButton.setVisibility(View.VISIBLE);
							info = getString(R.string.search_rsl_nokey);
						} else {
							info = getString(R.string.searchrsl_start_string)
									+ count
									+ getString(R.string.searchrsl_end_string);
							mAdapter.showLoadingHeader(false);
						}
					} else if (mTag == 1) {
						if (count == 0) {
							mSendCardButton.setVisibility(View.VISIBLE);
							info = getString(R.string.search_rsl_nosec);
						} else {
							info = getString(R.string.secondrsl_start_string)
									+ count
									+ getString(R.string.secondrsl_end_string);
							mAdapter.showLoadingHeader(false);
						}

					} else if (mTag == 3) {
						mAdapter.showLoadingHeader(false);
					}

					mAdapter.setLoadingHeaderText(
							info,
							getResources()
									.getColor(R.color.color_white));
				}
			});
		}

		public void notifySearchRslAdd(final List<UserInfo> infos) {
			// Saves the scroll position before new rows are added, so it can be restored after the
			// adapter is set again below.
			mAdapter.saveLastPostion();
			mHandler.post(new Runnable() {
				public void run() {
					mAdapter.showLoadingFooter(false);
					mAdapter.addContactInfos(infos);
					mAdapter.showFooter();
					// Setting the adapter again resets the list scroll, which is why the saved
					// first position is restored for pages after the first.
					mListView.setAdapter(mAdapter);
					if (mAdapter.getPageSeq() >= 1) {
						int pos = mAdapter.getOldFirstPos();
						mAdapter.scrollToPosititon(pos);
					}
					// Refresh results move the overlay to the bottom centre and offer the
					// send-card button.
					if(mTag == 2)
					{
						View viewoverlayer = findViewById(R.id.overlay_view);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.BOTTOM|Gravity.CENTER;
						viewoverlayer.setLayoutParams(params);
						mSendCardButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		public void notifySearchRslsAdd(List<UserInfoExtend> infos) {
		}

	};

	RenMaiDataOperator.ResponseListener mRspListener = new RenMaiDataOperator.ResponseListener() {

		// Marks the user with this uid in the adapter, on the handler's thread.
		public void notifyResopnse(final long uid) {
			mHandler.post(new Runnable() {
				public void run() {
					mAdapter.setReqFlag(uid);
				}

			});

		}

	};

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A position equal to the adapter count lies past the last contact, so the click goes
			// to the adapter's own handler; any other position opens that user in
			// IndirectFriendActivity.
			if (position == mAdapter.getCount()) {
				mAdapter.onItemClick(parent, view, position, id);
			} else {
				UserInfo info = (UserInfo) mAdapter.getItem(position);
				Intent intent = new Intent(RenmaiSearchRslActivity.this,
						IndirectFriendActivity.class);
				intent.putExtra("userinfo", info);
				if("1".equals(ispbfriend))
				{
					intent.putExtra("type", "scan_rsl");
				}
				startActivity(intent);
			}

		}
	};

	AbstractAdapter.OnClickFooter clickFooter = new AbstractAdapter.OnClickFooter() {
		public void onClickCallBack() {
			mAdapter.showLoadingText(true);
			// Next page is one past the adapter's page sequence; tags 2 and 3 send nothing, and
			// the loading text stays shown.
			int next = mAdapter.getPageSeq() + 1;
			if (mTag == 0) {
				searchFriends(next, mTypeString, mContent);
			} else if (mTag == 1) {
				checkSecondRenmai(next);
			}
		}
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remai_search_rsl);
		mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
		manager = mDataEngine.getUserSearchManager();
		
		// The hash code serves as the request id, so two open instances register under different
		// keys.
		mRequsetID = this.hashCode();

		// Listeners are registered before initialData sends the first request, so its callbacks
		// are not missed.
		manager.addSearchListener(listener, mRequsetID);
		manager.addResponseListener(mRspListener, mRequsetID);
		// initialView must run first, because initialData writes to mTitleView and the callbacks
		// use mAdapter.
		initialView();
		initialData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			manager.removeSearchListener(mRequsetID);
			manager.removeRspListener(mRequsetID);
		}
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mLeftButton == v) {
				finish();
			} else if (mSendCardButton == v) {
				showSendCard();
			}
		}
	};

	private void initialData() {
		Intent intent = this.getIntent();
		// A missing tag defaults to 0; a tag outside 0 to 3 sets no title and sends no request.
		mTag = intent.getIntExtra("tag", 0);
	    ispbfriend = intent.getStringExtra("phone");
		if (mTag == 0) {
			mTitleView.setText(R.string.search_rsl_title);
			mTypeString = intent.getStringExtra("type");
			mContent = intent.getStringExtra("content");
			searchFriends(1, mTypeString, mContent);
		} else if (mTag == 1) {
			mTitleView.setText(R.string.check_second);
			checkSecondRenmai(1);
		}  else if (mTag == 2) {
			mTitleView.setText(R.string.check_fresh);
			checkRefresh();
		} else if (mTag == 3) {
			mTitleView.setText(R.string.search_weibo);
			searchWeibo();
		}
	}

	private void searchWeibo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A result of 0, or an exception (which leaves ret at 0), is reported as a
				// failure.
				WeiboManager manager = WeiboManager
						.getWeiboManager();
				int ret = 0;
				try {
					ret = manager.checkWeiboFriends(mRequsetID);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if (ret == 0)
					notifySearchFail();
			}

		}).start();

	}

	/**
	 * 100 is passed as the refresh size. The loading header is hidden once the request call
	 * returns; when it failed or threw, the header shows the failure instead.
	 */
	private void checkRefresh() {
		new Thread(new Runnable() {
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendGetRefresh(100, mRequsetID);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if (ret == 0) {
					notifySearchFail();
					return;
				}
				mHandler.post(new Runnable() {
					public void run() {
						mAdapter.showLoadingHeader(false);
					}
				});
			}
		}).start();
	}

	private void initialView() {

		View title = findViewById(R.id.search_title);
		mTitleView = (TextView) title.findViewById(R.id.title_text_id);
		title.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
		mLeftButton = (ImageButton) title.findViewById(R.id.title_left_btn);
		mLeftButton.setImageResource(R.drawable.ic_back);
		mLeftButton.setOnClickListener(onClick);

		// Hidden at first; shown when a search finds nothing, when a request fails on an empty
		// list, or after refresh results arrive.
		mSendCardButton = (Button) findViewById(R.id.send_card);
		mSendCardButton.setVisibility(View.GONE);
		mSendCardButton.setOnClickListener(onClick);

		mListView = (ListView) findViewById(R.id.search_renmai_list);
		mAdapter = new ContactListAdapter(this, mListView);
		mAdapter.setLoadingHeader(R.id.loading_header);
		mAdapter.setLoadingHeaderBk(R.drawable.note_orange_bk);
		mAdapter.setLoadingHeaderText(
				getString(R.string.searching_user),
				getResources().getColor(R.color.color_white));

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClick);

		// Shows "searching" until a callback or notifySearchFail replaces the text.
		mAdapter.showLoadingHeader(true);
		mAdapter.setClickFooter(clickFooter);
	}

	/**
	 * The send-card button appears only if no contacts are listed, so a failed later page keeps
	 * the earlier results without it. The header then shows the failure in dark gray.
	 */
	void notifySearchFail() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mAdapter.getCount() == 0) {
					mSendCardButton.setVisibility(View.VISIBLE);
				}
				mAdapter.showHeaderNote(true);
				mAdapter.setLoadingHeaderText(getString(R.string.request_fail),
						getResources().getColor(R.color.color_darkgray));
			}
		});
	}

	/**
	 * Type and content are stored so a footer tap fetches the next page of the same query.
	 */
	public void searchFriends(final int page, final String type, final String content) {
		mTypeString = type;
		mContent = content;
		new Thread(new Runnable() {
			public void run() {
				int ret = 0;
				try {
					// A return of 0 means the request was not sent; an exception also leaves ret
					// at 0, and both paths call notifySearchFail.
					ret = mDataEngine.sendSearchUser(type, content, page,
							COUNT, mRequsetID);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if (ret == 0)
					notifySearchFail();
			}
		}).start();
	}

	/**
	 * Same send-and-check pattern as searchFriends, with no query terms.
	 */
	public void checkSecondRenmai(final int page) {
		new Thread(new Runnable() {
			public void run() {
				int ret = 0;
				try {
					ret = mDataEngine.sendCheckSecondRenmai(page,
							COUNT, mRequsetID);
				} catch (Exception e) {
					UmsLog.error(e);
				}
				if (ret == 0)
					notifySearchFail();
			}
		}).start();
	}

	/**
	 * Opens SendCardActivity; reached only through the send-card button.
	 */
	protected void showSendCard() {

		Intent intent = new Intent(this, SendCardActivity.class);
		startActivity(intent);

	}

}
