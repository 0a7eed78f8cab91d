/*
 * Registers the user of a connected TuneBoss unit. It validates a user name and email, then posts
 * them to a registration web service from a background task, together with device details read
 * from shared preferences, the SIM country and the action-bar subtitle. After the service reports
 * success, the application object writes a first-use setting to the unit and then writes flash. A
 * broadcast receiver, registered only while the screen is resumed, handles the unit's replies and
 * moves through the two steps using updatingFirstUseFlag and awaitFlash. Only when the flash write
 * is acknowledged is SP_firstUseSetting_2 stored as 1, which locks the form on later visits.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPage extends BaseActivity {
	
	BtApp mBtApp;
	final Context context = this;
	private EditText userNameText;
	private EditText userEmailText;
	private Boolean checkPwdCond = false;
	/**
	 * Holds the message from the last failed validation check in checkPwdConditions, which the
	 * submit handler shows to the user.
	 */
	private String checkPwdCondStatus = "";
	private TextView sv;
	private TextView mainTitle;
	private Button tempBtn;
	private Button submitRegBtn;
	android.content.SharedPreferences.Editor mEditor;
    SharedPreferences mSettings;
    MyReceiver myReceiver;
	private ImageButton goToRegisterGuideBtn;
	private File sdCard;
	private File savePwdFile;
	private Boolean awaitResult = false;
	/**
	 * awaitFlash and updatingFirstUseFlag track the device exchange after a successful server
	 * reply: updatingFirstUseFlag is set first, and the receiver replaces it with awaitFlash once
	 * the first-use write is acknowledged.
	 */
	private Boolean awaitFlash = false;
	private Boolean skipRegisterGuide = false;
	private Boolean updatingFirstUseFlag = false;

	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	
	private static final String TAG_SUCCESS = "success";

	/**
	 * These static strings are the registration payload, shared by every instance of this screen;
	 * checkPwdConditions, onResume and SendNewPassword fill them, and CreateNewProduct reads them
	 * on its background thread.
	 */
	private static String oldPwdString = "";
	private static String userNameString = "";
	private static String userEmailString = "";
	private static String userTbidString = "";
	private static String userTbSernumString = "";
	private static String userTbMakeString = "";
	private static String userTbModelString = "";
	private static String userTb1stFlashString = "";
	private static String userTbRegionString = "";
	
	private static String url_create_product = "https://registration.example/api/create_user.php";

	/**
	 * Keeps the received subtitle, because onResume takes the serial number from it.
	 */
	private String value = "";
	
	private static final String TAG = "RegisterPage";
    /**
     * Switches the debug log of the registration result on or off.
     */
    private static final boolean D = true;
    
    /**
     * Tracks whether myReceiver is currently registered, so onResume does not register it twice
     * and onPause unregisters it only once.
     */
    private boolean isReceiverRegistered;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.register_page);
	
		Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");

		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is shared by every preference write on this screen, and each write is
        // followed by commit.
        mEditor = mSettings.edit();  
        
		mBtApp = (BtApp)getApplicationContext();

        this.setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
        
        Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			value = extras.getString("actionBarStatus");
			
			getActionBar().setSubtitle(value);

		}
		
		userNameText = (EditText) findViewById(R.id.newPwdTb);
		userEmailText = (EditText) findViewById(R.id.reEnterNewPwdTb);
		   
		goToRegisterGuideBtn = (ImageButton) findViewById(R.id.openChangePwdGuideBtn);        
				
		goToRegisterGuideBtn.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {

		popupMenuGuide();

		 }

		});
		
		
		
		tempBtn = (Button) findViewById(R.id.sendUnlockBtn);
		
		tempBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

					// Sets the activeTpsCal preference to true and returns to the menu page; this
					// button does not register anything.
					mEditor.putBoolean("activeTpsCal", true);
					mEditor.commit();

					Intent intent = new Intent(context, MenuPage.class);
					intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
					startActivity(intent);  
				
				 }  
		});
		
		
		
		submitRegBtn = (Button) findViewById(R.id.changePwdBtn);

		submitRegBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The submit button stays disabled while a registration is in progress; each
				// failure path, here or in SendNewPassword, onPostExecute or the receiver, enables
				// it again.
				sv.setText("Processing registration...");
				checkPwdCond = checkPwdConditions();
				
				submitRegBtn.setEnabled(false);
				
                if (checkPwdCond == false) { 
						
                	sv.setText("Error : " + checkPwdCondStatus);
                	submitRegBtn.setEnabled(true);
                	
                } else {
                	
                	awaitResult = true;
                	// checkPwdConditions has already copied the field text into the static strings
                	// passed here.
                	SendNewPassword(userNameString, userEmailString);
                	
                } 
                
                	
			}
		
		});
		
		TextView lbl1 = (TextView) findViewById(R.id.digLabel3);
		TextView lbl2 = (TextView) findViewById(R.id.digDisp1);

		mainTitle = (TextView) findViewById(R.id.topSpeedLabel);
		mainTitle.setTypeface(seven_seg);	
		submitRegBtn.setTypeface(seven_seg);
		lbl1.setTypeface(seven_seg);
		lbl2.setTypeface(seven_seg);	
		ImageButton backToMenuPage = (ImageButton) findViewById(R.id.btmenu);
				
		backToMenuPage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(context, MenuPage.class);
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);	

			}
			
		});
		
		// sv is looked up only after the listeners are attached; the listeners read it when a
		// button is clicked, and that happens after onCreate has finished.
		sv = (TextView) findViewById(R.id.statView);

		// Make sure the password data folder exists
		
		sdCard = Environment.getExternalStorageDirectory();
		
		// Creates the TuneBossData/Password folder under external storage, along with any missing
		// parent folders.
		File folder = new File( 

				sdCard.getAbsolutePath() + "/TuneBossData/Password/");

				if (!folder.exists()) {

				folder.mkdirs();

				}

	}

	/**
	 * Reports a network as available when the system returns any active network info object.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
		
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		return connectivity.getActiveNetworkInfo() != null;

		}	

	
	/**
	 * Checks run in order: whether the unit is already registered (SP_firstUseSetting_2 greater
	 * than 0), then network availability, then the telephony service. Only when all three pass
	 * does the method store the SIM country code and start CreateNewProduct. If the telephony
	 * service is missing, the screen closes after showing a toast.
	 */
	protected void SendNewPassword(String newUserName, String newUserEmail) { 
		
		int isTuneBossRegistered = mSettings.getInt("SP_firstUseSetting_2", 0);
		
		if (isTuneBossRegistered > 0) {

			submitRegBtn.setEnabled(true);
			sv.setText("TuneBoss device is already registered");
			
		} else {
			
			if (!isNetworkAvailable(context)) {
				submitRegBtn.setEnabled(true);
				Toast.makeText(context, "Please ensure internet connectivity is available", Toast.LENGTH_LONG).show();
			} else {
				
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				
				if (manager != null) {
				
					userTbRegionString = manager.getSimCountryIso();
					
					new CreateNewProduct().execute();
					
				} else {
					
					submitRegBtn.setEnabled(true);
					Toast.makeText(context, "Please ensure telephone connectivity is available for registration purposes", Toast.LENGTH_LONG).show();
					finish();
				}
					
			}
			
		}

	} 
	
    /**
     * Copies both fields into the static strings, then checks the name length and the email in
     * that order. The first failure sets checkPwdCondStatus and returns false. For example, "abc"
     * fails with the minimum-length message, and a 31-character name fails with the maximum-length
     * message. The result is also stored in the checkPwdCond field.
     */
    protected Boolean checkPwdConditions() {
    	
    	Boolean checkPwdCond;
    	
    	userNameString = userNameText.getText().toString();
    	userEmailString = userEmailText.getText().toString();
    	
    	if (userNameString.length() > 30) {

    		checkPwdCondStatus = "Please enter maximum user name size of 30 characters";
    		checkPwdCond = false;
    		this.checkPwdCond = checkPwdCond;    		
    		return checkPwdCond;
    		
    	} else if (userNameString.length() < 4) {
    		
    		checkPwdCondStatus = "Please enter minimum user name size of 4 characters";
    		checkPwdCond = false;
    		this.checkPwdCond = checkPwdCond;   
    		return checkPwdCond;   
    		
    	} else if (isEmailValid(userEmailString) == false) {
    		
    		checkPwdCondStatus = "Please enter a valid email address";
    		checkPwdCond = false;
    		this.checkPwdCond = checkPwdCond;   
    		return checkPwdCond;       		
    		
    	}
    	
    	checkPwdCondStatus = "User name and email checking complete";
		checkPwdCond = true;
		this.checkPwdCond = checkPwdCond;

	    return checkPwdCond;
    }
    
    
    

	@Override
	protected void onStart() {
        super.onStart();
        
    	// A new receiver is created on every start; onResume registers it and onPause unregisters
    	// it.
    	myReceiver = new MyReceiver();
        
	}
    

	@Override
	protected void onPause() {
        super.onPause();
        
		// Tells the application object that this page is no longer in the foreground.
		BtApp.registerPageActivityPaused();
    	
		// Locks the same monitor as MyReceiver.onReceive, so unregistering cannot overlap a
		// broadcast being handled.
		synchronized (this) {

			if (isReceiverRegistered) {				
				try  {
				    unregisterReceiver(myReceiver);				    
				} catch(IllegalArgumentException e) {}
				isReceiverRegistered = false;
			}
			
		}	
		
	}

	@Override
	protected void onResume() {
        super.onResume();
        
		// Tells the application object that this page is in the foreground.
		BtApp.registerPageActivityResumed();
        
		if (!isReceiverRegistered) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("REGISTERPAGE_ACTIVITY_ACTION");
			registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
			
		}
		
		// Once SP_firstUseSetting_2 is set, the inputs and the submit button are disabled, so the
		// unit cannot be registered twice.
		int isTuneBossRegistered = mSettings.getInt("SP_firstUseSetting_2", 0);
		
		if (isTuneBossRegistered > 0) {

			userNameText.setEnabled(false);
			userEmailText.setEnabled(false);
			
			submitRegBtn.setEnabled(false);
			sv.setText("TuneBoss device is already registered");
			
		} else {
			sv.setText("");
		}
		
		// The serial number is the text after the first "to" in the subtitle. For example,
		// "Connected to AB12" splits into "Connected " and " AB12", so the serial becomes " AB12"
		// with its leading space. A subtitle with no "to", or an empty one, gives a single-element
		// array; the index then throws, and the catch uses "xxx".
		String[] valueS = value.split("to");
		
		userTbidString = mSettings.getString("SP_uniqueId", "0");
		
		try {
			userTbSernumString = valueS[1];
		} catch (Exception ex) {
			userTbSernumString = "xxx";
		}
		
		userTbMakeString = String.valueOf(mSettings.getInt("SP_Bike_Manufacturer", 0));
		userTbModelString = String.valueOf(mSettings.getInt("SP_Bike_Model", 0));
		userTb1stFlashString = mSettings.getString("SP_firstFlashDate", "0");

		skipRegisterGuide = mSettings.getBoolean("activeSkipRegisterGuide", false);
		
		
		// The guide dialog appears on every resume until the user ticks the skip checkbox.
		if (skipRegisterGuide == false) {

			popupMenuGuide();
			
		}
		
	}
	
    /**
     * The dialog cannot be cancelled, so pressing OK is the only way to close it; OK saves the
     * checkbox state to activeSkipRegisterGuide.
     */
    private void popupMenuGuide() {

		LayoutInflater layoutInflater = LayoutInflater
				.from(this);
		View promptView = layoutInflater.inflate(R.layout.registerpage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setView(promptView);
		
		final CheckBox skipRPcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
		
		Boolean setRPcb = mSettings.getBoolean("activeSkipRegisterGuide", false);
		
		skipRPcb.setChecked(setRPcb);

		TextView title = new TextView(this);
		
		title.setText("TuneBoss Registration Page Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		
		// setup a dialog window
		alertDialogBuilder.setCustomTitle(title)
		.setCancelable(false)
		.setPositiveButton("OK",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				
				Boolean skipRPresult = skipRPcb.isChecked();
				mEditor.putBoolean("activeSkipRegisterGuide", skipRPresult);
	        	mEditor.commit();
				
			}

		});

		AlertDialog alertD = alertDialogBuilder.create();
		// show it
		alertD.show();
		
	}
    
    
    // validating email id

    private boolean isEmailValid(CharSequence email) {

        // matches() requires the whole string to fit Android's built-in email pattern, not just
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }
    
    
/**
 * Posts the registration in the background. The outcome goes into result and registered, which
 * onPostExecute reads on the UI thread.
 */
