/*
 * Shows the user's groups in a list, minus the default group, and lets the user create, rename,
 * merge or dismiss a group, or open contact selection to message a group or change its members.
 * Rename, merge and dismiss first edit each member's group memberships in memory, then send the
 * members to the server on a worker thread through sendUpdateContactInfo. On a result of 1 the
 * GroupDataManager is updated; otherwise the memberships are put back and a toast is shown. The
 * adapter follows manager changes through a listener that is registered in onCreate and removed in
 * onDestroy.
 */
package com.seldera.renmai;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldera.renmai.data.GroupData;
import com.seldera.renmai.data.GroupDataManager;
import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.data.UserInfo;
import com.seldera.renmai.util.DialogBuilder;
import com.seldera.renmai.util.Function_Utility;
import com.seldera.renmai.util.UmsLog;
import com.seldera.renmai.view.GroupListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RenmaiGroupActiviy extends ParentActivity implements View.OnClickListener
{
	/**
	 * Shared data engine, used from the worker threads to push the changed members to the server.
	 */
	RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
	
	ImageButton mLeftButton;
	ImageButton mRightButton;
	ListView mListView;
	GroupSetListAdapter mAdapter;
	
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread where the adapter may be touched.
	 */
	Handler mHandler = new Handler();
	
	GroupDataManager mGroupDataManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.group_layout);
		
		mGroupDataManager = GroupDataManager.getGroupDataMananger();
		// Paired with removeGroupListener in onDestroy, so callbacks stop once the activity is
		// gone.
		mGroupDataManager.addGroupListener(listener);
		
		initialUI();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mGroupDataManager.removeGroupListener(listener);
	}
	
	void initialUI()
	{
		View titleview = findViewById(R.id.group_title);
		TextView title = (TextView) titleview.findViewById(R.id.title_text_id);
		title.setText(R.string.group_manager);
		
		mLeftButton = (ImageButton) titleview.findViewById(R.id.title_left_btn);
		mRightButton = (ImageButton) titleview.findViewById(R.id.title_right_btn);
		
		mLeftButton.setImageResource(R.drawable.ic_back);
		mRightButton.setImageResource(R.drawable.ic_group_create);
		
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.group_list);
		
		mAdapter = new GroupSetListAdapter(this, mListView);
		
		mListView.setAdapter(mAdapter);
		
		// The groups are copied into a new list so that removing the default group changes only
		// what is displayed, not the manager's collection.
		List<GroupData> mAllGroups = new ArrayList<GroupData>();
		mAllGroups.addAll(mGroupDataManager.getAllGroupDatas());
		for(GroupData data : mAllGroups)
		{
			if(Function_Utility.isDefaultGroup(data.getGroupName()))
			{
				// The break right after remove is required: continuing a for-each over a list that
				// was just changed can throw ConcurrentModificationException. Only the first
				// default group found is removed.
				mAllGroups.remove(data);
				break;
			}
		}
		
		mAdapter.resetGroups(mAllGroups);
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The title buttons are matched by reference. Each row's settings button also reaches this
		// method, because getView sets this activity as its listener.
		if(mLeftButton == v)
		{
			finish();
		}
		else if(mRightButton == v)
		{
			// add a group
			addNewGroup();
		}
		else if(id == R.id.group_setting)
		{
			// The row position is stored under the key R.id.group_setting by getView and
			// auto-unboxed here.
			int pos = (Integer)v.getTag(id);
			popGroupSetDialog(pos);
		}
	}
	
	private void popGroupSetDialog(int pos)
	{
		final GroupData data = (GroupData) mAdapter.getItem(pos);
		// The order of these labels fixes the indices 0 to 4 that the click handler below
		// dispatches on, so the two must change together.
		String [] items = new String[]{getString(R.string.group_messsag) , getString(R.string.group_rename),
				getString(R.string.group_add_members),getString(R.string.group_remove_members),
				getString(R.string.group_dismiss)};
		
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.group_set);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == 0)
				{
					//send message
					sendGroupMessage(data);
				}
				else if(1 == which)
				{
					//rename
					renameGroup(data);
				}
				else if(2 == which)
				{
					//add members
					addGroupMembers(data);
				}
				else if(3 == which)
				{
					//remove members
					removeGroupMembers(data);
				}
				else if(4 == which)
				{
					//dismiss group
					dismissGroup(data);
				}
			}
		});
		builder.create().show();
	}
	
	protected void sendGroupMessage(GroupData data)
	{
		// Without a "type" extra, the selection screen is opened for messaging; the member methods
		// below add "add_members" or "remove_members".
		Intent intent = new Intent(this, RenmaiSelectCtActivity.class);
		intent.putExtra("from", true);
		intent.putExtra("gname", data.getGroupName());
		startActivity(intent);
	}
	
	protected void addGroupMembers(GroupData data)
	{
		Intent intent = new Intent(this, RenmaiSelectCtActivity.class);
		intent.putExtra("from", true);
		intent.putExtra("gname", data.getGroupName());
		intent.putExtra("type", "add_members");
		startActivity(intent);
	}
	
	protected void removeGroupMembers(GroupData data)
	{
		Intent intent = new Intent(this, RenmaiSelectCtActivity.class);
		intent.putExtra("from", true);
		intent.putExtra("gname", data.getGroupName());
		intent.putExtra("type", "remove_members");
		startActivity(intent);
	}
	
	protected void renameGroup(final GroupData data)
	{
		final DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.group_rename);
		builder.addEditTextView();
		builder.setDefaultText(data.getGroupName());
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final String newgroupString = builder.getText();
				// An unchanged name closes the dialog without doing anything.
				if(newgroupString.equals(data.getGroupName()))
				{
					return;
				}
				// An empty name is rejected, as when creating a group.
				if(newgroupString.length() == 0)
				{
					RenMaiApplicataion.popToast(R.string.group_name_note, 2000);
					return;
				}
				//to check group name
				Collection<GroupData> all = mGroupDataManager.getAllGroupDatas();
				// A name that already belongs to another group turns the rename into an offer to
				// merge into that group. The match is exact and case-sensitive.
				for(GroupData each : all)
				{
					if(each.getGroupName().equals(newgroupString))
					{
						//exist, ask merge
						askMergeGroup(data, newgroupString);
						return;
					}
				}
				// The old name is captured now because the worker thread needs it both for the
				// manager rename and for the rollback.
				final String oldgroup = data.getGroupName();
				final List<UserInfo> infos = data.getUserInfos();
				// Memberships are changed in memory before the server call. If the call fails,
				// they are restored, as in dismissGroup.
				for(UserInfo info : infos)
				{
					info.removeGroup(oldgroup);
					info.addGroup(newgroupString);
				}
				RenMaiApplicataion.showProgressDialog(RenmaiGroupActiviy.this, R.string.group_rename, getString(R.string.update_info));
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// ret starts at 0, so an exception from the server call is treated like
						// any other failure and triggers the rollback.
						int ret = 0;
						try
						{
							ret = mDataEngine.sendUpdateContactInfo(infos);
						}
						catch (Exception e)
						{
							UmsLog.error(e);
						}
						// Only a result of exactly 1 counts as success; any other value restores
						// every member to the old group.
						if(ret == 1)
						{
							mGroupDataManager.renameGroup(oldgroup, newgroupString);
						}
						else
						{
							for(UserInfo info : infos)
							{
								//restore
								info.removeGroup(newgroupString);
								info.addGroup(oldgroup);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						// Runs on both branches, so the progress dialog shown before the thread
						// started always closes.
						RenMaiApplicataion.dismissProgresDialog();
					}
				}).start();
			}
		});
		builder.create().show();
	}
	
	protected void dismissGroup(final GroupData data)
	{
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.group_dismiss);
		builder.setMessage(R.string.group_dimiss_note);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final List<UserInfo> infos = data.getUserInfos();
				final String groupname = data.getGroupName();
				for(UserInfo info : infos)
				{
					info.removeGroup(groupname);
				}
				RenMaiApplicataion.showProgressDialog(RenmaiGroupActiviy.this, R.string.group_dismiss, getString(R.string.update_info));
				// Only the dismiss flow makes the progress dialog non-cancelable.
				RenMaiApplicataion.setProgressCancelable(false);
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						int ret = 0;
						try
						{
							ret = mDataEngine.sendUpdateContactInfo(infos);
						}
						catch (Exception e)
						{
							UmsLog.error(e);
						}
						// On failure each member gets the group back; the group itself stays in
						// the manager because delGroup is reached only on success.
						if(ret != 1)
						{
							for(UserInfo info : infos)
							{
								//restore
								info.addGroup(groupname);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						else
						{
							mGroupDataManager.delGroup(groupname);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}
				}).start();
			}
		});
		builder.create().show();
	}
	
	void askMergeGroup(final GroupData data, final String newname)
	{
		DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.group_merge);
		builder.setMessage(R.string.merge_group_note);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final List<UserInfo> infos = data.getUserInfos();
				final String oldname = data.getGroupName();
				// The target exists, because renameGroup calls this method only after finding a
				// group with this name.
				final GroupData target = mGroupDataManager.getGroupData(newname);
				// The members added to the target, so a failed update can take them out again.
				final List<UserInfo> added = new ArrayList<UserInfo>();
				for(UserInfo info : infos)
				{
					//merge
					info.removeGroup(oldname);
					// Members already in the target are not added a second time, but they still
					// lose the old group.
					if(!target.containContact(info.getUserid()))
					{
						info.addGroup(newname);
						target.addContact(info);
						added.add(info);
					}
				}
				RenMaiApplicataion.showProgressDialog(RenmaiGroupActiviy.this, R.string.group_merge, getString(R.string.update_info));
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						int ret = 0;
						try
						{
							// The whole old member list is sent, including members skipped above
							// because the target already held them.
							ret = mDataEngine.sendUpdateContactInfo(infos);
						}
						catch (Exception e)
						{
							UmsLog.error(e);
						}
						if(ret == 1)
						{
							mGroupDataManager.delGroup(oldname);
						}
						else
						{
							// On failure every member regains the old group, but only the members
							// recorded in added are taken out of the target. Members who were in
							// the target before the merge keep their place.
							for(UserInfo info : infos)
							{
								//restore
								info.addGroup(oldname);
							}
							for(UserInfo info : added)
							{
								info.removeGroup(newname);
								target.removeContact(info);
							}
							RenMaiApplicataion.popToast(R.string.group_info_update_fail, 1000);
						}
						RenMaiApplicataion.dismissProgresDialog();
					}
				}).start();
			}
		});
		builder.create().show();
	}
	
	private void addNewGroup()
	{
		final DialogBuilder builder = new DialogBuilder(null, this);
		builder.setTitle(R.string.group_new);
		builder.addEditTextView();
		builder.setEditHint(getString(R.string.input_group_name));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String nameString = builder.getText();
				// Duplicate names are rejected by exact comparison, so "Work" and "work" can both
				// exist.
				if(nameString.length() == 0)
				{
					RenMaiApplicataion.popToast(R.string.group_name_note, 2000);
					return;
				}
				//to check the group name
				Collection<GroupData> all = mGroupDataManager.getAllGroupDatas();
				for(GroupData each : all)
				{
					if(each.getGroupName().equals(nameString))
					{
						//exist;
						RenMaiApplicataion.popToast(R.string.group_exist, 1000);
						return;
					}
				}
				// No server call is made here; the group is created only through the manager.
				mGroupDataManager.addGroup(nameString);
				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Renders each group as a row with its name, its member count and a settings button that opens
	 * the per-group dialog.
	 */
	class GroupSetListAdapter extends GroupListAdapter
	{
		public GroupSetListAdapter(Context context, ListView listView)
		{
			super(context, listView);
			
			listView.setSelector(R.drawable.no);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GroupData data = (GroupData)getItem(position);
			if(data == null)
				return null;
			
			ViewHolder holder;
			// A new row inflates its views once and stores them in a ViewHolder; a recycled row
			// reuses that holder from its tag.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.group_item, null);
				holder.mNameView = (TextView)convertView.findViewById(R.id.group_name);
				holder.mSetButton = (Button)convertView.findViewById(R.id.group_setting);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			// The background depends on position. With three rows, 0 gets the top style, 1 the
			// middle and 2 the end; a single row at 0 gets the top style.
			if(position == 0)
			{
				convertView.setBackgroundResource(R.drawable.item_top_bk);
			}
			else if(position == getCount() - 1)
			{
				convertView.setBackgroundResource(R.drawable.item_end_bk);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.item_mid_bk);
			}
			// For example, a group "Family" with 3 users shows as "Family (3)".
			holder.mNameView.setText(data.groupName + " (" + data.getUserCount() + ")");
			// The position is written again on every bind, because a recycled row may now show a
			// different group.
			holder.mSetButton.setTag(R.id.group_setting, position);
			// The cast requires the adapter's context to be an OnClickListener, which holds here
			// because the activity passes itself.
			holder.mSetButton.setOnClickListener((View.OnClickListener) mContext);
			
			return convertView;
		}
		
		class ViewHolder
		{
			TextView mNameView;
			Button mSetButton;
		}
		
	}
	
	GroupDataManager.GroupDataChangeListener listener = new GroupDataManager.GroupDataChangeListener()
	{	
		@Override
		public void notifyUpdateGroupData(final GroupData data)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					UmsLog.info("GROUP", "notifyUpdateGroupData");
					mAdapter.updateGroupData(data);
				}
			});
		}
		
		@Override
		public void notifySetGroupData(Collection<GroupData> datas)
		{
			
		}
		
		@Override
		public void notifyRenameGroupData(String oldName, String newName)
		{
			
		}
		
		@Override
		public void notifyDelGroupData(final GroupData data)
		{
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					mAdapter.deleteGroup(data);
				}
			});
		}
		
		@Override
		public void notifyAddGroupData(GroupData data)
		{
			// Unlike the update and delete callbacks, this one changes the adapter directly
			// without posting to mHandler.
			mAdapter.addGroupData(data);
		}
	};
}
