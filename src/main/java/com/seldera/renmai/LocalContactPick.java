/*
 * Lets the user check phone-book entries that look like mobile numbers and returns them to the
 * calling activity. onCreate builds the screen and starts a background thread that reads the
 * contacts provider into mLocalData, then posts back to the main thread to hide the loading header
 * and apply whatever search text was typed meanwhile. searchLocal filters a copy of mLocalData
 * into the adapter, while the adapter's pick set keeps checked contacts across searches. The
 * confirm button returns the checked contacts; bstop, set in onDestroy, ends the scan early and
 * stops its final post.
 */
package com.seldera.renmai;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.data.LocalContact;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.util.Unicode2Pinyin;
import com.seldera.renmai.view.AbstractAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocalContactPick extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    ImageButton mSaveImb, mBackImb;
    Button mSelectHint, mSelectMask;
    
    ListView mListView;
    LocalContactAdapter mAdapter;
    List<LocalContact> mLocalData;
    EditText mSearchEdit;
    ImageButton mClearButton;
    /**
     * Created during construction on the main thread, so runnables posted from the scan thread run
     * on the main thread and may touch views.
     */
    Handler mHandler = new Handler();
    /**
     * Set in onDestroy; the scan loop checks it before each row and the scan thread checks it
     * before posting the final update.
     */
    boolean bstop = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_select);
        initialUI();
        initialData();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bstop = true;
    }
    
    private void initialUI()
    {
        View mTitleView = findViewById(R.id.select_contact_title);
        
        TextView mTitleTxt = (TextView) mTitleView.findViewById(R.id.title_text_id);
        mTitleTxt.setText(R.string.select_local_contact);
        
        mBackImb = (ImageButton) mTitleView.findViewById(R.id.title_left_btn);
        mSaveImb = (ImageButton) mTitleView.findViewById(R.id.title_right_btn);
        
        View searchView = findViewById(R.id.search_bar);
        mSearchEdit = (EditText)searchView.findViewById(R.id.search_edit);
        mClearButton = (ImageButton) searchView.findViewById(R.id.clear_img);
        mClearButton.setOnClickListener(this);
        mSearchEdit.setOnClickListener(this);
        mSearchEdit.addTextChangedListener(mWatcher);
        
        mSaveImb.setImageResource(R.drawable.ic_confirm);
        mBackImb.setImageResource(R.drawable.ic_back);
        
        mSaveImb.setOnClickListener(this);
        mBackImb.setOnClickListener(this);
        
        mSelectHint = (Button) findViewById(R.id.select_hint);
        mSelectMask = (Button)findViewById(R.id.confirm_mask);
        showSelectHint(RenMaiApplicataion.get_showSelectHint());
        
        mListView = (ListView) findViewById(R.id.sel_contact_list);
        mListView.setOnItemClickListener(this);
        
        mAdapter = new LocalContactAdapter(mListView, this);
        mAdapter.setLoadingHeader(R.id.loading_header);
        mListView.setAdapter(mAdapter);
        mAdapter.showLoadingHeader(true);
    }
    
    /**
     * The hint button and mask show only on a first registration login; otherwise both stay hidden
     * whatever bshow says. Hiding stores false through set_showSelectHint, while showing stores
     * nothing.
     */
    void showSelectHint(boolean bshow) {
        if(RenMaiApplicataion.isFirstRegLogin()) {
            mSelectHint.setVisibility(bshow?View.VISIBLE:View.GONE);
            mSelectMask.setVisibility(bshow?View.VISIBLE:View.GONE);            
            if(!bshow) RenMaiApplicataion.set_showSelectHint(bshow);
        }else{
            mSelectHint.setVisibility(View.GONE);
            mSelectMask.setVisibility(View.GONE); 
        }
    }
    
    private void initialData()
    {
        List<LocalContact> list = new ArrayList<LocalContact>();
        // Created before the thread starts, so both threads lock the same list object.
        mLocalData = new ArrayList<LocalContact>();
        
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                long starttime = System.currentTimeMillis();
                 scanPhoneBook();   
                 UmsLog.info("PICK", "scan cost"+(System.currentTimeMillis()-starttime));
                // Runs searchLocal with the current text, so anything typed during the scan is
                // applied to the full list once the scan is done.
                if(!bstop) mHandler.post(new Runnable(){
                    public void run() {
                        mAdapter.showLoadingHeader(false);
                        searchLocal(mSearchEdit.getText().toString());
                    }
                });                
            }});
        t.start();            
    }
    
    protected void searchLocal(String s) {
        
        // Matching ignores case. Since searchField is name, pinyin and phone joined, typing "139"
        // keeps every contact whose number contains 139.
        String ls = s.toLowerCase();
        // Starts from a full copy and removes non-matches, so mLocalData itself is never changed
        // by a search. The scan may still be adding to mLocalData, hence the lock.
        List<LocalContact> lc;
        // While the scan is still running, a search sees only the contacts added so far.
        synchronized (mLocalData) {
            lc = new ArrayList<LocalContact>(mLocalData);
            
            // An empty query skips the loop, so the adapter gets the whole list.
            if (ls.length() > 0)
                for (LocalContact contact : mLocalData) {
                    String keyString = contact.searchField.toLowerCase();
                    if (keyString.indexOf(ls) == -1) lc.remove(contact);
                    
                }
        }
        // Both callers, the text watcher and the post after the scan, run on the main thread, as
        // adapter updates must.
        mAdapter.setLocalContacts(lc);
    }
    
    /**
     * Runs on the background thread. It reads one row per phone number, ordered by display name,
     * and turns each row that passes isMobileValidate into a LocalContact. It adds them one at a
     * time under the lock so that concurrent searches can copy the list.
     */
    void scanPhoneBook()
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = { 
                "_id",    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
        Cursor cursor = getContentResolver().query(uri, projection, null,null,sortOrder);
        
        int pbindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); 
        int nameindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        
        int size = cursor.getCount();
        List<LocalContact> mTempData = new ArrayList<LocalContact>(size);
        // Checking bstop first lets a destroyed activity stop the scan between rows; the cursor is
        // still closed below.
        while(!bstop && cursor.moveToNext()) {

            String name = cursor.getString(nameindex);
            String phoneNum = cursor.getString(pbindex); 
            
            UmsLog.info("Contact", "\nnum="+phoneNum+"\nname="+name);
            if(!isMobileValidate(phoneNum)) continue;
 
            LocalContact man = new LocalContact();
            man.mName = name;
            man.mPinyinName = Unicode2Pinyin.getPinyin(name);    
            man.mPhone = phoneNum;            
            // Joining all three fields lets one substring test match by name, by pinyin or by
            // number.
            man.searchField = name+man.mPinyinName+phoneNum;
            synchronized (mLocalData) {
                mLocalData.add(man);
            }
        } 
        cursor.close();
        // The final order comes from LocalContact's own ordering, not the query's sort. Sorting
        // under the lock keeps searchLocal from copying a half-sorted list.
        synchronized (mLocalData) {
            Collections.sort(mLocalData);
        }
    }
    
    /**
     * Rejects null numbers and numbers shorter than 11 characters. It also rejects a number when
     * it is a suffix of an already kept number, or when a kept number is a suffix of it. For
     * example, once "13800000000" is kept, "+8613800000000" is skipped. Because rows arrive sorted
     * by name, the first name holding a number wins. Each call scans all kept contacts.
     */
    boolean isMobileValidate(String phoneNum) {
        if(phoneNum==null || phoneNum.length()<11) return false;
        
        for(LocalContact contact: mLocalData) {
            if(contact.mPhone.endsWith(phoneNum) || phoneNum.endsWith(contact.mPhone)) 
                return false;
        }
        return true;
    }
    
    /**
     * Reads contacts in two levels: one query over the contacts table, then one phone query per
     * contact id. It fills only mName and mPhone, and adds them to mLocalData without pinyin or
     * searchField.
     */
    void scanPhoneBook1()
    {
         ContentResolver cr = getContentResolver(); 
         Cursor pCur;
         // 取得电话本中开始一项的光标   
         Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, null);   
         String name = "";
         while (cur.moveToNext() && !bstop)    
         {   
             int nameField = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
             UmsLog.info("Contacts", "nameField: " +nameField);            
             // When the name column is missing, name keeps the previous contact's value.
             if(nameField!= -1) name = cur.getString(nameField);  
             
             //取得contacts的id   
             int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);  
             if(idIndex != -1) {
                 String contactId = cur.getString(idIndex);  
                   
                 // 取得电话信息   
                 pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);  
                   
                 while (pCur.moveToNext() && !bstop)   
                 {   
                     int phoneFileIndex =pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                     String number = pCur.getString(phoneFileIndex);
                     UmsLog.info("Contacts", "name: "+name+"\nnumber: "+ number+"\nphoneFileIndex" +phoneFileIndex);                     
                     // A row is kept only when the number column's index is above zero.
                     if(phoneFileIndex>0) {
                         LocalContact contact = new LocalContact();
                         contact.mName = name;
                         contact.mPhone = number;
                         mLocalData.add(contact);
                     }
                 }
                 pCur.close();
             }
         }
        cur.close();
    } 

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    { 
        // The tap toggles the row's checkbox and pick-set membership; see setItemSelectState.
        mAdapter.setItemSelectState(position);
    }
    
    @Override
    public void onClick(View  v)
    {
        if(v == mSaveImb) {
            pickcontacts();    
        }else if(v == mBackImb) {
            // Returns no data, so the caller sees only the cancel code.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }else if(v == mClearButton) {
            // Setting empty text fires mWatcher, which hides this button and restores the full
            // list.
            mSearchEdit.setText(""); 
        }else if(v == mSearchEdit) {
            mSearchEdit.setHint(null);
        }
    }

    /**
     * Copies the pick set into a list in the order the contacts were checked. An empty set shows a
     * toast for 2000 ms and keeps the screen open. Otherwise it hides the first-login hint and
     * finishes with RESULT_OK and the list.
     */
    private void pickcontacts() {
        List<LocalContact> infos = new ArrayList<LocalContact>();        
        // The set holds the checked contacts, whether or not the current search shows them.
        Set<LocalContact> pickSet = mAdapter.getSelectSet();
        
        for(Iterator<LocalContact>it = pickSet.iterator(); it.hasNext();) {
            LocalContact item = it.next();
            infos.add(item);
        }
        
        if(infos.size() == 0) {
            RenMaiApplicataion.popToast(R.string.select_pb,2000);
        }else{            
            showSelectHint(false);
  
            Intent intent = new Intent(); 
            Bundle value = new Bundle(); 
            
            // ArrayList is Serializable, so the cast holds; the LocalContact elements must be
            // serializable too when the bundle is written. The caller reads the list under
            // "localcontacts" inside the "users" bundle extra.
            value.putSerializable("localcontacts", (Serializable)infos);
            intent.putExtra("users", value);
            
            setResult(Activity.RESULT_OK, intent); 
            this.finish();              
        }
    }
    
    /**
     * Shows mContacts, the current search result, but tracks checked contacts separately in
     * mPickSet, so a row keeps its checked state when a search hides it and shows it again.
     */
    class LocalContactAdapter extends AbstractAdapter
    {        
        /**
         * The checked contacts, in the order checked. They stay checked when setLocalContacts
         * replaces the list, so a search does not change what is picked.
         */
        Set<LocalContact> mPickSet = new LinkedHashSet<LocalContact>();
        /**
         * Replaced as a whole on every search, so row positions change with each query.
         */
        List<LocalContact> mContacts = new ArrayList<LocalContact>();

        LocalContactAdapter(ListView lv, Activity context) {
            super(lv, context); 
            lv.setSelector(R.drawable.no);
        }        

        void setLocalContacts(List<LocalContact> contacts)
        { 
            // Copies the given list, so later changes to the caller's list do not reach the
            // adapter until the next call.
            mContacts.clear();
            mContacts.addAll(contacts);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return mContacts.size();
        } 

        @Override
        public Object getItem(int position)
        {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position)
        { 
            // Ids are positions in the current search result, not stable contact ids.
            return position;
        }   
       
        /**
         * Returns the live set rather than a copy; pickcontacts reads it directly.
         */
        public Set<LocalContact> getSelectSet(){
            return mPickSet;
        }
        
        /**
         * Finds the checkbox through the tag getView gave it: tapping row 3 looks up the view
         * tagged "checkbox3". When that row has no view on screen, nothing is toggled.
         */
        public void setItemSelectState(int pos){     
            CheckBox checkBox = (CheckBox)mListview.findViewWithTag("checkbox"+pos);
            if(checkBox != null) { 
                LocalContact contact = mContacts.get(pos);
                if(mPickSet.contains(contact)) {
                    checkBox.setChecked(false);
                    mPickSet.remove(contact);
                }else{
                    checkBox.setChecked(true);
                    mPickSet.add(contact);
                }
            }
        }
        
        /**
         * Reuses recycled row views through ViewHolder. Each bind resets the checkbox from
         * mPickSet, retags it with the current position and attaches a new listener for this row's
         * contact. Without these steps, a recycled row would keep the previous row's state and
         * tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LocalContact localContact = (LocalContact)getItem(position);
            ViewHolder holder;            
            
            if (convertView == null)
            {
                holder = new ViewHolder(); 
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_local_item, null);
                 
                holder.mNameTextView = (TextView) convertView.findViewById(R.id.contact_name);
                holder.mPhoneTextView = (TextView) convertView.findViewById(R.id.contact_pb);  
                holder.mCheckBox= (CheckBox) convertView.findViewById(R.id.select_local);  
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
 
            convertView.setBackgroundResource(R.drawable.contact_list_item_back);
            holder.mNameTextView.setText(localContact.mName);
            holder.mPhoneTextView.setText(localContact.mPhone);    
            if(mPickSet.contains(localContact)) {
                holder.mCheckBox.setChecked(true);
            }else{
                holder.mCheckBox.setChecked(false);
            }
            holder.mCheckBox.setTag("checkbox"+position);
            // A CheckBox flips its own checked state on click; this listener only keeps mPickSet
            // in step with it.
            holder.mCheckBox.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                            if(mPickSet.contains(localContact)) {
                                mPickSet.remove(localContact);
                            }else{
                                mPickSet.add(localContact);
                            }                               
                        }
                    });
            return convertView;
        }
        
        class ViewHolder
        {
            TextView mNameTextView; 
            TextView mPhoneTextView;
            CheckBox mCheckBox;
        }
    }
    
    /**
     * Each edit shows the clear button only while there is text, then filters the list again with
     * the full new text.
     */
    TextWatcher mWatcher = new TextWatcher()
    {
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s != null)
            {
                String content = s.toString();
                if (content.length() == 0)
                {
                    mClearButton.setVisibility(View.GONE);
                }else{
                    mClearButton.setVisibility(View.VISIBLE);  
                } 
                searchLocal(content);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {        
        }

        public void afterTextChanged(Editable s)
        {        
        }
    };   
}