class CreateNewProduct extends AsyncTask<String, String, String> {

	private ProgressDialog pDialog = new ProgressDialog(RegisterPage.this);
	String result = "";
	boolean registered = false;

	/**

	* Before starting background thread Show Progress Dialog

	* */

	@Override

	protected void onPreExecute() {

		super.onPreExecute();

		pDialog = new ProgressDialog(RegisterPage.this);

		pDialog.setMessage("Registering user...");

		pDialog.setIndeterminate(false);

		pDialog.setCancelable(true);

		pDialog.show();

	}

	/**

	* Registering the user on the server

	* */

	protected String doInBackground(String... args) {
		
		
		String tempTxt1 = userNameString;		
		String tempTxt2 = userEmailString;		
		String tempTxt3 = userTbidString;

		// Building Parameters

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("username", userNameString));

		// The email is sent under the phonenum key, and tbextra1 carries the SIM country code.
		params.add(new BasicNameValuePair("phonenum", userEmailString));
		
		params.add(new BasicNameValuePair("tbid", userTbidString));
		
		params.add(new BasicNameValuePair("tbserialnum", userTbSernumString));
		
		params.add(new BasicNameValuePair("tbmake", userTbMakeString));
		
		params.add(new BasicNameValuePair("tbmodel", userTbModelString));
		
