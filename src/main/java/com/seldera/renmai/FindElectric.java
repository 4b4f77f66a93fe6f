/*
 * Lists phone numbers saved in the local card database, together with server results that show
 * which of them belong to app users. Each resume starts a background thread that reads the numbers
 * stored for the registered phonebook number. That thread drops short and overlapping numbers,
 * sorts the rest and wraps them in a <pb><entry> XML string, which it sends through
 * RenMaiDataEngine tagged with this activity's hash code. The search listener registered under the
 * same id copies the results and posts them to the UI thread, where the adapter swaps its loading
 * header for the list. Tapping an entry opens a friend card, an indirect-friend view or a
 * send-card screen.
 */
package com.seldera.renmai;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.data.CardDataBase;
import com.seldera.renmai.data.LocalContact;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.RenMaiDataOperator;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.data.UserSearchManager;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;
import com.seldera.renmai.view.ElectricAdapter;
import com.seldera.renmai.view.FindGuideView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FindElectric extends Activity implements android.view.View.OnClickListener {

    FindGuideView mGuideView;

    ElectricAdapter mAdapter;

    ListView mPhoneView;

    Button mBtn;

    EditText mPhoneEdit;

    Button mAddBtn;

    CardDataBase db;

    Cursor cursor;

    ImageButton mStartImb;

    TextView mTitleView;

    ImageButton mLeftImb;

    ImageButton mRightImb;

    /**
     * Created when the activity is constructed, so runnables posted from the search listener and
     * the scan thread run on the UI thread.
     */
    Handler mHandler = new Handler();

    RenMaiDataEngine mDataEngine;

    UserSearchManager manager;

    int mRequsetID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_electric_view);

        mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
        manager = mDataEngine.getUserSearchManager();
        // The same id registers the listener, tags the phonebook request and unregisters the
        // listener in onDestroy, so all three must use this one value.
        mRequsetID = this.hashCode();

        manager.addSearchListener(listener, mRequsetID);

        this.initialUI();
    }

    public void initialUI() {

        db = new CardDataBase(this);

        mGuideView = new FindGuideView(this);

        mStartImb = (ImageButton) this.findViewById(R.id.start_btn);
        mStartImb.setImageResource(R.drawable.find_electric);

        // On the first login after registration, the guide view is shown and the application-wide
        // hint flag is set.
        if (RenMaiApplicataion.isFirstRegLogin()) {
            RenMaiApplicataion.mbShowHint = true;
            mGuideView.setVisibility(View.VISIBLE);
        } else {
            mGuideView.setVisibility(View.GONE);
        }

        mPhoneView = (ListView) this.findViewById(R.id.number_wall);

        mAdapter = new ElectricAdapter(mPhoneView, this);
        mAdapter.setLoadingHeader(R.id.loading_header);
        mPhoneView.setAdapter(mAdapter);
        mPhoneView.setOnItemClickListener(onItemClick);

        // The loading header stays visible until the first result batch is handled in
        // notifySearchRslAdd.
        mAdapter.showLoadingHeader(true);

        mTitleView = (TextView) this.findViewById(R.id.title_text_id);
        mTitleView.setText(R.string.find_electric);
        mLeftImb = (ImageButton) this.findViewById(R.id.title_left_btn);
        mRightImb = (ImageButton) this.findViewById(R.id.title_right_btn);
        mRightImb.setImageResource(R.drawable.ic_search);
        mRightImb.setVisibility(View.GONE);

        mLeftImb.setImageResource(R.drawable.ic_back);
        mLeftImb.setOnClickListener(this);

        mPhoneEdit = (EditText) findViewById(R.id.find_electric_edit);
        mPhoneEdit.setVisibility(View.GONE);
        mBtn = (Button) findViewById(R.id.find_electric_btn);
        mBtn.setVisibility(View.GONE);

        mAddBtn = (Button) findViewById(R.id.add_electric_btn);
        mAddBtn.setText(R.string.add_electric);
        mAddBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (R.id.title_left_btn == v.getId()) {
            this.finish();
        } else if (R.id.add_electric_btn == v.getId()) {
            Intent intent = new Intent(this, AddElectric.class);
            this.startActivity(intent);
        }

    }

    public void initialData() {
        try {
            this.checkphonebook();
        } catch (Exception e) {
            UmsLog.error(e);
        }
    }

    List<UserInfo> mUsingInfos;

    RenMaiDataOperator.SearchDataListener listener = new RenMaiDataOperator.SearchDataListener() {

        @Override
        public void notifyTotalCount(int totalCount) {

        }

        @Override
        public void notifySearchRslAdd(List<UserInfo> userInfos) {

            // Results arrive off the UI thread; the list is copied here and handed to mUsingInfos
            // only inside the posted runnable, which hides the loading header even when nothing
            // was found.
            final List<UserInfo> usingInfos = new ArrayList<UserInfo>();

            for (UserInfo info : userInfos) {
                usingInfos.add(info);
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mUsingInfos = usingInfos;
                    mAdapter.showLoadingHeader(false);
                    // An empty batch leaves the adapter's earlier contents in place. Otherwise the
                    // new list is set and the adapter is attached again.
                    if (mUsingInfos.size() > 0) {
                        mAdapter.setContactInfos(mUsingInfos);
                        mPhoneView.setAdapter(mAdapter);
                    }
                }

            });
        }

        @Override
        public void notifySearchRslsAdd(List<UserInfoExtend> userInfos) {

        }
    };
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInfo info = (UserInfo) mAdapter.getItem(position);
            // isUsing marks a number registered with the service. Friends open the card screen by
            // user id, other users open the indirect-friend screen with the whole UserInfo, and
            // numbers not using the service go to the send-card screen.
            if (info.isUsing) {
                if (!info.isFriend) {
                    Intent intent = new Intent(FindElectric.this, IndirectFriendActivity.class);
                    intent.putExtra("type", "scan_rsl");
                    intent.putExtra("userinfo", info);
                    FindElectric.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(FindElectric.this, RenMaiCardActivity.class);
                    intent.putExtra("type", UserMessage.REQ_REC);
                    intent.putExtra("uid", "" + info.getUserid());
                    FindElectric.this.startActivity(intent);
                }
            } else {
                sendCard(info.phone, true);
            }
        }
    };

    /**
     * Rejects null and numbers shorter than 11 characters. It also rejects a number that is a
     * suffix of an already kept phone, or has one as its suffix, so the same number with and
     * without a prefix is kept once. For example, with 13812345678 kept, +8613812345678 is
     * dropped. Digits are not checked here.
     */
    boolean isMobileValidate(String phoneNum, Collection<LocalContact> mLocalData) {
        if (phoneNum == null || phoneNum.length() < 11) {
            return false;
        }
        for (LocalContact contact : mLocalData) {
            if (contact.mPhone.endsWith(phoneNum) || phoneNum.endsWith(contact.mPhone)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Set by onDestroy; the scan loop and the sending thread both check it to stop work for a
     * destroyed activity.
     */
    boolean bexit = false;

    /**
     * Synchronized on the activity so that scans started by successive onResume calls run one at a
     * time, since they share the cursor field and db.
     */
    synchronized String scanPhoneBook() throws Exception {

        cursor = db.select(RenMaiApplicataion.getRegPbNum());
        int pbindex = cursor.getColumnIndex("number");
        int size = cursor.getCount();
        List<LocalContact> lContacts = new ArrayList<LocalContact>(size);

        while (!bexit && cursor.moveToNext()) {

            // Every row gets the same fixed name; only the number column is read from the
            // database.
            String name = "not important";
            String phoneNum = cursor.getString(pbindex);
            UmsLog.info("Contact", "\nnum=" + phoneNum + "\nname=" + name);

            if (isMobileValidate(phoneNum, lContacts)) {

                LocalContact man = new LocalContact();
                man.mName = name;
                man.mPinyinName = Unicode2Pinyin.getPinyin(name);
                man.mPhone = phoneNum;
                lContacts.add(man);
            }
        }

        // The cursor and database are closed before sorting, including when the loop stopped early
        // because bexit was set.
        cursor.close();
        db.close();
        Collections.sort(lContacts);

        StringBuilder builder = new StringBuilder();
        builder.append("<pb>");
        String lastname = null;
        for (LocalContact contact : lContacts) {
            String name = contact.mName;
            String phone = contact.mPhone;

            // Each entry is closed when the next one starts, and the last one after the loop. Two
            // numbers give <pb><entry><name>…</name><phone>A</phone></entry><entry>…</entry></pb>,
            // and no numbers give just <pb></pb>.
            if (lastname != null) {
                builder.append("</entry>");
            }
            builder.append("<entry>").append("<name>").append(name).append("</name>");
            lastname = name;
            builder.append("<phone>").append(phone).append("</phone>");

        }
        if (lastname != null) {
            builder.append("</entry>");
        }
        builder.append("</pb>");

        return builder.toString();
    }

    /**
     * Starts a new thread on every call, and onResume calls it, so each return to the screen
     * repeats the scan and the upload.
     */
    public void checkphonebook() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {

                    String entrys = scanPhoneBook();
                    long phonebookScanCost = System.currentTimeMillis() - start;
                    UmsLog.info("scanpb", "scan cost" + phonebookScanCost);
                    if (!bexit) {
                        int ret = 0;
                        try {
                            ret = mDataEngine.sendCheckPhoneBook(entrys, mRequsetID);
                        } catch (Exception e1) {
                            UmsLog.error(e1);
                        }
                        // ret stays 0 when sendCheckPhoneBook throws, so both a failed send and a
                        // zero return lead to notifyScanFail unless the activity has been
                        // destroyed.
                        if (!bexit && ret == 0) {
                            notifyScanFail();
                        }
                    }
                } catch (Exception e) {
                    UmsLog.error(e);
                }
            }
        }).start();
    }

    void notifyScanFail() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bexit halts any scan still running, and the listener is removed under the same id it was
        // added with.
        bexit = true;
        manager.removeSearchListener(mRequsetID);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs here rather than in onCreate, so it repeats each time the screen comes
        // back, for example after numbers are added in AddElectric.
        this.initialData();
    }

    /**
     * isRsl is passed on as the frompbook extra; the only caller passes true.
     */
    private void sendCard(String phone, boolean isRsl) {

        Intent intent = new Intent(this, SendCardActivity.class);
        intent.putExtra("phone_num", phone);
        intent.putExtra("frompbook", isRsl);
        this.startActivity(intent);

    }

}
