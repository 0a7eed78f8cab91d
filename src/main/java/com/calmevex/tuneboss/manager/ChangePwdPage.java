/*
 * Runs a screen that changes the password on a connected unit, or resets it to a fixed value, and
 * then lets the user back up the current session password by email to a web service. A change is a
 * three-step exchange driven by broadcasts: first the password command, then a first-use settings
 * update, then a flash write. Each step is sent only after the previous reply's first byte is 'Q',
 * and the flags awaitResult, updatingFirstUseFlag and awaitFlash record which reply is expected.
 * The receiver is registered in onResume and unregistered in onPause, so replies are handled only
 * while the page is in the foreground. Backup checks the network and email format, asks for the
 * address again, then posts it with the serial number and session password from a background task.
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
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as its own focus listener, though no view is wired to it in the code shown here.
 */
public class ChangePwdPage extends BaseActivity
	implements OnFocusChangeListener{
	
    private static final boolean D = true;
    private static final String TAG = "ChangePwdPage";
    
    private JSONParser jsonParser = new JSONParser();
    
    private static String url_password_backup = "https://backend.example/api/reg_pwd.php";
    		                                    
    private static final String TAG_SUCCESS = "success";
    private static String oldPwdString = "";
    private static String newPwdString = "";
    /**
     * Holds the password last sent to the unit. The receiver copies this same value into the
     * session password after the flash write succeeds, so it must stay unchanged between the send
     * and the final reply. Being static, it is shared by every instance of the page.
     */
    private static String reEnterPwdString ="";
    /**
     * Filled in onResume from the action bar subtitle, and sent as the serial number in the backup
     * request.
     */
    private static String userTbSernumString = "";
    private static String userEmailString = "";
    private static String userPwdString ="";
    public static String seedValue = "YOUR_SEED_VALUE";
    
    private EditText newPwdText;
    private EditText reEnterPwdText;
    private EditText emailEt;
    private ImageButton goToChangePwdGuideBtn;
    private Button tempBtn;
    private RadioButton rad0, rad1;
    private LinearLayout linLay;
    private RadioGroup rg1;
    
    
    private File sdCard;
    private File savePwdFile;
    
    /**
     * Final so that the anonymous listeners and the receiver can build intents and dialogs from
     * it.
     */
    final Context context = this;
    private Button changePwdBtn, backupBtn;
    private TextView mainTitle, sv;
    private Boolean checkPwdCond=false;
    private String checkPwdCondStatus ="";
    
    /**
     * Progress flags for the three-step change. In the normal flow each 'Q' reply clears one flag
     * and sets the next one, and the receiver tests them in this order to decide which reply it is
     * reading.
     */
    private Boolean awaitResult = false;
    private Boolean awaitFlash = false;
    private Boolean skipChangePwdGuide = false;
    
    /**
     * Guards registerReceiver and unregisterReceiver so that the receiver is never registered
     * twice or unregistered when it is absent.
     */
    private boolean isReceiverRegistered;
    MyReceiver myReceiver;
    
    BtApp mBtApp;
    
    SharedPreferences mSettings;
    SharedPreferences.Editor mEditor;
  
	private Boolean updatingFirstUseFlag = false;
	
	/* Action bar subtitle passed in from the calling page */
	private String value = "";
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the window layout
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Keeps the screen awake while the multi-step exchange with the unit may still be running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
        setContentView(R.layout.changepwd_page);
        Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");
        
    	mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	mEditor = mSettings.edit();
    	mBtApp = ((BtApp) getApplicationContext());
    	
    	setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
    	
    	/* Constructing action bar */
        Bundle extras = getIntent().getExtras();
        // With no extras, value stays empty, so the split in onResume yields a single part and the
        // serial number falls back to "xxx".
        if (extras!=null){
        	value = extras.getString("actionBarStatus");
        	getActionBar().setSubtitle(value);
        }   
      
        /* Constructing password page UI elements*/
        newPwdText = (EditText) findViewById(R.id.newPwdTb);
        
        reEnterPwdText = (EditText) findViewById(R.id.reEnterNewPwdTb);
        reEnterPwdText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Masking keeps only the action bits of actionId. Done and Next both move focus to
            	// the change button and hide the keyboard, and returning true consumes every
            	// editor action, including ones not listed.
            	switch(actionId & EditorInfo.IME_MASK_ACTION) {
            	case EditorInfo.IME_ACTION_DONE:
            	   
	               	reEnterPwdText.clearFocus();
	               	changePwdBtn.requestFocus();
	               	InputMethodManager imm = (InputMethodManager)getSystemService(
	                      Context.INPUT_METHOD_SERVICE);
	               	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	               	break;
	               	
            	case EditorInfo.IME_ACTION_NEXT:
	            	   
	               	reEnterPwdText.clearFocus();
	               	changePwdBtn.requestFocus();
	               	InputMethodManager imm2 = (InputMethodManager)getSystemService(
	               		Context.INPUT_METHOD_SERVICE);
	               	imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
	               	break;
            	}
               return true;
            }
        });
        
        goToChangePwdGuideBtn = (ImageButton)findViewById(R.id.openChangePwdGuideBtn);
        goToChangePwdGuideBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	popupMenuGuide();
            }
        });
        
        tempBtn = (Button) findViewById(R.id.sendUnlockBtn);
        tempBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// Saves the preference flag before leaving for the menu page, so the flag is
            	// already committed when that page starts.
            	mEditor.putBoolean("activeTpsCal", true);
       			mEditor.commit();
       			 
       			Intent intent2 = new Intent(context, MenuPage.class);
       	    	intent2.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
       	    	startActivity(intent2);
            }
        });
        
        rad0 = (RadioButton) findViewById(R.id.sel1);
     	rad1 = (RadioButton) findViewById(R.id.sel2);
     	linLay = (LinearLayout) findViewById(R.id.linlayout);
     	
     	rg1 = (RadioGroup) findViewById(R.id.radioGroup1);
        rg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

     		@Override
     		public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The second option resets to a fixed password and needs no typed input, so both
				// password fields are disabled while it is selected.
				if(rad1.isChecked()) {
					newPwdText.setEnabled(false);
					reEnterPwdText.setEnabled(false);
				}
				else if(rad0.isChecked()) {
					newPwdText.setEnabled(true);
			        reEnterPwdText.setEnabled(true);	
				}
     		}
       
        });
        
        changePwdBtn = (Button) findViewById(R.id.changePwdBtn);
        changePwdBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	
            	// This status is overwritten with an error if validation fails. If neither radio
            	// button is checked, nothing is sent and this message stays on screen.
            	sv.setText("Writing new password...");
            	
            	if (rad0.isChecked())
            	{
	            	checkPwdCond = checkPwdConditions(); 
	            	
	            	if (!checkPwdCond)
	            	{
	            		sv.setText("Error : " + checkPwdCondStatus);    
	            	}
	            	else
	            	{
	            		// The flag must be set before sending, otherwise the receiver would not
	            		// treat the unit's reply as the answer to this command.
	            		awaitResult = true;
	            		// reEnterPwdString was just filled by checkPwdConditions and matches the
	            		// first field, because the check passed.
	            		SendNewPassword(reEnterPwdString);
	            	}
            	}
            	
            	else if (rad1.isChecked())
            	{
            		awaitResult = true;
            		// Overwrites the shared password value so that the fixed value is the one
            		// stored as the session password once the flash write succeeds.
            		reEnterPwdString = "PASSWORD";
            		SendNewPassword(reEnterPwdString);
            	}
            }
        });	
        
  	  	mainTitle = (TextView) findViewById(R.id.topSpeedLabel);
        
        ImageButton backToMenuPage = (ImageButton) findViewById(R.id.btmenu);
        backToMenuPage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
            	Intent intent = new Intent(context, MenuPage.class);
            	intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
            	startActivity(intent);
            }
        });
        
        /* Constructing new password backup UI elements */
        sv = (TextView) findViewById(R.id.statView);
        
        emailEt = (EditText) findViewById(R.id.rv12); 
        emailEt.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	switch(actionId & EditorInfo.IME_MASK_ACTION) {
            	case EditorInfo.IME_ACTION_DONE:
            	   
	               	emailEt.clearFocus();
	               	backupBtn.requestFocus();
	               	InputMethodManager imm = (InputMethodManager)getSystemService(
	                      Context.INPUT_METHOD_SERVICE);
	               	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	               	break;
	               	
            	case EditorInfo.IME_ACTION_NEXT:
	            	   
	               	emailEt.clearFocus();
	               	backupBtn.requestFocus();
	               	InputMethodManager imm2 = (InputMethodManager)getSystemService(
	               		Context.INPUT_METHOD_SERVICE);
	               	imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
	              
	               	break;
            	}
               return true;
            }
        });
        
        backupBtn = (Button)findViewById(R.id.Button01);
        backupBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// Disabled to block repeated submissions. Every exit path re-enables it: no
            	// network, a bad email in the field or in the dialog, Cancel, and the end of the
            	// upload task.
            	backupBtn.setEnabled(false);

            	sendBackUpPasswordEmail();
            }
        });
        
        mainTitle.setTypeface(seven_seg);
        changePwdBtn.setTypeface(seven_seg);
        backupBtn.setTypeface(seven_seg);
        
        sdCard = Environment.getExternalStorageDirectory();
 
        File home = new File(sdCard.getAbsolutePath() + "/TuneBossData/Password/");
        // Creates the folder tree on external storage if it is absent; mkdirs also creates any
        // missing parent folders.
        if (!home.exists()) {          
            home.mkdirs();
        }//ensure TuneBoss Path is always there
    }
    
    
    /************ New Password Backup Methods******************/
    
    private void sendBackUpPasswordEmail () {
		
		/* Check network capability and display error message and fail
		 * the sending and reset the button if no network 
		 */
		
		if (!isNetworkAvailable(this))
		{
			backupBtn.setEnabled(true);
			sv.setText("Please ensure internet connectivity is available");
		}
		else
		{
			userEmailString = emailEt.getText().toString();
			
			// The field value is only a first check. The address actually sent is whatever is
			// typed in the confirmation dialog, and the two are not compared.
			if (!isEmailValid(userEmailString))
			{
				backupBtn.setEnabled(true);
				sv.setText("Please ensure valid email format");
			}
			else
			{
				popUpConfirmPassword();
			}	
		}//end of if networkAvailable 
	}
    private void popUpConfirmPassword()
    {
    	
		View promptView = LayoutInflater.from(this).inflate(R.layout.chgpwdconfirm_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);

        final EditText confirmEmailEdt = (EditText) promptView
				.findViewById(R.id.hostname);
        
        TextView title = new TextView(this);
	    title.setText("Confirm Email for Back Up");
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
					public void onClick(DialogInterface dialog, int id) {
						// Replaces the field value with the dialog entry, and this is the address
						// the background task reads.
						userEmailString = confirmEmailEdt.getText().toString();
							
						   if (isEmailValid(userEmailString))
						   {
							   new CreateNewPasswordBackup().execute();
						   }
					       else
					       {
					    	   backupBtn.setEnabled(true);
					    	   sv.setText("Please ensure valid email format");
					       }
				    }
		    	})
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						 backupBtn.setEnabled(true);
						dialog.cancel();
				}
		    	});
	
		AlertDialog alertD = alertDialogBuilder.create();

		alertD.show();  
    }
    
    private boolean isEmailValid(CharSequence email) {
      	   
    // Uses the platform's email pattern on the whole string, so an empty entry fails and
    // surrounding spaces also fail.
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }    
    
    /**
     * Posts the backup request off the main thread. The outcome travels from doInBackground to
     * onPostExecute through the result field rather than the return value; AsyncTask makes that
     * write visible on the main thread.
     */
    class CreateNewPasswordBackup extends AsyncTask<String, String, String> {
    	String result = "";
    	private ProgressDialog pDialog;
    	public CreateNewPasswordBackup() {
    		pDialog = new ProgressDialog(ChangePwdPage.this);
    	}
    	
        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePwdPage.this);
            pDialog.setMessage("Sending Password Backup...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Posting the password backup request
         * */
        protected String doInBackground(String... args) {
        	
        	Log.d("Check email2", userEmailString);
        	
	        // Building Parameters
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("serialnum", userTbSernumString));
	        params.add(new BasicNameValuePair("email", userEmailString));
	        // Sends the session password, which is replaced by the new one only after a complete
	        // successful change.
	        params.add(new BasicNameValuePair("pwd", BtApp.sessionActivePassword));
	      
	        // getting JSON Object
	        JSONObject json = jsonParser.makeHttpRequest(url_password_backup,
	                    "POST", params);
	        
	        // check for success tag
	        try {
	            // A missing or non-integer success field throws JSONException and is reported as
	            // unsuccessful; only the value 1 counts as success.
	            int success = json.getInt(TAG_SUCCESS);	
	            if (success == 1) {
	                result = "TuneBoss Password Backup Successful";
	            } 
	            else {
	               result = "TuneBoss Password Backup Unsuccessful";
	            }
	            
	            Log.d(TAG,   result);
	            
	            } catch (JSONException e) {
	            e.printStackTrace();
	            result = "TuneBoss Password Backup Unsuccessful";
	            }
      	        
            // Returns null because onPostExecute reads the result field and ignores its parameter.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // Runs on the main thread, so it may update the status view and re-enable the backup
            // button.
            sv.setText(result);
            backupBtn.setEnabled(true);
             
            pDialog.dismiss();
        }
    } 
    /*************** end of new password backup methods *************/
    
    protected void SendNewPassword(String newpwd) {
    	// The requester page is recorded before the command goes out. The receiver sets it back to
    	// DEFAULT when the sequence ends or any step fails.
    	BtApp.currentRequesterPage = BtApp.CHANGEPWD_PAGE;
    	mBtApp.sendChangePassword(newpwd);
    }
    
    /**
     * Reads both fields and checks them in order: a mismatch first, then longer than 16, then
     * shorter than 4. Only lengths 4 to 16 inclusive pass. For example, "abc" typed twice passes
     * the match check and fails the minimum check. The message goes to checkPwdCondStatus, and the
     * result is stored both in the field and in the return value.
     */
    protected Boolean checkPwdConditions()
    {
    	Boolean checkPwdCond;

    	newPwdString = newPwdText.getText().toString();
    	reEnterPwdString = reEnterPwdText.getText().toString();
    	
       	 if (!newPwdString.equals(reEnterPwdString))
       	 {
       		 checkPwdCondStatus = "Please re-enter new password correctly";
       		 checkPwdCond = this.checkPwdCond = false;
       	 }
       	 else if (newPwdString.length()>16)
       	 {
       		 checkPwdCondStatus = "Please enter maximum password size of 16 characters";
       		 checkPwdCond = this.checkPwdCond = false;
       	 }
       	else if (newPwdString.length()<4)
       	 {
       		 checkPwdCondStatus = "Please enter minimum password size of 4 characters";
       		 checkPwdCond = this.checkPwdCond = false;
       	 }
       	 else
       	 {
       		checkPwdCondStatus = "Password checking complete";
       		checkPwdCond = this.checkPwdCond = true;
       	 }
       	 
       	 return checkPwdCond;
    }


 
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		 switch(v.getId()){
	      default:
	    	  break;
	      }
	}
	
	
    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is created on each start, and onResume, which follows onStart,
        // registers it.
        myReceiver = new MyReceiver();
    }

    
    @Override
    protected void onPause() {
    	super.onPause();
    	BtApp.changePageActivityPaused();
    	
    	// Takes the same lock as onReceive, so unregistering cannot interleave with a broadcast
    	// being handled.
    	synchronized(ChangePwdPage.this) {
	    	if(isReceiverRegistered) {
			   try {
	        		// An IllegalArgumentException from a receiver that is not registered is
	        		// ignored, and the flag is cleared either way.
	        		unregisterReceiver(myReceiver);			    		
			   } catch (java.lang.IllegalArgumentException e) {
	    	   }
			   
			   isReceiverRegistered = false;
			}
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	BtApp.changePageActivityResumed();
    	
    	if ( isReceiverRegistered == false) {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("CHANGEPWDPAGE_ACTIVITY_ACTION");
    		registerReceiver(myReceiver, intentFilter);
    		
    		isReceiverRegistered = true;
    	}
    	
    	/* Check first use parameter and enable back up settings accordingly */
    	
    	int checkPwdChangeStatus = mSettings.getInt("SP_firstUseSetting_0", 0);
    	// The receiver sets this setting to 1 once the unit accepts a new password, so backup
    	// stays disabled until one change has been accepted.
    	if (checkPwdChangeStatus > 0)
    	{
    		emailEt.setEnabled(true);
        	backupBtn.setEnabled(true);
    	}
    	
    	/* Getting serial number of key */
    	String [] valueParts = value.split("to");
    	
        try
    	{
    		// Takes the text after the first "to" in the subtitle. For example, "Linked to 1234"
    		// splits into "Linked " and " 1234", giving " 1234" with its leading space. Without a
    		// "to", index 1 is out of range and the catch stores "xxx".
    		userTbSernumString = valueParts[1];
    	}
    	catch (Exception e)
    	{
    		userTbSernumString = "xxx";
    	}
    	
    	/* Calling of change password page guide popup when the page resumes */
    	skipChangePwdGuide = mSettings.getBoolean("activeSkipChangePwdGuide", false);
    	
    	// The guide reopens on every resume until its skip box has been saved as checked.
    	if (!skipChangePwdGuide)
    	{
    		 popupMenuGuide();
    	}
    	
        // Clears any earlier status each time the page returns to the foreground.
        sv.setText("");    
    }
    
    
    private void popupMenuGuide()
    {
    	
		View promptView = LayoutInflater.from(this).inflate(R.layout.changepwdpage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		
		final CheckBox skipCPcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
    	// The checkbox starts from the stored preference. The dialog cannot be cancelled, so its
    	// OK button is the only way out and always saves the box state.
    	Boolean setCPcb = mSettings.getBoolean("activeSkipChangePwdGuide", false);
    	skipCPcb.setChecked(setCPcb);
		
		TextView title = new TextView(this);
	    title.setText("Change Password Page Guide");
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
					public void onClick(DialogInterface dialog, int id) {
						Boolean skipCPresult = skipCPcb.isChecked();
						
						mEditor.putBoolean("activeSkipChangePwdGuide", skipCPresult);
						mEditor.commit();
				    }
		    	});
	
			AlertDialog alertD = alertDialogBuilder.create();
	
			alertD.show();  
    }
    
    public static boolean isNetworkAvailable(Context ctx) {
        
    	ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
     
    	// Reports a network whenever any active network info exists; it does not check whether
    	// that network is actually connected.
    	return connectivityManager.getActiveNetworkInfo() != null;
    }
    

    
    private void savePwdToFile(String pwdStr)
    {
    	savePwdFile = new File(sdCard.getAbsolutePath() + "/TuneBossData/Password/password.txt");
    	try {
    		
    		/* AES encryption */
    		AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKey();
    		AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(pwdStr, keys);
             
    		String ciphertextString = cipherTextIvMac.toString();
    		
    		/* Write to text file */
    		FileOutputStream outputStream2 = new FileOutputStream(savePwdFile);
            outputStream2.write(ciphertextString.getBytes());
            outputStream2.close();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
	         // Unable to create file, likely because external storage is
	         // not currently mounted.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Each STATUS array carries four strings: index 0 is an alert code, 1 is the alert text, 2 is
     * a data code and 3 is hex data. Both switches run on every broadcast, so one message can
     * raise an alert and carry a reply at the same time. Non-numeric codes make parseInt throw.
     */
    private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			//triggered for two purposes : 1) conn lost alert, 2) command responses
			 
			synchronized(ChangePwdPage.this){
			
			String[] statusStringRcvd = arg1.getStringArrayExtra("STATUS");
	        
	        switch (Integer.parseInt(statusStringRcvd[0]))
	        {
	        
	        	case 2:
	        	{
	        		// Only the LOSTCONN text raises the alert. Its single button opens
	        		// BluetoothChat and passes on the current subtitle.
	        		if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN"))
	        		{	
	        			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	      					context);
	                        // set title
	        				alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
	                     	
	                       // set dialog message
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
	                            
	                              // create alert dialog
	         			
	         			AlertDialog alertDialog = alertDialogBuilder.create();
	                              // show alert
	         			alertDialog.show();
	        		}
	        		break;
	        	}
	        	
	        	default:
	        		break;
	        }
	        
	        switch (Integer.parseInt(statusStringRcvd[2]))
	        {
	        	case 2 :	         //handles data coming in here
	        	{
	        		// Converts the hex payload to bytes, and a first byte of 'Q' is read as the
	        		// unit accepting the current step.
	        		Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
				
	        		// The branches are tested in sequence order, so a reply is read as belonging
	        		// to the earliest step still marked as pending.
	        		if (awaitResult)
	        		{
						if (returnData[0] == 'Q')
						{			          		
							awaitResult = false;
							updatingFirstUseFlag = true;
						  	
				    		// Setting 0 is stored before the update is sent. The other three are
				    		// re-sent with their stored values, or 0 when unset, so only setting 0
				    		// changes.
				    		mEditor.putInt("SP_firstUseSetting_0", 1);
					    	mEditor.commit();
					    	
					    	int fus_0 = 1, fus_1 = mSettings.getInt("SP_firstUseSetting_1", 0), 
					    	fus_2 = mSettings.getInt("SP_firstUseSetting_2", 0), fus_3 = mSettings.getInt("SP_firstUseSetting_3", 0) ;
		  
					    	BtApp.currentRequesterPage = BtApp.CHANGEPWD_PAGE;
					    	// The reply to this update is handled by the updatingFirstUseFlag
					    	// branch below.
					    	mBtApp.updateFirstUseSettings(fus_0, fus_1, fus_2, fus_3);
	    				}
	    				else
	    				{
					   		awaitResult = false;
				
	    					// A rejected password ends the sequence here, and no settings update
	    					// or flash write is sent.
	    					BtApp.currentRequesterPage = BtApp.DEFAULT;
					   		sv.setText("Password Change Fail");
	    				}  
	        		}//end of if (await result)
	        		
	        		else if (updatingFirstUseFlag)
	        		{
						if (returnData[0] == 'Q')
						{
						   	updatingFirstUseFlag = false;
						   	awaitFlash = true;
						   	// The reply to the flash write is handled by the awaitFlash branch.
						   	mBtApp.sendFlashWrite();
		    			}
		    			else
						{
		    				updatingFirstUseFlag = false;	
			    			BtApp.currentRequesterPage = BtApp.DEFAULT;
							sv.setText("Updating First Use parameter in Password Change Fail");
						}
	        		}
	        		else if (awaitFlash)
	        		{
	        			if (returnData[0] == 'Q')
						{			          		
	    					BtApp.currentRequesterPage = BtApp.DEFAULT;
	    					awaitFlash = false;
					   		sv.setText("Password Change Successful");
					   			
					   		//update the new password in main page
					   		if(BtApp.isSessionOnSavedDevice)
					   		{
						   		mEditor.putString("frontPassword", reEnterPwdString);
						   		mEditor.commit();
					   		}
					   				
						   	// Updates the session password so that a later backup uploads the new
						   	// value instead of the old one.
						   	BtApp.sessionActivePassword = reEnterPwdString;
						   
						   	//enable password back up
						   	emailEt.setEnabled(true);
						   	backupBtn.setEnabled(true);
	    				}
	    				else
	    				{
	    					BtApp.currentRequesterPage = BtApp.DEFAULT;
	    					awaitFlash = false;
					   		sv.setText("Flash Write Fail");
	    				}//end of if of returndata
	        		} //end of if of await flash result
	        		break;
	        	}
	        	
	        	default :
					break;
	        }
			}}}
}
