/*
 * Renders a conversation as chat bubbles from a list of UserMessage: addEarlyMsgs inserts at the
 * front, addLaterMsgs appends at the end, and getlastTs reads the creation time of the final
 * entry. Messages with peer id 0 are treated as system messages. These are shown as text with
 * clickable segments built by setSystemInfo, an optional postscript, and action buttons whose
 * labels depend on the message type. Link clicks open RenMaiCardActivity through checkUserBrief,
 * while button clicks go to the Context, which must implement OnClickListener.
 */
package com.seldera.renmai.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiCardActivity;
import com.seldera.renmai.data.UserMessage;
import com.seldera.renmai.util.Function_Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageAdapter extends AbstractAdapter 
{	
	List<UserMessage> 	   mUserMessages = new ArrayList<UserMessage>();
	Context				   mContext;
	boolean mGroupTag = false;
	
	public MessageAdapter(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Appends rather than replaces, so messages already held stay in front of the new ones.
	 */
	public void setUserMessages(List<UserMessage> msglist)
	{
		mUserMessages.addAll(msglist);
		notifyDataSetChanged();
	}
	
	public void addEarlyMsgs(Collection<UserMessage> messages)
	{
		mUserMessages.addAll(0, messages);
		notifyDataSetChanged();
	}
	
	public void addLaterMsgs(Collection<UserMessage> msgs)
	{
		mUserMessages.addAll(msgs);
		notifyDataSetChanged();
	}
	
	public void updateTempMessage()
	{
	}
	
	/**
	 * Adds without notifying; the list refreshes on the next notifyDataSetChanged.
	 */
	public void addTempMessage(UserMessage msg)
	{
		mUserMessages.add(msg);
	}

	/**
	 * Creation time of the final element, or 0 for an empty list.
	 */
	public long getlastTs()
	{
		return (getCount()>0) ? mUserMessages.get(getCount()-1).getCreateTime():0;
	}

	public void setGroupTag(boolean isgroup)
	{
	    mGroupTag = isgroup;
	}
	
	@Override
	public int getCount() 
	{
		return mUserMessages.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mUserMessages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		UserMessage message = (UserMessage) getItem(position);
		if (message == null)
			return null;

		View view;
		
		ViewHolder holder = null;
		
		// A recycled view keeps the previous row's margins, backgrounds, visibility and text
		// color, so the code below sets every one of them again for this message.
		if(convertView == null)
		{
			holder = new ViewHolder();
			
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_msg_item, null);
			
			holder.msgTextView = (TextView) view.findViewById(R.id.msg_content);
			holder.timeStampTextView = (TextView) view.findViewById(R.id.msg_time);
			
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		//设置时间戳
		String tString = Function_Utility._getDateTime(message.getCreateTime());
		holder.timeStampTextView.setText(tString);
		
		View contentView = (LinearLayout)view.findViewById(R.id.chat_item);
		
		LinearLayout.LayoutParams params;
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Margins in pixels: own messages get 30 on the left and 5 on the right and are aligned
		// right; received messages mirror that.
		int less = 5;
		int more = 30;
		
		View timeView = view.findViewById(R.id.time_row);
		if(message.isSender())
		{
			params.leftMargin = more;
			params.rightMargin = less;
			contentView.setBackgroundResource(R.drawable.cvs_to);
			params.gravity = Gravity.RIGHT;
			contentView.setLayoutParams(params);
			((TableRow)timeView).setGravity(Gravity.RIGHT);
		}else{
			params.leftMargin = less;
			params.rightMargin = more;
			contentView.setBackgroundResource(R.drawable.cvs_from);
			params.gravity = Gravity.LEFT;
			contentView.setLayoutParams(params);
			((TableRow)timeView).setGravity(Gravity.LEFT);
		}
		
		View syspsView = view.findViewById(R.id.sys_ps);
		// Hidden first so a recycled row does not keep the postscript of an earlier system
		// message.
		syspsView.setVisibility(View.GONE);
		
		String msgcontent = message.getMessage();
		if(message.getPeerID() == 0)
		{
			SpannableString ss = setSystemInfo(message);
			holder.msgTextView.setText(ss);
			// Without LinkMovementMethod the TextView would not pass taps on to the
			// ClickableSpans.
			holder.msgTextView.setMovementMethod(LinkMovementMethod.getInstance());	
			String psString = message.getPsString();
			if(psString != null)
			{
				syspsView.setVisibility(View.VISIBLE);
				TextView textView = (TextView) syspsView.findViewById(R.id.ps_text);
				textView.setText(psString);
			}
		}
		else 
		{
	        holder.msgTextView.setText(msgcontent);			
		}
		
		int color;
		if(message.isRead() || message.isSender())///已读消息或者自己发的消息
		    color = mContext.getResources().getColor(R.color.color_black);
		else
		    color = mContext.getResources().getColor(R.color.color_unread);
        holder.msgTextView.setTextColor(color);
		
		View sysbtnView = view.findViewById(R.id.layout_sys_button);
		Button leftButton = (Button) sysbtnView.findViewById(R.id.sys_left_btn);
		Button rightButton = (Button) sysbtnView.findViewById(R.id.sys_right_btn);
		// Exchange and recommendation requests keep both buttons, with ignore on the right;
		// SYS_REC, SYS_REG_SUC and SYS_REG_SUC2 show only the left button; any other system type
		// hides the whole bar. Both buttons carry the row position under their own ids for the
		// Context's click handler.
		if(message.getPeerID() == 0)
		{
			sysbtnView.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			String type = message.getMsgType();
			if(UserMessage.REQ_EXCHANGE.equals(type))
			{
				leftButton.setText(R.string.agree_exchange);
			}
			else if(UserMessage.REQ_REC.equals(type))
			{
				leftButton.setText(R.string.agree_rec);
			}
			else if(UserMessage.RECOMMAND.equals(type))
			{
				leftButton.setText(R.string.agree_exchange);
			}
			else if(UserMessage.SYS_REC.equals(type))
			{
				leftButton.setText(R.string.agree_exchange);
				rightButton.setVisibility(View.GONE);
			}
			else if(UserMessage.SYS_REG_SUC.equals(type))
			{
				leftButton.setText(R.string.send_card);
				rightButton.setVisibility(View.GONE);
			}else if(UserMessage.SYS_REG_SUC2.equals(type))
			{
				leftButton.setText(R.string.check_pb_note);
				rightButton.setVisibility(View.GONE);
			}
			else{
				sysbtnView.setVisibility(View.GONE);
			}
			
			rightButton.setText(R.string.ignore);
			
			leftButton.setTag(R.id.sys_left_btn, position);
			leftButton.setOnClickListener((OnClickListener) mContext);
			
			rightButton.setTag(R.id.sys_right_btn, position);
			rightButton.setOnClickListener((OnClickListener) mContext);
		}
		else
		{
			sysbtnView.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	
	//解析系统消息并生成ss
	private SpannableString setSystemInfo(UserMessage item)
	{
		// Span offsets are the running sum of segment lengths, so the parsed text must be the
		// mTextMap segments joined in index order. With segments "ab" (linked) and "cdef" (plain),
		// the span covers 0 to 2 and pos ends at 6.
		SpannableString ss = new SpannableString(item.parseSystemMsg());
		final int segement = item.mTextMap.size();
		int pos = 0;
		for(int i = 0;i < segement;i++)
		{
			String text = item.mTextMap.get(i);
			String linkString = item.mLinkMap.get(i);
			if(linkString != null)
			{
				ss.setSpan(new LinkClickSpan(i,item), pos, pos+text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			pos += text.length();
		}
		
		return ss;
	}
	
	public void checkUserBrief(String idString,String type)
	{
		//跳转到备注
		Intent intent = new Intent(mContext,RenMaiCardActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("uid", idString);
		mContext.startActivity(intent);
	}
	
	/**
	 * Holds the index of the segment it covers, used as the key into mLinkMap, and the message it
	 * belongs to.
	 */
	class LinkClickSpan extends ClickableSpan
	{
		int mLinkSeq;
		UserMessage mItem;

		public LinkClickSpan(int linkSeq,UserMessage item)
		{
			super();
			this.mLinkSeq = linkSeq;
			this.mItem = item;
		}

		@Override
		public void onClick(View widget) 
		{
			String link = mItem.mLinkMap.get(mLinkSeq);
			final String userPrefix = "uid://";
			if(link.startsWith(userPrefix))
			{
				String idString = link.substring(userPrefix.length());
				String type = mItem.getMsgType();
				if(UserMessage.REQ_EXCHANGE.equals(type) || UserMessage.REQEX_RSP.equals(type)
						|| UserMessage.REQ_REC.equals(type) || UserMessage.REQREC_RSP.equals(type) || UserMessage.RECOMMAND.equals(type))
				{
					checkUserBrief(idString,type);
				}
			}
		}
	}
	
	class ViewHolder
	{
		TextView msgTextView;
		TextView timeStampTextView;
	}
	
	public void removeMessage(UserMessage message)
	{
		mUserMessages.remove(message);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so changes made through it alter what the list
	 * shows without any notification.
	 */
	public Collection<UserMessage> getAllMsgs()
	{
		return mUserMessages;
	}
}
