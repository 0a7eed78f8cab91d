/*
 * Android screen that reads and toggles a StayTuned setting on a Bluetooth unit through the BtApp
 * application object. onResume checks the stored bike make, model and firmware values, and if they
 * are supported it sends a table read. Replies arrive as broadcasts to the inner receiver. Three
 * flags decide which step a reply belongs to: the initial read, the write of the new state, then a
 * flash write. The write sends back the bytes captured by the read, with only the state value
 * replaced.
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

public class StayTunedPage extends BaseActivity {


	//Debugging
	private static final String TAG = "StayTunedPage";
	private static final boolean D = true;

	/**
	 * Alias of the activity, used inside anonymous listeners where this refers to the listener.
	 */
	final Context context=this;

	BtApp mBtApp;

	/**
	 * The receiver checks these in the order starting, writing, flashing, so if several were set
	 * the earliest one would claim the reply.
	 */
	private boolean startingState=false;
	private boolean writingInProgress=false;
	private boolean flashInProgress=false;

    private ImageButton goToStayTunedGuideBtn;
	private TextView stayStatusTv;
	private Button activateStayTunedBtn;
	/**
	 * Filled from indices 4 to 7 of the read reply as sign-extended bytes. They are passed back
	 * unchanged when the new state is written.
	 */
	private int rpmLimitByte;
	private int currStayTunedStatus;
	private int byte6Value;
	private int byte7Value;

	/**
	 * Static, so it is shared by every instance of this page and outlives a recreated activity.
	 * True means the shown state is active and the next click sends 0.
	 */
	private static Boolean stayTunedStatusFlag=false;

	/**
	 * The same two-byte address is used both for the read and for the state write.
	 */
	private byte[] stayTunedAddr={0x54, 0x08};

	/**
	 * Compared with the stored SP_FW_Version. A stored 62, for example, disables the toggle
	 * button.
	 */
	private int minFirmware=63;

	private Boolean skipStayTunedGuide=false;

	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;
	private TextView statusView;


	/**
	 * Created in onStart, which Android runs before onResume, so registration never gets a null
	 * receiver.
	 */
	MyReceiver myReceiver;
	private boolean isReceiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.staytuned_page);

        mSettings= PreferenceManager.getDefaultSharedPreferences(context);

        mEditor=mSettings.edit();

        mBtApp=(BtApp) getApplicationContext();

        setTitle("TUNEBOSS MANAGER "+ BtApp.appVersion);

		// The subtitle carries a status text from the previous page and is forwarded again by the
		// back button and the lost-connection dialog.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			String value=extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}

		Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");
		goToStayTunedGuideBtn=(ImageButton)findViewById(R.id.openRpmAdjustGuide);
		goToStayTunedGuideBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				popupMenuGuide();
			}
		});

		stayStatusTv=(TextView)findViewById(R.id.stat3);
		activateStayTunedBtn=(Button)findViewById(R.id.updateRpmLimit);
		activateStayTunedBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// 0x31 switches StayTuned on, 0 switches it off
				int tempStayTuneVal;
				if(stayTunedStatusFlag){
					tempStayTuneVal=0;
				}
				else{
					tempStayTuneVal=0x31;
				}
				writeStayTunedState(tempStayTuneVal);
			}
		});

		TextView topSpeedLabel=(TextView)findViewById(R.id.topSpeedLabel);
		TextView textView4=(TextView)findViewById(R.id.textView4);
		activateStayTunedBtn.setTypeface(seven_seg);
		topSpeedLabel.setTypeface(seven_seg);


		textView4.setTypeface(seven_seg);

		stayStatusTv.setTypeface(seven_seg);

		ImageButton backToMenuPage=(ImageButton)findViewById(R.id.btmenu1);
		backToMenuPage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent=new Intent(context, MenuPage.class);
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);
			}
		});

		statusView=(TextView)findViewById(R.id.statView);

	}

	/**
	 * Sets writingInProgress before sending, so the next reply with request code 2 is handled as
	 * the write acknowledgement rather than a read.
	 */
	protected void writeStayTunedState(Integer newState){

		writingInProgress=true;
		BtApp.currentRequesterPage=BtApp.STAYTUNED_PAGE;
		mBtApp.sendStayTunedNewStateReq(rpmLimitByte, newState, stayTunedAddr, byte6Value, byte7Value);
	}


	@Override
	protected void onPause() {

		super.onPause();
		// Unregistering stops replies from reaching a paused page. The lock is the same one
		// onReceive holds, so state changes and unregistering do not interleave.
		BtApp.stayTunedPageActivityPaused();

		synchronized (this) {
			if (isReceiverRegistered) {
				try {
					// Android throws IllegalArgumentException if the receiver is not currently
					// registered.
					unregisterReceiver(myReceiver);
				} catch (IllegalArgumentException e) {
					//expected
				}
				isReceiverRegistered = false;
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		BtApp.stayTunedPageActivityResumed();
		if(!isReceiverRegistered){
			// Register for Broadcasts
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("STAYTUNEDPAGE_ACTIVITY_ACTION");
			registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
		}

		// Missing preferences read as 0. A missing firmware version is therefore below
		// minFirmware, which disables the feature.
		int makeIdInt=mSettings.getInt("SP_Bike_Manufacturer", 0);
        int modelIdInt=mSettings.getInt("SP_Bike_Model", 0);

        int fwIdInt=mSettings.getInt("SP_FW_Version", 0);


        // The two blocked models are checked before firmware, so they get the model message even
        // with new firmware.
        if(modelIdInt==1 && makeIdInt==1){
        	statusView.setText("This feature is not supported for your bike model (Yamaha FZ150i 2008-2013)");
			activateStayTunedBtn.setEnabled(false);
        }
        else if(modelIdInt==4 && makeIdInt==1){
        	statusView.setText("This feature is not supported for your bike model (Yamaha YZF R15 2008-2013)");
			activateStayTunedBtn.setEnabled(false);
        }
        else if(fwIdInt<minFirmware){
        	statusView.setText("Your current firmware version does not support this feature. Please get your firmware updated");
			activateStayTunedBtn.setEnabled(false);
        }
        else{
        	// Set before the request goes out so that the reply is routed to populateStayTunedVal.
        	startingState=true;
        	sendReadStayTunedRequest();
        	// The guide opens on every resume until the user ticks the skip box.
        	skipStayTunedGuide=mSettings.getBoolean("activeSkipStayTunedGuide",false);
        	if(!skipStayTunedGuide){
        		popupMenuGuide();
        	}
        	statusView.setText("");
        }

	}

	@Override
	protected void onStart() {

		super.onStart();
		myReceiver = new MyReceiver();
	}

	/**
	 * The dialog cannot be cancelled, so its OK button is the only way out. The checkbox value is
	 * saved only when OK is pressed.
	 */
	private void popupMenuGuide(){


		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.staytuned_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);


		final CheckBox skipRAcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
		final Boolean setRAcb=mSettings.getBoolean("activeSkipStayTunedGuide",false);
		skipRAcb.setChecked(setRAcb);


		TextView title = new TextView(this);
		title.setText("StayTuned Settings Guide");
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
					@Override
					public void onClick(DialogInterface dialog,int which) {
						Boolean skipRAresult=skipRAcb.isChecked();
						mEditor.putBoolean("activeSkipStayTunedGuide",skipRAresult);
						// commit writes synchronously, so the next onResume sees the new skip
						// value.
						mEditor.commit();
					}
		});



		AlertDialog alertD = alertDialogBuilder.create();

		alertD.show();

	}

	private void sendReadStayTunedRequest(){
		BtApp.currentRequesterPage=BtApp.STAYTUNED_PAGE;
		// Requests a table read at stayTunedAddr with length argument 3. The reply is parsed in the
		// starting-state branch of MyReceiver.
		mBtApp.sendReadTable(stayTunedAddr, (byte) 3);
	}

	/**
	 * The caller has already checked that index 0 is 0x51 and that at least 8 entries exist. Index
	 * 5 holds the state: 0x31 (49) shows ACTIVE and 0 shows INACTIVE. Any other value leaves the
	 * flag and labels as they were.
	 */
	private void populateStayTunedVal(Byte[] returnData){

		int rpmLimitByteUnsigned= returnData[4].byteValue()&0xFF;
		rpmLimitByte=(int)returnData[4].byteValue();
		currStayTunedStatus=returnData[5].byteValue();

		byte6Value=(int)returnData[6].byteValue();
		byte7Value=(int)returnData[7].byteValue();
		// The switch sends the read bytes back, so it waits for this read.
		activateStayTunedBtn.setEnabled(true);

		if(currStayTunedStatus==0){
			stayTunedStatusFlag=false;
			stayStatusTv.setText("INACTIVE");
			stayStatusTv.setBackgroundColor(Color.RED);
			activateStayTunedBtn.setText("Activate StayTuned");

		}
		else if(currStayTunedStatus==49){
			stayTunedStatusFlag=true;
			stayStatusTv.setText("ACTIVE");
			stayStatusTv.setBackgroundColor(Color.GREEN);
			activateStayTunedBtn.setText("Deactivate StayTuned");
		}
	}


	/**
	 * Flips both the flag and the labels. It is called only after a successful flash, and it
	 * matches the click handler, which always writes the opposite of the current flag.
	 */
	public void setStayTunedStatusDisplay(){

		if(stayTunedStatusFlag){
			stayTunedStatusFlag=false;
			stayStatusTv.setText("INACTIVE");
			stayStatusTv.setBackgroundColor(Color.RED);
			activateStayTunedBtn.setText("Activate StayTuned");

		}
		else if(!stayTunedStatusFlag){
			stayTunedStatusFlag=true;
			stayStatusTv.setText("ACTIVE");
			stayStatusTv.setBackgroundColor(Color.GREEN);
			activateStayTunedBtn.setText("Deactivate StayTuned");
		}
	}

	/**
	 * Returns -1 for null or non-numeric text, so the receiver's switches fall through to their
	 * default branches.
	 */
	private static int parseStatusCode(String code) {
		if (code == null) {
			return -1;
		}
		try {
			return Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Requires the first minLength entries to be present and non-null, and the first byte to equal
	 * 0x51. For example, {0x51} with minLength 1 passes, while a 5-entry reply with minLength 8
	 * fails.
	 */
	private static boolean isSuccessResponse(Byte[] data, int minLength) {
		if (data == null || data.length < minLength) {
			return false;
		}
		for (int i = 0; i < minLength; i++) {
			if (data[i] == null) {
				return false;
			}
		}
		return data[0].byteValue() == 0x51;
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context broadcastContext, Intent intent) {

			// STATUS entry 0 is a connection code, entry 1 is its text, entry 2 is a request code
			// and the optional entry 3 is a hex payload. Fewer than 3 entries are ignored.
			synchronized (StayTunedPage.this) {
				String[] statusStringRcvd = intent.getStringArrayExtra("STATUS");
				if (statusStringRcvd == null || statusStringRcvd.length < 3) {
					return;
				}

				switch (parseStatusCode(statusStringRcvd[0])) {

				case 2:
					// Connection code 2 with LOSTCONN offers a way back to the BluetoothChat page.
					// Other texts with code 2 are ignored.
					if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");

						alertDialogBuilder
						.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {

								Intent intent=new Intent(context,BluetoothChat.class);
								intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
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

				switch (parseStatusCode(statusStringRcvd[2])) {

				case 2:
					// With no payload entry the data is null, and isSuccessResponse then treats
					// the reply as a failure.
					Byte[] returnData = statusStringRcvd.length > 3
							? BtApp.hexStringToByteArray(statusStringRcvd[3]) : null;

					if(startingState){

						// The read reply needs 8 entries because populateStayTunedVal reads indices
						// 4 through 7. Write and flash replies are only checked at index 0.
						if(isSuccessResponse(returnData, 8)){
							// Every branch clears its flag and resets the requester page, so later
							// replies are not claimed by a finished step.
							startingState=false;
							populateStayTunedVal(returnData);
							BtApp.currentRequesterPage=BtApp.DEFAULT;

						}
						else{
							startingState=false;
							BtApp.currentRequesterPage=BtApp.DEFAULT;
							statusView.setText("StayTuned Settings Change failed at Starting State");
						}
					}
					else if(writingInProgress){

						if(isSuccessResponse(returnData, 1)){
							writingInProgress=false;
							// A successful write chains straight into the flash write.
							// flashInProgress is set before sending so that its reply lands in the
							// next branch.
							flashInProgress=true;
		        			mBtApp.sendFlashWrite();
						}
						else{
							writingInProgress=false;
							BtApp.currentRequesterPage=BtApp.DEFAULT;

							statusView.setText("StayTuned Settings Change failed at Writing State");
						}
					}
					else if(flashInProgress){
	        			if(isSuccessResponse(returnData, 1)) { // flash write success

							statusView.setText("StayTuned Settings Change Successful");
							BtApp.currentRequesterPage=BtApp.DEFAULT;

		        			flashInProgress=false;
		        			// The display flips only here, after the flash has succeeded.
		        			setStayTunedStatusDisplay();
		 				}

						else{ // flash fail
		        			// On a flash failure the flag and labels stay unchanged, even though
		        			// the earlier write was acknowledged.
		        			statusView.setText("Flash Write Failed");
							BtApp.currentRequesterPage=BtApp.DEFAULT;
		        			flashInProgress=false;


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
