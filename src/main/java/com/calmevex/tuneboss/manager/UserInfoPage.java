/*
 * Shows user and unit information read back from a Bluetooth-connected unit. Each time the
 * activity resumes, it registers a broadcast receiver and asks the shared BtApp to send a
 * read-info request. The receiver parses the reply's status array and, for the first valid reply
 * after that resume, calls saveUserInfo. saveUserInfo decodes fixed byte offsets into BtApp
 * fields, writes them to the default SharedPreferences, reads them back and fills the text views.
 * A lost-connection status opens a dialog that leads to BluetoothChat instead; unregistering in
 * onPause and handling a reply both lock the activity instance.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Lifecycle order matters here: onStart creates the receiver, onResume registers it and sends the
 * request, and onPause unregisters it.
 */
public class UserInfoPage extends BaseActivity
{

	/**
	 * Application object shared across pages; it holds the decoded values and sends the request to
	 * the unit.
	 */
	BtApp mBtApp;
	/**
	 * Kept as a field so the anonymous listeners and the dialog builder can reach the activity,
	 * since inside them `this` is the listener.
	 */
	final Context context = this;
    final static private boolean D = true;
    private static final String TAG = "UserInfoPage";
    /**
     * Tracks whether myReceiver is currently registered, so onResume never registers it twice and
     * onPause never unregisters it when it is not registered.
     */
    private boolean isReceiverRegistered;	
	/**
	 * Set true on each resume and cleared by the first matching reply, so only one reply per
	 * resume is saved and displayed.
	 */
	private boolean startingState=false;
	
    // The Shared Preferences
    SharedPreferences sharedpref;
    // Editor for Shared preferences
    SharedPreferences.Editor mEditor;
    
    /**
     * Created anew in each onStart; the previous instance was already unregistered by the onPause
     * that comes before every onStop.
     */
    MyReceiver myReceiver;
	// The GUI Text Views
	private TextView tvUsername, tvUpgradeFuture12, tvUpgradeShiftAuto, tvUpgradeLogImmo, tvUpgradeRpmMax, tvBikeModel,
	                 tvBikeManufacturer, tvUniqueId, tvProgDate, tvFirstUseDate, tvFirstFlashDate, tvFlashWriteCount,
	                 tvSwitchToggleCount, tvFwVersion, tvHwVersion ;
	
