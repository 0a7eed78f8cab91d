/*
 * Lets the user read and change a shift-light RPM value and an on/off state on a TuneBoss unit
 * over Bluetooth through BtApp. onResume checks the stored firmware version and then sends a table
 * read, and populateShiftLightVal fills store0–store3 from the reply that MyReceiver gets back.
 * Each write sends those stored bytes together with the new value. On success the receiver asks
 * for a flash write, and only when that also succeeds does it update the stores and the display.
 * The flags startingState, writingInProgress, writingStateInProgress and flashInProgress tell the
 * receiver which stage a reply belongs to.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class ShiftAdjustPage extends BaseActivity {
	BtApp mBtApp;

    final Context context = this;
	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;
    private TextView currLimTv, newLimTv, maxLimTv;
    private ImageButton goToShiftAdjustGuideBtn;
    private Button plusCurr, minusCurr, sendNewRpm, shiftLightEnBtn;
    private TextView sv, shiftLightTv;
    MyReceiver myReceiver;
	// Debugging
	private static final String TAG = "ShiftAdjustPage";
	private static final boolean D = true;
	private boolean isReceiverRegistered;
    private int maxVal;
    /**
     * Static, so every instance of this page shares it; it holds the value shown in newLimTv as
     * whole RPM, not hundreds.
     */
    private static int currRpmValue;  //new RPM value
    private int currRpmValueRecov;
    private boolean startingState = false;
    private boolean writingInProgress = false;
    private boolean writingStateInProgress = false;
    private boolean flashInProgress = false;
    /**
     * Table address passed to every read and write request made by this page.
     */
    private byte[] shiftLightAddr= {(byte)0xA0, 0x08};
    /**
     * A stored SP_FW_Version below this makes onResume disable both buttons and skip the read.
     */
    private int minFirmware = 63;
    private Boolean skipShiftAdjustGuide = false;
	private Boolean shiftLightStatusFlag = false;
    private int shiftLightStateOrigToOn = 0;
    private int shiftLightStateOrigToOff = 0;
	private byte shiftLightStateCheck = 0;
	private int flashType = 0;
    /**
     * Bytes 4 to 7 of the last read reply, held as sign-extended ints; each write request sends
     * some of them back unchanged alongside the new value.
     */
    private int store0, store1, store2, store3;
	/**
	 * Values of a pending write, copied into store1–store3 only once the flash write after it
	 * succeeds, so a failed write leaves the stores at their last confirmed values.
	 */
	private int tempStore1, tempStore2, tempStore3;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set up the window layout
        setContentView(R.layout.shiftadjust_page);
        
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSettings.edit();
        mBtApp = ((BtApp)getApplicationContext());
        
        this.setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
        Bundle extras = getIntent().getExtras(); 
        if(extras != null)
        {
                String value = extras.getString("actionBarStatus");
                getActionBar().setSubtitle(value);
        }
        
        Typeface seven_seg = Typeface.createFromAsset(getAssets(),"suigenerisrg.ttf");
        
        //Open guide page popup
        goToShiftAdjustGuideBtn = (ImageButton) findViewById(R.id.openRpmAdjustGuide);

        goToShiftAdjustGuideBtn.setOnClickListener(new OnClickListener() {
      	  public void onClick(View v) {
      		popupMenuGuide();
      	    } });

        maxLimTv = (TextView) findViewById(R.id.maxLimit);
        newLimTv = (TextView) findViewById(R.id.newLimitVal);
        currLimTv = (TextView) findViewById(R.id.currRpmLimitVal);
        
        plusCurr = (Button) findViewById(R.id.plusBtn);
        
        plusCurr.setOnClickListener(new OnClickListener() {
      	  public void onClick(View v) {
      		// Example: text "6,500" with maxVal 70 parses to 6500, which is below 7000, so the
      		// value becomes 6600 and shows as "6,600".
      		int tmpVal = Integer.valueOf(((String)newLimTv.getText()).replaceAll("(,)|(,,)", "")); //Remove comma
	    		// The value stops at maxVal * 100; a value already above it is brought back to it.
	    		if (tmpVal >= maxVal * 100) {
	    			currRpmValue = maxVal * 100;
	    			newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
	    		} else {
	    			currRpmValue = tmpVal + 100;
	    			newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
	    		}
      	    } });

        minusCurr = (Button) findViewById(R.id.minusBtn);
        
        minusCurr.setOnClickListener(new OnClickListener() {
      	  public void onClick(View v) {
      		// Example: "5,100" becomes 5000, and a further press finds 5000 and leaves it there.
      		int tmpVal = Integer.valueOf(((String)newLimTv.getText()).replaceAll("(,)|(,,)", "")); //Remove comma
	    		// The value stops at 5000; a value already below it is brought up to it.
	    		if (tmpVal <= 5000) {  //Min value is 5000
	    			currRpmValue = 5000; 
	    			newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
	    		} else {
	    			currRpmValue = tmpVal - 100;
	    			newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
	    		}
      	    } });

        sendNewRpm = (Button) findViewById(R.id.updateRpmLimit);
        
        sendNewRpm.setOnClickListener(new OnClickListener() {
      	  public void onClick(View v) {
      		// Both buttons stay disabled until the receiver finishes or fails the write-then-flash
      		// sequence, so a second request cannot start over the first.
      		sendNewRpm.setEnabled(false);
      		shiftLightEnBtn.setEnabled(false);
      		// The unit stores hundreds of RPM, so "6,500" is sent as 65. Values above 255 hundreds
      		// would not fit the single byte read back in populateShiftLightVal.
      		int writeVal = Integer.valueOf(newLimTv.getText().toString().replaceAll("(,)|(,,)", "")) / 100; //Remove comma, for example 2300/100 = 23
      		writeNewRpmOut(writeVal);
      	    } });

        //write MAX RPM limit that is used
        maxVal = mSettings.getInt("SP_Upgrade_RPM_Max", 0);
        // maxVal is in hundreds of RPM; with no stored setting it is 0, and the plus handler then
        // sets the value to 0 on any press.
        maxLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(maxVal * 100));

        TextView t1 = (TextView) findViewById(R.id.topSpeedLabel);
        TextView t2 = (TextView) findViewById(R.id.topSpeed);
        TextView t3 = (TextView) findViewById(R.id.currRpmLimit);
        TextView t4 = (TextView) findViewById(R.id.textView4);
        
        ImageButton BackToMenuPage = (ImageButton) findViewById(R.id.btmenu1);
	    
        BackToMenuPage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,MenuPage.class);
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
	    		startActivity(intent);
			}

		});
        

        sv = (TextView) findViewById( R.id.statView );
        
        shiftLightTv = (TextView) findViewById(R.id.stat4);
        
        shiftLightEnBtn = (Button) findViewById(R.id.Button01);
        
        shiftLightEnBtn.setOnClickListener(new OnClickListener() {
        	  public void onClick(View v) {
        		sendNewRpm.setEnabled(false);
        		shiftLightEnBtn.setEnabled(false);
        		int tempShiftLightVal;
        		// The on and off byte values are both prepared in populateShiftLightVal from the
        		// last read state byte, so this only chooses between them.
        		if (shiftLightStatusFlag)  //if currently active, then we need to turn it off
        			tempShiftLightVal = shiftLightStateOrigToOff;
        		else
        			tempShiftLightVal = shiftLightStateOrigToOn;
        		
        		writeShiftLightState(tempShiftLightVal);
        	    } });
        
        
    	shiftLightTv.setTypeface(seven_seg);
    	shiftLightEnBtn.setTypeface(seven_seg);
    	sendNewRpm.setTypeface(seven_seg);
    	t1.setTypeface(seven_seg);
    	t2.setTypeface(seven_seg);
    	t3.setTypeface(seven_seg);
    	t4.setTypeface(seven_seg);
    }
    
    protected void writeNewRpmOut(Integer rpmValue) {
    	
    		// These become store1 and store2 after the flash write succeeds; for 65 that is 65 and
    		// 64. The request itself carries only the new value with store0 and store3.
    		tempStore1 = rpmValue;
    		tempStore2 = rpmValue-1;
	        this.writingInProgress = true;
	        // Set before each request; the receiver sets it back to BtApp.DEFAULT when a sequence
	        // ends or fails.
	        BtApp.currentRequesterPage = BtApp.SHIFTADJUST_PAGE;
            mBtApp.sendNewShiftLightStart(rpmValue, shiftLightAddr, store0,store3);
    	
	}
    
    protected void writeShiftLightState(Integer stateValue) {
    	// store3 takes this value only once the following flash write succeeds.
    	tempStore3 = stateValue;
    	this.writingStateInProgress = true;
        BtApp.currentRequesterPage = BtApp.SHIFTADJUST_PAGE;
        mBtApp.sendShiftLightNewStateReq(shiftLightAddr, store0,store1,store2,stateValue);
	}   
    
    @Override
    protected void onPause() {
    	super.onPause();
    	BtApp.shiftAdjustPageActivityPaused();
    	// Locks on the activity as onReceive does, so the receiver is not unregistered while it is
    	// handling a broadcast.
    	synchronized(this){
    	if (isReceiverRegistered){
    		try {
    			// If the system no longer holds the receiver, the exception is ignored and the
    			// flag is still cleared, so onResume registers again.
    			unregisterReceiver(myReceiver);
    		} catch (IllegalArgumentException e) {
    			//unregister, but receiver already being unregistered. nothing to do here
    		}
            
            isReceiverRegistered = false;  
        }
    	}

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	BtApp.shiftAdjustPageActivityResumed();
    	//Activity is open and active again, re-register the broadcaster if needed.
        if (!isReceiverRegistered){
            // myReceiver is created in onStart, which the activity lifecycle runs before onResume.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SHIFTADJUSTPAGE_ACTIVITY_ACTION");
            // On TIRAMISU and later a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(myReceiver, intentFilter);
            }
            isReceiverRegistered = true;
        }
    	
    	int fwIdInt = mSettings.getInt("SP_FW_Version", 0);
 		if (fwIdInt < minFirmware) {
 			sv.setText("Your current firmware version does not support this feature. Please get your firmware updated");
 			sendNewRpm.setEnabled(false);
 			shiftLightEnBtn.setEnabled(false);
 		} else {
 			// startingState makes the receiver treat the next reply as the result of this read.
 			startingState = true;
 			sendReadShiftLightRequest();
 			
 			skipShiftAdjustGuide = mSettings.getBoolean("activeSkipShiftAdjustGuide", false);
 	        
 	        if (!skipShiftAdjustGuide)
 	        	popupMenuGuide();
 			
 			sv.setText("");
 		}

    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is created on each start; onPause has already unregistered the previous
        // one and cleared the flag.
        this.myReceiver = new MyReceiver();

    }
    

    private void popupMenuGuide() {
		//used for custom design inflater
		LayoutInflater li = LayoutInflater.from(this);
		final View promptView = li.inflate(R.layout.shiftadjust_dialog, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		
		final CheckBox skipRAcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
		// The checkbox starts from the stored preference, and its state is saved only when OK is
		// pressed; setCancelable(false) leaves OK as the only way to close the dialog.
		Boolean setRAcb = mSettings.getBoolean("activeSkipShiftAdjustGuide", false);
		skipRAcb.setChecked(setRAcb);
		
		///Set the title style
		TextView title = new TextView(this);
		title.setText("ShiftLight Settings Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);

		alertDialogBuilder.setCustomTitle(title).setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Boolean skipRAresult = skipRAcb.isChecked();
				mEditor.putBoolean("activeSkipShiftAdjustGuide", skipRAresult);
				mEditor.commit();
			}
		  });

		AlertDialog alertD = alertDialogBuilder.create();

		alertD.show();
		
    }
    
    private void sendReadShiftLightRequest() {
    	
        BtApp.currentRequesterPage = BtApp.SHIFTADJUST_PAGE;
        // The reply reaches MyReceiver while startingState is set, which sends it to
        // populateShiftLightVal.
        mBtApp.sendReadTable(shiftLightAddr, (byte) 3);
    }

	private class MyReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        	synchronized(ShiftAdjustPage.this){
	    		String[] statusStringRcvd = intent.getStringArrayExtra("STATUS");
	    		Byte[] returnData;
	    		// Index 0 equal to 2, with "LOSTCONN" in index 1, shows a dialog that leads back
	    		// to BluetoothChat.
	    		switch (Integer.parseInt(statusStringRcvd[0])) {
	    			case 2:
						if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")){
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShiftAdjustPage.this.context);
							alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
							alertDialogBuilder.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
							.setCancelable(false)
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								Intent intent = new Intent(ShiftAdjustPage.this.context,BluetoothChat.class);
								intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
					    		startActivity(intent);
							}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
						
						break;
	    		}
	    		
	    		// When index 2 equals 2, index 3 is a hex string of the reply, and a first byte of
	    		// 81 counts as success at every stage. The flags are tested in order, and each
	    		// stage clears its own flag before the next request, so one reply moves the
	    		// sequence on by one stage.
	    		switch (Integer.parseInt(statusStringRcvd[2])) {
	    			case 2:
	    				returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
	    				if (startingState) {
	    					if (returnData[0] == 81) {
	    						startingState = false;
	    						populateShiftLightVal(returnData);
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    					} else {
	    						startingState = false;
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    					}
	    				} else if (writingInProgress) {
	    					if (returnData[0] == 81) {
	    						writingInProgress = false;
	    						// flashType records whether the table write was for the RPM (1) or
	    						// the state (2), so the flash reply knows which pending values to
	    						// commit.
	    						flashInProgress = true;
	    						flashType = 1;
	    						mBtApp.sendFlashWrite();
	    					} else {
	    						writingInProgress = false;
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    						sv.setText("Set New Shift Light RPM Failed");
	    						sendNewRpm.setEnabled(true);
	    						shiftLightEnBtn.setEnabled(true);
	    					}
	    				} else if (writingStateInProgress) {
	    					if (returnData[0] == 81) {
	    						writingStateInProgress = false;
	    						flashInProgress = true;
	    						flashType = 2;
	    						mBtApp.sendFlashWrite();
	    					} else {
	    						writingStateInProgress = false;
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    						sv.setText("Set New Shift Light State Failed");
	    						sendNewRpm.setEnabled(true);
	    						shiftLightEnBtn.setEnabled(true);
	    					}
	    				} else if (flashInProgress) {
	    					if (returnData[0] == 81) {
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    						flashInProgress = false;
	    						// The pending values are committed only here; after sending 65,
	    						// store1 becomes 65, store2 becomes 64, and currLimTv shows
	    						// currRpmValue.
	    						if (flashType == 1){
	    							sv.setText("ShiftLight Settings Change Successful");
	    							//show the new RPM limit after successful write.
	    							setNewCurrLimitText();
	    							store1 = tempStore1;
	    							store2 = tempStore2;
	    						} else if (flashType == 2) {
	    							store3 = tempStore3;
	    							sv.setText("ShiftLight State Change Successful");
	    							setShiftLightStatusDisplay();
	    						}
	    						flashType = 0;
	    						sendNewRpm.setEnabled(true);
	    						shiftLightEnBtn.setEnabled(true);
	    					} else {
	    						// The stores keep their earlier values, so the next write sends
	    						// the last confirmed bytes again.
	    						sv.setText("Flash Write Failed");
	    						BtApp.currentRequesterPage = BtApp.DEFAULT;
	    						flashInProgress = false;
	    						flashType = 0;
	    						sendNewRpm.setEnabled(true);
	    						shiftLightEnBtn.setEnabled(true);
	    					}
	    				}
    				break;
	    		}
    		}
    	}
    }
    
   private void populateShiftLightVal(Byte[] returnData) {
	   // Java bytes are signed, so each store holds -128 to 127; the RPM display below reads byte
	   // 5 through & 0xff instead.
	   store0 = returnData[4];
	   store1 = returnData[5];
	   store2 = returnData[6];
	   store3 = returnData[7];
	   
	   // Masking gives 0 to 255; a byte of 0xC8 reads as 200 and shows "20,000" rather than a
	   // negative value.
	   int readVal = ((int)returnData[5] & 0xff);

	   currLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(readVal*100)); //Add comma. Example 2600 / 100 = 26RPM x 100 = 2600
   	   newLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(readVal*100)); 
   	   
   	   currRpmValue = readVal*100;
   	   currRpmValueRecov = (int)returnData[6];
   	   // Both writes send the read bytes back, so they wait for this first read.
   	   sendNewRpm.setEnabled(true);
   	   shiftLightEnBtn.setEnabled(true);
   	   
   	   
   	   // Bits 1 and 2 (0x06) decide the active state; 0xF8 keeps bits 3 to 7, so the off value
   	   // clears bits 0 to 2.
   	   byte MaskBot = 0x06;
   	   byte MaskTop = (byte) 0xF8;
   	   
	   // Example: store3 = 11 gives 11 & 6 = 2, so it is active, with an on value of 11 and an off
	   // value of 11 & 0xF8 = 8. With store3 = 8 the check gives 0, so it is inactive, with an off
	   // value of 8 and an on value of 8 | 6 = 14.
	   shiftLightStateCheck = (byte) (store3 & MaskBot);  
	   
	   if (shiftLightStateCheck > 0) {
		    shiftLightStateOrigToOn = store3; //saved ShiftLight state to be used when activating
	        shiftLightStateOrigToOff = store3 & MaskTop; //saved ShiftLight state to be used when deactivating
		    shiftLightStatusFlag = true;
		    shiftLightTv.setText("ACTIVE");
		    shiftLightTv.setBackgroundColor(Color.GREEN);
		    shiftLightEnBtn.setText("Deactivate ShiftLight");
	   } else {
		    shiftLightStateOrigToOff = store3;  //saved ShiftLight state to be used when deactivating
	        shiftLightStateOrigToOn = store3 | MaskBot;   //saved ShiftLight state to be used when activating
		    shiftLightStatusFlag = false;
		    shiftLightTv.setText("INACTIVE");
		    shiftLightTv.setBackgroundColor(Color.RED);
		    shiftLightEnBtn.setText("Activate ShiftLight");
	   }
   }

    
    public void setNewCurrLimitText() {
    	// Called only after a successful flash write; it shows currRpmValue, which the plus and
    	// minus handlers set together with the newLimTv text that was sent.
    	currLimTv.setText(NumberFormat.getNumberInstance(Locale.US).format(currRpmValue));
    }
    
    public void setShiftLightStatusDisplay() {
       // The flag and labels are flipped rather than read back, so the display depends on the
       // write having set the opposite state.
       if (shiftLightStatusFlag) {
    	   shiftLightStatusFlag = false;
    	   shiftLightTv.setText("INACTIVE");
    	   shiftLightTv.setBackgroundColor(Color.RED);
    	   shiftLightEnBtn.setText("Activate ShiftLight");
       } else {
    	   shiftLightStatusFlag = true;
    	   shiftLightTv.setText("ACTIVE");
    	   shiftLightTv.setBackgroundColor(Color.GREEN);
    	   shiftLightEnBtn.setText("Deactivate ShiftLight");
       }
           
    }
}
