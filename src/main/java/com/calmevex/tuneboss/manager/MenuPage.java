/*
 * A launcher screen that turns a grid of image buttons into page navigation, reads feature flags
 * and language settings from the default shared preferences, and reacts to status broadcasts from
 * the rest of the app. onCreate wires every button and registers a preference listener that turns
 * the chosen language name into a locale code. onResume re-reads the first-use and upgrade
 * integers to enable or disable buttons, reapplies the saved locale, may show the guide dialog,
 * and registers the broadcast receiver. onPause unregisters that receiver. Most buttons forward
 * the current action-bar subtitle to the next page as the "actionBarStatus" extra, so the status
 * text follows the user from page to page.
 */
package com.calmevex.tuneboss.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MenuPage extends BaseActivity
{     
	private static final String TAG = "BT Menu Page";
	private static final boolean D = true;	

    /**
     * Captures the activity itself so the anonymous listeners below can use it as a Context, since
     * inside them the keyword this refers to the listener.
     */
    final Context context = this;
    /**
     * Each button is looked up in onCreate, some of them just before their listener is set, and
     * all of them before onResume enables or disables them.
     */
    private ImageButton goToLoadButton,goToBackupRestore,goToTuningButton, goToDiagButton, goToSparkTableBtn,unlockBikeBtn,goToUserInfoBtn,goToChgPwdBtn,goToSettingsBtn,
			goToRpmAdjustBtn,goToDlMaps,goToPatchBtn,
			goToShiftAdjustBtn, goToSafeTuneBtn, goToRegBtn,
			goToQSBtn, goToProSparkBtn, goToProFuelBtn;
	private ImageButton goToMenuGuideBtn;
    private int backButtonCount=0;
    private BtApp mBtApp;
    /**
     * The default preferences file, read in onCreate, onResume, the dialogs and the language
     * listener, so every key in this class lives in one shared store.
     */
    SharedPreferences sharedpref;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
  	/**
  	 * One editor is shared by saveLocale and the guide dialog, and each write through it is
  	 * followed by commit(), which saves to disk synchronously.
  	 */
  	SharedPreferences.Editor mEditor;
  	
  	private TextView tv1, tv2, tv3, tv4, tv5, tv6;
  	
  	public Locale myLocale;
  	/**
  	 * allowTpsCal and allowAllOtherOptions are reloaded on every onResume, so a change made on
  	 * another page takes effect as soon as the user returns here.
  	 */
  	private Integer allowChangePassword=0, allowTpsCal=0, allowAllOtherOptions=0;
  	
  	/**
  	 * Cached from "activeSkipMenuGuide" in onResume and read only there.
  	 */
  	private Boolean skipMenuGuide = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, or the framework
        // throws, so this line has to come before the layout is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on during application runs
        setContentView(R.layout.menu_page3_swipe);
        // The cast only succeeds if the application class is BtApp, as the manifest must declare;
        // otherwise it throws ClassCastException.
        mBtApp = (BtApp) getApplicationContext(); 
        Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf" );
        // Marks this page as the current requester in shared static state, which MyReceiver resets
        // to BtApp.DEFAULT once a read response arrives.
        BtApp.currentRequesterPage = BtApp.MENU_PAGE;
        setTitle("TUNEBOSS MANAGER "+BtApp.appVersion);
        Bundle extras=getIntent().getExtras();
        // The subtitle comes from the launching page; every listener below that forwards
        // "actionBarStatus" reads it back from the action bar when it is clicked.
        if (extras != null) {
        	String value = extras.getString("actionBarStatus");
        	ActionBar actionBar = getActionBar();
        	actionBar.setSubtitle(value);
		}
        
        goToLoadButton = (ImageButton) findViewById(R.id.goToLoadBtn2);
        goToBackupRestore = (ImageButton) findViewById(R.id.goToBackupRestore2);
        goToDiagButton = (ImageButton) findViewById(R.id.goToDiagBtn2);
        goToSparkTableBtn = (ImageButton) findViewById(R.id.goToAboutBtn2);
        goToTuningButton = (ImageButton) findViewById(R.id.goToTuneBtn2);
        goToChgPwdBtn = (ImageButton) findViewById(R.id.goToChgPwdBtn2);
        goToMenuGuideBtn = (ImageButton) findViewById(R.id.openMenuGuideBtn);
        goToSettingsBtn = (ImageButton) findViewById(R.id.goToMenuPopUpBtn2);
        goToPatchBtn=(ImageButton) findViewById(R.id.goToPatchUpdatePage);
        
        goToShiftAdjustBtn = (ImageButton) findViewById(R.id.ImageButton03);
        goToSafeTuneBtn = (ImageButton) findViewById(R.id.ImageButton02);
        goToRegBtn = (ImageButton) findViewById(R.id.ImageButton01);
        goToQSBtn = (ImageButton) findViewById(R.id.ImageButton05);
        goToProSparkBtn = (ImageButton) findViewById(R.id.ImageButton04);
        goToProFuelBtn = (ImageButton) findViewById(R.id.ImageButton06);
        
        
        // Opens TpsCalPage; onResume enables this button only when "SP_firstUseSetting_0" is
        // non-zero.
        goToLoadButton.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, TpsCalPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });

        goToBackupRestore.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {		       
 	        	   	Intent intent = new Intent(context, InstallPatchPage.class);
 	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
 	               	startActivity(intent);
 	           }
 	       });
        
        
        goToDiagButton.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, DiagnosticsPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        goToSparkTableBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, SparkTablePage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        // Opens the Preferences screen without the subtitle extra; choosing a language there
        // triggers prefListener below.
        goToSettingsBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(MenuPage.this, Preferences.class);

	               	startActivity(intent);
	           }
	       });
        
        // This button opens SparkTablePage with the same extra as goToSparkTableBtn.
        goToTuningButton.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, SparkTablePage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        goToChgPwdBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, ChangePwdPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        unlockBikeBtn = (ImageButton) findViewById(R.id.goToUnlockPageBtn);
        unlockBikeBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, UnlockPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        
        goToUserInfoBtn = (ImageButton) findViewById(R.id.goToAppSettingsBtn);
        goToUserInfoBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, UserInfoPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        
        
        goToRpmAdjustBtn = (ImageButton) findViewById(R.id.goToRpmAdjustBtn2);
        goToRpmAdjustBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, RpmAdjustPage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        
        goToDlMaps = (ImageButton) findViewById(R.id.goToDownloadMapsBtn2);
        goToDlMaps.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	// Uses the application context and passes no subtitle, unlike the other
	        	   	// navigation buttons.
	        	   	Intent intent = new Intent(getApplicationContext(), AllProductsActivity.class);
	               	startActivity(intent);
	           }
	       });
        
        goToPatchBtn.setOnClickListener(new View.OnClickListener()
	       {
	           public void onClick(View v) 
	           {		       
	        	   	Intent intent = new Intent(context, PatchUpdatePage.class);
	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
	               	startActivity(intent);
	           }
	       });
        
        goToShiftAdjustBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {		       
 	        	   	Intent intent = new Intent(context, ShiftAdjustPage.class);
 	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
 	               	startActivity(intent);
 	           }
 	       });
        
        goToSafeTuneBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {		       
 	        	   	Intent intent = new Intent(context, StayTunedPage.class);
 	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
 	               	startActivity(intent);
 	           }
 	       });
        
        goToRegBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {		       
 	        	   	Intent intent = new Intent(context, RegisterPage.class);
 	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
 	               	startActivity(intent);
 	           }
 	       });
        
        goToQSBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {		       
 	        	   	Intent intent = new Intent(context, QuickShifterPage.class);
 	               	intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
 	               	startActivity(intent);
 	           }
 	       });
        
        
        goToProSparkBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {
 	           }
 	       });
        
        goToProFuelBtn.setOnClickListener(new View.OnClickListener()
 	       {
 	           public void onClick(View v) 
 	           {
 	           }
 	       });
        
        
        
        tv1 = (TextView) findViewById(R.id.newLimitVal);
        tv2 = (TextView) findViewById(R.id.lbl1);
        
        tv3 = (TextView) findViewById(R.id.absTpsMax);
        tv4 = (TextView) findViewById(R.id.lbl2);
        
        tv5 = (TextView) findViewById(R.id.absTpsMin);
        tv6 = (TextView) findViewById(R.id.stat1);
        
        
       // The same preferences object supplies the listener registration, the editor and every key
       // read in this class.
       sharedpref = PreferenceManager.getDefaultSharedPreferences(this);    

       mEditor = sharedpref.edit();
       
       goToMenuGuideBtn.setOnClickListener(new View.OnClickListener()
  	       {
  	           public void onClick(View v) 
  	           {
  	        	   popupMenuGuide();
  	              
  	           }
  	       });
      
       // Maps the stored language name to a locale code; any value other than English, Malay or
       // Thai, including the "none" default, falls back to "en". For example, "Thai" gives "th",
       // which changeLang saves under "Language".
       prefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				Log.d("CheckLangInDiagPage", "In menupage onSharedPreferenceChanged. Key equals "+key);
				// Only "languageSel" is acted on, so the "Language" write made by saveLocale fires
				// this listener again but falls through without calling changeLang a second time.
				if(key.equals("languageSel")){
					String languageVal = sharedpref.getString("languageSel", "none");
					String lang="en";
					if(languageVal.equalsIgnoreCase("English")){
						   lang="en";
						
					}
					else if(languageVal.equalsIgnoreCase("Malay")){
						   lang="ma";
						
					}
					else if(languageVal.equalsIgnoreCase("Thai")){
						   lang="th";
						
					}
					
					changeLang(lang);
				}
				
			}
        };
        // SharedPreferences holds its listeners weakly, so the listener is kept in a field to stop
        // it from being garbage collected while the page is alive.
        sharedpref.registerOnSharedPreferenceChangeListener(prefListener);
        
        
        // Reapplies any saved locale; with nothing saved the key reads as "" and changeLang
        // returns at once.
        loadLocale();

    }

  
    /**
     * Only passes the change on to the superclass; no state here depends on it.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig){
    	
    	super.onConfigurationChanged(newConfig);
    	
    }
    
  /**
   * A new receiver is made in each onStart, registered in onResume and unregistered in onPause;
   * isReceiverRegistered stops a second register or unregister of the same instance.
   */
  MyReceiver myReceiver;
  private boolean isReceiverRegistered;

