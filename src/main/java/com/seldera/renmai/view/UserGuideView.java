/*
 * Shows a swipeable intro of five guide images with a matching row of five page indicators.
 * Swiping selects a new page, which moves the selected state from the previous indicator to the
 * current one. On the last page a create-card button appears unless the intro flag is set. The
 * create and login actions hand control back to the hosting RenMaiActivity, so the view has to be
 * built with that activity as its context.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGuideView extends AbstractView implements View.OnClickListener {

	FlingGallery mGuideGallery;
	Button mCardCreateButton;
	Button mLoginButton;
	boolean intro = false;
	
	GuideAdapter mAdapter;
	int mSelect = 0;
	/**
	 * Maps a gallery position from 0 to 4 to its indicator view; its keys must cover every adapter
	 * position, since resetSelect looks them up directly.
	 */
	Map<Integer, View> mBottmViewMap = new HashMap<Integer, View>();
	
	/**
	 * Constructor
	 * @param context
	 */
	public UserGuideView(Activity context) {
		super(context);
		initialUI();
	}

	public boolean getIntro() {
		return intro;
	}
	
	public void setIntro(boolean in) {
		intro = in;
	}
	/**
	 * Caches the last value passed to setVisibility. Until the first call it is 0, the same value
	 * as View.VISIBLE.
	 */
	int mVisibility;

	@Override
	public void setVisibility(int visibility) {
		mVisibility = visibility;
		super.setVisibility(visibility);
	}
	
	public int getVisibility() {
		return mVisibility;
	}

	@Override
	public void initialUI() {
		super.initialUI();
		mContentView = findViewById(R.id.guide_view);
		initialGuideView();
	}

	private void initialGuideView() {
		mGuideGallery = (FlingGallery)mContentView.findViewById(R.id.guide_gallery);
		mCardCreateButton = (Button)mContentView.findViewById(R.id.create_card);
		mLoginButton = (Button)mContentView.findViewById(R.id.login);
		
		View view = findViewById(R.id.bottom_line);

		mBottmViewMap.put(0, view.findViewById(R.id.index_1));
		mBottmViewMap.put(1, view.findViewById(R.id.index_2));
		mBottmViewMap.put(2, view.findViewById(R.id.index_3));
		mBottmViewMap.put(3, view.findViewById(R.id.index_4));
		mBottmViewMap.put(4, view.findViewById(R.id.index_5));
		// The first page is showing at start, so its indicator is selected to match mSelect = 0.
		mBottmViewMap.get(0).setSelected(true);
		
		mAdapter = new GuideAdapter(mContext);
		
		mGuideGallery.setAdapter(mAdapter);
		mGuideGallery.setOnItemSelectedListener(listener);
		
		mCardCreateButton.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		
		// The layout-level create and login buttons start hidden; the create button on the last
		// guide page is the visible entry point.
		mCardCreateButton.setVisibility(View.GONE);
		mLoginButton.setVisibility(View.GONE);
	}

	View.OnTouchListener onTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == mGuideGallery) {
				int sel = mGuideGallery.getSelectedItemPosition();
				if (sel == mAdapter.getCount()-1) {
					return true;
				}
			}
			return false;
		}
	};
	
	AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, 
				int pos, long id) {
			resetSelect(pos);
			// On reaching the last page, the create button found through its "create" tag is reset
			// to unselected.
			if (pos == mAdapter.getCount()-1) {
				mAdapter.setButtonSelected(false);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Deselects the old indicator before selecting the new one, so exactly one stays lit. For
	 * example, moving from page 1 to 2 clears index_2 and sets index_3.
	 */
	void resetSelect(int select) {
		mBottmViewMap.get(mSelect).setSelected(false);
		mBottmViewMap.get(select).setSelected(true);
		mSelect = select;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The context is cast to RenMaiActivity here, so a different host activity would fail at
		// this cast.
		if (R.id.create_card == id) {
			((RenMaiActivity)mContext).showCardCreateView(this);
		}
		else if (R.id.login == id) {
			((RenMaiActivity)mContext).showLoginView(this);
		}
		else if (R.id.create_card_now == id) {
			createCard();
		}
	}

	public void createCard() {
		((RenMaiActivity)mContext).showCardCreateView(this);
	}
	
	/**
	 * Supplies the five guide drawables in display order; each position's item is a drawable
	 * resource id.
	 */
	class GuideAdapter extends BaseAdapter {
		
		Context mContext = null;
		List<Integer> mGuideList = new ArrayList<Integer>();
		
		/**
		 * Constructor
		 * @param context
		 */
		GuideAdapter(Context context) {
			mContext = context;
			mGuideList.add(R.drawable.guide01);
			mGuideList.add(R.drawable.guide02);
			mGuideList.add(R.drawable.guide03);
			mGuideList.add(R.drawable.guide04);
			mGuideList.add(R.drawable.guide05);
		}
		
		@Override
		public int getCount() {
			return mGuideList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGuideList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Finds the button through the string tag set in getView, and does nothing if that page's
		 * view is not currently in the gallery.
		 */
		public void setButtonSelected(boolean bselected) {
			Button button = (Button)mGuideGallery.findViewWithTag("create");
			if (null != button) {
				button.setSelected(bselected);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every position and convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.guide_item, parent, false);
			ImageView guideImage = (ImageView)view.findViewById(R.id.guide_view);
			Button createButton = (Button)view.findViewById(R.id.create_card_now);
			
			// Only the last page gets the create button, and only when intro is false. It carries
			// the "create" tag for lookup and its position under its own id.
			if (position == getCount()-1 && !intro) {
				createButton.setTag("create");
				createButton.setVisibility(View.VISIBLE);
				createButton.setTag(R.id.create_card_now, Integer.valueOf(position));
				createButton.setSelected(false);
				createButton.setOnClickListener(UserGuideView.this);
			}
			else
				createButton.setVisibility(View.GONE);
			
			int imgres = (Integer)getItem(position);
			guideImage.setImageResource(imgres);
			return view;
		}

	}
	
}
