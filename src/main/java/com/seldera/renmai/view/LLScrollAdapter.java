/*
 * Builds rows for a list of people in one of two layouts: common_friend_item shows one UserInfo
 * with name, company, avatar and a recommend button, while common_friend_bridge_item shows the two
 * users of a UserInfoExtend side by side. Avatars come from loadUserAvatar, which returns a cached
 * bitmap or null after queueing a decode on mHandlerDecode. The row shows a default avatar until
 * mUsrAvatarLoader finds the button by its file-path tag inside the common_friends view and sets
 * the decoded image. Clicks on rows and buttons go to the hosting Activity, which reads the row
 * position from view tags.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.data.UserDataManager;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.data.UserInfoExtend;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LLScrollAdapter<T> extends AbstractAdapter {
    
    int mResID;
    Activity mContext;
    List<T> mInfos = new ArrayList<T>();
	boolean mbShow = true;
    /**
     * Looked up once from the Activity; the loader callback searches only this view for avatar
     * buttons, so late images reach rows only if they sit under common_friends.
     */
    View mScorllView;
    public LLScrollAdapter(Activity context , int itemResid, Collection<T> infos)
    {
        mResID = itemResid;
        mContext = context;
        mScorllView = mContext.findViewById(R.id.common_friends);
        mInfos.addAll(infos);
    }
    
    /**
     * Appends to the items already held and sends no notification, so the caller must call
     * notifyDataSetChanged afterwards for the list to refresh.
     */
    public void setAdapterData(Collection<T> infos)
    {
        mInfos.addAll(infos);
    }
    
    public void addData(T data)
    {
        mInfos.add(data);
        notifyDataSetChanged();
    }
    
    public void deleteData(int index)
    {
        mInfos.remove(index);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Runs when a queued decode finishes; if no attached button carries that path any more, the
     * lookup is null and the bitmap is not shown.
     */
    ImgLoader mUsrAvatarLoader = new ImgLoader(){
        @Override
        public void setImage(String tag,Bitmap bmp)
        {
            ImageButton icv = (ImageButton)mScorllView.findViewWithTag(tag);
            UmsLog.info("ICV", "icv = "+icv);
            if(icv!=null)
            {
                icv.setImageBitmap(bmp);
            }
        }
    };
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View view;
        // A new view is inflated on every call; a layout other than the two handled below comes
        // back unpopulated.
        view = LayoutInflater.from(mContext).inflate(mResID, null);
        if(mResID == R.layout.common_friend_item)
        {       
            view.setTag(R.id.common_item_id, position);
            // The Activity must implement OnClickListener or this cast throws ClassCastException;
            // the position tag keyed by common_item_id lets its handler find the item.
            view.setOnClickListener((OnClickListener) mContext);
            
            UserInfo info = (UserInfo) getItem(position);
            
            TextView nameview = (TextView) view.findViewById(R.id.contact_name);
            TextView companyview = (TextView) view.findViewById(R.id.contact_company);
            
            ImageButton avatarButton = (ImageButton) view.findViewById(R.id.contact_avatar);
            
            nameview.setText(info.u_name);
            companyview.setText(info.u_company);
            
            // 共同好友推荐
            Button recButton = (Button)view.findViewById(R.id.rec_user);
            // mbShow is read as each row is built, so a showButton change applies only to rows
            // built after it.
            if(!mbShow)
            {
            	recButton.setVisibility(View.GONE);
            }
            else
            {
            	recButton.setVisibility(View.VISIBLE);
                recButton.setTag(R.id.rec_user, position);
                recButton.setOnClickListener((OnClickListener) mContext);            	
            }
            
            String link = getUserLink(info);
            String filename = Function_Utility.getAvatarNameFromLink(link);
            String filepath = Function_Utility.getUserAvatar(filename);
            
            // mUsrAvatarLoader matches this path tag to deliver the decoded bitmap to this button.
            avatarButton.setTag(filepath);
            
            // null means the bitmap is not yet in memory: a decode has been queued and the default
            // avatar stands in until the callback replaces it.
            Bitmap bmp = loadUserAvatar(filepath,link);
            
            if(bmp!=null)
            {
                avatarButton.setImageBitmap(bmp);
            }
            else
            {
                Bitmap defaultBmp = Function_Utility.getUmaiSys(R.drawable.default_avatar);
                avatarButton.setImageBitmap(defaultBmp);
            }
        }
        else if(mResID == R.layout.common_friend_bridge_item)
        {
            UserInfoExtend uExtend = (UserInfoExtend) getItem(position);
            View friendSec= view.findViewById(R.id.friend_sec);
            View friendThird = view.findViewById(R.id.friend_third);
            ImageButton avatarLeft = (ImageButton) view.findViewById(R.id.avatar_left);
            ImageButton avatarRight = (ImageButton) view.findViewById(R.id.avatar_right);
            // Each half carries its position under its own id, so the click handler can tell the
            // left user from the right.
            friendSec.setTag(R.id.friend_sec, position);
            friendThird.setTag(R.id.friend_third, position);
            friendSec.setOnClickListener((OnClickListener) mContext);
            friendThird.setOnClickListener((OnClickListener) mContext);
            UserInfo infoSec = uExtend.getFirstInfo();
            UserInfo infoThird = uExtend.getSecondInfo();
            TextView nameLeft = (TextView) friendSec.findViewById(R.id.name_left);
            TextView nameRight = (TextView) friendThird.findViewById(R.id.name_right);
            nameLeft.setText(infoSec.getUserName());
            nameRight.setText(infoThird.getUserName());
            
            String link = getUserLink(infoSec);
            String filename = Function_Utility.getAvatarNameFromLink(link);
            String filepath = Function_Utility.getUserAvatar(filename);
            
            avatarLeft.setTag(filepath);
            
            Bitmap bmp = loadUserAvatar(filepath,link);
            
            if(bmp!=null)
            {
                avatarLeft.setImageBitmap(bmp);
            }
            else
            {
                bmp = Function_Utility.getUmaiSys(R.drawable.default_avatar);
                avatarLeft.setImageBitmap(bmp);
            }
            
            link = getUserLink(infoThird);
            filename = Function_Utility.getAvatarNameFromLink(link);
            filepath = Function_Utility.getUserAvatar(filename);
            
            avatarRight.setTag(filepath);
            
            bmp = loadUserAvatar(filepath,link);
            
            if(bmp!=null)
            {
                avatarRight.setImageBitmap(bmp);
            }
            else
            {
                bmp = Function_Utility.getUmaiSys(R.drawable.default_avatar);
                avatarRight.setImageBitmap(bmp);
            }          
        }
        
        return view;
    }
    
    /**
     * Uses the friend record's avatar only when the user's own link is null or empty and the id
     * belongs to a friend; otherwise the original, possibly empty, link is returned.
     */
    private String getUserLink(UserInfo info)
    {
        String link = info.getAvatar();
        if(link == null || link.length() == 0)
        {
            UserDataManager userEngine = mDataEngine.getContactDataManager();
            long userid = info.getUserid();
            if(userEngine.isFriend(userid))
            {
                link = userEngine.getFriendInfo(userid).getAvatar();
            }
        }
        
        return link;
    }

    /**
     * Returns the cached bitmap only when the file exists and mUserAvatarMap holds it; in every
     * other case it queues RunGetUserAvatar and returns null. The boolean passed on records
     * whether the file was already on disk.
     */
    private Bitmap loadUserAvatar(String filepath,String link)
    {
        if(Function_Utility.isFileExists(filepath))
        {
            //在缓冲池
            synchronized (mUserAvatarMap)
            {
                Bitmap bmp = mUserAvatarMap.get(filepath);
                if(bmp != null)
                {
                    return bmp;
                }
                
                RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(filepath,link,true,mUsrAvatarLoader);
                mHandlerDecode.post(runGetUserAvatar);
            }
        }
        else
        {
            //不在缓冲池
            RunGetUserAvatar runGetUserAvatar = new RunGetUserAvatar(filepath,link,false,mUsrAvatarLoader);
            mHandlerDecode.post(runGetUserAvatar);
        }
        
        return null;
    }
    
    public void showButton(boolean bshow)
    {
    	mbShow = bshow;
    }

}