@Override
    protected void onStart() {
        super.onStart();
       // onStart always runs before onResume, so the receiver exists before it is registered; the
       // previous instance was already unregistered in onPause before the page stopped.
       myReceiver = new MyReceiver();
    }

@Override
    protected void onPause() {
        super.onPause();
        BtApp.menuPageActivityPaused();
        // Locks the same monitor as MyReceiver.onReceive, so unregistering cannot interleave with
        // status handling.
        synchronized(this){
        	if(isReceiverRegistered==true){
        		try {
        			unregisterReceiver(myReceiver);
        		}  catch (IllegalArgumentException e) {} // ignore exception
				isReceiverRegistered=false;
        	}
        }    		
    }
    
  
@Override
    protected void onResume() {
        super.onResume();
        BtApp.menuPageActivityResumed();
        // Listens only for the "MENUPAGE_ACTIVITY_ACTION" broadcast and only while this page is in
        // the foreground.
        if(isReceiverRegistered==false){

			 IntentFilter intentFilter = new IntentFilter(); 
			 intentFilter.addAction("MENUPAGE_ACTIVITY_ACTION");
			 registerReceiver(myReceiver, intentFilter);
			 isReceiverRegistered=true;
		}
        // Reapplied on every resume so that a language saved while another page was in front also
        // applies here.
        loadLocale();
        String langPref = "Language";
		// Read only for the log lines.
		String language = sharedpref.getString(langPref, "");	
		Log.d("CheckLangInDiagPage", "In menupage onresume, language is "+language);
       skipMenuGuide = sharedpref.getBoolean("activeSkipMenuGuide", false);
       // The guide comes back on every resume until the user ticks its checkbox and presses OK,
       // which saves "activeSkipMenuGuide" as true.
       if(skipMenuGuide==false){
    	   popupMenuGuide();
      	   
       }
       // Restarts the two-press exit count, so a back press left over from before the user left
       // the page does not count.
       exitcount=0;
      
        Log.d("CheckLangInDiagPage", "In menupage onresume 2, language is "+language);
        
       // Enable the menu options according to the first-use settings
       allowTpsCal = sharedpref.getInt("SP_firstUseSetting_0", 0); 
       allowAllOtherOptions = sharedpref.getInt("SP_firstUseSetting_1", 0); 
       
       // A missing key reads as 0, so on a fresh install this button stays disabled until another
       // page stores a non-zero value.
       if (allowTpsCal==0) {
    	   goToLoadButton.setEnabled(false);
       } else {    
    	   goToLoadButton.setEnabled(true);
       }
       
       // This switch covers every navigation button except load, change password, user info and
       // the guide button; those are left enabled regardless of "SP_firstUseSetting_1".
       if (allowAllOtherOptions==0) {
    	   goToBackupRestore.setEnabled(false);
    	   goToDiagButton.setEnabled(false);
    	   goToTuningButton.setEnabled(false);
    	   goToSparkTableBtn.setEnabled(false);
    	   unlockBikeBtn.setEnabled(false);
    	   goToRpmAdjustBtn.setEnabled(false);
    	   goToSettingsBtn.setEnabled(false);
    	   goToDlMaps.setEnabled(false);
    	   goToPatchBtn.setEnabled(false);
    	   goToShiftAdjustBtn.setEnabled(false);
    	   goToSafeTuneBtn.setEnabled(false);
    	   goToRegBtn.setEnabled(false);
    	   goToQSBtn.setEnabled(false);
    	   goToProFuelBtn.setEnabled(false);
    	   goToProSparkBtn.setEnabled(false);
    	   
       } else {    
    	   goToBackupRestore.setEnabled(true);
    	   goToDiagButton.setEnabled(true);
    	   goToTuningButton.setEnabled(true);
    	   goToSparkTableBtn.setEnabled(true);
    	   unlockBikeBtn.setEnabled(true);
    	   goToRpmAdjustBtn.setEnabled(true);
    	   goToSettingsBtn.setEnabled(true);
    	   goToDlMaps.setEnabled(true);
    	   goToPatchBtn.setEnabled(true);
    	   goToShiftAdjustBtn.setEnabled(true);
    	   goToSafeTuneBtn.setEnabled(true);
    	   goToRegBtn.setEnabled(true);
    	   goToQSBtn.setEnabled(true);
    	   goToProFuelBtn.setEnabled(true);
    	   goToProSparkBtn.setEnabled(true);
    	   
       }
       
       // Runs after the block above, so it can turn off the quick-shifter button even when all
       // other options are allowed: for example, setting_1 = 1 and upgrade = 0 leave it disabled.
       // It never enables the button on its own.
       int upgradeShiftAuto = sharedpref.getInt("SP_Upgrade_Shift_Auto", 0);
   	
       if (upgradeShiftAuto==0) {
   		   goToQSBtn.setEnabled(false);   	
       }
      
        
    	
    }
  
 
  /**
   * Restarts the page from its own intent: finish() closes it and startActivity reopens it, and
   * the zero transitions before and after, together with FLAG_ACTIVITY_NO_ANIMATION, suppress the
   * exit and enter animations.
   */
  public void reload(){
	  Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
		
  }
  
  /**
   * Sets the process-wide default locale and updates the base context's resources, so strings
   * loaded afterwards use the new language; views that are already inflated keep their text until
   * they are recreated.
   */
  public void changeLang(String lang){
	   	
	   // An empty code means no language has been saved, which makes the startup call a no-op.
	   if (lang.equalsIgnoreCase("")) {
			return;
		}
	   
		myLocale = new Locale(lang);
		// Saves before applying, so loadLocale calls also rewrite the same value under "Language".
		saveLocale(lang);
		Locale.setDefault(myLocale);
		// A fresh Configuration is passed with only the locale set, and updateConfiguration
		// applies it to the resources.
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
  }
  
  public void saveLocale(String lang){
		String langPref = "Language";
		mEditor.putString(langPref, lang);
		mEditor.commit();
  }
  
  /**
   * Reads the code that saveLocale stored, not the "languageSel" name, so it always passes
   * changeLang a short code or "".
   */
  public void loadLocale(){
		String langPref = "Language";
	    String language = sharedpref.getString(langPref, "");
	    changeLang(language);	
  }
  
