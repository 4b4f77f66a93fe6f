/*
 * Drives a contact-card editing screen inside an Activity's layout. It binds a title bar, an
 * avatar image and fifteen EditRow fields, opens a dialog or a picker activity when a row or the
 * avatar is tapped, and writes the chosen values back into the rows. The hosting Activity must
 * forward its onActivityResult calls here, because image picking, cropping, camera capture and
 * business selection all return through that method under this class's request codes. A new avatar
 * is scaled and written to a file named from the user id and a temporary timestamp, and
 * mbAvatarChanged records that it must be uploaded. saveCardInfo, saveTempCard and preRegister
 * read the rows and validate them, then save locally or send to the server; the two network paths
 * run on a background thread that finishes the Activity.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.RenMaiBusinessActivity;
import com.seldera.renmai.RenmaiEditCard;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.UseCameraActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

public class EditCardView implements View.OnClickListener {

    /**
     * Request code for the chooser started by selectImage; its result carries a content Uri that
     * is handed on to cropImage.
     */
    private final static int CODE_REQUEST_IMG_ORI = 100;
    /**
     * Request code for the crop activity; its result bundle holds the cropped bitmap under "data".
     */
    private final static int CODE_REQUEST_IMG_EDIT = 101;
    /**
     * Request code for RenMaiBusinessActivity; the returned B_VALUE string becomes the business
     * row's text.
     */
    private final static int CODE_GET_VALUE = 102;

    ImageButton mLeftButton, mRightButton;

    View mPublicView, mPrivateView, mContentView;
    TextView mTitleText, mEditAvatarText, mEditInfoTextView;

    ImageView mAvatarButton;
    /**
     * Every field row is added here, and onClick routes a tap on any member of this set to
     * popEditView.
     */
    Set<EditRow> mCardRows = new HashSet<EditRow>();
    EditRow mNameButton;
    EditRow mMobileButton, mTagButton, mMsnButton, mEmailButton, mFaxButton,
            mQQButton, mFixlineButton, mAddressButton, mPositionButton,
            mBusiButton, mWeiboButton, mWebButton, mCompanyButton,
            mSignatureButton;
    /**
     * Snapshot of the stored user taken in initialView; saveCardInfo later copies its avatar link
     * and friend_count into the outgoing record.
     */
    UserInfo mUserInfo;

    /**
     * Shared engine that performs the avatar uploads, card updates, pre-registration and friend
     * fetches below.
     */
    RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();

    /**
     * Set from saveAvatarImage's result after a new photo is stored. The save paths upload the
     * file named by the temporary avatar timestamp only while this is true.
     */
    boolean mbAvatarChanged = false;
    
    /**
     * When true, tapping the mobile row shows a toast instead of opening an editor, so the number
     * cannot be changed from this screen.
     */
    public boolean bEditMode = false;
    /**
     * Selects the alternate hints for the signature, tag and mobile rows in popEditView.
     */
    private Boolean isPreReg = false;

    public void setEditMode(boolean bedit)
    {
        bEditMode = bedit;
    }
    
    /**
     * The context and content view are set first because findViewById, used throughout
     * initialView, searches inside mContentView.
     */
    public EditCardView(Activity context, int resid)
    {
        mContext = context;
        mContentView = context.findViewById(resid);
        initialView();
    }

    /**
     * fromOP must be non-null. Only "pre_register" initialises anything; any other value leaves
     * every view field unset.
     */
    public EditCardView(Activity context, int resid ,String fromOP)
    {
    	if(fromOP.equals("pre_register")) {
    		isPreReg = true;
            mContext = context;
            mContentView = context.findViewById(resid);
            initialFor_PRE_REG();
    	}
    }
    
    UserDataManager mDataManager;
    Activity mContext;

    /**
     * Fills each row from the stored user info, registers this object as the click listener on the
     * avatar and every row, then loads the avatar picture.
     */
    void initialView()
    {
        mUserInfo = RenMaiApplicataion.getUserInfo();
        View titleView = findViewById(R.id.edit_title);
        mTitleText = (TextView) titleView.findViewById(R.id.title_text_id);
        mTitleText.setText(R.string.edit_card);

        mLeftButton = (ImageButton) titleView
                .findViewById(R.id.title_left_btn);
        mRightButton = (ImageButton) titleView
                .findViewById(R.id.title_right_btn);
        mLeftButton.setImageResource(R.drawable.ic_back);
        mRightButton.setImageResource(R.drawable.ic_confirm);

        mAvatarButton = (ImageView) findViewById(R.id.card_avatar);
        mAvatarButton.setOnClickListener(this);

        mPublicView = findViewById(R.id.card_public);
        mPrivateView = findViewById(R.id.card_private);

        mNameButton = (EditRow) findViewById(R.id.card_name);
        mNameButton.setText(mUserInfo.u_name);
        mCardRows.add(mNameButton);

        mPositionButton = (EditRow) findViewById(R.id.card_position);
        mPositionButton.setText(mUserInfo.u_position);
        mCardRows.add(mPositionButton);

        mCompanyButton = (EditRow) findViewById(R.id.card_company);
        mCompanyButton.setText(mUserInfo.u_company);
        mCardRows.add(mCompanyButton);

        mAddressButton = (EditRow) findViewById(R.id.card_address);
        mAddressButton.setText(mUserInfo.u_address);
        mCardRows.add(mAddressButton);

        mWeiboButton = (EditRow) findViewById(R.id.card_weibo);
        mWeiboButton.setText(mUserInfo.u_weibo);
        mCardRows.add(mWeiboButton);

        mSignatureButton = (EditRow) findViewById(R.id.card_signature);
        mSignatureButton.setText(mUserInfo.u_signature);
        mCardRows.add(mSignatureButton);

        mWebButton = (EditRow) findViewById(R.id.card_web);
        mWebButton.setText(mUserInfo.u_web);
        mCardRows.add(mWebButton);

        mTagButton = (EditRow) findViewById(R.id.card_tag);
        mTagButton.setText(mUserInfo.u_tag);
        mCardRows.add(mTagButton);

        mBusiButton = (EditRow) findViewById(R.id.card_business);
        mBusiButton.setText(mUserInfo.u_business);
        mCardRows.add(mBusiButton);

        mMobileButton = (EditRow) findViewById(R.id.card_mobile);
        mMobileButton.setText(mUserInfo.u_mobile);
        mCardRows.add(mMobileButton);

        mEmailButton = (EditRow) findViewById(R.id.card_email);
        mEmailButton.setText(mUserInfo.u_email);
        mCardRows.add(mEmailButton);

        mFixlineButton = (EditRow) findViewById(R.id.card_fixline);
        mFixlineButton.setText(mUserInfo.u_fixline);
        mCardRows.add(mFixlineButton);

        mFaxButton = (EditRow) findViewById(R.id.card_fax);
        mFaxButton.setText(mUserInfo.u_fax);
        mCardRows.add(mFaxButton);

        mQQButton = (EditRow) findViewById(R.id.card_qq);
        mQQButton.setText(mUserInfo.u_qq);
        mCardRows.add(mQQButton);

        mMsnButton = (EditRow) findViewById(R.id.card_msn);
        mMsnButton.setText(mUserInfo.u_msn);
        mCardRows.add(mMsnButton);

        // A new row only needs to be added to mCardRows before this loop to get both the listener
        // and the popEditView routing in onClick.
        for (EditRow button : mCardRows)
            button.setOnClickListener(this);

        setUserAvatar();
    }

    /**
     * Blank-card variant for pre-registration. Every row starts empty, the avatar and the two edit
     * captions are hidden, and no stored user info or avatar is read.
     */
    private void initialFor_PRE_REG() {
        View titleView = findViewById(R.id.edit_title);
        mTitleText = (TextView) titleView.findViewById(R.id.title_text_id);
        mTitleText.setText(R.string.edit_card);

        mLeftButton = (ImageButton) titleView
                .findViewById(R.id.title_left_btn);
        mRightButton = (ImageButton) titleView
                .findViewById(R.id.title_right_btn);
        mLeftButton.setImageResource(R.drawable.ic_back);
        mRightButton.setImageResource(R.drawable.ic_confirm);

        mAvatarButton = (ImageView) findViewById(R.id.card_avatar);
        mAvatarButton.setVisibility(View.GONE);

        mPublicView = findViewById(R.id.card_public);
        mPrivateView = findViewById(R.id.card_private);

        mNameButton = (EditRow) findViewById(R.id.card_name);
        mNameButton.setText("");
        mCardRows.add(mNameButton);

        mPositionButton = (EditRow) findViewById(R.id.card_position);
        mPositionButton.setText("");
        mCardRows.add(mPositionButton);

        mCompanyButton = (EditRow) findViewById(R.id.card_company);
        mCompanyButton.setText("");
        mCardRows.add(mCompanyButton);

        mAddressButton = (EditRow) findViewById(R.id.card_address);
        mAddressButton.setText("");
        mCardRows.add(mAddressButton);

        mWeiboButton = (EditRow) findViewById(R.id.card_weibo);
        mWeiboButton.setText("");
        mCardRows.add(mWeiboButton);

        mSignatureButton = (EditRow) findViewById(R.id.card_signature);
        mSignatureButton.setText("");
        mCardRows.add(mSignatureButton);

        mWebButton = (EditRow) findViewById(R.id.card_web);
        mWebButton.setText("");
        mCardRows.add(mWebButton);

        mTagButton = (EditRow) findViewById(R.id.card_tag);
        mTagButton.setText("");
        mCardRows.add(mTagButton);

        mBusiButton = (EditRow) findViewById(R.id.card_business);
        mBusiButton.setText("");
        mCardRows.add(mBusiButton);

        mMobileButton = (EditRow) findViewById(R.id.card_mobile);
        mMobileButton.setText("");
        mCardRows.add(mMobileButton);

        mEmailButton = (EditRow) findViewById(R.id.card_email);
        mEmailButton.setText("");
        mCardRows.add(mEmailButton);

        mFixlineButton = (EditRow) findViewById(R.id.card_fixline);
        mFixlineButton.setText("");
        mCardRows.add(mFixlineButton);

        mFaxButton = (EditRow) findViewById(R.id.card_fax);
        mFaxButton.setText("");
        mCardRows.add(mFaxButton);

        mQQButton = (EditRow) findViewById(R.id.card_qq);
        mQQButton.setText("");
        mCardRows.add(mQQButton);

        mMsnButton = (EditRow) findViewById(R.id.card_msn);
        mMsnButton.setText("");
        mCardRows.add(mMsnButton);
        
        mEditAvatarText = (TextView) findViewById(R.id.edit_avatar_id);
        mEditAvatarText.setVisibility(View.GONE);

        mEditInfoTextView = (TextView) findViewById(R.id.edit_info_id);
        mEditInfoTextView.setVisibility(View.GONE);
        
        for (EditRow button : mCardRows)
            button.setOnClickListener(this);
    }
    
    /**
     * Searches only inside the content view passed to the constructor, not the whole Activity
     * window.
     */
    public View findViewById(int resid)
    {
        return mContentView.findViewById(resid);
    }

    private String getString(int resid)
    {
        return mContext.getString(resid);
    }

    public void setRighTopImage(int resid)
    {
        mRightButton.setImageResource(resid);
    }

    public void setTitle(String title)
    {
        mTitleText.setText(title);
    }

    /**
     * Both title buttons share one listener, so the listener must tell back from confirm by the
     * view passed to its onClick.
     */
    public void setTitleOnClick(View.OnClickListener onclick)
    {
        mLeftButton.setOnClickListener(onclick);
        mRightButton.setOnClickListener(onclick);
    }

    /**
     * Chooses between the server avatar and the locally saved one by comparing their file names,
     * then shows the chosen bitmap with rounded corners.
     */
    void setUserAvatar()
    {
        String icon = mUserInfo.getAvatar();
        String filepath, filename = null;
        String local = Function_Utility
                .getSelfAvatarName(RenMaiApplicataion.getAvatarTs());
        // A null link, the literal text "null" or an empty link all mean there is no server
        // avatar.
        if (icon == null || "null".equals(icon) || icon.length() == 0)
        {
            // do nothing, keep filename null
        }
        else
        {
            filename = Function_Utility.getAvatarNameFromLink(icon);
        }
        // compareTo is a lexicographic String comparison: the server file is used only when its
        // name sorts after the local name built from the saved avatar timestamp.
        if (filename != null && filename.compareTo(local) > 0)
            filepath = Function_Utility.getUserAvatar(filename);
        else
        {
            filepath = Function_Utility.getUserAvatar(local);
            // When the local file has size zero, the server file name is used instead.
            if (Function_Utility.getFileSize(filepath) == 0)
                filepath = Function_Utility.getUserAvatar(filename);
        }

        Bitmap bmp = Function_Utility.ReadBitmapFrom1(filepath);
        // If the file cannot be read, the avatar view keeps whatever image it already had.
        if (bmp != null)
        {
            bmp = Function_Utility.getRoundedCornerBitmap(bmp);
            mAvatarButton.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Avatar taps open the image-source dialog and taps on any registered row open the field
        // editor; all other views are ignored.
        if (v == mAvatarButton)
        {
            popImageSelect();
        }
        else if (mCardRows.contains(v))
        {
            popEditView((EditRow) v);
        }
    }

    /**
     * Item order matters: index 0 starts the gallery chooser and index 1 the camera, matching the
     * two strings in items.
     */
    protected void popImageSelect()
    {
        String[] items = new String[]
        {
                getString(R.string.use_local), getString(R.string.use_camera)
        };
        DialogBuilder dialog = new DialogBuilder(null, mContext);
        dialog.create();
        dialog.setTitle(R.string.upload_img);
        dialog.setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    selectImage();
                }
                else if (1 == which)
                {
                    openCamera(0);
                }
            }
        });
        dialog.show();
    }

    /**
     * The result arrives in onActivityResult under CODE_REQUEST_IMG_ORI, where its Uri is passed
     * on to the crop step.
     */
    protected void selectImage()
    {
        String IMAGE_UNSPECIFIED = "image/*";
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
        Intent wrapperIntent = Intent.createChooser(innerIntent, mContext.getString(R.string.select_image));

        mContext.startActivityForResult(wrapperIntent,
                CODE_REQUEST_IMG_ORI);
    }

    /**
     * flag 0 requests an avatar photo with GET_IMAGE_REQ, and flag 1 switches to GET_CARD_REQ. The
     * flag is also passed to UseCameraActivity as CAPTURE_FLAG.
     */
    public void openCamera(int flag)
    {
        Intent intent = new Intent(mContext, UseCameraActivity.class);
        int reqcode = UseCameraActivity.GET_IMAGE_REQ;
        if (flag == 1)
            reqcode = UseCameraActivity.GET_CARD_REQ;
        intent.putExtra(UseCameraActivity.CAPTURE_FLAG, flag);
        mContext.startActivityForResult(intent, reqcode);
    }

    /**
     * Picks the title and hint by which row was tapped, then opens a one-field dialog seeded with
     * the row's current text. Confirming writes the text back into the row only; nothing is stored
     * until a save method runs.
     */
    private void popEditView(final EditRow v)
    {
        String title = "";
        String hint = "";

        if (mNameButton == v)
        {
            title = getString(R.string.u_name);
            hint = getString(R.string.hint_name);
        }
        else if (mPositionButton == v)
        {
            title = getString(R.string.u_position);
            hint = getString(R.string.hint_position);
        }
        else if (mCompanyButton == v)
        {
            title = getString(R.string.u_company);
            hint = getString(R.string.hint_company);
        }
        else if (mAddressButton == v)
        {
            title = getString(R.string.u_address);
            hint = getString(R.string.hint_address);
        }
        else if (mWeiboButton == v)
        {
            title = getString(R.string.u_weibo);
            hint = getString(R.string.hint_weibo);
        }
        else if (mSignatureButton == v)
        {
            title = getString(R.string.u_signature);
            if(isPreReg) {
                hint = getString(R.string.hint_signature2);
            } else {
                hint = getString(R.string.hint_signature);
            }
        }
        else if (mWebButton == v)
        {
            title = getString(R.string.u_web);
            hint = getString(R.string.hint_web);
        }
        else if (mTagButton == v)
        {
            title = getString(R.string.u_tag);
            if(isPreReg) {
                hint = getString(R.string.hint_tag2);
            } else {
                hint = getString(R.string.hint_tag);
            }
        }
        else if (mBusiButton == v)
        {
        	title = getString(R.string.u_business);
        	hint = getString(R.string.hint_business);
        	// The business row does not use a text dialog; its value comes back through
        	// onActivityResult under CODE_GET_VALUE.
        	popBusinessSel();
        	return ;
        }
        else if (mMobileButton == v)
        {
            // In edit mode the mobile number is locked: the toast explains this and no dialog
            // opens.
            if(bEditMode)
            {
                RenMaiApplicataion.popToast(R.string.change_mobile_note, 2000);
                return;
            }
            title = getString(R.string.u_mobile);
            if(isPreReg) {
                hint = getString(R.string.hint_mobile2);
            } else {
                hint = getString(R.string.hint_mobile);
            }
        }
        else if (mEmailButton == v)
        {
            title = getString(R.string.u_email);
            hint = getString(R.string.hint_email);
        }
        else if (mFixlineButton == v)
        {
            title = getString(R.string.u_fixline);
            hint = getString(R.string.hint_fixline);
        }
        else if (mFaxButton == v)
        {
            title = getString(R.string.u_fax);
            hint = getString(R.string.hint_fax);
        }
        else if (mQQButton == v)
        {
            title = getString(R.string.u_qq);
            hint = getString(R.string.hint_qq);
        }
        else if (mMsnButton == v)
        {
            title = getString(R.string.u_msn);
            hint = getString(R.string.hint_msn);
        }

        // The current row text becomes the dialog's default, so an empty row opens an empty field.
        String defString = v.getText().toString();

        final DialogBuilder builder = new DialogBuilder(null, mContext);
        builder.addEditTextView();
        builder.setDefaultText(defString);
        builder.setEditHint(hint);
        // The phone keyboard is used for the numeric contact rows, and the email row gets the
        // email text variation.
        if (mMobileButton == v || mFixlineButton == v || mFaxButton == v
                || mQQButton == v)
        {
            builder.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        }
        else if (mEmailButton == v)
        {
            builder.setInputType(EditorInfo.TYPE_CLASS_TEXT
                    | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else if (mWebButton == v)
        {
            builder.setInputType(EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            // An empty web row is pre-filled with the R.string.scheme text; a non-empty row keeps
            // its own text.
            if (defString.length() == 0)
                builder.setDefaultText(getString(R.string.scheme));
        }
        else if (mWeiboButton == v)
        {
            // An empty weibo row starts with "@".
            if (defString.length() == 0)
                builder.setDefaultText("@");
        }

        // Tag and signature allow several lines; every other row stays single-line.
        if (mTagButton == v || mSignatureButton == v)
            builder.setSingleEidtLine(false);

        builder.setTitle(title);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // For the weibo row a missing "@" is added, so "alice" is stored as
                        // "@alice" while "@alice" is left unchanged.
                        String content = builder.getText();
                        if (mWeiboButton == v && !content.startsWith("@"))
                            content = "@" + content;
                        v.setText(content);
                    }
                });
        builder.create().show();
    }
    
    /**
     * The picked value comes back through onActivityResult, which applies it only with
     * CODE_GET_VALUE and RESULT_OK.
     */
    private void popBusinessSel() {
    	Intent intent = new Intent(mContext, RenMaiBusinessActivity.class);
    	mContext.startActivityForResult(intent, CODE_GET_VALUE);
    }

    public boolean isNecessaryFieldEmpty(String name, String mobile,
                                         String company, String position, String address)
    {
        // Strips leading and trailing ASCII spaces, full-width spaces and '|' characters, because
        // the class is a literal character set here. A field holding only such characters counts
        // as empty; tabs and newlines are kept. A field never stored (null) is empty too.
        if (name == null || mobile == null || company == null || position == null || address == null)
            return true;
        String trimName = name.replaceAll("(^[ |　]*|[ |　]*$)", "");
        String trimMobile = mobile.replaceAll("(^[ |　]*|[ |　]*$)", "");
        String trimCompany = company.replaceAll("(^[ |　]*|[ |　]*$)", "");
        String trimPosition = position.replaceAll("(^[ |　]*|[ |　]*$)", "");
        String trimAddress = address.replaceAll("(^[ |　]*|[ |　]*$)", "");
        return (trimName.length() == 0 || trimMobile.length() == 0
                || trimCompany.length() == 0 || trimPosition.length() == 0 || trimAddress.length() == 0);
    }

    /**
     * Only the length is checked, so "12345678901" (11 characters) passes, a 10-character string
     * fails, and letters are not rejected. Only saveTempCard uses it; the other save paths call
     * Function_Utility.checkMobileValidate.
     */
    boolean checkMobileValidate(String mobile)
    {
        if (mobile.length() >= 11)
        {
            return true;
        }
        return false;
    }

    /**
     * Asks the system crop activity for a square 120 by 120 crop returned inline as bitmap data,
     * which onActivityResult reads under CODE_REQUEST_IMG_EDIT. Returns false after a toast when
     * no activity handles the crop action.
     */
    boolean cropImage(Uri uri)
    {
        // 调用Android裁剪功能
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setData(uri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        try
        {
            mContext.startActivityForResult(intent, CODE_REQUEST_IMG_EDIT);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            RenMaiApplicataion.popToast(R.string.file_load_fail, 3000);
        }
        return false;
    }

    /**
     * Writes the image as a 50 by 50 JPEG to the avatar path named by user id and a fresh
     * timestamp. With user id 42 and timestamp 123, the name passed to getUserAvatar is "42_123".
     * Returns true once written, and false when the file cannot be opened.
     */
    public boolean saveAvatarImage(Bitmap bmp) throws IOException
    {
        Long ts = System.currentTimeMillis();
        // The timestamp is stored before the file is written, so saveCardInfo, saveTempCard and
        // uploadAvatar can rebuild the same file name later.
        RenMaiApplicataion.setAvatarTempTs(ts);
        String filePath = Function_Utility.getUserAvatar(RenMaiApplicataion
                .getUserid() + "_" + ts);
        final File myCropFile = new File(filePath);
        if (!myCropFile.exists())
            myCropFile.createNewFile();
        // Scaling makes a new bitmap; the caller's bmp stays at full size for display.
        Bitmap bitmap = Bitmap.createScaledBitmap(bmp, 50, 50, true);
        BufferedOutputStream bos = null;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(myCropFile));
            // JPEG at quality 100 gives the least compression loss. Any other IOException is
            // thrown to the caller and is not caught here; the stream is closed either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            return true;
        }
        catch (FileNotFoundException e)
        {
            UmsLog.error(e);
        }
        finally
        {
            // Closing in finally runs on the success, FileNotFoundException and other IOException
            // paths alike.
            if (bos != null)
                bos.close();
        }
        return false;
    }

    /**
     * The hosting Activity must call this from its own onActivityResult. A null intent only
     * produces a toast for the gallery or crop request; otherwise the request code decides whether
     * the business value, a camera photo, a picked image or a cropped image is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (data == null)
        {
            if (requestCode == CODE_REQUEST_IMG_ORI)
                RenMaiApplicataion.popToast(R.string.no_image_select_info,
                        1000);
            else if (requestCode == CODE_REQUEST_IMG_EDIT)
                RenMaiApplicataion.popToast(R.string.file_load_fail, 1000);
        }
        else
        {
        	// This check stands apart from the chain below, so a CODE_GET_VALUE result is also
        	// compared against the image request codes that follow.
        	if(CODE_GET_VALUE == requestCode && resultCode == Activity.RESULT_OK) {
        		String value = data.getStringExtra(RenMaiBusinessActivity.B_VALUE);
        		mBusiButton.setText(value);
        	}
            // GET_IMAGE_REQ is the request code that openCamera(0) uses. The GET_CARD_REQ code from
            // openCamera(1) has no branch here, so that result is dropped.
            if (UseCameraActivity.GET_IMAGE_REQ == requestCode
                    && resultCode == Activity.RESULT_OK)
            {
                // Path of the captured photo file written by UseCameraActivity.
                String path = data.getStringExtra(UseCameraActivity.IMAGE_PATH);
                RenMaiApplicataion.popToast("path is : " + path, 2000);
                Bitmap photo = Function_Utility.ReadBitmapFrom1(path);
                if (photo != null)
                {
                    try
                    {
                        // The flag becomes true only if the file was written. Unless an
                        // IOException is thrown first, the view shows the rounded full-size photo
                        // either way.
                        mbAvatarChanged = saveAvatarImage(photo);
                        photo = Function_Utility.getRoundedCornerBitmap(photo);
                        mAvatarButton.setImageBitmap(photo);
                    }
                    catch (IOException e)
                    {
                        UmsLog.error(e);
                    }
                }
            }
            else if (requestCode == CODE_REQUEST_IMG_ORI)
            {
                // The gallery result is accepted without checking resultCode; a non-null intent is
                // enough.
                Uri uri = data.getData();
                String imgpath = Function_Utility.getImagePathFromUri(uri);
                // A Uri that cannot be mapped to a file path is rejected before any crop starts.
                // Otherwise cropImage starts the crop, and the photo arrives in a later result.
                if (imgpath == null)
                    RenMaiApplicataion.popToast(R.string.file_load_fail, 1000);
                else if (cropImage(uri))
                {

                }
            }
            else if (requestCode == CODE_REQUEST_IMG_EDIT)
            {
                // edit image
                final Bundle extras = data.getExtras();
                // The crop activity returns the bitmap under "data" because cropImage asked for
                // return-data. Missing extras are ignored without a message, and a missing bitmap
                // gives a toast.
                if (extras != null)
                {
                    Bitmap photo = extras.getParcelable("data");
                    if (photo != null)
                    {
                        try
                        {
                            mbAvatarChanged = saveAvatarImage(photo);
                            photo = Function_Utility
                                    .getRoundedCornerBitmap(photo);
                            mAvatarButton.setImageBitmap(photo);
                        }
                        catch (IOException e)
                        {
                            UmsLog.error(e);
                        }
                    }
                    else
                    {
                        RenMaiApplicataion.popToast(R.string.file_load_fail,
                                1000);
                    }
                }
            }
        }

    }

    /**
     * Checks the stored user info, not the rows on screen, so unsaved edits do not affect the
     * result. Returns false with a toast when a required field is empty.
     */
    public boolean isQuit()
    {
        UserInfo info = RenMaiApplicataion.getUserInfo();
        if (isNecessaryFieldEmpty(info.u_name, info.u_mobile, info.u_company,
                info.u_position, info.u_address))
        {
            RenMaiApplicataion.popToast(R.string.necessary_field_empty, 1000);
            return false;
        }
        return true;
    }

    /**
     * Validates the rows and, when they pass, starts a background update and returns true at once.
     * True means the save started, not that it succeeded; the thread shows a result toast and
     * finishes the Activity either way.
     */
    public boolean saveCardInfo()
    {

        final UserInfo info = new UserInfo();
        // Name, mobile, company, position, address, email, web and weibo are cast straight to
        // String from getText; the other rows use toString.
        info.u_name = (String) mNameButton.getText();
        info.u_mobile = (String) mMobileButton.getText();
        info.u_company = (String) mCompanyButton.getText();
        info.u_position = (String) mPositionButton.getText();
        info.u_address = (String) mAddressButton.getText();
        info.u_email = (String) mEmailButton.getText();
        info.u_web = (String) mWebButton.getText();
        info.u_weibo = (String) mWeiboButton.getText();
        info.u_msn = mMsnButton.getText().toString();

        // Checks run in a fixed order and stop at the first failure, so only one toast appears:
        // required fields, then mobile, email, MSN and web.
        if (isNecessaryFieldEmpty(info.u_name, info.u_mobile, info.u_company,
                info.u_position, info.u_address))
        {
            RenMaiApplicataion.popToast(R.string.necessary_field_empty, 1000);
            return false;
        }
        if (!Function_Utility.checkMobileValidate(info.u_mobile))
        {
            RenMaiApplicataion.popToast(R.string.mobile_error, 1000);
            return false;
        }
        
        if (!checkValidateEmail(info.u_email))
        {
            RenMaiApplicataion.popToast(R.string.email_error, 1000);
            return false;
        }
        
        // MSN is matched with the same address pattern as email; an empty value passes.
        if (!checkValidateEmail(info.u_msn))
        {
            RenMaiApplicataion.popToast(R.string.msn_error, 1000);
            return false;
        }

        // The web address must satisfy checkURL when it is not empty.
        if (!checkWeb(info.u_web))
        {
            RenMaiApplicataion.popToast(R.string.web_error, 1000);
            return false;
        }

        // The optional fields are read only after validation passes.
        info.u_fixline = mFixlineButton.getText().toString();
        info.u_fax = mFaxButton.getText().toString();
        info.u_qq = mQQButton.getText().toString();
        info.u_signature = mSignatureButton.getText().toString();
        info.u_business = mBusiButton.getText().toString();
        info.u_tag = mTagButton.getText().toString();

        // Search visibility, SMS recommendation and openness come from the application settings,
        // not from rows on this screen.
        info.u_visible = RenMaiApplicataion.getAllowSearch();
        info.u_smsrec = RenMaiApplicataion.getAllowRecommand();
        info.u_isopen = RenMaiApplicataion.getIsOpen();
         // The progress dialog is dismissed at the end of the thread's run, after the result
         // toast.
         RenMaiApplicataion.showProgressDialog(mContext, R.string.save ,getString(R.string.saving_card));
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                int ret = 0;
                try
                {
                    // With a new avatar, the record's avatar link is cleared and the file named by
                    // user id and temporary timestamp is uploaded. Only HTTP 200 promotes that
                    // timestamp to the saved avatar timestamp. A failed upload shows a toast, but
                    // the card update still runs.
                    if (mbAvatarChanged)
                    {
                        info.setAvatar("");
                        Long ts = RenMaiApplicataion.getAvatarTempTs();
                        String avatarPath = Function_Utility
                                .getUserAvatar(RenMaiApplicataion.getUserid()
                                        + "_" + ts);
                        if (mDataEngine.uploadUserAvatar(avatarPath) == HttpURLConnection.HTTP_OK)
                            RenMaiApplicataion.setAvatarTs(ts);
                        else
                            RenMaiApplicataion.popToast(R.string.avatar_setfail,
                                    2000);
                    }
                    else
                        info.setAvatar(mUserInfo.getAvatar());

                    info.setUserid(RenMaiApplicataion.getUserid());
                    info.setPasswd(RenMaiApplicataion.getPasswd());
                    info.friend_count = mUserInfo.friend_count;

                    // A return of 0 is treated as failure below, and an exception also leaves ret
                    // at 0. mbAvatarChanged is reset only when sendUpdateUserInfo returns without
                    // throwing.
                    ret = mDataEngine.sendUpdateUserInfo(info, mbAvatarChanged);
                    mbAvatarChanged = false;
                }
                catch (Exception e)
                {
                    UmsLog.error(e);
                }
                if (ret == 0)
                {
                    RenMaiApplicataion.popToast(R.string.save_fail, 2000);
                }
                else
                {
                    RenMaiApplicataion.popToast(R.string.save_success, 2000);
                }
                RenMaiApplicataion.dismissProgresDialog();
                // The Activity is finished on both success and failure.
                mContext.finish();
            }
        }).start();

        return true;
    }
    
    /**
     * Needs at least one character, a dot, then at least one more character across the whole
     * string: "a.b" passes, while "ab." and "abc" fail. Null or empty counts as valid.
     */
    boolean checkURL(String url)
    {
        java.util.regex.Pattern pattern = java.util.regex.Pattern
                .compile(".+\\..+");
        if (url != null && url.length() > 0)
            return pattern.matcher(url).matches();
        else
            return true;
    }

    /**
     * Null or empty passes; any other value must meet the same dot rule as checkURL.
     */
    private boolean checkWeibo(String weibo)
    {
        if (weibo != null && weibo.length() > 0)
            return checkURL(weibo);
        return true;
    }

    /**
     * Null or empty passes; any other value must satisfy checkURL.
     */
    private boolean checkWeb(String web)
    {
        if (web != null && web.length() > 0)
            return checkURL(web);
        return true;
    }

    private boolean checkValidateEmail(String email)
    {
        java.util.regex.Pattern pattern = java.util.regex.Pattern
                .compile(".+@.+\\.[a-z]+");
        if (email != null && email.length() > 0)
            return pattern.matcher(email).matches();
        else
            return true;
    }

    /**
     * Saves the card locally without a server call. The required fields and mobile length are
     * checked, the full record is stored, the mobile number is saved for registration, and the
     * temporary avatar timestamp becomes the saved one. Email, MSN and web are not validated on
     * this path.
     */
    public boolean saveTempCard()
    {

        final UserInfo info = new UserInfo();
        info.setUserid(RenMaiApplicataion.getUserid());
        info.u_name = (String) mNameButton.getText();
        info.u_mobile = (String) mMobileButton.getText();
        info.u_company = (String) mCompanyButton.getText();
        info.u_position = (String) mPositionButton.getText();
        info.u_address = (String) mAddressButton.getText();
        info.u_email = (String) mEmailButton.getText();

        if (isNecessaryFieldEmpty(info.u_name, info.u_mobile, info.u_company,
                info.u_position, info.u_address))
        {
            RenMaiApplicataion.popToast(R.string.necessary_field_empty, 2000);
            return false;
        }
        // Uses the local length-only check, so any value of at least 11 characters passes.
        if (!checkMobileValidate(info.u_mobile))
        {
            RenMaiApplicataion.popToast(R.string.mobile_error, 2000);
            return false;
        }

        info.u_fixline = mFixlineButton.getText().toString();
        info.u_fax = mFaxButton.getText().toString();
        info.u_qq = mQQButton.getText().toString();
        info.u_msn = mMsnButton.getText().toString();
        info.u_weibo = mWeiboButton.getText().toString();
        info.u_signature = mSignatureButton.getText().toString();
        info.u_web = mWebButton.getText().toString();
        info.u_business = mBusiButton.getText().toString();
        info.u_tag = mTagButton.getText().toString();
        RenMaiApplicataion.saveUserInfo(info);

         RenMaiApplicataion.saveRegPbNum(info.u_mobile);

        // The temporary timestamp is promoted whether or not a new avatar was saved in this
        // session.
        Long ts = RenMaiApplicataion.getAvatarTempTs();
        RenMaiApplicataion.setAvatarTs(ts);

        return true;

    }

    /**
     * Moves the new avatar to a new user id before uploading it: the file saved under the current
     * id is renamed to uid plus the temporary timestamp. Does nothing when no avatar was saved.
     */
    public void uploadAvatar(String uid)
    {
        // upload avatar
        if (mbAvatarChanged)
        {
            // The old path is built before saveUserid changes the stored id; reversing these steps
            // would build both names from uid.
            Long ts = RenMaiApplicataion.getAvatarTempTs();
            String avatarPath = Function_Utility
                    .getUserAvatar(RenMaiApplicataion.getUserid() + "_" + ts);

            RenMaiApplicataion.saveUserid(uid);

            String avatarnew = Function_Utility.getUserAvatar(uid + "_" + ts);
            Function_Utility.renameFile(avatarPath, avatarnew);
            try
            {
                // Only HTTP 200 records the timestamp as the saved avatar timestamp. A failure
                // shows a toast, and exceptions are logged. mbAvatarChanged is not reset here.
                int ret = mDataEngine.uploadUserAvatar(avatarnew);
                if (ret == HttpURLConnection.HTTP_OK)
                {
                    RenMaiApplicataion.setAvatarTs(ts);
                }
                else
                    RenMaiApplicataion.popToast(R.string.avatar_setfail, 2000);
            }
            catch (Exception e)
            {
                UmsLog.error(e);
            }
        }
    }

    /**
     * Runs the same validation sequence as saveCardInfo, then sends the record with
     * mDataEngine.preRegister on a background thread and returns true as soon as the thread
     * starts. No avatar or application settings are included in the record.
     */
    public boolean preRegister()
    {
        final UserInfo info = new UserInfo();
        info.u_name = (String) mNameButton.getText();
        info.u_mobile = (String) mMobileButton.getText();
        info.u_company = (String) mCompanyButton.getText();
        info.u_position = (String) mPositionButton.getText();
        info.u_address = (String) mAddressButton.getText();
        info.u_email = (String) mEmailButton.getText();
        info.u_web = (String) mWebButton.getText();
        info.u_weibo = (String) mWeiboButton.getText();
        info.u_msn = mMsnButton.getText().toString();

        if (isNecessaryFieldEmpty(info.u_name, info.u_mobile, info.u_company,
                info.u_position, info.u_address))
        {
            RenMaiApplicataion.popToast(R.string.necessary_field_empty, 1000);
            return false;
        }
        if (!Function_Utility.checkMobileValidate(info.u_mobile))
        {
            RenMaiApplicataion.popToast(R.string.mobile_error, 1000);
            return false;
        }
        
        if (!checkValidateEmail(info.u_email))
        {
            RenMaiApplicataion.popToast(R.string.email_error, 1000);
            return false;
        }
        
        if (!checkValidateEmail(info.u_msn))
        {
            RenMaiApplicataion.popToast(R.string.msn_error, 1000);
            return false;
        }

        if (!checkWeb(info.u_web))
        {
            RenMaiApplicataion.popToast(R.string.web_error, 1000);
            return false;
        }

        info.u_fixline = mFixlineButton.getText().toString();
        info.u_fax = mFaxButton.getText().toString();
        info.u_qq = mQQButton.getText().toString();
        info.u_signature = mSignatureButton.getText().toString();
        info.u_business = mBusiButton.getText().toString();
        info.u_tag = mTagButton.getText().toString();
        
        RenMaiApplicataion.showProgressDialog(mContext, R.string.save ,getString(R.string.saving_reg_card));
        
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                int ret = 0;
                try
                {
                    ret = mDataEngine.preRegister(info);
                    
                }
                catch (Exception e)
                {
                    UmsLog.error(e);
                }
                // 0 means failure, including after an exception.
                if (ret == 0)
                    RenMaiApplicataion.popToast(R.string.save_fail, 2000);
                else
                {
                    RenMaiApplicataion.popToast(R.string.save_success, 2000);
                    
					// On success the friend list is refreshed, passing the number of friends
					// already held locally.
					int count = mDataEngine.getContactDataManager().getAllFriendInfos().size();
					try {
						mDataEngine.sendGetAllFriends(count);
					} catch (Exception e) {
						UmsLog.error(e);
					}
                }
                // Finishes the current Activity and opens RenmaiEditCard with the "pre_register"
                // extra, on success and failure alike.
                RenMaiApplicataion.dismissProgresDialog();
                mContext.finish();
                Intent intent = new Intent(mContext, RenmaiEditCard.class);
                intent.putExtra("pre_register", "pre_register");
                mContext.startActivity(intent);
            }
        }).start();
        
        
        return true;
    }

}
