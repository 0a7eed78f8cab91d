/*
 * Runs the connect-and-login screen for a Bluetooth unit. The buttons start a connection either to
 * a saved address or to one picked in DeviceListActivity, and the connection itself goes through
 * the app-wide BtApp object. Progress comes back as "BTCHAT_ACTIVITY_ACTION" broadcasts, which
 * MyReceiver handles. When a connect status arrives, the receiver sends the stored or typed
 * password. A 0x51 reply to that triggers an info request, whose reply saveUserInfo parses into
 * BtApp fields and preferences, and MenuPage opens when the firmware value is below 80. Static
 * stage flags record which request is outstanding, so each must be set before its request is sent.
 */
package com.calmevex.tuneboss.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Main page activity: connects to a TuneBoss unit over Bluetooth and
 * authenticates with it before opening the menu page.
 */
public class BluetoothChat extends BaseActivity {
	// Debugging
	private static final String TAG = "BluetoothChat";
	/**
	 * Constant switch for the lifecycle logging; because it is true, every guarded Log.e call
	 * runs.
	 */
	private static final boolean D = true;
	

	// Layout Views
	private TextView statusTv;
	private Button goToChatBtn;
	private ImageButton goToMainPageGuide;
	private ImageButton openMenu;
	private ImageButton connectListDevice;
	private ImageButton connectSavedDevice;
	private Button onlineMapBtn;
	private Button tmpBtn1;
	private Button tmpBtn2;
	private Button connectBtn;
	private Button insertPwdBtn;
	private ImageButton appSettingsBtn;
	private ImageButton downloadMaps;
	
		
	/**
	 * Assigned only in savePwdToFile, which builds the path from sdCard, so onCreate must already
	 * have set sdCard.
	 */
	private File savePwdFile;
	
	public Locale myLocale;
	
	MyReceiver myReceiver;
	private boolean isReceiverRegistered;
	/**
	 * Read from "savedMacAddress" when a connect status arrives, then compared with
	 * savedDeviceAddress to decide whether to offer saving this unit as the default.
	 */
	private String connectedDeviceAddress;
	
	
	private static Boolean doUseLastConnFromPref	= false; 
	/**
	 * "none" is the sentinel for no default unit; the value mirrors the "lastConnectedDevice"
	 * preference and is reloaded after every failed or cancelled attempt.
	 */
	private static String savedDeviceAddress	= "none";
	/**
	 * True from establishComm until the password reply arrives; the receiver uses it to route that
	 * reply to the password branch.
	 */
	private static Boolean sendPasswordInProgress = false;
	/**
	 * True from password acceptance until the info reply arrives; it is checked only when
	 * sendPasswordInProgress is false.
	 */
	private static Boolean sendReadInfoInProgress = false;
	/**
	 * Set by disableAllButtons and cleared by enableAllButtons or a successful info read; while
	 * set, the back key only shows a warning.
	 */
	private static Boolean ConnTryInProgress 		= false;
	/**
	 * Counts rejected passwords in the current attempt; it is reset to 0 on acceptance or after
	 * the final rejection.
	 */
	private static int passwordRetryCount 		= 0;
	/**
	 * Holds the last password sent, taken either from the "frontPassword" preference or from the
	 * dialog; it is written back to "frontPassword" only after the info read succeeds.
	 */
	private static String passwordCache			= "";
	private Boolean skipMainPageGuide			= false;
	
	
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
	 * listener with no other reference could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	/**
	 * The request code decides the secure flag passed to connectDevice in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * Application object that owns the Bluetooth service and receives the fields parsed from the
	 * unit's info block.
	 */
	private BtApp mBtApp;
	
	SharedPreferences mSettings;
	/**
	 * One editor is shared by every method, and each batch of puts is followed by commit().
	 */
	SharedPreferences.Editor mEditor;
	
	/**
	 * Starts at 0 and is only incremented, so the first back press warns and every later one
	 * leaves for the home screen.
	 */
	private int exitcount = 0;
	
	/**
	 * Alias for this, used by the anonymous listeners and dialogs.
	 */
	final Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");

		// Set up the window layout
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// Keeps the display awake so the screen does not turn off during a connection or password
		// exchange.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.main2);
		