		params.add(new BasicNameValuePair("tbfirstuse", userTb1stFlashString));
		
		params.add(new BasicNameValuePair("tbextra1", userTbRegionString));

		// getting JSON Object

		JSONObject json = jsonParser.makeHttpRequest(url_create_product,

		"POST", params);

		// check log cat for response

		Log.d("Create Response", json.toString());

		// check for success tag

		try {

			// Only a success value of 1 sets registered. Any other value, or a JSONException,
			// leaves registered false, and onPostExecute then reports the registration as
			// unsuccessful.
			int resp = json.getInt(TAG_SUCCESS); 

			if (resp == 1) {

				result = "TuneBoss Registration Successful";
				registered = true;
				
			} else {
				
				result = "TuneBoss Registration Unsuccessful";
				
			}
			
			if (D) Log.d(TAG, result);

		} catch (JSONException e) {

			e.printStackTrace();

		}

		// The return value is not used; onPostExecute relies on the result and registered fields.
		return null;

	}

	/**

	* After completing background task Dismiss the progress dialog

	* *

	*/

	protected void onPostExecute(String file_url) {

		sv.setText(registered ? result + ". Updating TuneBoss.." : "TuneBoss Registration Unsuccessful");
		pDialog.dismiss();
		
		// If the server did not accept the registration, the button is enabled again and no device
		// write is attempted.
		if (!registered) {
			submitRegBtn.setEnabled(true);
			return;
		}
		
		// Sends the four first-use settings to the unit: slots 0, 1 and 3 come from preferences
		// and slot 2 is forced to 1. This page is marked as the requester in BtApp beforehand. The
		// preference for slot 2 is written only after the later flash write is acknowledged.
		updatingFirstUseFlag = true;
		int fus_0 = mSettings.getInt("SP_firstUseSetting_0", 0);
		int fus_1 = mSettings.getInt("SP_firstUseSetting_1", 0);
		int fus_2 = 1;
		int fus_3 = mSettings.getInt("SP_firstUseSetting_3", 0);
		BtApp.currentRequesterPage = BtApp.REGISTER_PAGE;
		mBtApp.updateFirstUseSettings(fus_0, fus_1, fus_2, fus_3);

	}
}