private void popupMenuGuide(){
	    
	    String langPref = "Language";
		String language = sharedpref.getString(langPref, "");
		LayoutInflater layoutInflater = LayoutInflater.from(this);
	    // Inflated with a null parent because the dialog attaches the view itself through setView.
	    View promptView = layoutInflater.inflate(R.layout.menupageguide_dialog, null);

	    AlertDialog.Builder alertDialogBuilderMenuPopUp = new AlertDialog.Builder(this);
	    alertDialogBuilderMenuPopUp.setView(promptView);


	   
	   final CheckBox skipMPcb = (CheckBox) promptView.findViewById(R.id.cbSkipMenuPageGuide);
	   // The checkbox starts from the saved value, so once skipping is saved the box shows as
	   // ticked the next time the guide opens.
	   Boolean setMPcb = sharedpref.getBoolean("activeSkipMenuGuide", false);
	   skipMPcb.setChecked(setMPcb);
	   
	
	    TextView title = new TextView(this);
	    title.setText("Menu Page Guide");
	    title.setBackgroundColor(Color.DKGRAY);
	    title.setPadding(10, 10, 10, 10);
	    title.setGravity(Gravity.CENTER);
	    title.setTextColor(Color.WHITE);
	    title.setTextSize(20);
	    // Not cancelable, so a back press or an outside tap cannot dismiss it; the checkbox state
	    // is saved only when OK is pressed.
	    alertDialogBuilderMenuPopUp
	    		.setCustomTitle(title)
	    		.setCancelable(false)
	            .setPositiveButton("OK",
	              new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int id) {

	            	   Boolean skipMPresult = skipMPcb.isChecked();
	            	   mEditor.putBoolean("activeSkipMenuGuide", skipMPresult);//set value to remember
	            	   mEditor.commit();
	               }
	               });
		

	   
	  AlertDialog alertD = alertDialogBuilderMenuPopUp.create();
	  alertD.show();
	
}

    /**
     * Counts back presses since the last resume: 0 shows the hint, and any later press exits.
     */
    private int exitcount=0;
    private Boolean exit = false;
    
    /**
     * Does nothing; the back key is handled in onKeyDown.
     */
    @Override
	public void onBackPressed() {
	}

  /**
   * The first back press only shows a toast; the next one starts BluetoothChat with
   * FLAG_ACTIVITY_CLEAR_TOP and "EXIT" set to true, which finishes every activity above it in the
   * task if it is already there.
   */
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    	
	    	if(exitcount==0){
		    	
				Toast.makeText( context, "Please press back button again to quit", Toast.LENGTH_LONG).show();
				exitcount++;	
				
	    	} else {
				Intent intent = new Intent(context, BluetoothChat.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				
	    	}
	    }
	    // The default back handling ends in onBackPressed, which is empty here, so the key press
	    // by itself never finishes this page.
	    return super.onKeyDown(keyCode, event);
	}
  
 
  /**
   * Fills a read-only dialog from stored device values; missing strings show "NONE" and missing
   * integers show 0.
   */
  private void showUserInfo(){

	    LayoutInflater layoutInflater = LayoutInflater.from(this);
	    View promptView = layoutInflater.inflate(R.layout.userinfo_dialog, null);

	    AlertDialog.Builder alertDialogBuilderUserInfo = new AlertDialog.Builder(this);
	    alertDialogBuilderUserInfo.setView(promptView);
	   
	    TextView usernameView = (TextView) promptView.findViewById(R.id.tv1a);
	    TextView uniqueIdView = (TextView) promptView.findViewById(R.id.tv2a);
	    
	    TextView progDateView = (TextView) promptView.findViewById(R.id.tv3);
	    TextView firstUseDateView = (TextView) promptView.findViewById(R.id.tv4);
	    TextView firstFlashDateView = (TextView) promptView.findViewById(R.id.tv5);
	   
	     TextView flashWriteCountView = (TextView) promptView.findViewById(R.id.tv6);
	     TextView switchToggleCountView = (TextView) promptView.findViewById(R.id.tv7);
	     TextView fwVersionView = (TextView) promptView.findViewById(R.id.tv8);
	     TextView hwVersionView = (TextView) promptView.findViewById(R.id.tv9);
	     TextView bikeManufacturerView = (TextView) promptView.findViewById(R.id.tv10);
	     TextView bikeModelView = (TextView) promptView.findViewById(R.id.tv11);
	     TextView upgradeRpmMaxView = (TextView) promptView.findViewById(R.id.tv12);
	     TextView upgradeLogImmoView = (TextView) promptView.findViewById(R.id.tv13);
	     TextView upgradeShiftAutoView = (TextView) promptView.findViewById(R.id.tv14);
	     TextView upgradeFuture12View = (TextView) promptView.findViewById(R.id.tv15);
	    
	    
	    String uiUsername = sharedpref.getString("SP_UIusername","NONE");
	    String progDate = sharedpref.getString("SP_progDate","NONE");
	    String firstUseDate = sharedpref.getString("SP_firstUseDate","NONE");
	    
	    String firstFlashDate = sharedpref.getString("SP_firstFlashDate","NONE");
	    String uniqueId = sharedpref.getString("SP_uniqueId","NONE");
	    
	    int uiFlashWriteCount = sharedpref.getInt("SP_UIflashWriteCount", 0);
	     int uiSwitchToggleCount = sharedpref.getInt("SP_UIswitchToggleCount", 0);
	    int fwVersion = sharedpref.getInt("SP_FW_Version", 0);  
	    int hwVersion= sharedpref.getInt("SP_HW_Version", 0); 
	    int bikeManufacturer= sharedpref.getInt("SP_Bike_Manufacturer", 0); 	
	    int bikeModel= sharedpref.getInt("SP_Bike_Model", 0); 	
	    int upgradeRpmMax= sharedpref.getInt("SP_Upgrade_RPM_Max", 0); 
	    int upgradeShiftAuto= sharedpref.getInt("SP_Upgrade_Shift_Auto", 0);
	    int upgradeLogImmo= sharedpref.getInt("SP_Upgrade_Log_Immo", 0); 
	    int upgradeFuture12= sharedpref.getInt("SP_Upgrade_Future12", 0); 
	    
	    
	    usernameView.setText(uiUsername);
	    uniqueIdView.setText(uniqueId);
	   
	    progDateView.setText(progDate);
	    firstUseDateView.setText(firstUseDate);
	    firstFlashDateView.setText(firstFlashDate);
	    
	     // Integers are converted to strings first, because setText(int) would treat the number as
	     // a string resource id.
	     flashWriteCountView.setText(String.valueOf(uiFlashWriteCount));
	      switchToggleCountView.setText(String.valueOf(uiSwitchToggleCount));
	      fwVersionView.setText(String.valueOf(fwVersion));
	      hwVersionView.setText(String.valueOf(hwVersion));
	      bikeManufacturerView.setText(String.valueOf(bikeManufacturer));
	      bikeModelView.setText(String.valueOf(bikeModel));
	      upgradeRpmMaxView.setText(String.valueOf(upgradeRpmMax));
	      upgradeLogImmoView.setText(String.valueOf(upgradeLogImmo));
	      upgradeShiftAutoView.setText(String.valueOf(upgradeShiftAuto));
	      upgradeFuture12View.setText(String.valueOf(upgradeFuture12));
	   
	    TextView title = new TextView(this);
	    title.setText("Device Info");
	    title.setBackgroundColor(Color.DKGRAY);
	    title.setPadding(10, 10, 10, 10);
	    title.setGravity(Gravity.CENTER);
	    title.setTextColor(Color.WHITE);
	    title.setTextSize(20);
	    alertDialogBuilderUserInfo
	    		.setCustomTitle(title)
	    		.setCancelable(false)
	            .setPositiveButton("OK",
	              new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,int id) {
	               }
	               });
	    // The OK handler is empty; the button only closes the dialog, since it cannot be cancelled
	    // in any other way.
	    AlertDialog alertDialog = alertDialogBuilderUserInfo.create();
	    alertDialog.show();

  
    }

