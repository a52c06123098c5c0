/*
 * Shows a single button that starts WakeMeInstrumentation by component name when it is clicked.
 */
package com.wellenex.wakemeR1.instrumentation;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.wellenex.wakemeR1.R;

public class WakeMeInstrumentationLauncher extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
      
        Button btnLauncher = (Button)findViewById(R.id.m_btnLauncher);
        
        // Bei Tastendruck wird Instrumentierung durchgeführt.
        btnLauncher.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v)
	    		{
	    			// The two nulls pass no profiling output file and no argument bundle.
	    			startInstrumentation(new ComponentName(WakeMeInstrumentationLauncher.this,WakeMeInstrumentation.class),null,null);
				}	
        });
	}
}