	// Values that store the saved user info
	private String username = "", progDate = "", firstUseDate = "", firstFlashDate = "", uniqueId = ""; 
    /**
     * Holds values read back from SharedPreferences in saveUserInfo; these, not the BtApp fields
     * directly, are what the views display.
     */
    private int flashWriteCount, switchToggleCount, fwVersion, hwVersion, bikeManufacturer, bikeModel, upgradeRpmMax, upgradeShiftAuto, upgradeLogImmo, upgradeFuture12;
    
 
    /**
     * Builds the view, binds the text views and the back button, and restores the action bar
     * subtitle passed in by the previous page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView adds the content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.userinfo_dialog);
        
        sharedpref = PreferenceManager.getDefaultSharedPreferences(context);
      	mEditor = sharedpref.edit();
        // The cast works only because the manifest declares BtApp as the application class.
        mBtApp = ((BtApp)getApplicationContext());
        
        // Get the saved action bar status
        Bundle extras = getIntent().getExtras();
        // Only present when the calling page put an "actionBarStatus" extra; otherwise the
        // subtitle is left unchanged.
        if (extras != null)
          {
		    String value = extras.getString("actionBarStatus");
            getActionBar().setSubtitle(value);
          }
        
        // Load the 7-seg LED font
        Typeface seven_seg = Typeface.createFromAsset(getAssets(),"suigenerisrg.ttf");
        
        //--- Find all of the respective Text Views Smart Dongle GUI
        // Username
        tvUsername = ((TextView)(findViewById(R.id.tv1a)));
        
        // Unique Id
        tvUniqueId = ((TextView)(findViewById(R.id.tv2a)));
 
        // Programming Date
        tvProgDate = ((TextView)(findViewById(R.id.tv3)));
        
        // First Use Date
        tvFirstUseDate = ((TextView)(findViewById(R.id.tv4)));
        
        // First Flash Date
        tvFirstFlashDate = ((TextView)(findViewById(R.id.tv5)));
        
        // Flash Write Count
        tvFlashWriteCount = ((TextView)(findViewById(R.id.tv6)));
        
        // Switch Toggle Count   
        tvSwitchToggleCount = ((TextView)(findViewById(R.id.tv7)));
        
        // FW Version  
        tvFwVersion = ((TextView)(findViewById(R.id.tv8)));
        
        // HW Version  
        tvHwVersion = ((TextView)(findViewById(R.id.tv9)));
        
        // Bike Manufacturer
        tvBikeManufacturer = ((TextView)(findViewById(R.id.tv10)));
          
        // Bike Model
        tvBikeModel = ((TextView)(findViewById(R.id.tv11)));
        
        // Upgrade RPM Max
        tvUpgradeRpmMax = ((TextView)(findViewById(R.id.tv12)));
        
        // Upgrade Log Immo
        tvUpgradeLogImmo = ((TextView)(findViewById(R.id.tv13)));
                
        // Upgrade Shift Auto 
        tvUpgradeShiftAuto = ((TextView)(findViewById(R.id.tv14)));
        
        // Upgrade Future 12
        tvUpgradeFuture12= ((TextView)(findViewById(R.id.tv15)));    
        
        ///// Customization Items
        // Set Titlebar to TuneBoss Manager and then the revision #        		
        setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
        
        // Smart TuneBoss GUI 7segment font
        TextView lbl1 = (TextView) findViewById(R.id.textView1); 
        lbl1.setTypeface(seven_seg);
        
        // Go back to the menu page
        final ImageButton backToMenuPage =(ImageButton)findViewById(R.id.btmenu1);
        // Returns to MenuPage and passes the current subtitle on, so the next page can show the
        // same connection status.
        backToMenuPage.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){						
			  Intent intent = new Intent(context,MenuPage.class);
			  // getSubtitle() is dereferenced directly, so this relies on a subtitle having been
			  // set.
			  intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
			  startActivity(intent);					
			}
		});
       
        
    }

    // When the activity starts
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // onStart always runs before onResume, so the receiver exists by the time onResume
        // registers it.
        myReceiver = new MyReceiver();
    }
    
    // When the activity is paused
    @Override
    protected void onPause() 
    {
        super.onPause();
        // Static hook on the application, called on every pause and paired with the resume call
        // below.
        BtApp.userInfoPageActivityPaused();
        
        // Locks the same monitor as onReceive, so a reply being handled cannot overlap with
        // unregistration.
        synchronized (this)
        {
        	if (isReceiverRegistered == true) 
        	{  
        	  try 
        	  {
        	    // The IllegalArgumentException from unregistering a receiver that is not
        	    // registered is swallowed, and the flag is cleared either way.
        	    unregisterReceiver(myReceiver);
        	  } 
        	  catch (IllegalArgumentException ex) {};
        	  
        	  isReceiverRegistered=false; 
        	}		  	
        }
		
	}

	// When the activity is restarted
    @Override
    protected void onResume() 
    {
        super.onResume();
        BtApp.userInfoPageActivityResumed();
        
        // Registration is guarded by the flag so that a resume without a matching pause cannot
        // register the same receiver twice.
        if(isReceiverRegistered == false)
         {	      
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction("USERINFOPAGE_ACTIVITY_ACTION");
          registerReceiver(myReceiver, intentFilter);
          
          isReceiverRegistered = true;
         }
        
       // Save and show the next user info reply
       startingState=true;
       // Send a request for USER INFO DATA to the TuneBoss Unit
       sendReadInfo();      
    }
	
	// Method to retrieve the user info from memory
	private void sendReadInfo()
	{
		// Set the appropriate status for the rx'ed data
		BtApp.currentRequesterPage = BtApp.USER_INFO_PAGE;
		
		// currentRequesterPage is set just before this call, and onReceive resets it to DEFAULT
		// once a matching reply arrives.
		mBtApp.sendReadInfoRequest();						
						
	}
	
	
    // Updates the UI with a received USERINFO_PAGE data
	private void saveUserInfo(Byte[] tableMemReadBuffer)
    {
		// First copy the username data
		// LITTLE ENDIAN - so LSB is in lower bits of array
		// username array offsets 4 thru 19 x 16 bytes
		mBtApp.usernameByteArray[0] = tableMemReadBuffer[4];
		// Bytes 4 to 19 are copied one by one into a 16-slot array; all 16 are then decoded as
		// UTF-8, including any padding bytes.
		mBtApp.usernameByteArray[1] = tableMemReadBuffer[5];
		mBtApp.usernameByteArray[2] = tableMemReadBuffer[6];
		mBtApp.usernameByteArray[3] = tableMemReadBuffer[7];
		mBtApp.usernameByteArray[4] = tableMemReadBuffer[8];
		mBtApp.usernameByteArray[5] = tableMemReadBuffer[9];
		mBtApp.usernameByteArray[6] = tableMemReadBuffer[10];
		mBtApp.usernameByteArray[7] = tableMemReadBuffer[11];
		mBtApp.usernameByteArray[8] = tableMemReadBuffer[12];
		mBtApp.usernameByteArray[9] = tableMemReadBuffer[13];
		mBtApp.usernameByteArray[10] = tableMemReadBuffer[14];
		mBtApp.usernameByteArray[11] = tableMemReadBuffer[15];
		mBtApp.usernameByteArray[12] = tableMemReadBuffer[16];
		mBtApp.usernameByteArray[13] = tableMemReadBuffer[17];
		mBtApp.usernameByteArray[14] = tableMemReadBuffer[18];
		mBtApp.usernameByteArray[15] = tableMemReadBuffer[19];
		// Reconstruct the string from bytes
		try {
			// If UTF-8 were unavailable, the exception is only printed and mBtApp.username keeps
			// its previous value.
			mBtApp.username = new String(mBtApp.usernameByteArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		// Get the flash write count from offsets 20 thru 23	
		mBtApp.UIflashWriteCount = (0xFF&tableMemReadBuffer[20]) + ((0xFF&tableMemReadBuffer[21])<<8) + ((0xFF&tableMemReadBuffer[22])<<16) + ((0xFF&tableMemReadBuffer[23])<<24);
			
		// Get the switch toggle count from offsets 24 thru 27
		mBtApp.UIswitchToggleCount = (0xFF&tableMemReadBuffer[24]) + ((0xFF&tableMemReadBuffer[25])<<8) + ((0xFF&tableMemReadBuffer[26])<<16) + ((0xFF&tableMemReadBuffer[27])<<24);
				
		// Get the programming date from offsets 28 thru 31
		mBtApp.UIprogrammingDate[0] = (byte)tableMemReadBuffer[28];
		// The two counts above combine four bytes little-endian; for example, 10 27 00 00 gives
		// 0x2710 = 10000. Each date byte, by contrast, is kept separately and masked with 0xFF to
		// read it as 0..255.
		mBtApp.UIprogrammingDate[1] = (0xFF&tableMemReadBuffer[29]);
		mBtApp.UIprogrammingDate[2] = (0xFF&tableMemReadBuffer[30]);
		mBtApp.UIprogrammingDate[3] = (0xFF&tableMemReadBuffer[31]);
		
		// Only the first three date bytes appear in the text; for example, 3, 15, 24 becomes
		// "3/15/24". The fourth byte is stored but not shown.
		mBtApp.progDate = String.valueOf(mBtApp.UIprogrammingDate[0]) + "/" + String.valueOf(mBtApp.UIprogrammingDate[1])+ "/" + String.valueOf(mBtApp.UIprogrammingDate[2]);
		

		// Get the first use date stamp from offsets 32 thru 35
		mBtApp.UIfirstUseDate[0] = (0xFF&tableMemReadBuffer[32]);
		// First-use bytes are handled like the programming date, but all four are also saved as
		// separate integer preferences below.
		mBtApp.UIfirstUseDate[1] = (0xFF&tableMemReadBuffer[33]);
		mBtApp.UIfirstUseDate[2] = (0xFF&tableMemReadBuffer[34]);
		mBtApp.UIfirstUseDate[3] = (0xFF&tableMemReadBuffer[35]);
				
		mBtApp.firstUseDate = String.valueOf(mBtApp.UIfirstUseDate[0]) + "/" + String.valueOf(mBtApp.UIfirstUseDate[1])+ "/" + String.valueOf(mBtApp.UIfirstUseDate[2]);
				
				
		// Get the first flash date stamp from offsets 36 thru 39
		mBtApp.UIfirstFlashDate[0] = (0xFF&tableMemReadBuffer[36]);
		mBtApp.UIfirstFlashDate[1] = (0xFF&tableMemReadBuffer[37]);
		mBtApp.UIfirstFlashDate[2] = (0xFF&tableMemReadBuffer[38]);
		mBtApp.UIfirstFlashDate[3] = (0xFF&tableMemReadBuffer[39]);
				
		mBtApp.firstFlashDate = String.valueOf(mBtApp.UIfirstFlashDate[0]) + "/" + String.valueOf(mBtApp.UIfirstFlashDate[1])+ "/" + String.valueOf(mBtApp.UIfirstFlashDate[2]);
										
		// Get the unique id from offsets 40 thru 55
		mBtApp.UIuniqueID[0] = (0xFF&tableMemReadBuffer[40]);
		mBtApp.UIuniqueID[1] = (0xFF&tableMemReadBuffer[41]);
	    mBtApp.UIuniqueID[2] = (0xFF&tableMemReadBuffer[42]);
	 	mBtApp.UIuniqueID[3] = (0xFF&tableMemReadBuffer[43]);
	 	mBtApp.UIuniqueID[4] = (0xFF&tableMemReadBuffer[44]);
	 	mBtApp.UIuniqueID[5] = (0xFF&tableMemReadBuffer[45]);
		mBtApp.UIuniqueID[6] = (0xFF&tableMemReadBuffer[46]);
		mBtApp.UIuniqueID[7] = (0xFF&tableMemReadBuffer[47]);
		mBtApp.UIuniqueID[8] = (0xFF&tableMemReadBuffer[48]);
		mBtApp.UIuniqueID[9] = (0xFF&tableMemReadBuffer[49]);
		mBtApp.UIuniqueID[10] = (0xFF&tableMemReadBuffer[50]);
		mBtApp.UIuniqueID[11] = (0xFF&tableMemReadBuffer[51]);
		mBtApp.UIuniqueID[12] = (0xFF&tableMemReadBuffer[52]);
		mBtApp.UIuniqueID[13] = (0xFF&tableMemReadBuffer[53]);
		mBtApp.UIuniqueID[14] = (0xFF&tableMemReadBuffer[54]);
		mBtApp.UIuniqueID[15] = (0xFF&tableMemReadBuffer[55]);
				
		// Each byte becomes two hex digits: OR-ing with 0x100 forces a leading 1 that substring(1)
		// then drops, keeping leading zeros. For example, 0x0A gives "10a" and then "0a". The 16
		// bytes print as groups of 4 bytes separated by dashes.
		mBtApp.uniqueId = (Integer.toHexString(0x100 | mBtApp.UIuniqueID[0]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[1]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[2]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[3]).substring(1) + "-"
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[4]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[5]).substring(1) 
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[6]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[7]).substring(1) + "-"
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[8]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[9]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[10]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[11]).substring(1) + "-" 
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[12]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[13]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[14]).substring(1)
		                    + Integer.toHexString(0x100 | mBtApp.UIuniqueID[15]).substring(1));
						
		// Bytes 56 to 63 hold one setting each; all are masked to 0..255 except byte 61.
		mBtApp.FW_Version = (0xFF&tableMemReadBuffer[56]); 
		mBtApp.HW_Version = (0xFF&tableMemReadBuffer[57]); 
		mBtApp.Bike_Manufacturer = (0xFF&tableMemReadBuffer[58]);
		mBtApp.Bike_Model = (0xFF&tableMemReadBuffer[59]);
		mBtApp.Upgrade_RPM_Max = (0xFF&tableMemReadBuffer[60]);
		// Only the low four bits of byte 61 are kept, so the value ranges from 0 to 15.
		mBtApp.Upgrade_Shift_Auto = (0x0F&tableMemReadBuffer[61]);	
		mBtApp.Upgrade_Log_Immo = (0xFF&tableMemReadBuffer[62]);
		mBtApp.Upgrade_Future12 = (0xFF&tableMemReadBuffer[63]);
		
		// Save the preferences from the global values		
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
		// commit writes synchronously, so the reads below already see the values just stored.
		mEditor.commit();
		
		// Values are round-tripped through SharedPreferences; the defaults "NONE" and 0 apply only
		// if a key is somehow missing.
		username = sharedpref.getString("SP_UIusername", "NONE");
		progDate = sharedpref.getString("SP_progDate", "NONE");
		firstUseDate = sharedpref.getString("SP_firstUseDate", "NONE");       
		firstFlashDate = sharedpref.getString("SP_firstFlashDate", "NONE");
		uniqueId =  sharedpref.getString("SP_uniqueId", "NONE");

		// Read the rest of the data back from the SharedPreferences
		flashWriteCount =  sharedpref.getInt("SP_UIflashWriteCount",0);
		switchToggleCount = sharedpref.getInt("SP_UIswitchToggleCount",0);
		fwVersion = sharedpref.getInt("SP_FW_Version",0);
		hwVersion = sharedpref.getInt("SP_HW_Version",0);
		bikeManufacturer = sharedpref.getInt("SP_Bike_Manufacturer",0);
		bikeModel = sharedpref.getInt("SP_Bike_Model",0);
		upgradeRpmMax = sharedpref.getInt("SP_Upgrade_RPM_Max",0);
		upgradeShiftAuto = sharedpref.getInt("SP_Upgrade_Shift_Auto",0);
		upgradeLogImmo = sharedpref.getInt("SP_Upgrade_Log_Immo",0);
		upgradeFuture12 = sharedpref.getInt("SP_Upgrade_Future12",0);
		
		// Set the text views with the data
		tvUsername.setText(username);
		
		tvUniqueId.setText(uniqueId);
		
		tvProgDate.setText(progDate);		

		tvFirstUseDate.setText(firstUseDate);
		
		tvFirstFlashDate.setText(firstFlashDate);
		
		tvFlashWriteCount.setText(String.valueOf(flashWriteCount));
		
		tvSwitchToggleCount.setText(String.valueOf(switchToggleCount));
		
		// Multiplying by 10 and then dividing by 100 scales by a tenth; for example, 23 gives 2.3,
		// which "%.1f" shows as "2.3" in the default locale.
		double fwVersionValue = ((double)fwVersion*10) / 100;
		double hwVersionValue = ((double)hwVersion*10) / 100;
		tvFwVersion.setText(String.format("%.1f",fwVersionValue));
		tvHwVersion.setText(String.format("%.1f",hwVersionValue));
		
		String makeVer = mBtApp.lookUpMaker(bikeManufacturer);
        // The model is looked up together with the manufacturer code, because the model byte alone
        // is passed along with its maker.
        String modelVer = mBtApp.lookUpModel(bikeManufacturer,bikeModel);
		tvBikeManufacturer.setText(String.valueOf(makeVer));
		tvBikeModel.setText(String.valueOf(modelVer));
		
		// The stored byte counts hundreds; for example, 95 becomes 9500, which the US-locale
		// formatter shows as "9,500".
		int upgradeRpmMaxValue = upgradeRpmMax * 100;
        tvUpgradeRpmMax.setText(NumberFormat.getNumberInstance(Locale.US).format(upgradeRpmMaxValue));
		
		tvUpgradeLogImmo.setText(String.valueOf(upgradeLogImmo));
		
		String shiftBossEnabled="ENABLED";
		// Any nonzero value from the four-bit field counts as ENABLED.
		if (upgradeShiftAuto==0)
			shiftBossEnabled="DISABLED";
		
		tvUpgradeShiftAuto.setText(String.valueOf(shiftBossEnabled));
		
		tvUpgradeFuture12.setText(String.valueOf(upgradeFuture12));	    
        
        
    }
	
	// Returns the numeric status field at the given index, or -1 if absent or not a number
	private static int statusField(String[] status, int index)
	{
		// Guards both a short array and a null slot before parsing, so callers can switch on the
		// result without their own checks.
		if (index >= status.length || status[index] == null)
			return -1;
		try {
			// Non-numeric text maps to -1, the same value as a missing field, so it matches no
			// case in either switch.
			return Integer.parseInt(status[index]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	//*****************************************************************************
	// Broadcast receiver class to receive return broadcast intents from service
	//*****************************************************************************
	private class MyReceiver extends BroadcastReceiver 
	{
		/**
		 * Status arrays are read by position: index 0 is a status code, index 1 is its detail
		 * text, index 2 is the page that initiated the request, and index 3 is the hex payload.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) 
		{	
			// Locks the activity so this handler and onPause's unregistration never run at the
			// same time.
			synchronized (UserInfoPage.this) 
			{
			    
				// A broadcast without a "STATUS" array extra is ignored.
				String[] statusStringRcvd = intent.getStringArrayExtra("STATUS"); 
				if (statusStringRcvd == null)
					return;
	  
	            // Status code 2 is acted on only when index 1 reads LOSTCONN, in any letter case;
	            // every other code falls through to the reply check.
	            switch(statusField(statusStringRcvd, 0))    
	            {
					case 2:
		    	 	  
					   if (statusStringRcvd.length > 1 && "LOSTCONN".equalsIgnoreCase(statusStringRcvd[1]))
					   {
		    		    // The dialog cannot be cancelled, so its single button is the only way
		    		    // out, and that button opens BluetoothChat.
		    		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserInfoPage.this.context);
					    // set title
					    alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");

					    // set dialog message
					    alertDialogBuilder
						    .setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
						    .setCancelable(false)
						    .setPositiveButton("Yes",new DialogInterface.OnClickListener() 
						    {
							    public void onClick(DialogInterface dialog,int id) 
							    {

								 // The outer activity's context is named explicitly because `this`
								 // here is the dialog listener.
								 Intent intent = new Intent(UserInfoPage.this.context,BluetoothChat.class);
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
		    	 	
	    	 	  default:
	            }
	                   
	            // Checked even after the lost-connection branch, so one broadcast can both raise
	            // the dialog and carry a reply.
	            switch(statusField(statusStringRcvd, 2))    // The page that initiated this
	            {
				    case 2:  // reading of user info
				    	// A reply without a payload at index 3 is dropped, and
				    	// currentRequesterPage is left as it is.
				    	if (statusStringRcvd.length < 4 || statusStringRcvd[3] == null)
				    		break;
				    	// The payload arrives as a hex string and is converted to boxed bytes;
				    	// saveUserInfo reads up to offset 63, hence the length check below.
				    	Byte[] returnData =  BtApp.hexStringToByteArray(statusStringRcvd[3]);	    	 	 			    	 	
			    	 	
			           // Check that this is a user info read
			    	   if (returnData != null && returnData.length >= 64 && returnData[0] != null && returnData[0]==0x51)
			    	    {
			    		  // Update the GUI		    		  
				    	  if (startingState==true)
				    	   {
				    		// Cleared before parsing, so any later reply before the next resume
				    		// only resets the requester and leaves the display as it is.
				    		startingState=false;
				    		saveUserInfo(returnData); 
				    	   }
				    	 
				           // Clear this
			    	       BtApp.currentRequesterPage=BtApp.DEFAULT;
			    	    }
	    	 	      // Replies for any other requester page, or with a malformed index 2, are
	    	 	      // ignored by this page.
	    	 	      break;
	            }
	            
	        }
			
	    }
	}

	
}
