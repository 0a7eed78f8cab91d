/*
 * An Android screen that reads an eight-byte settings block from a Bluetooth-connected unit
 * through BtApp, shows four of those bytes as adjustable numbers plus an active/inactive state,
 * and writes changes back. onResume registers a broadcast receiver and, if the stored firmware
 * version is high enough, requests a read. MyReceiver routes each reply by checking startingState,
 * writingInProgress, writingStateInProgress and flashInProgress in that order. Each write resends
 * all eight bytes, taking the unchanged ones from the store0–store7 cache, and a successful write
 * is followed by a flash write whose success copies the pending values into that cache.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class QuickShifterPage extends BaseActivity {
	private static final String TAG = "QuickShifterPage";
	private static final boolean D = true;

	final Context context = this;

	private boolean isReceiverRegistered;
	private boolean startingState = false;
	private boolean writingInProgress = false;
	private boolean writingStateInProgress = false;
	private boolean flashInProgress = false;
	/**
	 * Two-byte block address passed to the read request and to both kinds of write request.
	 */
	private byte qsSettingsAddr[] = new byte[] { (byte) 0x88, (byte) 0x08 };
	/**
	 * Compared in onResume with the stored "SP_FW_Version"; below 63 the page disables both
	 * actions and sends no read.
	 */
	private int minFirmware = 63;

	private int currRpmValueRecov;
	private int maxVal;
	private Boolean skipQsGuide = false;
	private Boolean qsStatusFlag = false;
	/**
	 * Byte-0 values sent when activating or deactivating; populateQsSettings sets them to 15 and 0
	 * whichever state it reads.
	 */
	private int qsStateOrigToOn = 0;
	private int qsStateOrigToOff = 0;
	private byte shiftLightStateCheck = 0;

	private Button minusCurr;
	private Button plusCurr;
	private Button sendQsSettingsBtn;

	private Button par1p;
	private Button par2p;
	private Button par3p;
	private Button par4p;

	private Button par1m;
	private Button par2m;
	private Button par3m;
	private Button par4m;

	private Button fcmodeBtn;
	private Button srmodeBtn;
	private Button srmodeBtn2;

	private Button activateQsBtn;

	private TextView par1;
	private TextView par2;
	private TextView par3;
	private TextView par4;

	/**
	 * Static, so shared by every instance of the page; the step handlers always re-read the number
	 * from the TextView before changing it, so the displayed text is what gets sent.
	 */
	private static int par1val = 0;
	private static int par2val = 0;
	private static int par3val = 0;
	private static int par4val = 0;
	private ImageButton goToQsGuideBtn;
	private static int currRpmValue = 0;

	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;

	private TextView sv;
	private TextView isQsActiveTv;
	private int flashType = 0;

	/**
	 * Cache of data bytes 4 to 11 of the last read reply, later overwritten by confirmed writes.
	 * Values come from byteValue() without masking, so a byte 0x96 is cached as -106 while the
	 * screen shows 150.
	 */
	private int store0;
	private int store1;
	private int store2;
	private int store3;
	private int store4;
	private int store5;
	private int store6;
	private int store7;
	
	/**
	 * Values of the write in flight; they reach the store fields only after the flash write
	 * succeeds, so a failed write leaves the cache at its last confirmed contents.
	 */
	private int tempStore0;
	private int tempStore1;
	private int tempStore2;
	private int tempStore3;
	private int tempStore4;
	private int tempStore5;
	private int tempStore6;
	private int tempStore7;

	BtApp mBtApp;

    MyReceiver myReceiver;      

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestFeature before setContentView; calling it afterwards throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.quickshifter_page);

		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSettings.edit();

		mBtApp = (BtApp) getApplicationContext();

		this.setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);

		// Each page passes its action-bar subtitle to the next one under "actionBarStatus", so the
		// connection text carries across screens.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}

		Typeface seven_seg = Typeface.createFromAsset(getAssets(),
				"suigenerisrg.ttf");

		goToQsGuideBtn = (ImageButton) findViewById(R.id.openRpmAdjustGuide);

		goToQsGuideBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenuGuide();
			}

		});

		ImageButton backToMenuPage = (ImageButton) findViewById(R.id.btmenu1);
		backToMenuPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MenuPage.class);
				intent.putExtra("actionBarStatus",
						getActionBar().getSubtitle().toString());
				startActivity(intent);
			}

		});
		sv = (TextView) findViewById(R.id.statView);
		isQsActiveTv = (TextView) findViewById(R.id.stat4);

		activateQsBtn = (Button) findViewById(R.id.Button01);
		activateQsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both action buttons stay disabled until MyReceiver handles the reply for this
				// request and enables them again.
				sendQsSettingsBtn.setEnabled(false);
				activateQsBtn.setEnabled(false);
				
				int tempQsVal;
				
					// Writes the opposite of the shown state: active sends qsStateOrigToOff (0),
					// inactive sends qsStateOrigToOn (15).
					if(qsStatusFlag)
						tempQsVal=qsStateOrigToOff;
					else
						tempQsVal=qsStateOrigToOn;

				writeQsState(tempQsVal);
			}
		});

		sendQsSettingsBtn = (Button) findViewById(R.id.updateRpmLimit);
		sendQsSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendQsSettingsBtn.setEnabled(false);
				activateQsBtn.setEnabled(false);
			}
		});

		par1 = (TextView) findViewById(R.id.rp23);
		par2 = (TextView) findViewById(R.id.da95);
		par3 = (TextView) findViewById(R.id.TextView01);
		par4 = (TextView) findViewById(R.id.newLimitVal);

		par1m = (Button) findViewById(R.id.Button06);
		par2m = (Button) findViewById(R.id.plus5btn);
		par3m = (Button) findViewById(R.id.Button02);
		par4m = (Button) findViewById(R.id.minusBtn);

		par1p = (Button) findViewById(R.id.Button07);
		par2p = (Button) findViewById(R.id.Button05);
		par3p = (Button) findViewById(R.id.minus5btn);
		par4p = (Button) findViewById(R.id.plusBtn);

		fcmodeBtn = (Button) findViewById(R.id.startDiag);
		srmodeBtn = (Button) findViewById(R.id.button2);
		srmodeBtn2 = (Button) findViewById(R.id.Button08);

		// Preset buttons fill in fixed parameter values
		fcmodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presets change only the displayed text; nothing reaches the unit until the send
				// button reads these four values.
				par1.setText(NumberFormat.getNumberInstance(Locale.US).format(
						70));
				par2.setText(NumberFormat.getNumberInstance(Locale.US).format(
						0));
				par3.setText(NumberFormat.getNumberInstance(Locale.US).format(
						0));
				par4.setText(NumberFormat.getNumberInstance(Locale.US).format(
						35));
			}
		});

		srmodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				par1.setText(NumberFormat.getNumberInstance(Locale.US).format(
						0));
				par2.setText(NumberFormat.getNumberInstance(Locale.US).format(
						0));
				par3.setText(NumberFormat.getNumberInstance(Locale.US).format(
						70));
				par4.setText(NumberFormat.getNumberInstance(Locale.US).format(
						35));
			}
		});
		srmodeBtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				par1.setText(NumberFormat.getNumberInstance(Locale.US).format(
						0));
				par2.setText(NumberFormat.getNumberInstance(Locale.US).format(
						65));
				par3.setText(NumberFormat.getNumberInstance(Locale.US).format(
						80));
				par4.setText(NumberFormat.getNumberInstance(Locale.US).format(
						30));
			}
		});

		par1m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps down by 5, stopping at exactly 0: 10 gives 5, then 0, then 0 again.
				int tmpVal = Integer.valueOf((String) par1.getText());
				if (tmpVal == 0) {
					par1val = 0;
					par1.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par1val));
				} else {
					par1val = tmpVal - 5;
					par1.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par1val));
				}

			}
		});

		par2m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par2.getText());
				if (tmpVal == 0) {
					par2val = 0;
					par2.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par2val));
				} else {
					par2val = tmpVal - 5;
					par2.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par2val));
				}

			}
		});

		par3m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par3.getText());
				if (tmpVal == 0) {
					par3val = 0;
					par3.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par3val));
				} else {
					par3val = tmpVal - 5;
					par3.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par3val));
				}

			}
		});

		par4m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par4.getText());
				// The fourth parameter moves in steps of 1 with a floor of 10, unlike the others.
				if (tmpVal == 10) {
					par4val = 10;
					par4.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par4val));
				} else {
					par4val = tmpVal - 1;
					par4.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par4val));
				}

			}
		});

		par1p.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par1.getText());
				// Upper limit for the first three parameters is 150: 145 gives 150, and 150 stays
				// at 150.
				if (tmpVal == 150) {
					par1val = 150;
					par1.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par1val));
				} else {
					par1val = tmpVal + 5;
					par1.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par1val));
				}

			}
		});

		par2p.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par2.getText());
				if (tmpVal == 150) {
					par2val = 150;
					par2.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par2val));
				} else {
					par2val = tmpVal + 5;
					par2.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par2val));
				}

			}
		});

		par3p.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par3.getText());
				if (tmpVal == 150) {
					par3val = 150;
					par3.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par3val));
				} else {
					par3val = tmpVal + 5;
					par3.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par3val));
				}

			}
		});

		par4p.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpVal = Integer.valueOf((String) par4.getText());
				// Upper limit for the fourth parameter is 70.
				if (tmpVal == 70) {
					par4val = 70;
					par4.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par4val));
				} else {
					par4val = tmpVal + 1;
					par4.setText(NumberFormat.getNumberInstance(Locale.US)
							.format(par4val));
				}

			}
		});

		// A View holds a single click listener, so this assignment replaces the one set earlier in
		// onCreate and these clicks send the four values.
		sendQsSettingsBtn = (Button) findViewById(R.id.updateRpmLimit);
		sendQsSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendQsSettingsBtn.setEnabled(false);
				activateQsBtn.setEnabled(false);
				writeQsSettings(
					Integer.valueOf(par1.getText().toString()),
					Integer.valueOf(par2.getText().toString()),
					Integer.valueOf(par3.getText().toString()),
					Integer.valueOf(par4.getText().toString()));		
			}
		});

		
		TextView lbl1 = (TextView) findViewById(R.id.topSpeedLabel);
		TextView lbl2 = (TextView) findViewById(R.id.stat3);

		fcmodeBtn.setTypeface(seven_seg);
		srmodeBtn.setTypeface(seven_seg);
		srmodeBtn2.setTypeface(seven_seg);
		sendQsSettingsBtn.setTypeface(seven_seg);
		isQsActiveTv.setTypeface(seven_seg);
		activateQsBtn.setTypeface(seven_seg);

		lbl1.setTypeface(seven_seg);
		lbl2.setTypeface(seven_seg);

	}

	/**
	 * Sends new values for bytes 1 to 4 and the cached bytes 0, 5, 6 and 7. Example: with store0 =
	 * 15 and the first preset, the request carries 15, 70, 0, 0, 35, then store5 to store7. The
	 * flag tells MyReceiver the next reply answers this write.
	 */
	protected void writeQsSettings(Integer value1, Integer value2, Integer value3, Integer value4) {
		tempStore1 = value1;
		tempStore2 = value2;
		tempStore3 = value3;
		tempStore4 = value4;
		writingInProgress = true;
		// Marks this page as the requester before each request; the receiver sets it back to
		// DEFAULT when an exchange ends.
		BtApp.currentRequesterPage = BtApp.QUICKSHIFTER_PAGE;
		mBtApp.sendQsNewStateReq(qsSettingsAddr, store0, value1, value2, value3, value4, store5, store6, store7);
	}

	/**
	 * Mirror of writeQsSettings for byte 0 alone; the other seven bytes come from the cache.
	 */
	protected void writeQsState(Integer value) {
		tempStore0 = value;
		writingStateInProgress = true;
		BtApp.currentRequesterPage = BtApp.QUICKSHIFTER_PAGE;
		mBtApp.sendQsNewStateReq(qsSettingsAddr, value, store1, store2, store3, store4, store5, store6, store7);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BtApp.quickshifterPageActivityPaused();
		    
        // Uses the same lock as MyReceiver.onReceive. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered; the exception is ignored
        // and the flag is cleared either way.
        synchronized (this) {
			if(isReceiverRegistered)
			{
				try{
					unregisterReceiver(myReceiver);                
				}
				catch (IllegalArgumentException e){}                
                isReceiverRegistered = false;
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		BtApp.quickshifterPageActivityResumed();
		
		// The flag keeps a resume from registering twice; myReceiver is created in onStart, which
		// Android runs before onResume.
		if(isReceiverRegistered == false)
		{
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("QUICKSHIFTER_ACTIVITY_ACTION");
	        registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
		}
		
		// With no stored version the default 0 counts as too old, so the feature stays disabled.
		int fwIdInt = mSettings.getInt("SP_FW_Version", 0);
		
		if(fwIdInt < minFirmware)
		{
			sv.setText("Your current firmware version does not support this feature. Please get your firmware updated");
			sendQsSettingsBtn.setEnabled(false);
			activateQsBtn.setEnabled(false);
		}
		else
		{
			// Set before the request so the first reply is routed to populateQsSettings rather
			// than to a write branch.
			startingState = true;
			sendReadQsSettingsRequest();			
			
			skipQsGuide = mSettings.getBoolean(
					"activeSkipQuickShifterGuide", false);
			
			// The guide opens on every resume until its checkbox has been saved as checked.
			if(skipQsGuide==false)
				popupMenuGuide();
			
			sv.setText("");
		}
		

	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        
        // A fresh receiver each time the activity starts; onPause has already unregistered the
        // previous one.
        myReceiver = new MyReceiver();                
    }

	/**
	 * Shows a dialog that cannot be dismissed by back or outside touch; only OK closes it, and OK
	 * saves the checkbox.
	 */
	private void popupMenuGuide() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.quickshifter_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		final CheckBox skipRAcb = (CheckBox) promptView
				.findViewById(R.id.cbSkipRpmAdjustGuide);

		Boolean setRAcb = mSettings.getBoolean(
				"activeSkipQuickShifterGuide", false);
		skipRAcb.setChecked(setRAcb);

		TextView title = new TextView(this);
		title.setText("ShiftBoss Settings Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);

		alertDialogBuilder.setCustomTitle(title).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Remember whether the guide should be skipped next time
						Boolean skipRAresult = skipRAcb.isChecked();
						mEditor.putBoolean("activeSkipQuickShifterGuide",
								skipRAresult);

						// commit writes synchronously, so onResume reads the new choice at once.
						mEditor.commit();
					}
				});

		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
		
	}
	
	private void sendReadQsSettingsRequest() {
		BtApp.currentRequesterPage = BtApp.QUICKSHIFTER_PAGE;
		// The reply returns through MyReceiver and is handled under startingState.
		mBtApp.sendReadTable(qsSettingsAddr,(byte)7);
	}

	/**
	 * Reply layout as used here: index 0 is the status byte (0x51 on success) and indices 4 to 11
	 * hold the eight data bytes. The four shown values are masked with 0xFF to 0–255, while the
	 * cache keeps signed values.
	 */
	private void populateQsSettings(Byte[] returnData) {
		store0 = returnData[4].byteValue();			
		store1 = returnData[5].byteValue();
		store2 = returnData[6].byteValue();
		store3 = returnData[7].byteValue();
		store4 = returnData[8].byteValue();
		store5 = returnData[9].byteValue();
		store6 = returnData[10].byteValue();
		store7 = returnData[11].byteValue();
		// Both writes send the read settings back, so they wait for this first read.
		sendQsSettingsBtn.setEnabled(true);
		activateQsBtn.setEnabled(true);

		par1.setText(NumberFormat.getNumberInstance(Locale.US).format(returnData[5].byteValue() & 0x000000FF));
		par2.setText(NumberFormat.getNumberInstance(Locale.US).format(returnData[6].byteValue() & 0x000000FF));
		par3.setText(NumberFormat.getNumberInstance(Locale.US).format(returnData[7].byteValue() & 0x000000FF));
		par4.setText(NumberFormat.getNumberInstance(Locale.US).format(returnData[8].byteValue() & 0x000000FF));
		
		// A cached byte 0 greater than zero, such as 15, shows ACTIVE; zero shows INACTIVE.
		if(store0>0)
		{
			qsStateOrigToOn = 15;
			qsStateOrigToOff = 0;
			qsStatusFlag=true;	
			isQsActiveTv.setText("ACTIVE");
			isQsActiveTv.setBackgroundColor(Color.GREEN);
			activateQsBtn.setText("Deactivate ShiftBoss");
		}
		else
		{
			qsStateOrigToOff = 0;
			qsStateOrigToOn = 15;
			qsStatusFlag=false;
			isQsActiveTv.setText("INACTIVE");
			isQsActiveTv.setBackgroundColor(Color.RED);
			activateQsBtn.setText("Activate ShiftBoss");
		}
		
	}
	
    public void setNewCurrLimitText () {
    }

    /**
     * Flips the flag and labels without reading the unit, so it matches the unit only because each
     * state write sends the opposite of the flag shown.
     */
    public void setQsStatusDisplay () {
    	if(qsStatusFlag)
    	{
    		qsStatusFlag=false;
			isQsActiveTv.setText("INACTIVE");
			isQsActiveTv.setBackgroundColor(Color.RED);
			activateQsBtn.setText("Activate ShiftBoss");
    	}
    	else
    	{
    		qsStatusFlag=true;
			isQsActiveTv.setText("ACTIVE");
			isQsActiveTv.setBackgroundColor(Color.GREEN);
			activateQsBtn.setText("Deactivate ShiftBoss");
    	}
    }


	/**
	 * The "STATUS" extra is a string array: element 0 is a connection code, element 1 connection
	 * text, element 2 a data code and element 3 the reply as a hex string. Integer.parseInt throws
	 * on a non-numeric code.
	 */
	private class MyReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent receivedIntent) {
            synchronized (QuickShifterPage.this) {
       	    String[] statusStringRcvd = receivedIntent.getStringArrayExtra("STATUS");
            
            switch (Integer.parseInt(statusStringRcvd[0])) {
				case 2:
					// Only the LOSTCONN text under code 2 opens the dialog; its button goes to
					// BluetoothChat.
					if(statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")){
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								context);

						alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
						alertDialogBuilder
								.setMessage(
										"The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent intent = new Intent(
														context,
														BluetoothChat.class);
												intent.putExtra(
														"actionBarStatus",
														getActionBar()
																.getSubtitle()
																.toString());
												startActivity(intent);
											}
										});

						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
               	
                    break;    
                default:
                	break;
            }
            // Code 2 in element 2 carries a reply. The flags are tested in order and exactly one
            // branch handles it, so at most one flag should be set at a time.
            switch (Integer.parseInt(statusStringRcvd[2])) {
            case 2: 
            		Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
            		// On a reply without 0x51 this branch neither fills the cache nor enables the
            		// buttons, so writes stay unavailable until a later resume reads again.
            		if(startingState) {
            			if(returnData[0] == (byte)0x51)
            			{
            				startingState = false;
		    				populateQsSettings(returnData);
		    				
		    				BtApp.currentRequesterPage = BtApp.DEFAULT;    				

		    			}
            			else{
            				startingState = false;
            				BtApp.currentRequesterPage = BtApp.DEFAULT;
            			}
	    			}
	    			else if(writingInProgress) {
		    			// The write was accepted; flashType records which cache update the flash
		    			// reply must apply (1 for settings, 2 for state).
		    			if(returnData[0] == (byte)0x51)
		    			{		    				
		    				writingInProgress=false;
		    				flashInProgress=true;
		    				flashType=1;
		    				mBtApp.sendFlashWrite();
		    				
		    			}
		    			else{
		    				// On failure the pending values are dropped, so the cache still
		    				// matches the last confirmed contents.
		    				writingInProgress=false;
		    				BtApp.currentRequesterPage = BtApp.DEFAULT;
		    				sv.setText("Set New ShiftBoss RPM Failed");
		    				
		    				sendQsSettingsBtn.setEnabled(true);
		    				activateQsBtn.setEnabled(true);
		    			}
	    			}
	    			else if(writingStateInProgress) {
		    			if(returnData[0] == (byte)0x51)
		    			{		    				
		    				writingStateInProgress=false;
		    				flashInProgress=true;
		    				flashType=2;
		    				mBtApp.sendFlashWrite();		    				
		    			}
		    			else{
		    				writingStateInProgress=false;
		    				BtApp.currentRequesterPage = BtApp.DEFAULT;
		    				sv.setText("Set New ShiftBoss State Failed");		    				
		    				sendQsSettingsBtn.setEnabled(true);
		    				activateQsBtn.setEnabled(true);
		    			}
	    			}
	    			else if(flashInProgress) {
		    			// Flash confirmed: the pending values now become the cache that later
		    			// writes resend.
		    			if(returnData[0] == (byte)0x51)
		    			{
		    				BtApp.currentRequesterPage = BtApp.DEFAULT;
		    				flashInProgress = false;
		    				
		    				if(flashType==1)
		    				{
		    					sv.setText("ShiftBoss Settings Change Successful");
		    					setNewCurrLimitText();
								// Without this copy the next state write would resend the old
								// settings bytes and undo the change.
								store1=tempStore1;
								store2=tempStore2;
								store3=tempStore3;
								store4=tempStore4;
								
		    				}
		    				else if(flashType==2)
		    				{
		    					sv.setText("ShiftBoss State Change Successful");
		    					// setQsStatusDisplay flips the shown state rather than
		    					// setting it, so it must run exactly once per confirmed state
		    					// write.
		    					setQsStatusDisplay();
								// Updates byte 0 so the next settings write resends the new state.
								store0 = tempStore0;
		    				}
		    				

		    				// Reset so a later flash reply is not taken for this write.
		    				flashType=0;
		    				sendQsSettingsBtn.setEnabled(true);
		    				activateQsBtn.setEnabled(true);
		    			}
		    			else{
		    				// A flash failure discards the pending values and re-enables both
		    				// buttons for another try.
		    				sv.setText("Flash Write Failed");
		    				BtApp.currentRequesterPage = BtApp.DEFAULT;
		    				flashInProgress=false;
		    				flashType=0;
		    				sendQsSettingsBtn.setEnabled(true);
		    				activateQsBtn.setEnabled(true);
		    			}
        			}
            	break;
            default:
                break;
            }
        }
        }
    }
}
