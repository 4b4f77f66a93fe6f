/*
 * Shows the About screen: a title with a back button, the app's version name, and rows for the
 * upgrade check and the guide. Clicks are routed by view id to finish the screen, open the guide,
 * open the message screen for feedback, or ask the upgrade manager to check for a new version. The
 * feedback row starts hidden but still has its click listener.
 */
package com.seldera.renmai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldera.renmai.data.RenMaiDataEngine;
import com.seldera.renmai.upgrade.UpgradeDataManager;

public class RenMaiAboutActivity extends ParentActivity implements View.OnClickListener
{    
    Handler mHandler = new Handler();
    /**
     * Taken once when the activity is constructed; checkUpgrade gets its upgrade manager from it.
     */
    RenMaiDataEngine mDataEngine = RenMaiDataEngine.getRenMaiDataEngine();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_umai);

        initialUI();
    }      
    
    private void initialUI()
    {
        View title = findViewById(R.id.about_title); 
        TextView mTitleTextView = (TextView) title.findViewById(R.id.title_text_id);
        mTitleTextView.setText(R.string.about);
        
        // This screen has no confirm action, so the right title button is hidden.
        title.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
        
        ImageButton lButton = (ImageButton) title.findViewById(R.id.title_left_btn);
        lButton.setImageResource(R.drawable.ic_back);
        lButton.setOnClickListener(this);           
        
        TextView curVersionTextView = (TextView)findViewById(R.id.cur_version);
        // The version text is the app's constant and is not read from the package.
        curVersionTextView.setText(RenMaiApplicataion.CURRENT_APK_VERSION_NAME);
        
        View fd = findViewById(R.id.about_feedback);
        View ug = findViewById(R.id.about_upgrade);
        View guide = findViewById(R.id.umai_guide);
        
        fd.setVisibility(View.GONE);
        fd.setOnClickListener(this);
        ug.setOnClickListener(this);
        guide.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Dispatch is by resource id, so each clickable view needs its own id to reach a branch.
        int id = v.getId();
        if(R.id.title_left_btn == id) {
            finish();
        }else if(R.id.about_feedback == id) {
            sendFeedBack();
        }else if(R.id.about_upgrade == id) {            
            checkUpgrade();
        }else if(R.id.umai_guide ==id){
            startGuide();
        }
    }
    
    private void startGuide() {
        Intent intent = new Intent(this,RenMaiGuideActivity.class);
        startActivity(intent);
    }
    
    private void sendFeedBack() {
        Intent intent = new Intent(this, SendMsgActivity.class);
        // The "send_type" extra with value "feedback" is how SendMsgActivity is told this message
        // is feedback.
        intent.putExtra("send_type", "feedback");
        startActivity(intent);
    }
    
    /**
     * Passes this activity and false to the shared upgrade manager, which decides what the check
     * does and shows.
     */
    private void checkUpgrade() {
        UpgradeDataManager manager = mDataEngine.getUpgradeDataManager();
        manager.upgradeVersion(this, false);
    }
}
