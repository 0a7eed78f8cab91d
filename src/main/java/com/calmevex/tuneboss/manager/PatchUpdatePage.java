/*
 * Shows a screen with two buttons that open the patch-finding and patch-installing screens. The
 * screen copies the action-bar subtitle it was started with, and each button passes it on so the
 * next screen shows the same status line.
 */
package com.calmevex.tuneboss.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PatchUpdatePage extends BaseActivity {
	
	private Button findPatchBtn;
	private Button installPatchBtn;
	final Context context = this;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.patch_page);
		
        // The subtitle comes from the launching intent's actionBarStatus extra; with no extras,
        // the subtitle is left unchanged.
        Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			String value = extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}
		
		Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");
		
		findPatchBtn = (Button) findViewById(R.id.goToGetPatch);
		installPatchBtn = (Button) findViewById(R.id.goToInstallPatch);

		findPatchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

        		Intent intent = new Intent(context, GetPatchPage.class);
        		// The current subtitle is forwarded under the same actionBarStatus key that this
        		// screen reads in onCreate.
        		intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);

		    }

		});

		
		installPatchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

        		Intent intent = new Intent(context, InstallPatchPage.class);
        		intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);

		    }

		});
		
		// Both buttons share the font loaded from assets above.
		installPatchBtn.setTypeface(seven_seg);
		findPatchBtn.setTypeface(seven_seg);
		
	}
	
/**
 * These lifecycle overrides only delegate to the superclass.
 */
@Override
protected void onDestroy() {
	super.onDestroy();
	
}

@Override
protected void onPause() {
	super.onPause();

}

@Override
protected void onResume() {
	super.onResume();
	
}

@Override
protected void onStart() {
	super.onStart();
	
}

}
