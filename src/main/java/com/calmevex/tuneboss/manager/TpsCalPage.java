/*
 * Runs throttle position sensor (TPS) calibration against a unit reached through BtApp. On resume
 * the page asks the unit for its absolute TPS limits. Start opens a monitor stream, and each
 * stream frame updates the running raw minimum and maximum. Stop checks those values against the
 * limits. If they pass, a chain of three requests follows: the calibration write, the first-use
 * settings update, and a flash write. Each step waits in MyReceiver for a reply whose first byte
 * is 0x51 before the next is sent. The flags startingState, tpsCalibrationOngoing, awaitingFlash,
 * updatingFirstUseFlag and flashFunction are checked in that order and decide which stage a reply
 * belongs to.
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
import android.widget.Toast;

public class TpsCalPage extends BaseActivity{

	/**
	 * Kept so the anonymous listeners and the receiver's dialogs can reach the activity as a
	 * Context.
	 */
	final Context context = this;
	MyReceiver myReceiver;
	private boolean isReceiverRegistered;
	private ImageButton button_start;
	private ImageButton button_stop;
	private ImageButton button_cancel;
	private ImageButton goToTpsCalGuideBtn;
	private Button tempBtn;
	
	BtApp mBtApp;
	private static final String TAG 						= "TpsCalPage";
	private static final boolean D 						= true;
	private boolean startingState 							= false;
    /**
     * Two-byte table address passed to sendReadTable on each resume to fetch the absolute TPS
     * limits.
     */
    private byte[] tpsAbsMinMaxAddr							= {0x0c,0x07};
    private TextView absMaxTps, absMinTps;
	private TextView currMaxTps, currMinTps;
	private TextView currValTps;
	/**
	 * Limits taken from bytes 4 and 5 of the 0x51 reply; they stay 0 until that reply arrives.
	 */
	int absTpsMinVal	= 0;
	int absTpsMaxVal	= 0;
	/**
	 * Static, so it is shared by every instance of the page. Zero means the next stream frame
	 * seeds both the minimum and the maximum; stop and cancel set it back to zero.
	 */
	private static byte counterTpsCal 					= 0;
	int minTpsRawVal	= 0;
	int maxTpsRawVal	= 0;
	boolean tpsCalibrationOngoing						= false;
	private TextView status1, status2, status3, status4;
	/**
	 * awaitingFlash, updatingFirstUseFlag and flashFunction mark the post-stop stages. Normally
	 * only one is true at a time, each cleared as the next is set.
	 */
	boolean awaitingFlash								= false;
	boolean flashFunction								= false;
	private TextView labl1, labl2, labl3, labl4, labl5;
	private ImageButton backToMenuPage;
	private Boolean skipTpsCalGuide						= false;
	private Boolean updatingFirstUseFlag				= false;
	SharedPreferences sharedpref;
	SharedPreferences.Editor mEditor;
	private TextView sv;
	String mStartCalDrawableName, mStopCalDrawableName, mCancelCalDrawableName;
	int startCalResID, stopCalResID, cancelCalResID;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tpscal_page);
        final Typeface seven_seg = Typeface.createFromAsset(getAssets(),"suigenerisrg.ttf");
        mBtApp = (BtApp) getApplicationContext();
        setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
        
        Bundle extras = getIntent().getExtras();  
        if(extras !=null)
        {
        	String value = extras.getString("actionBarStatus");
        	getActionBar().setSubtitle(value);
        }
        
        button_start	= (ImageButton)findViewById(R.id.btn_start);        
        button_stop		= (ImageButton)findViewById(R.id.btn_stop);        
        button_cancel	= (ImageButton)findViewById(R.id.btn_cancel);    
        absMaxTps		= (TextView) findViewById(R.id.absTpsMax);
        absMinTps		= (TextView) findViewById(R.id.absTpsMin);
        currMaxTps		= (TextView) findViewById(R.id.currTpsMax);
        currMinTps		= (TextView) findViewById(R.id.currTpsMin);
        currValTps		= (TextView) findViewById(R.id.currTpsVal);
        labl1			= (TextView) findViewById(R.id.lbl1);
        labl2			= (TextView) findViewById(R.id.lbl2);
        labl3			= (TextView) findViewById(R.id.lbl3);
        labl4			= (TextView) findViewById(R.id.lbl4);
        labl5			= (TextView) findViewById(R.id.lbl5);
        status1			= (TextView) findViewById(R.id.stat1);
        status2			= (TextView) findViewById(R.id.stat2);
        status3			= (TextView) findViewById(R.id.stat5);
        status4			= (TextView) findViewById(R.id.stat6);
        
        absMaxTps.setTypeface(seven_seg);
        absMinTps.setTypeface(seven_seg);
        currMaxTps.setTypeface(seven_seg);
        currMinTps.setTypeface(seven_seg);
        currValTps.setTypeface(seven_seg);
        labl1.setTypeface(seven_seg);
        labl2.setTypeface(seven_seg);
        labl3.setTypeface(seven_seg);
        labl4.setTypeface(seven_seg);
        labl5.setTypeface(seven_seg);
		
        button_start.setEnabled(true);
        button_stop.setEnabled(false);
        button_cancel.setEnabled(false);
                
        button_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	button_start.setEnabled(false);
            	goToTpsCalGuideBtn.setEnabled(false);
            	backToMenuPage.setEnabled(false);
            	// Both values are cleared here. If Stop is pressed before any frame arrives, they
            	// stay 0 and are judged as 0.
            	minTpsRawVal 				= 0;
        		maxTpsRawVal 				= 0;
        		tpsCalibrationOngoing		= true;
        		BtApp.currentRequesterPage = BtApp.TPSCAL_PAGE;
        		status1.setText("TPS Calibration is Ongoing");
        		status2.setText("1. Please move throttle position from fully closed to fully open and then fully closed again");
        		status3.setText("2. Repeat this for at least five times");
        		status4.setText("3. Click 'Finish' Button when done");
        		sv.setText("Reading TPS Values...");
        		// Replies to this stream arrive as 0x70 frames and are routed to
        		// captureTpsRawMinMax while tpsCalibrationOngoing is true.
        		mBtApp.sendStream(BtApp.APP_MON_START, 1);
                button_stop.setEnabled(true);
                button_cancel.setEnabled(true);                    	
            }
        });   
        
        button_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop sensor reading
                button_stop.setEnabled(false);
                button_cancel.setEnabled(false);
                goToTpsCalGuideBtn.setEnabled(true);
            	backToMenuPage.setEnabled(true);
            	tpsCalibrationOngoing = false;
            	status1.setText("TPS Calibration is Inactive");
            	sv.setText("Reading TPS Values completed");
            	mBtApp.sendStream(BtApp.APP_MON_STOP, 1);
            	// The branches are checked in order, so the first failing check decides the
            	// message. Example with limits 20..200: min 15 fails here; min 30 with max 210
            	// fails at the next branch; min 30 with max 190 reaches the success branch.
            	if(minTpsRawVal < absTpsMinVal) {
            		status2.setText("The min TPS Raw Value is " + String.valueOf(minTpsRawVal) + " and the max TPS Raw Value is " + String.valueOf(maxTpsRawVal));
            		status3.setText("The min TPS Raw Value is smaller than minimum expected value of " + String.valueOf(absTpsMinVal));
            		status4.setText("Please check your throttle");
            		button_start.setEnabled(true);
            	} else if(maxTpsRawVal > absTpsMaxVal) {
            		status2.setText("The min TPS Raw Value is " + String.valueOf(minTpsRawVal) + " and the max TPS Raw Value is " + String.valueOf(maxTpsRawVal));
            		status3.setText("The max TPS Raw Value is larger than maximum expected value of " + String.valueOf(absTpsMaxVal));
            		status4.setText("Please check your throttle");
            		button_start.setEnabled(true);
            	} else if(minTpsRawVal > absTpsMaxVal | maxTpsRawVal < absTpsMinVal) {
            		status2.setText("The min TPS Raw Value is " + String.valueOf(minTpsRawVal) + " and the max TPS Raw Value is " + String.valueOf(maxTpsRawVal));
            		status3.setText("Calibration Failed due to extreme TPS Values");
            		status4.setText("Please check your throttle");
            		button_start.setEnabled(true);
            	} else {
            		status2.setText("The min TPS Raw Value is " + String.valueOf(minTpsRawVal) + " and the max TPS Raw Value is " + String.valueOf(maxTpsRawVal));
            		status3.setText("Calibration Successful");
            		status4.setText(" ");
            		// Set before the write is sent, so the write's reply is handled by the
            		// awaitingFlash branch of the receiver. Start stays disabled until that chain
            		// finishes or fails.
            		awaitingFlash		= true;
            		writeTpsCalibrationOut(minTpsRawVal, maxTpsRawVal);
            	}
            	counterTpsCal = 0;
            }
        });
        
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop sensor reading
                // Enable start button, disable stop button
                button_stop.setEnabled(false);
                button_cancel.setEnabled(false);
            	tpsCalibrationOngoing = false;
            	status1.setText("TPS Calibration is Inactive");
            	status2.setText("TPS Calibration is Cancelled");
            	status3.setText(" ");
            	status4.setText(" ");
            	sv.setText("Reading TPS Values aborted");
            	mBtApp.sendStream(BtApp.APP_MON_STOP, 1);
            	button_start.setEnabled(true);
            	goToTpsCalGuideBtn.setEnabled(true);
            	backToMenuPage.setEnabled(true);
            	// Unlike Stop, Cancel sends nothing to the unit beyond stopping the stream, and it
            	// clears no post-stop stage flag.
            	counterTpsCal = 0;
            }
        });
        
        sharedpref = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = sharedpref.edit();
        
        goToTpsCalGuideBtn = (ImageButton)findViewById(R.id.openTpsCalPageGuideBtn);        
        goToTpsCalGuideBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	popupMenuGuide();
            }
        });
        
        // The preference key written here is the same one the awaitingFlash stage writes after a
        // successful calibration write.
        tempBtn = (Button)findViewById(R.id.sendUnlockBtn);        
        tempBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	// set the first-use flag locally without contacting the unit
            	mEditor.putInt("SP_firstUseSetting_1", 1);
	        	mEditor.commit();
	        	Intent intent = new Intent(context, MenuPage.class);
	    		intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
	    		startActivity(intent);            	
            }
        });
                
        // These two labels only receive the font; nothing else in this class touches them.
        final TextView lbl1, lbl2;
        lbl1			= (TextView) findViewById(R.id.newLimitVal);
        lbl2			= (TextView) findViewById(R.id.topSpeedLabel);
        lbl1.setTypeface(seven_seg);
        lbl2.setTypeface(seven_seg);
        
        backToMenuPage		= (ImageButton)findViewById(R.id.btmenu1);
        backToMenuPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MenuPage.class);
	    		intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);
			}
		});
        
        sv			= (TextView) findViewById(R.id.statView);        
    } 	 
   
    /**
     * Pauses the calling thread for 500 ms, then sends the min and max in one calibration write.
     * An interrupted sleep is ignored and the write still goes out.
     */
    protected void writeTpsCalibrationOut(int min, int max) {
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
    	BtApp.currentRequesterPage = BtApp.TPSCAL_PAGE;
		mBtApp.sendTpsCalWrite(min,max);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is created on each start. It is registered in onResume and unregistered
		// in onPause, both guarded by isReceiverRegistered.
		myReceiver				= new MyReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BtApp.tpsCalPageActivityPaused();

		// Locks the activity, the same lock onReceive holds, so unregistering cannot run in the
		// middle of handling a broadcast.
		synchronized (this) {
			if (isReceiverRegistered) {
				try {
					unregisterReceiver(myReceiver);
				} catch (IllegalArgumentException e) {
					// Do nothing
				} // End try
					// This is to prevent exception that could happen when going to background
				isReceiverRegistered = false;
			}
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
		BtApp.tpsCalPageActivityResumed();
		
		if (!isReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("TPSCALPAGE_ACTIVITY_ACTION");
			// Registered before sendTpsCalAbsRead below, so the reply to that read can be
			// received.
			registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
		} // End if
		
		// Routes the next 0x51 reply to populateTpsAbsMaxMin. Until that reply arrives, every
		// other branch of the receiver is skipped.
		startingState			= true;
		sendTpsCalAbsRead();
		
		// show the guide popup unless the user chose to skip it
		skipTpsCalGuide 	= sharedpref.getBoolean("activeSkipTpsCalGuide", false);
		if(!skipTpsCalGuide) {
			popupMenuGuide();
		}
    }
    
    /**
     * The dialog cannot be cancelled, so OK is the only way to close it. OK stores the checkbox
     * state, which onResume reads to decide whether to show the guide again.
     */
    private void popupMenuGuide()
	{
    	View promptView				= LayoutInflater.from(this).inflate(R.layout.throttlepage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		// The checkbox comes from the throttlepage_dialog layout under the id
		// cbSkipRpmAdjustGuide, but its state is saved under the TPS guide key.
		final CheckBox skipTCcb			= (CheckBox)promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
		Boolean setTCcb					= sharedpref.getBoolean("activeSkipTpsCalGuide",false);
		skipTCcb.setChecked(setTCcb);
		
		TextView title 				= new TextView(this);
		title.setText("Throttle Calibration Page Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);	
	
		alertDialogBuilder
			.setCustomTitle(title)
			.setCancelable(false)
			.setPositiveButton("OK",
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
						Boolean skipTCresult	= skipTCcb.isChecked();
						mEditor.putBoolean("activeSkipTpsCalGuide", skipTCresult);
			        	mEditor.commit();
				    }
				  });
	 
			AlertDialog alertD = alertDialogBuilder.create();
			alertD.show();
	}

    /**
     * Sends a one-entry table read at tpsAbsMinMaxAddr; the receiver picks up the reply through
     * startingState.
     */
    private void sendTpsCalAbsRead() {
		BtApp.currentRequesterPage = BtApp.TPSCAL_PAGE;
		mBtApp.sendReadTable(tpsAbsMinMaxAddr,(byte)1);
	}
    
    private void populateTpsAbsMaxMin(Integer[] replyData) {
		// At least six entries are needed because indexes 4 and 5 are read; shorter replies leave
		// the limits unchanged.
		if (replyData == null || replyData.length <= 5) {
			return;
		}
		// The mask keeps only the low byte, so a value of -56 becomes 200 and every limit falls in
		// 0..255.
		absMaxTps.setText(String.valueOf(replyData[4] & 0xff));
		absTpsMaxVal	= replyData[4] & 0xff;
		absMinTps.setText(String.valueOf(replyData[5] & 0xff));
		absTpsMinVal	= replyData[5] & 0xff;
	}
    
    @Override
	public void onBackPressed() {
		// Only leave the page when no calibration is running
		if(tpsCalibrationOngoing){
			Toast.makeText(this.context, "Data transmission in progress. Please click STOP button first",
					Toast.LENGTH_SHORT).show();
		}
		else{
			super.onBackPressed();
		}
	}
    
    /**
     * Called for each stream frame that starts with 0x70 0x00. Example: raw values 40, 35, 180
     * give min 40 and max 40, then min 35, then max 180.
     */
    public void captureTpsRawMinMax(Integer[] frameData) {
		// element 18 of the monitor data holds the raw TPS value
		if (frameData == null || frameData.length <= 18) {
			return;
		}
		if(counterTpsCal == 0){
			minTpsRawVal = 	frameData[18] & 0xff;
			maxTpsRawVal = 	frameData[18] & 0xff;
			counterTpsCal ++;
		} else {
			if((frameData[18] & 0xff) < minTpsRawVal){
				minTpsRawVal = 	frameData[18] & 0xff;
			}
			if((frameData[18] & 0xff) > maxTpsRawVal){
				maxTpsRawVal = 	frameData[18] & 0xff;
			}
		}		
		
		// The current, minimum and maximum readouts all refresh on every accepted frame, including
		// the first.
		currMaxTps.setText(String.valueOf(maxTpsRawVal));
		currMinTps.setText(String.valueOf(minTpsRawVal));
		currValTps.setText(String.valueOf(frameData[18] & 0xff));
	}
    
    // Broadcastreceiver only receives intent when this activity is active
	private class MyReceiver extends BroadcastReceiver {
		@Override         
		public void onReceive(Context ctx, Intent intent) {
			// Uses the same activity lock as onPause, so the stage flags are not changed while the
			// receiver is being unregistered.
			synchronized (TpsCalPage.this) {
				String[] statusStringRcvd						= intent.getStringArrayExtra("STATUS");
				// Indexes 0, 1 and 2 are read unconditionally below, so shorter arrays are
				// ignored. Index 3, the reply payload, is checked separately.
				if (statusStringRcvd == null || statusStringRcvd.length < 3) {
					return;
				}
				
				// Index 0 carries the connection status. Code 2 with LOSTCONN in index 1 shows a
				// dialog that leads to BluetoothChat; the reply switch below still runs.
				switch (parseStatusCode(statusStringRcvd[0])) 
				{
				  case 2:
				     	if ("LOSTCONN".equalsIgnoreCase(statusStringRcvd[1])) {
				     		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");		
							alertDialogBuilder
								.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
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
				
				// Index 2 carries the reply status, and only code 2 is handled. The payload in
				// index 3 is a hex string turned into an Integer array.
				switch (parseStatusCode(statusStringRcvd[2])) 
				{
				  case 2:
					  	if (statusStringRcvd.length < 4 || statusStringRcvd[3] == null) {
					  		break;
					  	}
					  	Integer[] returnData 						= BtApp.hexStringToIntArray(statusStringRcvd[3]);
					  	if (returnData == null || returnData.length == 0) {
					  		break;
					  	}
					  	
					  	if (startingState) 
					  	{
					  		// While startingState is true, replies that do not start with 0x51 are
					  		// ignored and the page keeps waiting for the limit read.
					  		if (returnData[0] == 0x51) 
					  		{
					  			startingState						= false;
					  			populateTpsAbsMaxMin(returnData);
					  			BtApp.currentRequesterPage	= BtApp.DEFAULT;
					  		}
					  	}
					  	else if (tpsCalibrationOngoing) {	
					  		boolean firstByteCorrect						= (returnData[0]) == 0x70;
					  		boolean secondByteCorrect						= returnData.length > 1 && (returnData[1]) == 0x00;

					  		// Requires the 0x70 0x00 header. Frames from any other request that
					  		// arrive during streaming are not counted.
					  		if(firstByteCorrect & secondByteCorrect){
					  			captureTpsRawMinMax(returnData);
					  		}
					  	}  
				  		else if (awaitingFlash)
				  		{
				  			if (returnData[0] == 0x51) 
				  			{	
				  				awaitingFlash					= false;
				  				updatingFirstUseFlag			= true;
				  				// The flag is committed locally before the unit is asked to store
				  				// it, so it stays set even if the update below fails.
				  				mEditor.putInt("SP_firstUseSetting_1", 1);
				  				mEditor.commit();
				  				// The other three first-use settings come from preferences,
				  				// defaulting to 0. They are sent along with slot 1 forced to 1,
				  				// because the update carries all four at once.
				  				int fus_0 = sharedpref.getInt("SP_firstUseSetting_0", 0);
				  				int fus_1 = 1;
				  				int fus_2 = sharedpref.getInt("SP_firstUseSetting_2", 0);
				  				int fus_3 = sharedpref.getInt("SP_firstUseSetting_3", 0);
				  				BtApp.currentRequesterPage = BtApp.TPSCAL_PAGE;
				  				mBtApp.updateFirstUseSettings(fus_0, fus_1, fus_2, fus_3);
				  			} else if (returnData[0] != 0x70) { // not a stream frame sent before the stop
				  				awaitingFlash					= false;
				  				BtApp.currentRequesterPage = BtApp.DEFAULT;
				  				sv.setText("Writing TPS Calibration Fail");
				  				button_start.setEnabled(true);
				  			}
				  		} else if (updatingFirstUseFlag) {
				  			// Any reply here other than 0x51 ends the chain and re-enables Start.
				  			if (returnData[0] == 0x51) 
				  			{
				  				updatingFirstUseFlag			= false;
				  				flashFunction					= true;
				  				sv.setText("Updating First Use parameter in TPS Calibration Successful");
				  				// flashFunction is set before this request, so the flash reply
				  				// lands in the last branch.
				  				mBtApp.sendFlashWrite();
				  			} else {				  			
				  				updatingFirstUseFlag			= false;
				  				BtApp.currentRequesterPage = BtApp.DEFAULT;
				  				sv.setText("Updating First Use parameter in TPS Calibration Fail");
				  				button_start.setEnabled(true);
				  			}
				  		} else if (flashFunction) {
				  			// Both outcomes end the chain: the requester is reset to DEFAULT and
				  			// Start is re-enabled, with only the status text differing.
				  			if (returnData[0] == 0x51) 
					  		{
				  				sv.setText("TPS Calibration Successful");
				  				BtApp.currentRequesterPage = BtApp.DEFAULT;
				  				flashFunction				= false;
				  				button_start.setEnabled(true);
				  			} else {
				  				BtApp.currentRequesterPage = BtApp.DEFAULT;
				  				flashFunction				= false;
				  				sv.setText("Flash Write Fail");
				  				button_start.setEnabled(true);
				  			}
				  		}
				  		break;
				  }
			 } // end synchronized
		} // end OnReceive method 
		
		/**
		 * Returns -1 for null or non-numeric text, so such a status matches no case and the switch
		 * does nothing.
		 */
		private int parseStatusCode(String code) {
			try {
				return Integer.parseInt(code);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	} // end Broadcast receiver
	
	
	
}
