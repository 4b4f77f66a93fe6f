/*
 * Shows a guide overlay: on construction it hides the large hint, centers the small hint with the
 * guide text and gives the start button its image. Pressing the button hides the whole view, and
 * touches on the content area are consumed so views underneath do not react to them.
 */
package com.seldera.renmai.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.R;

//周围电子名片引导
public class FindGuideView extends AbstractView implements OnClickListener, OnTouchListener
{
    TextView mBigHint, mSmallHint;
    ImageButton mStartButton;

	public FindGuideView(Activity context)
	{
		super(context);
		initialUI();
	}
	
	public void initialUI()
	{
		mContentView = findViewById(R.id.find_electric_guide);
        mBigHint = (TextView)findViewById(R.id.big_hint);
        mBigHint.setVisibility(View.GONE);
        mSmallHint = (TextView)findViewById(R.id.small_hint);
        mSmallHint.setGravity(Gravity.CENTER);
        mSmallHint.setText(R.string.find_electric_hint_text);
        // The button is looked up inside mContentView, so the layout must nest start_btn under
        // find_electric_guide or the next line gets a null button.
        mStartButton = (ImageButton)mContentView.findViewById(R.id.start_btn);
        mStartButton.setImageResource(R.drawable.newstart);
        mStartButton.setOnClickListener(this);
        mContentView.setOnTouchListener(this);
	}

    @Override
    public void onClick(View v)
    {
        setVisibility(View.GONE);
    }

    //这里只用来消耗所有的触碰时间，避免用户的误操作
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return ( v == mContentView);
    }
    

}
