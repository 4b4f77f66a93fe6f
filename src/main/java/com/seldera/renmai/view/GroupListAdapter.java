/*
 * Backs a sidebar list of contact groups with a SortedList ordered by mComparator, which puts
 * default groups in front and orders the rest by name pinyin, ignoring case. Groups are identified
 * by exact name through getGroupIndex, and the name-based delete, rename, update and add methods
 * resolve an index that way first. One row is highlighted: getView tags each row "view"+position,
 * and setSelect uses those tags to repaint the old and new rows still attached to the ListView.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class GroupListAdapter extends AbstractAdapter {
	protected Context mContext;
	/**
	 * Position of the highlighted row; it starts at 0, the first row, and both getView and
	 * setSelect read it.
	 */
	public	int		mSelect = 0;
	ListView mListView;
	List<GroupData>  mGroupDatas;
	
	public GroupListAdapter(Context context, ListView listView) {
		mContext = context;
		mListView = listView;
		// Hides the ListView's own selector; selection is shown by swapping row backgrounds
		// instead.
		mListView.setSelector(R.drawable.no);
		List<GroupData> infos = new ArrayList<GroupData>();
		// mComparator is an instance field initializer, so it has already run when the constructor
		// body reaches this line.
		mGroupDatas = new SortedList<GroupData>(infos,mComparator);
	}
	
	private void initialGroupData()
	{
		for (int i=0;i<20;i++)
		{
			GroupData data = new GroupData("test" + i);
			mGroupDatas.add(i, data);
		}
	}

	public void releaseAllData()
	{
		mGroupDatas.clear();
		super.notifyDataSetChanged();
	}	
	
	public boolean isGroupExist(String name)
	{
		for(GroupData data : mGroupDatas)
		{
		    if (data.groupName.equals(name))
		    {
		        return true;
		    }
		}
		
		return false;
	}
	public GroupData createNewGroup(String groupname)
	{
		GroupData data = new GroupData(groupname);
		mGroupDatas.add(mGroupDatas.size(),data);
		notifyDataSetChanged();
		return data;
	}
	public void deleteGroup(int isel)
	{
		// An index of -1, as getGroupIndex gives for an unknown name, removes nothing but the list
		// is still notified.
		if(isel!=-1)
		    mGroupDatas.remove(isel);
		notifyDataSetChanged();
	}
	public void deleteGroup(GroupData data)
	{
	    int index = getGroupIndex(data.getGroupName());
	    deleteGroup(index);
	}
	public void renameGroup(int isel,String groupname)
	{
		if(isel!=-1)
		    mGroupDatas.get(isel).setGroupName(groupname);
		notifyDataSetChanged();
	}
	public void renameGroup(String nameOld, String nameNew)
	{
	    int index = getGroupIndex(nameOld);
	    renameGroup(index,nameNew);
	}
	public void ChangeDataPositon(int index,GroupData data)
	{
		mGroupDatas.set(index, data);
	}
	
	@Override
	public int getCount() {
		return mGroupDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupData data = (GroupData) getItem(position);

		if (data == null)
			return null;

		View view;

		view = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);
		TextView textName = (TextView) view.findViewById(R.id.group_name);
		textName.setText(data.groupName);
		if(Function_Utility.isDefaultGroup(data.getGroupName()))
		{
			view.setBackgroundResource(R.drawable.default_group_list_item_back);
		}
		else
		{
			view.setBackgroundResource(R.drawable.group_list_item_back);			
		}

		if(mSelect == position)
		{
			view.setSelected(true);	
			view.setBackgroundResource(R.drawable.sidebar_choose_item);
		}
		else
		{
			view.setSelected(false);	
		}

		// The tag lets setSelect find this row again; for example row 3 is tagged "view3".
		view.setTag("view"+position);
		return view;
	}
	
	public int getSelect(){
		return mSelect;
	}
	
	public void setSelect(int pos)
	{
		if(mSelect != pos)
		{
			// findViewWithTag only finds attached rows; a row scrolled away is null here and gets
			// the right background from mSelect when getView rebuilds it.
			View convertview = mListView.findViewWithTag("view"+mSelect);
			// The bound check covers a selection whose group has since been removed, e.g. mSelect
			// 5 after the list shrank to 4 rows.
			if(mSelect < getCount() && convertview != null)
			{
				GroupData groupdata = (GroupData) getItem(mSelect);
				if(Function_Utility.isDefaultGroup(groupdata.getGroupName()))
				{
					convertview.setBackgroundResource(R.drawable.default_group_list_item_back);
				}
				else
				{
					convertview.setBackgroundResource(R.drawable.group_list_item_back);				
				}
			}
			mSelect = pos;
			convertview = mListView.findViewWithTag("view"+mSelect);
			if(convertview != null)
			{
				convertview.setBackgroundResource(R.drawable.sidebar_choose_item);				
			}
		}
	}
	
	/**
	 * If object1 is a default group it compares as smaller, otherwise if object2 is one it
	 * compares as larger; only two non-default groups are compared by pinyin.
	 */
	Comparator<GroupData> mComparator = new Comparator<GroupData>() 
    {
        @Override
        public int compare(GroupData object1, GroupData object2) 
        {
        	int result;
        	if(Function_Utility.isDefaultGroup(object1.getGroupName()))
        	{
        		result =  -1;
        	}
        	else if(Function_Utility.isDefaultGroup(object2.getGroupName()))
        	{
        		result = 1;
        	}
        	else
        	{
		        String  pinyin1 ;
		        String  pinyin2 ;   
		        pinyin1 = object1.getpinyinGroup();
		        pinyin2 = object2.getpinyinGroup();
		        result = pinyin1.compareToIgnoreCase(pinyin2);
        	}
            return result;
        }
    };
	public void resetGroups(
			Collection<GroupData> groupDatas)
	{
		mGroupDatas.clear();
		mGroupDatas.addAll(groupDatas);
		notifyDataSetChanged();
	}
	public void updateGroupData(GroupData data)
	{
	    int index = getGroupIndex(data.getGroupName());
	    if(index != -1)
        {
	        mGroupDatas.set(index, data);
        }
	    notifyDataSetChanged();
	}
	/**
	 * An existing group with the same name is replaced in place; otherwise the group is added to
	 * the SortedList.
	 */
	public void addGroupData(GroupData data)
	{
	    int index = getGroupIndex(data.getGroupName());
	    if(index != -1)
	    {
	        mGroupDatas.set(index, data);
	    }
	    else
	    {
	        mGroupDatas.add(data);
	    }
	    notifyDataSetChanged();
	}
	
	/**
	 * Linear scan with exact, case-sensitive equals, returning the first match's position or -1.
	 * With groups [default, "a", "b"], "b" gives 2 and "c" gives -1.
	 */
	public int getGroupIndex(String nameString)
	{
	    int index = 0;
	    for(GroupData data : mGroupDatas)
	    {
	        if(data.getGroupName().equals(nameString))
	        {
	            return index;
	        }
	        index++;
	    }
	    
	    return -1;
	}
}
