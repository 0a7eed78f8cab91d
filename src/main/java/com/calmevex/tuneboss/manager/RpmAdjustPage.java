/*
 * Shows and changes an rpm limit stored on a unit reached over Bluetooth through BtApp, with the
 * unit holding the limit in hundreds of rpm. Each resume registers a broadcast receiver and asks
 * BtApp to read the table at address 0x40 0x08. The reply fills the current and new limit displays
 * and keeps two bytes that each later write sends back. Plus and minus move the new value by 100
 * between 5,000 and the stored maximum, and Update asks BtApp to write it. The receiver then works
 * through three flags in order: startingState for the read, writingInProgress for the write and
 * flashInProgress for the flash step.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class RpmAdjustPage extends BaseActivity {
	
	/**
	 * Created anew in each onStart, which runs before onResume, so a receiver always exists when
	 * onResume registers it.
	 */
	MyReceiver myReceiver;
	
	private static final boolean D = true;
	
	BtApp mBtApp;
    
	final Context context = this;
	
	private static final String TAG = "RpmAdjustPage";
	
	/**
	 * Set in onResume just before the read request; the next reply of kind 2 is taken as the read
	 * result and clears it, whether the read succeeded or not.
	 */
	private boolean startingState = false;

	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;
	
	
	private TextView  newLimTv;
	private TextView currLimTv;
	private TextView maxLimTv;
	
	private Button minusCurr;
	private Button plusCurr;
	private Button sendNewRpm;
	private TextView sv;
	
	/**
	 * Set by both the read request and the write request; the receiver checks it only once
	 * startingState is false, so after a read it is still true and the next reply is handled as a
	 * write result.
	 */
	private boolean writingInProgress = false;
	/**
	 * Set once the write reply succeeds and the flash write is sent; the next reply is taken as
	 * the flash result.
	 */
	private boolean flashInProgress = false;
	
	/**
	 * Table address passed unchanged to both the read and the write request.
	 */
	private byte[] rpmLimitAddr = new byte[] {(byte) 0x40, (byte) 0x08};
	/**
	 * Holds the limit in rpm, not in hundreds; it is static, so every instance of this page shares
	 * it. Every setter shown here also writes newLimTv, so the two stay equal.
	 */
	private static int currRpmValue;
	private int currRpmValueRecov;
	/**
	 * store3 and store4 are bytes 6 and 7 of the last read reply, sent back with each write.
	 */
	private int store3;
	private int store4;
	
	private Boolean skipRpmAdjustGuide = false;	
	private boolean isReceiverRegistered;
	
	private ImageButton goToRpmAdjustGuideBtn;
	
	/**
	 * Highest limit in hundreds of rpm, read once in onCreate; a missing preference gives 0.
	 */
	private int maxVal;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.rpmadjust_page);
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
	    mEditor = mSettings.edit();
	    
	    mBtApp = ((BtApp) getApplicationContext());
	    setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
	    
	    Bundle extras = getIntent().getExtras();
  	  	if(extras != null)
  	  	{
  	  		String value = extras.getString("actionBarStatus");    		
  	  		getActionBar().setSubtitle(value);
  	  	}
	    
	    final Typeface seven_seg = Typeface.createFromAsset(getAssets(),
		        "suigenerisrg.ttf");
	    	    
	    goToRpmAdjustGuideBtn = (ImageButton) findViewById(R.id.openRpmAdjustGuide);
		goToRpmAdjustGuideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenuGuide();
			}
		});
	    
	    maxLimTv = (TextView) findViewById(R.id.maxLimit);
	    newLimTv = (TextView) findViewById(R.id.newLimitVal);
	    currLimTv = (TextView) findViewById(R.id.currRpmLimitVal);
	    
	    plusCurr = (Button) findViewById(R.id.plusBtn);
	    
	    plusCurr.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) 
			 {
				// The display uses US grouping, such as "7,200", so commas are stripped before
				// parsing. The value rises in steps of 100 and stops at maxVal*100; a value already
				// above the cap is brought back to it.
				int tmpVal =  Integer.valueOf(newLimTv.getText().toString().replaceAll("(,)|(,,)",""));
				
				if (tmpVal >= maxVal*100) {
					currRpmValue = maxVal*100;
					newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
				}
				else {
					currRpmValue = tmpVal + 100;
		    		newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
				}
				
		    }        		        		    	   
		  });    
	    
	    minusCurr = (Button) findViewById(R.id.minusBtn);
	    
	    minusCurr.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) 
			 {
				// The value falls in steps of 100 and stops at 5000; a value below it is brought up to it.
				int tmpVal =  Integer.valueOf(newLimTv.getText().toString().replaceAll("(,)|(,,)",""));
				
				if (tmpVal <= 5000) {
					currRpmValue = 5000;
					newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
				}
				else {
					currRpmValue = tmpVal - 100;
		    		newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
				}
								
		    }        		        		    	   
		  });    
	    
	    sendNewRpm = (Button) findViewById(R.id.updateRpmLimit);
	    
	    sendNewRpm.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) 
			 {
				 // The limit goes out in hundreds: "7,200" becomes 7200 and then 72 by integer
				 // division.
				 writeNewRpmOut(Integer.valueOf(newLimTv.getText().toString().replaceAll("(,)|(,,)",""))/100);
			 }        		        		    	   
		  });
	    
	    maxVal = mSettings.getInt("SP_Upgrade_RPM_Max", 0);
	    // A stored maximum of 85 is shown as "8,500".
	    maxLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(maxVal*100));
	   
	    
	    TextView lbl1 = (TextView) findViewById(R.id.topSpeedLabel);
	    TextView lbl2 = (TextView) findViewById(R.id.topSpeed);
	    TextView lbl3 = (TextView) findViewById(R.id.currRpmLimit);
	    TextView lbl4 = (TextView) findViewById(R.id.textView4);
	    
	    sendNewRpm.setTypeface(seven_seg);
	    lbl1.setTypeface(seven_seg);
	    lbl2.setTypeface(seven_seg);
	    lbl3.setTypeface(seven_seg);
	    lbl4.setTypeface(seven_seg);	    
	    
	    ImageButton backToMenuPage = (ImageButton)findViewById(R.id.btmenu1);
		backToMenuPage.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) 
		    {
		      	Intent intent = new Intent(context, MenuPage.class);
		    	// Passes the current subtitle on so the menu page shows the same status text.
		    	intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
		        startActivity(intent);	
		    }
		});
	     
	    sv = (TextView) findViewById(R.id.statView);    
        
	}

	
	/**
	 * This sets writingInProgress so the receiver treats the next reply as the write result.
	 * Marking this page as the requester routes that reply here. store3 and store4 hold whatever
	 * the last read returned; the Update button stays disabled until a read has succeeded.
	 */
	protected void writeNewRpmOut(Integer limitHundreds) {
		
		writingInProgress = true;
		BtApp.currentRequesterPage=BtApp.RPMADJUST_PAGE;
		mBtApp.sendNewRpmLimit(limitHundreds, rpmLimitAddr, store3, store4);
		
	}



	@Override
	protected void onPause() {
		super.onPause();
		BtApp.rpmAdjustPageActivityPaused();
		// Locks the same monitor as onReceive, so unregistering cannot interleave with handling a
		// broadcast.
		synchronized (this) {	
			if(isReceiverRegistered) {  
				try{
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; that is ignored, and the flag is cleared either way.
					unregisterReceiver(myReceiver);
				}catch (IllegalArgumentException e){
				}
				isReceiverRegistered = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BtApp.rpmAdjustPageActivityResumed();
		if(!isReceiverRegistered) {    	  
    	   IntentFilter intentFilter = new IntentFilter();
    	   intentFilter.addAction("RPMADJUSTPAGE_ACTIVITY_ACTION");    	   
    	   // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED keeps other apps from
    	   // delivering to this receiver.
    	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		   registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	   } else {
    		   registerReceiver(myReceiver, intentFilter);
    	   }
    	   isReceiverRegistered = true;
      	}
		// Must be set before the request goes out, so that its reply is taken as the read result.
		startingState = true;
		sendReadRpmLimRequest();
		
		skipRpmAdjustGuide = mSettings.getBoolean("activeSkipRpmAdjustGuide", false);
		// The guide opens on every resume until the skip box has been ticked and confirmed.
		if(!skipRpmAdjustGuide){
			popupMenuGuide();
		}
		// Clears a success or failure message left from an earlier write.
		sv.setText("");
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		myReceiver = new MyReceiver();
	    
	}
		
	private void popupMenuGuide () {
		
		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.rpmadjust_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set rpmadjust_dialog layout to alert dialog builder
		alertDialogBuilder.setView(promptView);		

		final CheckBox skipRAcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);		    		    
		// Preset from the stored choice so that reopening the guide from its button shows the
		// current setting.
		Boolean setRAcb = mSettings.getBoolean("activeSkipRpmAdjustGuide", false); 		   
		skipRAcb.setChecked(setRAcb);
		
		TextView title = new TextView(this);
		
	    title.setText("RPM Limit Settings Guide");
	    title.setBackgroundColor(Color.DKGRAY);
	    title.setPadding(10, 10, 10, 10);
	    title.setGravity(Gravity.CENTER);
	    title.setTextColor(Color.WHITE);
	    title.setTextSize(20);
	    
	    alertDialogBuilder.setCustomTitle(title)
		.setCancelable(false)		
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				Boolean skipRAresult = skipRAcb.isChecked();
				
				mEditor.putBoolean("activeSkipRpmAdjustGuide", skipRAresult); // Storing boolean - true/false
				// commit writes synchronously, so the next onResume reads the new choice.
				mEditor.commit(); // commit changes		
				
			}
		});

		// create alert dialog
		AlertDialog alertD = alertDialogBuilder.create();

		// show it
		alertD.show();					
		
	}

	private void sendReadRpmLimRequest() {
			
		writingInProgress = true;
		BtApp.currentRequesterPage = BtApp.RPMADJUST_PAGE		;
		mBtApp.sendReadTable(rpmLimitAddr, (byte) 0x03);

	}
	
	private void populateRpmLimitVal(Byte[] returnData) {
		
		// Bytes 4 to 7 are needed; a shorter reply changes no display and leaves the Update button
		// as it was.
		if (returnData.length < 8) {
			return;
		}
		
		// Masked so the byte reads as 0 to 255: 0x48 gives 72, shown as "7,200".
		int readVal = returnData[4] & 0xFF;
		
		
		currLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(readVal*100));
		newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(readVal*100));
		currRpmValue = readVal*100;
		
		// These bytes are cast without a mask, so values of 0x80 and up become negative ints; for
		// example, 0xF0 becomes -16.
		currRpmValueRecov = (int) returnData[5];
		store3 = (int) returnData[6];
		store4 = (int) returnData[7];
		// Writing sends store3 and store4 back, so it waits for this first read.
		sendNewRpm.setEnabled(true);
	}

	
	public void setNewCurrLimitText() {
	   		
		// Shows currRpmValue, which matches the value last written from newLimTv.
		currLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
		
	}
	
	private class MyReceiver extends BroadcastReceiver {     
    	@Override
	   public void onReceive( Context ctx, Intent receivedIntent ) 
	   {
			synchronized (RpmAdjustPage.this) {	
	        	 	
	        	// STATUS needs at least three strings: [0] is a numeric code, where 2 with
	        	// LOSTCONN in [1] means the link was lost; [2] is a numeric reply kind; and for
	        	// kind 2, [3] holds the reply as hex.
	        	String[] statusStringRcvd = receivedIntent.getStringArrayExtra("STATUS");
	        	if (statusStringRcvd == null || statusStringRcvd.length < 3) {
	        		return;
	        	}
	        
	        	// parseInt throws NumberFormatException on text that is not a number, and nothing
	        	// here catches it.
	        	switch (Integer.parseInt(statusStringRcvd[0])){
	        	
	        	case 2: 		     	
	        		if(statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")){
	        			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	        			alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
	        			alertDialogBuilder
	        				.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
	        				.setCancelable(false)
	        				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog,int id) {       						        						        						       						        							
	        						Intent intent = new Intent(context, BluetoothChat.class);
	        						intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
	        						startActivity(intent);   							        						
	        					}
	        				});                        	               			
	        			AlertDialog alertDialog = alertDialogBuilder.create();
	        			alertDialog.show();
	        		}
	        		break;        
	        	} 
	        	
	        	// Runs even after the lost-connection dialog has been shown, since the first
	        	// switch does not return.
	        	switch (Integer.parseInt(statusStringRcvd[2])){
	        	case 2:
	        		if (statusStringRcvd.length < 4) {
	        			break;
	        		}
	        		Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
	        		if (returnData == null || returnData.length < 1) {
	        			break;
	        		}

	        		// This will be received initially to derive the currently set RPM limit
	        		if (startingState) {
	        			// At each of the three stages, a first byte of 0x51 counts as success; any
	        			// other value ends that stage and sets the requester back to DEFAULT.
	        			if (returnData[0]==0x51) {
	        				startingState = false;

	        				populateRpmLimitVal(returnData);
	        				BtApp.currentRequesterPage = BtApp.DEFAULT;
	        			}

	        			else {
	        				// After a failed read the displays keep their earlier text, and this
	        				// read does not enable Update.
	        				startingState = false;
	        				BtApp.currentRequesterPage = BtApp.DEFAULT;
	        			}
	        		}
	        		// Once new table is written, this will be received
	        		else if (writingInProgress) {
	        			if (returnData[0]==0x51) {
	        				writingInProgress = false;
	        				flashInProgress = true;
	        				
	        				// currentRequesterPage stays RPMADJUST_PAGE here, unlike in every
	        				// other branch that ends a stage.
	        				mBtApp.sendFlashWrite();
	        			}

	        			else {
	        				writingInProgress = false;
	        				BtApp.currentRequesterPage = BtApp.DEFAULT;
	        			}
		        	}
	        		// Once the flash write completes, this will be received
	        		else if (flashInProgress) {
	        			if (returnData[0]==0x51) {
	        				
	        				sv.setText("RPM Limit Change Successful");
        					BtApp.currentRequesterPage = BtApp.DEFAULT;
	        				flashInProgress = false;	        				
	        				// Moves the new limit into the current-limit display only after the
	        				// flash step reports success.
	        				setNewCurrLimitText();
	        		
	        			}

	        			else {

	        				sv.setText("Flash Write Failed");
	        				BtApp.currentRequesterPage = BtApp.DEFAULT;
	        				flashInProgress = false;
	        			}
		        	}
	        			        		
	        	} 
			}

			 
	   }
	}

}
