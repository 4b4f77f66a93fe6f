/*
 * Lets the user type phone numbers and stores them in the local card database. The shared layout
 * is reused with the search, hint, add and loading controls hidden, leaving the back button, an
 * edit box and one button. Pressing that button splits the text on spaces, keeps each token that
 * is exactly eleven ASCII digits and inserts it with the registered phonebook number from
 * RenMaiApplicataion.
 */
package com.seldera.renmai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.CardDataBase;

public class AddElectric extends Activity implements View.OnClickListener {

    View mHeader;

    EditText mPhoneEdit;

    TextView mPhoneView;

    Button mBtn;

    Button mAddBtn;

    CardDataBase db;

    String file;

    TextView mTitleView;

    ImageButton mLeftImb;

    ImageButton mRightImb;

    TextView mHintView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The no-title feature has to be requested before any content is set, so it runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_electric_view);

        this.initialUI();
    }

    public void initialUI() {
        db = new CardDataBase(this);
        mTitleView = (TextView) this.findViewById(R.id.title_text_id);
        mTitleView.setText(R.string.add_electric);
        mLeftImb = (ImageButton) this.findViewById(R.id.title_left_btn);
        mRightImb = (ImageButton) this.findViewById(R.id.title_right_btn);
        mRightImb.setImageResource(R.drawable.ic_search);
        // The search button gets this listener but stays hidden, and onClick has no branch for its
        // id.
        mRightImb.setOnClickListener(this);
        mRightImb.setVisibility(View.GONE);

        mLeftImb.setImageResource(R.drawable.ic_back);
        mLeftImb.setOnClickListener(this);

        mHintView = (TextView) findViewById(R.id.find_hint);
        mHintView.setVisibility(View.GONE);
        mPhoneEdit = (EditText) findViewById(R.id.find_electric_edit);
        mBtn = (Button) findViewById(R.id.find_electric_btn);
        mBtn.setOnClickListener(this);

        mAddBtn = (Button) findViewById(R.id.add_electric_btn);
        mAddBtn.setVisibility(View.GONE);

        mHeader = findViewById(R.id.loading_header);
        mHeader.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        if (R.id.title_left_btn == v.getId()) {
            this.finish();
        } else if (R.id.find_electric_btn == v.getId()) {

            if (!mPhoneEdit.getText().toString().equals("")) {

                // Several numbers can be entered at once, separated by spaces; doubled spaces give
                // empty tokens, which fail the length check.
                String[] phone = mPhoneEdit.getText().toString().split(" ");

                for (int i = 0; i < phone.length; i++) {
                    if (this.checkMobileValidate(phone[i])) {
                        db.insert(phone[i], RenMaiApplicataion.getRegPbNum());
                    }

                }
            }
            // The database is closed and the box cleared after every press, even when the text was
            // empty and nothing was inserted.
            db.close();
            mPhoneEdit.setText("");
        }

    }

    /**
     * Accepts only strings of exactly 11 characters, each between '0' and '9'. For example
     * "13812345678" passes, while "1381234567a" or a 10-digit number fails. A null argument
     * throws, because length() is called first.
     */
    public static boolean checkMobileValidate(String mobile) {
        if (mobile.length() == 11) {
            for (int i = 0; i < mobile.length(); i++) {
                if (mobile.charAt(i) > '9' || mobile.charAt(i) < '0') {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
