/*
 * Fills a business-card layout from a UserInfo and lets the host screen configure its buttons,
 * option views and visibility. Each constructor looks up every child view of the given container
 * through initialUI, so setters can be called right away. setCardData must run before
 * setMobileAlreadyVerify or setUserAvatar, since both read the stored card. The showAll flag is
 * true when built from an Activity and false from an AbstractView; it controls whether optional
 * contact rows are filled and shown. Avatars are read from a local file or requested from
 * RenmaiAvatarManager, and late results are applied through a Handler.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenmaiAvatarManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.Function_Utility;

public class ShowCardView {

	/**
	 * Built from an Activity, the card fills and shows every non-empty optional row by default.
	 */
	public ShowCardView(Activity parentView, int resid) {

		mContentView = parentView.findViewById(resid);
		showAll = true;
		initialUI();
	}

	/**
	 * Built from an AbstractView, showAll starts false, so setCardData hides empty rows but leaves
	 * non-empty ones as the layout had them.
	 */
	public ShowCardView(AbstractView parentView, int resid) {

		mContentView = parentView.findViewById(resid);
		showAll = false;
		initialUI();
	}

	public void showCommonFriendView(boolean bshow) {
		mCommonFriendView.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	public void showEditFriendView(boolean bshow) {
		mEditFriendView.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	public void setButton1Enable(boolean benable) {
		mButton1.setEnabled(benable);
	}

	public void setButton1Text(String text) {
		mButton1.setText(text);
	}

	public void setButton1ClickListener(View.OnClickListener listener) {
		mButton1.setOnClickListener(listener);
	}

	public void setButton2Text(String text) {
		mButton2.setText(text);
	}

	public void setButton2ClickListener(View.OnClickListener listener) {
		mButton2.setOnClickListener(listener);
	}

	public void setButton1BackGround(int resid) {
		mButton1.setBackgroundResource(resid);
	}

	public void setButton2BackGround(int resid) {
		mButton2.setBackgroundResource(resid);
	}

	public void showButton2(boolean bshow) {
		mButton2.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	public void showButton1(boolean bshow) {
		mButton1.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	/**
	 * The hint button and its mask button appear and disappear together.
	 */
	public void showSendHint(boolean bshow) {
		mSendHintButton.setVisibility(bshow ? View.VISIBLE : View.GONE);
		mSendMaskButton.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	/**
	 * The private tag and the mobile row are shown inversely: a private card hides the mobile
	 * number.
	 */
	public void showPrivateTag(boolean bshow) {
		mPrivateTag.setVisibility(bshow ? View.VISIBLE : View.GONE);
		mRowMobile.setVisibility(bshow ? View.GONE : View.VISIBLE);
	}

	/**
	 * The new flag affects the optional rows only on the next setCardData call; signature and
	 * address are toggled here directly.
	 */
	public void showAll(boolean bshow) {
		showAll = bshow;
		mSingature.setVisibility(bshow ? View.VISIBLE : View.GONE);
		mCardAddress.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Every view field is assigned here, so this must run before any other method; mOptionView is
	 * found before showFriendOptions uses it. Initial state: options hidden, send hint and mask
	 * hidden, button 1 shown, button 2 hidden, default avatar shown.
	 */
	public void initialUI() {
		// option views

		mOptionView = mContentView.findViewById(R.id.card_options);
		mOption1 = mOptionView.findViewById(R.id.option_1);
		mOption2 = mOptionView.findViewById(R.id.option_2);
		mOption3 = mOptionView.findViewById(R.id.option_3);
		mOption4 = mOptionView.findViewById(R.id.option_4);

		showFriendOptions(false);

		mEditFriendView = mContentView.findViewById(R.id.contact_part_info);
		mCommonFriendView = mContentView.findViewById(R.id.common_friends);

		// avatar views
		mSendHintButton = (Button) mContentView.findViewById(R.id.send_hint);
		mSendHintButton.setVisibility(View.GONE);

		mSendMaskButton = (Button) mContentView.findViewById(R.id.send_mask);
		mSendMaskButton.setVisibility(View.GONE);

		mButton1 = (Button) mContentView.findViewById(R.id.card_button_1);
		mButton1.setVisibility(View.VISIBLE);

		mButton2 = (Button) mContentView.findViewById(R.id.card_button_2);
		mButton2.setVisibility(View.GONE);

		mPrivateTag = (ImageView) mContentView.findViewById(R.id.flag_private);

		mAvatarBtn = (ImageView) mContentView.findViewById(R.id.card_avatar);
		Bitmap umaiSys = Function_Utility.getUmaiSys(R.drawable.default_avatar);
		mAvatarBtn.setImageBitmap(umaiSys);

		// user infos
		mRenmaiCount = (Button) mContentView.findViewById(R.id.friend_count);
		mCardName = (TextView) mContentView.findViewById(R.id.card_name);
		mCardMoblie = (TextView) mContentView.findViewById(R.id.card_mobile);
		mCardName.setEnabled(false);
		mCardMoblie.setEnabled(false);

		mCardCompany = (TextView) mContentView.findViewById(R.id.card_company);
		mCardPosition = (TextView) mContentView.findViewById(R.id.card_postion);
		mCardBusiness = (TextView) mContentView.findViewById(R.id.card_business);

		mCardAddress = (TextView) mContentView.findViewById(R.id.card_address);

		mCardFixline = (TextView) mContentView.findViewById(R.id.card_fixline);
		mCardEmail = (TextView) mContentView.findViewById(R.id.card_email);
		mCardFax = (TextView) mContentView.findViewById(R.id.card_fax);
		mCardQQ = (TextView) mContentView.findViewById(R.id.card_qq);
		mCardMsn = (TextView) mContentView.findViewById(R.id.card_msn);
		mCardWeibo = (TextView) mContentView.findViewById(R.id.card_weibo);
		mCardWeb = (TextView) mContentView.findViewById(R.id.card_web);
		mCardTag = (TextView) mContentView.findViewById(R.id.card_tag);

		// row views
		mRowMobile = mContentView.findViewById(R.id.row_mobile);
		mRowFixline = mContentView.findViewById(R.id.row_fixline);
		mRowEmail = mContentView.findViewById(R.id.row_email);
		mRowFax = mContentView.findViewById(R.id.row_fax);
		mRowQQ = mContentView.findViewById(R.id.row_qq);
		mRowMsn = mContentView.findViewById(R.id.row_msn);
		mRowWeibo = mContentView.findViewById(R.id.row_weibo);
		mRowWeb = mContentView.findViewById(R.id.row_web);
		mRowTag = mContentView.findViewById(R.id.row_tag);

		mFixLineTitle = mContentView.findViewById(R.id.fixline_title);
		mQQTitle = mContentView.findViewById(R.id.qq_title);

		// Both fields refer to the same signature view: mCardSignature receives text in
		// setCardData, and mSingature is toggled by showAll.
		mCardSignature = (TextView) mContentView.findViewById(R.id.card_signature);
		mSingature = (TextView) mContentView.findViewById(R.id.card_signature);
	}

	public String getString(int resid) {
		return RenMaiApplicataion.getInstance().getString(resid);
	}

	public Resources getResources() {
		return RenMaiApplicataion.getInstance().getResources();
	}

	/**
	 * Colors the first start.length() characters of all blue; for start "Tel:" and all "Tel: 123",
	 * characters 0 to 3 are blue. start must not be longer than all, or setSpan throws.
	 */
	public SpannableString getSpannableString(String start, String all) {
		SpannableString sp = new SpannableString(all);
		int color = getResources().getColor(R.color.color_blue);
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		sp.setSpan(span, 0, start.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sp;
	}

	/**
	 * Appends the verified suffix to the mobile number when isMobileAvailabe holds; mCardInfo must
	 * already be set by setCardData.
	 */
	public void setMobileAlreadyVerify() {
		if (mCardInfo.isMobileAvailabe()) {
			mCardMoblie.setText(mCardInfo.u_mobile + getString(R.string.already_verify));
		}
	}

	/**
	 * Builds "name  position". For example, name "Li" and position "CEO" give "Li  CEO" of length
	 * 7, with characters 0 to 1 at 22 dip bold black and 2 to 6 at 15 dip normal black. Nothing
	 * changes when u_name is null.
	 */
	void setNameRow() {
		if (mCardInfo.u_name != null) {
			String all = mCardInfo.u_name + "  " + mCardInfo.u_position;
			SpannableString sp = new SpannableString(all);

			int startTitle1 = 0;
			int endTitle1 = all.length();
			sp.setSpan(new AbsoluteSizeSpan(22, true), startTitle1,
					startTitle1 + mCardInfo.u_name.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.BOLD), startTitle1, startTitle1
					+ mCardInfo.u_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(Color.BLACK), startTitle1,
					startTitle1 + mCardInfo.u_name.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			sp.setSpan(new AbsoluteSizeSpan(15, true), startTitle1
					+ mCardInfo.u_name.length(), endTitle1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new StyleSpan(Typeface.NORMAL), startTitle1
					+ mCardInfo.u_name.length(), endTitle1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(Color.BLACK), startTitle1
					+ mCardInfo.u_name.length(), endTitle1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			mCardName.setText(sp);
		}
	}

	public void setCardData(UserInfo info, boolean bavatarChange) {

		// The card is stored first because setNameRow and setUserAvatar read mCardInfo.
		mCardInfo = info;
		// The user id is turned into a string before Function_Utility.isUserSelf compares it.
		mbUserSelf = Function_Utility.isUserSelf("" + info.getUserid());
		// Only u_notreg equal to "0" shows the friend count; any other value, including null,
		// shows the not-registered text.
		if ("0".equals(mCardInfo.u_notreg)) {
			mRenmaiCount.setText(getString(R.string.friend_count) + mCardInfo.friend_count);
		} else {
			mRenmaiCount.setText(R.string.not_reg_usr);
		}
		setNameRow();
		mCardCompany.setText(mCardInfo.u_company);

		mCardAddress.setText(mCardInfo.u_address);
		mCardMoblie.setText(mCardInfo.u_mobile);
		mCardSignature.setText(mCardInfo.u_signature);

		// Pattern for each optional row: an empty value hides the row. A present value is filled
		// and shown only when showAll is set; otherwise the row keeps its previous visibility and
		// text.
		if (mCardInfo.u_email == null || mCardInfo.u_email.length() == 0) {
			mRowEmail.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowEmail.setVisibility(View.VISIBLE);
				mCardEmail.setText(mCardInfo.u_email);
			}
		}

		// Fax and fixed line share a row group: showing the fax also makes mRowFixline visible.
		if (!mCardInfo.isFaxAvailable()) {
			mRowFax.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowFixline.setVisibility(View.VISIBLE);
				mRowFax.setVisibility(View.VISIBLE);

				mCardFax.setText(mCardInfo.u_fax);
			}
		}

		// mRowFixline is hidden only when neither number exists. For example, a fax with no fixed
		// line and showAll set gives a visible row, with the fixed-line title and value hidden and
		// the fax shown.
		if (!mCardInfo.isFaxAvailable() && !mCardInfo.isFixLineAvailable()) {
			mRowFixline.setVisibility(View.GONE);
		} else {
			if (showAll) {
				if (mCardInfo.isFixLineAvailable()) {
					mRowFixline.setVisibility(View.VISIBLE);
					mFixLineTitle.setVisibility(View.VISIBLE);
					mCardFixline.setVisibility(View.VISIBLE);
					mCardFixline.setText(mCardInfo.u_fixline);
				} else {
					mFixLineTitle.setVisibility(View.GONE);
					mCardFixline.setVisibility(View.GONE);
				}
			}
		}

		// MSN pairs with the QQ row in the same way fax pairs with the fixed line.
		if (!mCardInfo.isMsnAvailable()) {
			mRowMsn.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowQQ.setVisibility(View.VISIBLE);
				mRowMsn.setVisibility(View.VISIBLE);

				mCardMsn.setText(mCardInfo.u_msn);
			}
		}

		// The QQ row is hidden only when neither QQ nor MSN is available; with MSN only, the QQ
		// title and value are hidden inside a visible row.
		if (!mCardInfo.isMsnAvailable() && !mCardInfo.isQQAvailable()) {
			mRowQQ.setVisibility(View.GONE);
		} else {
			if (showAll) {
				if (mCardInfo.isQQAvailable()) {
					mRowQQ.setVisibility(View.VISIBLE);
					mQQTitle.setVisibility(View.VISIBLE);
					mCardQQ.setVisibility(View.VISIBLE);
					mCardQQ.setText(mCardInfo.u_qq);
				} else {
					mQQTitle.setVisibility(View.GONE);
					mCardQQ.setVisibility(View.GONE);
				}
			}
		}

		if (mCardInfo.u_weibo == null || mCardInfo.u_weibo.length() == 0) {
			mRowWeibo.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowWeibo.setVisibility(View.VISIBLE);
				mCardWeibo.setText(mCardInfo.u_weibo);
			}
		}

		if (mCardInfo.u_web == null || mCardInfo.u_web.length() == 0) {
			mRowWeb.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowWeb.setVisibility(View.VISIBLE);
				mCardWeb.setText(mCardInfo.u_web);
			}
		}

		// Business is a single text view rather than a row, so its own visibility is toggled.
		if (mCardInfo.u_business == null || mCardInfo.u_business.length() == 0) {
			mCardBusiness.setVisibility(View.GONE);
		} else {
			if (showAll) {

				mCardBusiness.setVisibility(View.VISIBLE);
				mCardBusiness.setText(mCardInfo.u_business);
			}
		}

		if (mCardInfo.u_tag == null || mCardInfo.u_tag.length() == 0) {
			mRowTag.setVisibility(View.GONE);
		} else {
			if (showAll) {
				mRowTag.setVisibility(View.VISIBLE);
				mCardTag.setText(mCardInfo.u_tag);
			}
		}

		// After an avatar change, the picture is read from a local file named by user id and the
		// application's avatar timestamp, then rounded. For example, id 42 and ts 1000 give
		// getUserAvatar("42_1000"). A missing or unreadable file leaves the current image.
		// Otherwise RenmaiAvatarManager supplies the avatar.
		if (bavatarChange) {
			long ts = RenMaiApplicataion.getAvatarTs();
			String avatarpath = Function_Utility.getUserAvatar(mCardInfo.getUserid() + "_"
					+ ts);
			if (Function_Utility.isFileExists(avatarpath)) {
				Bitmap photo = Function_Utility.ReadBitmapFrom1(avatarpath);
				if (photo != null) {
					photo = Function_Utility.getRoundedCornerBitmap(photo);
					mAvatarBtn.setImageBitmap(photo);
				}
			}
		} else {
			setUserAvatar();
		}
	}

	/**
	 * The manager may return a bitmap at once and may also call the listener later. The listener's
	 * bitmap is posted to myHandler, so the view changes on the handler's thread. A null card does
	 * nothing.
	 */
	void setUserAvatar() {
		RenmaiAvatarManager mgr = RenmaiAvatarManager.getAvatarManager();
		if (mCardInfo != null) {
			Bitmap bitmap = mgr.getUserAvatar(mCardInfo,
					new RenmaiAvatarManager.AvatarDownloadListener() {

						@Override
						public void onAvatarDownLoad(final Bitmap bmp) {

							myHandler.post(new Runnable() {

								@Override
								public void run() {
									if (bmp != null) {
										mAvatarBtn.setImageBitmap(bmp);
									}
								}
							});
						}
					});
			if (bitmap != null) {
				mAvatarBtn.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Decodes the file on the calling thread, posts the image to myHandler, and returns whether
	 * decoding produced a bitmap.
	 */
	boolean showAvatar(final String avatarpath) {
		final Bitmap photo = Function_Utility.ReadBitmapFrom1(avatarpath);
		if (photo != null) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					mAvatarBtn.setImageBitmap(photo);
				}
			});
			return true;
		}
		return false;
	}

	public void showFriendOptions(boolean bshow) {
		mOptionView.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	/**
	 * One listener receives clicks from all four option views.
	 */
	public void setOptionsClickListener(View.OnClickListener listener) {
		mOption1.setOnClickListener(listener);
		mOption2.setOnClickListener(listener);
		mOption3.setOnClickListener(listener);
		mOption4.setOnClickListener(listener);
	}

	/**
	 * Set by the constructors and showAll(boolean); read by setCardData to decide whether optional
	 * rows are filled.
	 */
	boolean showAll;
	// options views

	View mOptionView;
	View mOption1;
	View mOption2;
	View mOption3;
	View mOption4;
	View mEditFriendView;
	View mCommonFriendView;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this object.
	 */
	Handler myHandler = new Handler();
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();

	// Avatar views
	ImageView mAvatarBtn;
	ImageView mPrivateTag;
	TextView mSingature;
	Button mSendHintButton;
	Button mSendMaskButton;
	Button mButton1;
	Button mButton2;

	// row views
	View mRowMobile;
	View mRowFixline;
	View mRowEmail;
	View mRowFax;
	View mRowQQ;
	View mRowMsn;
	View mRowWeibo;
	View mRowWeb;
	View mRowTag;

	// usr info views
	Button mRenmaiCount;
	TextView mCardName;
	TextView mCardCompany;
	TextView mCardPosition;
	TextView mCardBusiness;

	TextView mCardAddress;

	TextView mCardFixline;
	TextView mCardEmail;
	TextView mCardFax;
	TextView mCardQQ;
	TextView mCardMsn;
	TextView mCardWeibo;
	TextView mCardWeb;
	TextView mCardTag;
	TextView mCardMoblie;
	TextView mCardSignature;

	TextView mMsnHint;
	TextView mEmailHint;
	TextView mFaxHint;
	TextView mWebHint;
	TextView mTagHint;
	View mFixLineTitle;
	View mQQTitle;

	View mContentView;

	/**
	 * Card currently shown; null until setCardData runs.
	 */
	UserInfo mCardInfo;
	/**
	 * True when the card belongs to the current user, as decided in setCardData.
	 */
	boolean mbUserSelf;
}