		// With readAgain false, XML defaults are written only the first time, so values the user
		// has changed are left alone.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSettings.edit();
		
		

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			// Finishing and returning stops the rest of setup, which would otherwise use the null
			// adapter.
			finish();
			return;
		}
		else {
			
			
			
			// The receiver relaunches this activity with EXIT set after the last wrong password.
			// finish() does not return early, so the setup below still runs on this instance
			// before it closes.
			if (getIntent().getBooleanExtra("EXIT", false)) {
			    finish();
			}

			
			// The cast requires the application object to be a BtApp.
			mBtApp = (BtApp) getApplicationContext();

			
			statusTv = (TextView) findViewById(R.id.statusBackup);
			
			
			goToChatBtn = (Button) findViewById(R.id.goToChat);
			goToChatBtn.setOnClickListener(new OnClickListener() {
				// go to menu page
				public void onClick(View v) {
					// The subtitle stays null until a status broadcast sets it, so "Not Connected"
					// stands in as the status passed to MenuPage.
					CharSequence subt = getActionBar().getSubtitle();
                    if(subt == null) {
                    	subt ="Not Connected";
                    }
                    
					Intent intent = new Intent(context, MenuPage.class);
					intent.putExtra("actionBarStatus", subt.toString());
					startActivity(intent);
				}
			});
			
			
			goToMainPageGuide = (ImageButton)findViewById(R.id.openMainPageGuideBtn);
			goToMainPageGuide.setOnClickListener(new OnClickListener() {
				//show main page info
				public void onClick(View v) {
				 popupMainPageGuide();
				}
			});
			
			
			openMenu = (ImageButton)findViewById(R.id.openMenuBtn);
			openMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				openOptionsMenu();
				}
			});
			
						
			
			connectSavedDevice = (ImageButton) findViewById(R.id.connectFromSaved);
			connectListDevice	= (ImageButton) findViewById(R.id.connectFromList);
			 
			
			
			 
			// Loads the default unit; with no default ("none"), the reconnect button starts
			// disabled.
			savedDeviceAddress = mSettings.getString("lastConnectedDevice", "none");
	                
	        if(savedDeviceAddress.equals("none")){
	           connectSavedDevice.setEnabled(false);
	        } 
			 
			connectSavedDevice.setOnClickListener(new OnClickListener() {
				//reconnect to saved device
				public void onClick(View v) {
					// Disabling first prevents a second tap from starting a parallel attempt; the
					// receiver re-enables the buttons on failure.
					disableAllButtons();
					connectDeviceFromStringAddress(savedDeviceAddress, true);
				}
			});
			
			
			connectListDevice.setOnClickListener(new OnClickListener() {
				//connect to new device from list
				public void onClick(View v) {
					disableAllButtons();
					
					Intent serverIntent = new Intent(context,DeviceListActivity.class);
					// The outcome, whether a picked address or a cancel, arrives in
					// onActivityResult under REQUEST_CONNECT_DEVICE_SECURE.
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
					
					}
			});
			 
			
			downloadMaps = (ImageButton) findViewById(R.id.goToPatchUpdatePage);
			//open products page
			downloadMaps.setOnClickListener(new OnClickListener() {   
			
			public void onClick(View view) {

			Intent intent = new Intent(getApplicationContext(), AllProductsActivity.class); 
            startActivity(intent);

			}
			});
			
			// Shows the address of the last attempted connection, or "nomacaddress" if none has
			// been made.
			statusTv.setText(mSettings.getString("savedMacAddress", "nomacaddress"));
			
			appSettingsBtn = (ImageButton)findViewById(R.id.goToSettingsMain2);
			appSettingsBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
				Intent i = new Intent(BluetoothChat.this, Preferences.class);
							
				
				startActivity(i);
			}
			});
			
			
			prefListener = new OnSharedPreferenceChangeListener(){

				@Override
				public void onSharedPreferenceChanged(
						SharedPreferences prefs,
						String key) {
					// Reacts only to "languageSel". The match ignores case, so "thai" gives "th",
					// and any unmatched value falls back to "en".
					if(key.equals("languageSel"))
					{
						String languageVal = mSettings.getString("languageSel", "none");
						String lang = "en";
						if(languageVal.equalsIgnoreCase("English")) {
							lang = "en";
						} else if(languageVal.equalsIgnoreCase("Malay")) {
							lang = "ma";
						} else if(languageVal.equalsIgnoreCase("Thai")) {
							lang = "th";
						}
																
						// changeLang writes the "Language" key, which fires this listener again;
						// the key check ignores that second call.
						changeLang(lang);
					}
				}};
			
			
				mSettings.registerOnSharedPreferenceChangeListener(prefListener);

						
				// Applies the saved "Language" code; the default "" makes changeLang return
				// without changing anything.
				loadLocale();
				
				PackageInfo pinfo = null;
				// If the lookup throws, pinfo stays null, and the reads below dereference it
				// without a check.
				try {
					pinfo = getPackageManager().getPackageInfo(
					    getPackageName(), 0);
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
				
				int versionCode = pinfo.versionCode;
				// Static so other pages can show it; for example, versionName "1.2" gives "v1.2".
				BtApp.appVersion = "v" + pinfo.versionName;
				    
				
				
				setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);

				
								
				
				// Sets the sdCard field that savePwdToFile later uses to build the password file
				// path.
				sdCard = Environment.getExternalStorageDirectory();			
				File directory = new File(sdCard.getAbsolutePath() + "/TuneBossData/Password/");
			    if (!directory.exists()) {
			    	// mkdirs also creates the missing parent directories; its boolean result is
			    	// not checked.
			    	directory.mkdirs();
			    }
								
				
	                    
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Also clears ConnTryInProgress. The reconnect button is enabled unconditionally, so callers
	 * recheck savedDeviceAddress afterwards.
	 */
	private void enableAllButtons() {
		ConnTryInProgress 		= false;
		connectSavedDevice.setEnabled(true);
		connectListDevice.setEnabled(true);
		downloadMaps.setEnabled(true);
		appSettingsBtn.setEnabled(true);
	}
	
	/**
	 * Marks an attempt as in progress and locks every button that could start another action.
	 */
	private void disableAllButtons() {
		ConnTryInProgress 		= true;
		connectSavedDevice.setEnabled(false);
		connectListDevice.setEnabled(false);
		downloadMaps.setEnabled(false);
		appSettingsBtn.setEnabled(false);
	}
	
	
	/**
	 * An empty code is ignored. Otherwise the code is persisted, becomes the JVM default locale,
	 * and is applied to the base context's resources.
	 */
	public void changeLang(String lang)
	{
	    if (lang.equalsIgnoreCase(""))
	            return;
	    myLocale = new Locale(lang);
	    saveLocale(lang);
	    Locale.setDefault(myLocale);
	    Configuration config = new Configuration();
	    config.locale = myLocale;
	    getBaseContext().getResources().updateConfiguration(config,
	              getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Stores under "Language", a separate key from the "languageSel" setting the listener watches,
	 * so loadLocale can restore it at start-up.
	 */
	public void saveLocale(String lang)
	{
	    String langPref = "Language";
	     mEditor.putString(langPref, lang);
	     mEditor.commit();

	}
	public void loadLocale()
	{
	    String langPref = "Language";
	    String language = mSettings.getString(langPref, "");
	    changeLang(language);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		

		if (D)
			Log.e(TAG, "++ ON START ++");
		
		
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);		
		}
		else {
			// Then Set up the main layout to start the Bt connections
			if (BtApp.mChatService == null) {
				setupChat();
			}
					}
		// A fresh receiver is made on each start; onResume registers it and onPause unregisters
		// it, so status broadcasts are handled only while this page is in front.
		myReceiver = new MyReceiver();
		
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Tells BtApp this page is in front; it is paired with bluetoothChatActivityPaused in
		// onPause.
		BtApp.bluetoothChatActivityResumed();
		
		if (D)
			Log.e(TAG, "+ ON RESUME +");	
		
		// Even if the setup is done, we need to start up the main Bluetooth service 
		// onResume() in case the user has turned Bluetooth off and on without leaving the
		// chat activity
		if (BtApp.mChatService != null) {
			// Only if the state is none (0), do we know that we haven't
			// started already
			if (mBtApp.getStateFromBluetoothService() == BluetoothChatService.STATE_NONE) {
				// The service is restarted only from STATE_NONE, so a link that is already
				// connecting or connected is not reset.
				mBtApp.startBluetoothService();
			}
		}  
		
		
		// The flag prevents double registration and is cleared again in onPause.
		if (!isReceiverRegistered){
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("BTCHAT_ACTIVITY_ACTION");   	
			// On API 33 and later, the receiver is registered with RECEIVER_NOT_EXPORTED, so
			// broadcasts from other apps are not delivered.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(myReceiver,intentFilter);
			}
			isReceiverRegistered = true;
		}	

	}

	/**
	 * Creates the shared service through BtApp, then shows the guide unless the user has chosen to
	 * skip it.
	 */
	private void setupChat() {
		// Initialize the Bluetooth service to perform bluetooth connections
		mBtApp.establishBluetoothService();
		
		skipMainPageGuide = mSettings.getBoolean("activeSkipMainPageGuide", false);
		
        if(!skipMainPageGuide) {
        	popupMainPageGuide();
        }
	}

	
	/**
	 * The checkbox starts from the saved preference, and its state is saved only when OK is
	 * pressed. The dialog cannot be cancelled, so OK is the only way to close it.
	 */
	private void popupMainPageGuide() {
		View promptView = LayoutInflater.from(this)
				.inflate(R.layout.btchatpage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setView(promptView);
		
		final CheckBox skipBTPcb = (CheckBox) promptView.findViewById(R.id.cbSkipBtChatGuide);
        Boolean setBTPcb = mSettings.getBoolean("activeSkipMainPageGuide", false);
        skipBTPcb.setChecked(setBTPcb);
		

		TextView title = new TextView(this);
	    // You Can Customise your Title here
	    title.setText("Main Page Guide");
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
							public void onClick(DialogInterface dialog,
									int id) {	
								Boolean skipBTPresult		= skipBTPcb.isChecked();
			            		mEditor.putBoolean("activeSkipMainPageGuide", skipBTPresult);
			                    mEditor.commit(); 
							}
						});

		// create an alert dialog
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();

	}
	
	@Override
	public void onPause() {
		// Locks the same monitor as the synchronized onResume and the receiver's onReceive. The
		// inner block re-enters the monitor already held, so it cannot deadlock.
		synchronized (this) {
			super.onPause();
			BtApp.bluetoothChatActivityPaused();
	        if(D) Log.e(TAG, "- ON PAUSE -");
	        
	        synchronized (this) {
				if (isReceiverRegistered) {
					try {
						// unregisterReceiver throws IllegalArgumentException for a receiver that
						// is not registered; that case is ignored here.
						unregisterReceiver(myReceiver);
					} catch (IllegalArgumentException e) {
					}

					isReceiverRegistered = false;
				}
			} 
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if(D) Log.e(TAG, "-- ON STOP --");
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (BtApp.mChatService != null) {
			// Stops the shared service only if it was created.
			mBtApp.stopBluetoothService();
		}
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
		
		
	}

	private void showUserInfoBt() {
			
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("User Info Unavailable");
		alertDialogBuilder
		.setMessage("Please connect to a TuneBoss unit to display the User Info")
		.setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		// show alert
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

			
	}
	
	private void ensureDiscoverable() {
		// Asks for discoverability only if the adapter is not already discoverable; the request
		// lasts 300 seconds.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two scan items differ only in request code, which later chooses the secure or
		// insecure connection.
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.secure_connect_scan:
			serverIntent = new Intent(context,DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			return true;
		case R.id.insecure_connect_scan:
			serverIntent = new Intent(context,DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
			return true;
		case R.id.discoverable:
			ensureDiscoverable();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				enableAllButtons();
				savedDeviceAddress = mSettings.getString("lastConnectedDevice", "none");
                
                if(savedDeviceAddress.equals("none")){
                   connectSavedDevice.setEnabled(false);
                }
                
			}
			
			break;
		case REQUEST_CONNECT_DEVICE_INSECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, false);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Records the picked address as "savedMacAddress" before connecting, so the receiver knows
	 * which unit answered. "lastConnectedDevice" changes only if the user later accepts.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		//Update preference values
		
		
		mEditor.putString("savedMacAddress", address);
        mEditor.commit();

		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBtApp.connectBluetoothService(device, secure);
	}

	/**
	 * Same flow as connectDevice, but takes the address directly; the saved-device button calls it
	 * only when the stored address is not "none".
	 */
	private void connectDeviceFromStringAddress(String address, boolean secure) {
		
		mEditor.putString("savedMacAddress", address);
        mEditor.commit();

		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBtApp.connectBluetoothService(device, secure);
	}
	

	/**
	 * The flag is set before sending, so the reply reaches the password branch. MAIN_PAGE marks
	 * this page as the requester.
	 */
	private void establishComm(String pwd) {
		
		sendPasswordInProgress = true;
		Log.d("checkbackflag", "sendPasswordInProgress in establishComm is "+sendPasswordInProgress+" sendReadInfoInProgress is "+sendReadInfoInProgress);
		
		String frontPwd = pwd;
		BtApp.currentRequesterPage = BtApp.MAIN_PAGE;
		mBtApp.sendPassword(frontPwd);

	}
	
	/**
	 * The caller sets sendReadInfoInProgress before calling, so the reply is routed to the info
	 * branch.
	 */
	private void sendReadInfo()	{
		Log.d("checkbackflag", "sendPasswordInProgress in sendReadInfo is "+sendPasswordInProgress+" sendReadInfoInProgress is "+sendReadInfoInProgress);
		BtApp.currentRequesterPage = BtApp.MAIN_PAGE;
		mBtApp.sendReadInfoRequest();
	}
	
	/**
	 * The title shows the attempt number. OK caches and sends whatever was typed, including an
	 * empty string, and the dialog has no cancel path.
	 */
	private void popUpPasswordDialog(int trial) {
		View promptView = LayoutInflater.from(this)
				.inflate(R.layout.pwd_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setView(promptView);

		final EditText input = (EditText) promptView
				.findViewById(R.id.hostname);

		// setup a dialog window
		alertDialogBuilder
				.setCancelable(false)
				.setTitle("Password Attempt Number "+trial)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								String newPwd		= input.getText().toString();
								passwordCache 		= newPwd;
								
								
								establishComm(newPwd);
							}
						});

		// create an alert dialog
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();

	}
	
	/**
	 * Updates the status on the action bar.
	 * 
	 * @param resId
	 *            a string resource ID
	 */
	public final void setStatus(int resId) {
		// Relies on the action bar requested in onCreate being present.
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(resId);
	}

	/**
	 * Updates the status on the action bar.
	 * 
	 * @param subTitle
	 *            status
	 */
	public final void setStatus(String subTitle) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(subTitle);
	}
	
	
	/**
	 * Unpacks the info reply by fixed offsets: 4–19 name, 20–23 and 24–27 counters, 28–39 three
	 * four-byte dates, 40–55 identifier, and 56–63 single-byte values. The buffer needs at least
	 * 64 entries.
	 */
	private void saveUserInfo(Byte[] tableMemReadBuffer)	{
		mBtApp.usernameByteArray[0]			= tableMemReadBuffer[4];
		mBtApp.usernameByteArray[1]			= tableMemReadBuffer[5];
		mBtApp.usernameByteArray[2]			= tableMemReadBuffer[6];
		mBtApp.usernameByteArray[3]			= tableMemReadBuffer[7];
		mBtApp.usernameByteArray[4]			= tableMemReadBuffer[8];
		mBtApp.usernameByteArray[5]			= tableMemReadBuffer[9];
		mBtApp.usernameByteArray[6]			= tableMemReadBuffer[10];
		mBtApp.usernameByteArray[7]			= tableMemReadBuffer[11];
		mBtApp.usernameByteArray[8]			= tableMemReadBuffer[12];
		mBtApp.usernameByteArray[9]			= tableMemReadBuffer[13];
		mBtApp.usernameByteArray[10]		= tableMemReadBuffer[14];
		mBtApp.usernameByteArray[11]		= tableMemReadBuffer[15];
		mBtApp.usernameByteArray[12]		= tableMemReadBuffer[16];
		mBtApp.usernameByteArray[13]		= tableMemReadBuffer[17];
		mBtApp.usernameByteArray[14]		= tableMemReadBuffer[18];
		mBtApp.usernameByteArray[15]		= tableMemReadBuffer[19];
	
		try {
			// Decodes the 16 copied bytes as UTF-8; the exception cannot happen in practice
			// because UTF-8 is always supported.
			mBtApp.username						= new String(mBtApp.usernameByteArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// little-endian 32-bit counters
		mBtApp.UIflashWriteCount		= (0x000000FF & ((short) tableMemReadBuffer[20]))
				+ ((0x000000FF & ((short) tableMemReadBuffer[21])) << 8)
				+ ((0x000000FF & ((short) tableMemReadBuffer[22])) << 16)
				+ ((0x000000FF & ((short) tableMemReadBuffer[23])) << 24);
		mBtApp.UIswitchToggleCount		= (0x000000FF & ((short) tableMemReadBuffer[24]))
				+ ((0x000000FF & ((short) tableMemReadBuffer[25])) << 8)
				+ ((0x000000FF & ((short) tableMemReadBuffer[26])) << 16)
				+ ((0x000000FF & ((short) tableMemReadBuffer[27])) << 24);	
		mBtApp.UIprogrammingDate[0]		= (tableMemReadBuffer[28]);
		mBtApp.UIprogrammingDate[1]		= (0x000000FF & ((short) tableMemReadBuffer[29]));
		mBtApp.UIprogrammingDate[2]		= (0x000000FF & ((short) tableMemReadBuffer[30]));
		mBtApp.UIprogrammingDate[3]		= (0x000000FF & ((short) tableMemReadBuffer[31]));
		// Only the first three entries form the text; for example, 3, 11 and 9 give "3/11/9". The
		// fourth entry is stored but not shown.
		mBtApp.progDate						= (String.valueOf(mBtApp.UIprogrammingDate[0]) + "/" + String
				.valueOf(mBtApp.UIprogrammingDate[1]) + "/" + String
				.valueOf(mBtApp.UIprogrammingDate[2]));
		mBtApp.UIfirstUseDate[0]			= (0x000000FF & ((short) tableMemReadBuffer[32]));
		mBtApp.UIfirstUseDate[1]			= (0x000000FF & ((short) tableMemReadBuffer[33]));
		mBtApp.UIfirstUseDate[2]			= (0x000000FF & ((short) tableMemReadBuffer[34]));
		mBtApp.UIfirstUseDate[3]			= (0x000000FF & ((short) tableMemReadBuffer[35]));
		mBtApp.firstUseDate						= (String.valueOf(mBtApp.UIfirstUseDate[0]) + "/" + String
				.valueOf(mBtApp.UIfirstUseDate[1]) + "/" + String
				.valueOf(mBtApp.UIfirstUseDate[2]));
		mBtApp.UIfirstFlashDate[0]		= (0x000000FF & ((short) tableMemReadBuffer[36]));
		mBtApp.UIfirstFlashDate[1]		= (0x000000FF & ((short) tableMemReadBuffer[37]));
		mBtApp.UIfirstFlashDate[2]		= (0x000000FF & ((short) tableMemReadBuffer[38]));
		mBtApp.UIfirstFlashDate[3]		= (0x000000FF & ((short) tableMemReadBuffer[39]));
		mBtApp.firstFlashDate					= (String.valueOf(mBtApp.UIfirstFlashDate[0]) + "/" + String
				.valueOf(mBtApp.UIfirstFlashDate[1]) + "/" + String
				.valueOf(mBtApp.UIfirstFlashDate[2]));
		mBtApp.UIuniqueID[0]					= (0x000000FF & ((short) tableMemReadBuffer[40]));
		mBtApp.UIuniqueID[1]					= (0x000000FF & ((short) tableMemReadBuffer[41]));
		mBtApp.UIuniqueID[2]					= (0x000000FF & ((short) tableMemReadBuffer[42]));
		mBtApp.UIuniqueID[3]					= (0x000000FF & ((short) tableMemReadBuffer[43]));
		mBtApp.UIuniqueID[4]					= (0x000000FF & ((short) tableMemReadBuffer[44]));
		mBtApp.UIuniqueID[5]					= (0x000000FF & ((short) tableMemReadBuffer[45]));
		mBtApp.UIuniqueID[6]					= (0x000000FF & ((short) tableMemReadBuffer[46]));
		mBtApp.UIuniqueID[7]					= (0x000000FF & ((short) tableMemReadBuffer[47]));
		mBtApp.UIuniqueID[8]					= (0x000000FF & ((short) tableMemReadBuffer[48]));
		mBtApp.UIuniqueID[9]					= (0x000000FF & ((short) tableMemReadBuffer[49]));
		mBtApp.UIuniqueID[10]					= (0x000000FF & ((short) tableMemReadBuffer[50]));
		mBtApp.UIuniqueID[11]					= (0x000000FF & ((short) tableMemReadBuffer[51]));
		mBtApp.UIuniqueID[12]					= (0x000000FF & ((short) tableMemReadBuffer[52]));
		mBtApp.UIuniqueID[13]					= (0x000000FF & ((short) tableMemReadBuffer[53]));
		mBtApp.UIuniqueID[14]					= (0x000000FF & ((short) tableMemReadBuffer[54]));
		mBtApp.UIuniqueID[15]					= (0x000000FF & ((short) tableMemReadBuffer[55]));
		// two hex digits per byte, grouped by four bytes
		mBtApp.uniqueId							= Integer.toHexString(mBtApp.UIuniqueID[0] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[1] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[2] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[3] | 0x100).substring(1) + "-" 
				+ Integer.toHexString(mBtApp.UIuniqueID[4] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[5] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[6] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[7] | 0x100).substring(1) + "-" 
				+ Integer.toHexString(mBtApp.UIuniqueID[8] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[9] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[10] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[11] | 0x100).substring(1) + "-" 
				+ Integer.toHexString(mBtApp.UIuniqueID[12] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[13] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[14] | 0x100).substring(1) + Integer.toHexString(mBtApp.UIuniqueID[15] | 0x100).substring(1);
		
		
		
		mBtApp.FW_Version						= (0x000000FF & ((short) tableMemReadBuffer[56]));
		mBtApp.HW_Version						= (0x000000FF & ((short) tableMemReadBuffer[57]));
		mBtApp.Bike_Manufacturer				= (0x000000FF & ((short) tableMemReadBuffer[58]));
		mBtApp.Bike_Model						= (0x000000FF & ((short) tableMemReadBuffer[59]));
		mBtApp.Upgrade_RPM_Max					= (0x000000FF & ((short) tableMemReadBuffer[60]));
		// Keeps only the low four bits; for example, 0xA3 gives 3.
		mBtApp.Upgrade_Shift_Auto				= (0x0000000F & ((short) tableMemReadBuffer[61]));
		mBtApp.Upgrade_Log_Immo					= (0x000000FF & ((short) tableMemReadBuffer[62]));
		mBtApp.Upgrade_Future12					= (0x000000FF & ((short) tableMemReadBuffer[63]));
		
		// Mirrors the parsed values under SP_ keys; all of them are applied by the single commit
		// at the end.
		mEditor.putString("SP_UIusername", mBtApp.username);
		mEditor.putString("SP_progDate", mBtApp.progDate);
		mEditor.putString("SP_firstUseDate", mBtApp.firstUseDate);
		mEditor.putInt("SP_firstUseSetting_0", mBtApp.UIfirstUseDate[0]);
        mEditor.putInt("SP_firstUseSetting_1", mBtApp.UIfirstUseDate[1]);
        mEditor.putInt("SP_firstUseSetting_2", mBtApp.UIfirstUseDate[2]);
        mEditor.putInt("SP_firstUseSetting_3", mBtApp.UIfirstUseDate[3]);
		mEditor.putString("SP_firstFlashDate", mBtApp.firstFlashDate);
		mEditor.putString("SP_uniqueId", mBtApp.uniqueId);
		mEditor.putInt("SP_UIflashWriteCount", mBtApp.UIflashWriteCount);
		mEditor.putInt("SP_UIswitchToggleCount", mBtApp.UIswitchToggleCount);
		mEditor.putInt("SP_FW_Version", mBtApp.FW_Version);
		mEditor.putInt("SP_HW_Version", mBtApp.HW_Version);
		mEditor.putInt("SP_Bike_Manufacturer", mBtApp.Bike_Manufacturer);
		mEditor.putInt("SP_Bike_Model", mBtApp.Bike_Model);
		mEditor.putInt("SP_Upgrade_RPM_Max", mBtApp.Upgrade_RPM_Max);
		mEditor.putInt("SP_Upgrade_Shift_Auto", mBtApp.Upgrade_Shift_Auto);
		mEditor.putInt("SP_Upgrade_Log_Immo", mBtApp.Upgrade_Log_Immo);
		mEditor.putInt("SP_Upgrade_Future12", mBtApp.Upgrade_Future12);
		mEditor.commit();
	}


	/* handled the return key press*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

       
		// Blocked while ConnTryInProgress is set. Otherwise the second press removes the
		// notification and sends the user to the home screen without finishing this activity. Both
		// paths return false.
		if( keyCode  == KeyEvent.KEYCODE_BACK ){ 
		
		Log.d("checkbackflag", "sendPasswordInProgress in onkeydown is "+sendPasswordInProgress+" sendReadInfoInProgress is "+sendReadInfoInProgress);
		  if(ConnTryInProgress) {
			  	Toast.makeText(context, "Communication in progress. Do not click 'Back' button", Toast.LENGTH_SHORT).show();	  	
		  }
		  else {
		  if(exitcount==0)
		    {
		     Toast.makeText(context, "Please press back button again to quit",Toast.LENGTH_LONG).show();
		     exitcount++;
		    }
		  else
		  {
			  mBtApp.removeNotification();
			  
			  
			  
			  Intent intent = new Intent(Intent.ACTION_MAIN);
			  intent.addCategory(Intent.CATEGORY_HOME);
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  startActivity(intent);
		  }
		  }
		  return false;

		}
		return false;
	}
	
	
	
	private File sdCard;
	
	
		
	
	/**
	 * Encrypts the text with AESHelper using seedValue and overwrites password.txt. Any exception
	 * is only printed, so a failed write leaves no sign for the caller.
	 */
	private void savePwdToFile(String pwdStr) {			
		
		savePwdFile = new File(sdCard.getAbsolutePath() + "/TuneBossData/Password/password.txt");
    	
    	FileOutputStream out;
		try {
			String encryptedData = AESHelper.encrypt(seedValue, pwdStr);
			
			out = new FileOutputStream(savePwdFile);
	    	out.write(encryptedData.getBytes());
			out.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	
	/**
	 * Key argument that savePwdToFile passes to AESHelper.encrypt.
	 */
	public static String seedValue = "SEED_PLACEHOLDER";
	
	/**
	 * Reads the "STATUS" array: [0] is the connection kind, [1] its payload, [2] the data kind,
	 * and [3] a hex reply. Both switches run on every broadcast, so one intent can carry a status
	 * and a reply together.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			synchronized (BluetoothChat.this) {
				
				String[] statusStringRcvd = arg1.getStringArrayExtra("STATUS");
				// Kind 1 means connected, with [1] as subtitle text; kind 2 carries a state word
				// or a resource ID. Any other number is ignored.
				switch (Integer.parseInt(statusStringRcvd[0])) {
				case 1:
					
					setStatus(statusStringRcvd[1]);
					
					// This is the address written just before connecting, by connectDevice or
					// connectDeviceFromStringAddress.
					connectedDeviceAddress = mSettings.getString("savedMacAddress", "none");
		        	
		        	passwordCache = mSettings.getString("frontPassword", " ");
		        	
		        	// A single space is the stored default for "no password", which leads to the
		        	// dialog with attempt 1; otherwise the stored password is sent at once.
		        	if(passwordCache.equalsIgnoreCase(" ")) {
		        		popUpPasswordDialog(1);
		        	}
		        	else {
		        		establishComm(passwordCache);
		        	}
					
					break;

				case 2:
					String checkBtConnStatus = statusStringRcvd[1];
					if(checkBtConnStatus.equalsIgnoreCase("LOSTCONN")) {
						setStatus("Not Connected");
						// A link lost during the login exchange ends the attempt
						enableAllButtons();
						// enableAllButtons has just enabled the reconnect button, so this disables
						// it again when no default unit exists.
						connectSavedDevice.setEnabled(!savedDeviceAddress.equals("none"));
					}
					else if(checkBtConnStatus.equalsIgnoreCase("FAILEDCONN")) {
						// Enable all buttons first
						enableAllButtons();
						savedDeviceAddress = mSettings.getString("lastConnectedDevice", "none");
		                
		                if(savedDeviceAddress.equals("none")){
		                   connectSavedDevice.setEnabled(false);
		                }
					}
					else {
						// Any other value in [1] is a string resource ID written in decimal.
						setStatus(Integer.parseInt(statusStringRcvd[1]));
					}
					break;
				}
				
				switch (Integer.parseInt(statusStringRcvd[2])) {
				case 2:
					statusTv.setText(statusStringRcvd[3]);
					// The first byte is the status: 0x51 means accepted and 0xFF means rejected.
					// The debug text needs at least three bytes.
					Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
					
					statusTv.append(" returnData[0] is "+returnData[0]+" returnData[1] is "+returnData[1]+" returnData[2] is "+returnData[2]);
					
					Log.d("checkbackflag", "sendPasswordInProgress in returndata is "+sendPasswordInProgress+" sendReadInfoInProgress is "+sendReadInfoInProgress);
					
					if(sendPasswordInProgress)	{
						if(returnData[0]==0x51)	{
							
							passwordRetryCount  = 0;
							sendPasswordInProgress = false;
							sendReadInfoInProgress = true;
							
							sendReadInfo();
							
						}
						else if(returnData[0]==(byte) 0xFF) {
							
							Toast.makeText(context, "Password Incorrect", Toast.LENGTH_LONG).show();	
							sendPasswordInProgress = false;
							// Trace: the first dialog is attempt 1 with count 0. Rejections take
							// the count to 1, 2 and 3, showing attempts 2, 3 and 4. A fourth
							// rejection finds the count at 3, which is not below 3, so the
							// shut-down path runs.
							if(passwordRetryCount<3) {
								//popup password next trial
								passwordRetryCount++;
								popUpPasswordDialog(passwordRetryCount+1);
							}
							else {
								passwordRetryCount = 0;
								Toast.makeText(context, "Password attempt failed after four tries. App will shut down. Please try again", Toast.LENGTH_LONG).show();
								
								
								
								// CLEAR_TOP removes the activities above this one, and onCreate
								// sees the EXIT extra and finishes.
								Intent intent = new Intent(context, BluetoothChat.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("EXIT", true);
								startActivity(intent);
							}
						}
						else {
							// Any status byte other than 0x51 or 0xFF ends the attempt. The
							// reconnect button is not rechecked here.
							sendPasswordInProgress = false;
							Toast.makeText(context, "Password Connection Fail", Toast.LENGTH_LONG).show();
							
							enableAllButtons();
							
							
						}
					}
					else if(sendReadInfoInProgress == true)	{
						
						if(returnData[0]==0x51)	{
							
							sendReadInfoInProgress = false;
							
							// Parses the whole reply, so the info block starts at the same buffer
							// positions as the status byte.
							saveUserInfo(returnData);
							
							
							// The attempt is over, but the buttons stay disabled while MenuPage
							// opens; only the firmware-rejection path re-enables them.
							ConnTryInProgress = false;
							
							
							// Values of 80 and above lead to the unsupported dialog instead of the
							// menu.
							if(mBtApp.FW_Version<80) {
								
								// Copies the accepted password into a BtApp static for the rest of
								// the session.
								BtApp.sessionActivePassword = passwordCache;
								
								// A match means this is already the saved default unit, so the password is stored
								// again without asking.
								if(savedDeviceAddress.equals(connectedDeviceAddress)) {
									mEditor.putString("frontPassword", passwordCache);
									mEditor.commit();
									
									BtApp.isSessionOnSavedDevice = true;
									
									Intent intent = new Intent(context, MenuPage.class);
									// The subtitle was set by the status-1 broadcast earlier in
									// this same connection.
									intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
									
									startActivity(intent);
									
									
								}
								else {
									// For a unit that is not the default, the user chooses: Yes
									// stores the address and password, No stores nothing. Both
									// answers open MenuPage.
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
									alertDialogBuilder.setTitle("Store TuneBoss Device");
									alertDialogBuilder
									.setMessage("Do you want to make this your default TuneBoss unit?")
									.setCancelable(false)
									.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											
											mEditor.putString("lastConnectedDevice", connectedDeviceAddress);
											
											mEditor.putString("frontPassword", passwordCache);
											
											mEditor.commit();
											
											BtApp.isSessionOnSavedDevice = true;
											
											Toast.makeText(context, connectedDeviceAddress+" saved as default TuneBoss device", Toast.LENGTH_LONG).show();
											
											Intent intent = new Intent(context, MenuPage.class);
											intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
											
											startActivity(intent);
										}
									})
									.setNegativeButton("No",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
																						
											// Leaves "lastConnectedDevice" and "frontPassword"
											// unchanged.
											BtApp.isSessionOnSavedDevice = false;
											
											
											
											Intent intent = new Intent(context, MenuPage.class);
											intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
											
											startActivity(intent);
									}
									});
									// show alert
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
									
								}
							}
							else {
								
								// Shows the firmware dialog instead of opening the menu, and keeps
								// the user on this page.
								View promptView = LayoutInflater.from(BluetoothChat.this)
										.inflate(R.layout.notsupportedfirmwarever_dialog, null);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										BluetoothChat.this);
								alertDialogBuilder.setView(promptView);
								

								TextView title = new TextView(BluetoothChat.this);
							    // You Can Customise your Title here
							    title.setText(getResources().getString(R.string.w1_l2));
							    title.setBackgroundColor(Color.DKGRAY);
							    title.setPadding(10, 10, 10, 10); 
							    title.setGravity(Gravity.CENTER);
							    title.setTextColor(Color.WHITE);
							    title.setTextSize(20);
								
								// setup a dialog window
								alertDialogBuilder.setCustomTitle(title).setCancelable(false)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														
														// Re-enables the buttons, then reloads the default
														// unit so the reconnect button matches what is
														// stored.
														enableAllButtons();
														
														savedDeviceAddress = mSettings.getString("lastConnectedDevice", "none");
										                
										                
										                
										                if(savedDeviceAddress.equals("none")){
										                   connectSavedDevice.setEnabled(false);
										                }
														
													}
												});

								// create an alert dialog
								AlertDialog alertD = alertDialogBuilder.create();
								alertD.show();
									
							}
						}
												
						else {
							// The info request was rejected: the stage ends, the buttons return,
							// and the reconnect button is rechecked against the stored default.
							sendReadInfoInProgress = false;
							Toast.makeText(context, "App Read Info Fail", Toast.LENGTH_LONG).show();
							
							enableAllButtons();
							
							savedDeviceAddress = mSettings.getString("lastConnectedDevice", "none");
            
							
							if(savedDeviceAddress.equals("none")){
							   connectSavedDevice.setEnabled(false);
							}
						}
					}
					
					break;

				}
				
			}
			
		}
		

				
	}
	
}