/**
 * Expects the "STATUS" extra to be a string array: element 0 is a numeric status, element 1 a text
 * code, element 2 a numeric operation type and element 3 a hex payload. Elements 0 and 2 must be
 * present and numeric, or parseInt throws.
 */
private class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context arg0, Intent intent) {
		// Holds the activity's monitor so that handling cannot overlap onPause unregistering this
		// receiver.
		synchronized(MenuPage.this){
		String[] statusStringRcvd = intent.getStringArrayExtra("STATUS"); 
		int statusInt = Integer.parseInt(statusStringRcvd[0]);
		// Only status 2 is acted on; 0, 1 and any other value fall through to the second switch.
		switch (statusInt) {
		case 0: /* do nothing */
			break;
		case 1: /* do nothing */
			break;
		case 2:
			/*
			 * Status=2, Lost connection with TBoss unit
			 * Status String Rcvd = LOSTCONN 
			 */	
			if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")) {
				// Uses the activity as the context, because a dialog needs an activity window to
				// attach to.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
				alertDialogBuilder
				.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
							// OK sends the user to BluetoothChat with the current subtitle, where
							// reconnecting happens.
							Intent intent = new Intent(context, BluetoothChat.class);
							intent.putExtra("actionBarStatus",getActionBar().getSubtitle().toString());
							startActivity(intent);
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			break;
		default:/* do nothing */
		} /* end switch */
		/*
		 * Status[2] decode whether it is write or read operation
		 */
		switch (Integer.parseInt(statusStringRcvd[2])) {
		case 0:/* do nothing */
			break;
		case 1: /* do nothing */
			break;
		case 2: /* read command response */
			// The requester is reset on every read response, before the payload is checked and
			// whether or not it matches.
			BtApp.currentRequesterPage = BtApp.DEFAULT;
			/*
			 * Received first byte == 0x51 means received response from unlock
			 * requester
			 */
			if ((BtApp.hexStringToByteArray(statusStringRcvd[3])[0])==0x51) {
				Toast.makeText(MenuPage.this.context, "Bike Unlock Successful",
						Toast.LENGTH_LONG).show();
			}
			
			
			break;
		default: /* do nothing */
			break;
		}
	}
}
}
}