/**
 * Handles STATUS string arrays broadcast with the REGISTERPAGE_ACTIVITY_ACTION action. Element 0
 * set to 2 with element 1 set to LOSTCONN signals a lost Bluetooth connection. Element 2 set to 2
 * means element 3 holds the unit's reply as a hex string.
 */
private class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context receiverContext, Intent receivedIntent) {
		
		synchronized (RegisterPage.this) {
			
			String[] statusStringRcvd = receivedIntent.getStringArrayExtra("STATUS");
			

			switch (Integer.parseInt(statusStringRcvd[0])) {

			case 2:
				
				if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")) {

					  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				 
						// set title
						alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
				 
						// set dialog message
						alertDialogBuilder
							.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
							.setCancelable(false)
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									
									// Pressing Yes opens the Bluetooth chat screen and passes on
									// the current subtitle.
									Intent intent = new Intent(context, BluetoothChat.class);
									intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
									startActivity(intent);
									
								}
							  });
				 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
				 
							// show it
							alertDialog.show();
							
				}
				break;
			}
			
			// The data status is checked even when a lost-connection dialog was just shown.
			switch (Integer.parseInt(statusStringRcvd[2])) {
				
				case 2:
					
					// In both steps, a first reply byte of 0x51 counts as success; any other value
					// ends the sequence, resets the requester to DEFAULT and enables the button
					// again.
					Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
					
					if (updatingFirstUseFlag) {
						
						if (returnData[0] == (byte)0x51) {
							
							updatingFirstUseFlag = false;
							awaitFlash = true;
							// A successful first-use write moves the sequence on to the flash
							// write, and the next reply is handled by the awaitFlash branch.
							mBtApp.sendFlashWrite();		
							
						} else {
							
							submitRegBtn.setEnabled(true);
							updatingFirstUseFlag = false;
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							sv.setText("Updating First Use parameter in User Registration Fail");
						}
						
					} else if (awaitFlash) {
						
						if (returnData[0] == (byte)0x51) {
						
							// Only now is the unit recorded as registered, so an interrupted
							// sequence leaves the form open for another attempt.
							mEditor.putInt("SP_firstUseSetting_2", 1);
							mEditor.commit();		
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							awaitFlash = false;
							sv.setText("TuneBoss Registration Successful");
							submitRegBtn.setEnabled(false);
							
						} else {
							
							submitRegBtn.setEnabled(true);
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							awaitFlash = false;
							sv.setText("Flash Write Fail. User registration incomplete");
						}
					}
					
					break;
					
			}
			
			
		}
	}	
}


}
