/*
 * Starts message auto-fetch when any screen built on this class resumes. It also starts
 * auto-fetch, with false, when a screen stops and the app is no longer on top.
 */
package com.seldera.renmai;

import android.app.Activity;

import com.seldera.renmai.util.UmsLog;

public class ParentActivity extends Activity
{
    @Override
    protected void onResume()
    { 
        super.onResume();
        // Skipped while a short fetch is already running.
        if(!RenmaiMsgAutoFetch.isShortFetch()) {
            RenmaiMsgAutoFetch.startMsgAutoFetch(true);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();   
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        boolean bforeground =  RenMaiApplicataion.isTopActivity();

        UmsLog.info("main", "onStop, top="+bforeground);
        
        // When the stopping screen is still on top, nothing changes.
        if(!bforeground) { 
            RenmaiMsgAutoFetch.startMsgAutoFetch(bforeground);
        }        
    }

}
