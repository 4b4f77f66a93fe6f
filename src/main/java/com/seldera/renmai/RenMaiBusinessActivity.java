/*
 * Lets the user pick one business entry from a list built by splitting a string resource on the
 * ideographic comma "、". Tapping a row returns its text to the caller under B_VALUE with RESULT_OK
 * and finishes. Leaving any other way keeps the RESULT_CANCELED result set in onCreate, which
 * carries doNotFinish set to true. The inner adapter reads the activity's mBusinessItems directly,
 * so the list is filled before the adapter is attached.
 */
package com.seldera.renmai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * choose business.
 */

public class RenMaiBusinessActivity extends Activity implements OnClickListener {
  /**
   * Extra key for the chosen entry's text in the result intent; it is static but not final, so
   * code elsewhere could reassign it.
   */
  public static String B_VALUE = "b_value";
  ListView mListView;
  BusinessAdapter mBusinessAdapter;
  ImageButton mLeftButton;
  List<String> mBusinessItems = new ArrayList<String>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.group_layout);

    // Default result set before any choice, so the back button returns RESULT_CANCELED with
    // doNotFinish true; onItemClick replaces it with RESULT_OK.
    Intent intent = new Intent();
    intent.putExtra("doNotFinish", true);
    setResult(Activity.RESULT_CANCELED, intent);

    initialUI();
  }

  void initialUI() {
    View titleview = findViewById(R.id.group_title);
    TextView titleText = (TextView) titleview.findViewById(R.id.title_text_id);
    titleText.setText(R.string.business_choose);

    mLeftButton = (ImageButton) titleview.findViewById(R.id.title_left_btn);
    View rightbutton = titleview.findViewById(R.id.title_right_btn);
    rightbutton.setVisibility(View.GONE);

    mLeftButton.setImageResource(R.drawable.ic_back);
    mLeftButton.setOnClickListener(this);
    // Java's split drops trailing empty pieces, so "A、B、" gives two rows, A and B.
    String[] businessvalue = this.getString(R.string.business_value).split("、");
    for (String value : businessvalue) {
      this.mBusinessItems.add(value);
    }

    mListView = (ListView) this.findViewById(R.id.group_list);
    // The adapter constructor also replaces the list's selector drawable, so it needs the ListView
    // as well as the context.
    mBusinessAdapter = new BusinessAdapter(this, mListView);
    mListView.setAdapter(mBusinessAdapter);
    mBusinessAdapter.notifyDataSetChanged();
    mListView.setOnItemClickListener(onItemClick);
  }

  OnItemClickListener onItemClick = new OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      // pos is used directly as an index into mBusinessItems, since no header rows are added to
      // this list.
      String business = (String) mBusinessAdapter.getItem(pos);
      Intent intent = new Intent();
      intent.putExtra(B_VALUE, business);
      RenMaiBusinessActivity.this.setResult(Activity.RESULT_OK, intent);
      RenMaiBusinessActivity.this.finish();
    }
  };

  @Override
  public void onClick(View v) {
    // Identity comparison: only the title's back button finishes the screen.
    if (v == mLeftButton) {
      this.finish();
    }
  }

  class BusinessAdapter extends BaseAdapter {
    Context mContext;

    public BusinessAdapter(Context context, ListView listView) {
      super();
      mContext = context;
      listView.setSelector(R.drawable.no);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      String businessItem = (String) this.getItem(position);
      // getItem returns null only when a stored entry is itself null; such a row then gets no
      // view.
      if (businessItem == null) {
        return null;
      }

      View ret = convertView;
      ViewHolder holder;
      // Standard view recycling: a fresh row is inflated once and its child views are cached in a
      // ViewHolder tag for reuse.
      if (ret == null) {
        holder = new ViewHolder();
        LayoutInflater factory = LayoutInflater.from(mContext);
        ret = factory.inflate(R.layout.business_item, null);
        holder.mNameView = (TextView) ret.findViewById(R.id.business_name);
        holder.mSetButton = (Button) ret.findViewById(R.id.group_setting);
        ret.setTag(holder);
      } else {
        holder = (ViewHolder) ret.getTag();
      }

      // The settings button in the row layout is hidden on every row, because this list only shows
      // names.
      holder.mSetButton.setVisibility(View.GONE);
      // Background depends on position: first row top, last row end, the rest mid. With a single
      // row, position 0 wins and it gets the top background; with two rows, 0 gets top and 1 gets
      // end.
      if (position == 0) {
        ret.setBackgroundResource(R.drawable.item_top_bk);
      } else if (position == this.getCount() - 1) {
        ret.setBackgroundResource(R.drawable.item_end_bk);
      } else {
        ret.setBackgroundResource(R.drawable.item_mid_bk);
      }
      holder.mNameView.setText(businessItem);
      return ret;
    }

    @Override
    public int getCount() {
      return mBusinessItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mBusinessItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are just positions.
      return position;
    }

    class ViewHolder {
      TextView mNameView;
      Button mSetButton;
    }
  }
}
