package com.seltaren.android.presentation;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;

/**
 * Activity for the Copyright screen.  Launched from the About G2M screen.
 * 
 */
public class CopyrightActivity extends G2MBaseActivity
{ 
  @Override   
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    setContentView(R.layout.copyright);

    setHeader((LinearLayout) findViewById(R.id.CopyrightLayout), getString(R.string.Copyright));
  }  
}
