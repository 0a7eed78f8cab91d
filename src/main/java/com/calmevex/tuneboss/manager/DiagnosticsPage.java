/*
 * Runs the live diagnostics screen: a START/STOP button switches a monitoring stream on and off
 * through the application object BtApp, and broadcasts with the action DIAGPAGE_ACTIVITY_ACTION
 * update the gauge, digital readouts, GPS labels and fourteen error-code buttons. START reads the
 * GPS, recording, SMS-alert and sampling-rate preferences into BtApp's static fields and sends
 * APP_MON_START. STOP sends APP_MON_STOP, clears those fields and offers to save a screenshot. The
 * running state lives in BtApp.connStatusFlag, which onDestroy saves so the next onCreate shows
 * the matching button. The receiver is registered between onResume and onPause, and both sides
 * lock on the activity.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DiagnosticsPage extends BaseActivity
{
	private static final boolean D = true;
	private static final String TAG = "Diag Page";
	
	/**
	 * Created anew in every onStart, so each visible period of the activity uses a fresh receiver
	 * instance.
	 */
	MyReceiver myReceiver;
	/**
	 * Tracks whether myReceiver is currently registered, so onResume registers it once and onPause
	 * unregisters it only when it was registered.
	 */
	private boolean isReceiverRegistered;
	
	private Button startDiag, stopDiag;
	private ImageButton backToMenuPage;
	private ImageButton goToDiagPageGuideBtn;
	private FrameLayout mainFrameLayout;
	/**
	 * cgp is the gauge that each accepted data frame updates with speed, smoothed RPM, the AFR
	 * target and the stay-tuned state.
	 */
	private CircularGaugePanel cgp, cgp1, cgp2, cgp3, cgp4;
	
	private TextView digDisplay1;
	private TextView digDisplay2;
	private TextView digDisplay4;
	private TextView digDisplay5;
	private TextView digDisplayLabel1;
	private TextView digDisplayLabel2;
	private TextView digDisplayLabel4;
	private TextView digDisplayLabel5;
	private TextView errDisplay1;
	private TextView errDisplayLabel;
	private TextView latViewTV;
	private TextView longViewTV;
	private TextView topSpeedDisplay;
	private TextView topSpeedDisplayLabel;
	private TextView captureDateDisplay;
	private TextView captureDateLabel;
	public static Boolean connStatusFlag = false;
    
	/**
	 * Filled in onCreate from the preference connStatusFlagSaved, not from the Bundle; true makes
	 * onCreate open in STOP mode.
	 */
	private static Boolean connStatusFlagGetFromSavedInstance = false;

	final Context context = this;
	private float rpmVal = 0.0f;
	private float tpsVal = 0.0f;
	private float EtempVal = 0.0f;
	private float VbatVal = 0.0f;
	private float FuelPulseVal = 0.0f;
	private float SparkVal = 0.0f;
	
    private static boolean showPopUpAlertWhenOnResume = false;
    /**
     * Set true in onResume and false in onPause; being static, it is shared by every instance of
     * this page.
     */
    private static boolean diagIsVisible = false;
    
	double latitude=0;
	double longitude=0;
	
	private int logDecSecond=0;
	private int logSecond=0;
	private int logMinute=0;
	private int logHour=0;
	private File logFile;
	
	
	private static Boolean sendGpsFlag = false;
	/**
	 * doUseGPS and doWriteFile mirror BtApp.doUseGPS and BtApp.doWriteFile; START and
	 * reestablishAppMon set both copies and STOP clears both. The receiver reads the local
	 * doUseGPS to decide whether to show GPS and top-speed text.
	 */
	private static Boolean doUseGPS = false;
	private static Boolean doWriteFile = false;
	/**
	 * The fromPref flags hold the preference values read at the last START; STOP reads
	 * doWriteFilefromPref to choose between the folder-size dialog and the plain capture dialog.
	 */
	private static Boolean doUseGPSfromPref = false;
	private static Boolean doWriteFilefromPref = false;
	public static Boolean doSendAlertSmsfromPref = false;
	
	private static String writeRateFromPref="20";
	private static int writeCycleCount = 0;
	/**
	 * Number of reads between log writes. It is static, so a samplingRate value other than 20, 10,
	 * 5 or 1 keeps whatever limit the previous session set, which is 1 on first use.
	 */
	private static int writeCycleCountLimit = 1;
	private BluetoothAdapter mBluetoothAdapter = null ;
	
	private ImageButton errorBtn;
	private ImageButton ebtn1, ebtn2, ebtn3, ebtn4, ebtn5, ebtn6, ebtn7;
	private ImageButton ebtn8, ebtn9, ebtn10, ebtn11, ebtn12, ebtn13, ebtn14;
	
	SharedPreferences sharedpref;
	SharedPreferences.Editor mEditor;
	private CountDownTimer countDownTimer; 
	
	private Boolean skipDiagPageGuide = false;
	
	static double sLat=0;
	static double sLong=0;
	static double sSpeed=0;
	private double topSpeedVal=0;
	private Integer topSpeedRPM=0;
	/**
	 * Set only when LOSTCONN arrives while streaming; onPause checks it alongside
	 * BtApp.connStatusFlag before posting the still-running notification.
	 */
	private Boolean lostConnFlag = false;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Screenshot taken at STOP or on a dropped link, held so the dialog buttons shown afterwards
	 * can save it.
	 */
	private Bitmap saveScreenBmp;
	
	CallStateListener incomingCallsCheck;
	
	/**
	 * Waits 5 seconds, logging each 1-second tick, before showing the vehicle-down dialog. The
	 * receiver starts it when a frame arrives with ALERTON set, after setting popUpTimeoutSec.
	 */
	public DpCountDownTimer dpCountDownTimer;
	private static final int PRIORITY_HIGH = 0x00000005;
	private static BtApp mBtApp ;
	public Locale myLocale;
	
	private TextView modelTv;
	/**
	 * rpm_curr to rpm_3 hold the latest four RPM samples for fourAverageSmoothingRPM; the speed,
	 * tps, map, spark and fuel groups play the same role for their own smoothing methods. All
	 * start at zero, so the first three averages are pulled toward zero.
	 */
	private double rpm_curr = 0;
	private double rpm_1 = 0;
	private double rpm_2 = 0;
	private double rpm_3 = 0;
	
	private double speed_curr = 0;
	private double speed_1 = 0;
	private double speed_2 = 0;
	private double speed_3 = 0;
	
	private double tps_curr = 0;
	private double tps_1 = 0;
	private double tps_2 = 0;
	private double tps_3 = 0;
	
	private double map_curr = 0;
	private double map_1 = 0;
	private double map_2 = 0;
	private double map_3 = 0;
	
	private double spark_curr = 0;
	private double spark_1 = 0;
	private double spark_2 = 0;
	private double spark_3 = 0;
	
	private double fuel_curr = 0;
	private double fuel_1 = 0;
	private double fuel_2 = 0;
	private double fuel_3 = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharedpref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = sharedpref.edit();
		// Read before any view is built; near the end of this method the value decides whether the
		// button starts in START or STOP mode.
		connStatusFlagGetFromSavedInstance = sharedpref.getBoolean("connStatusFlagSaved", false);
		// 5000 ms total with 1000 ms ticks: the delay before the vehicle-down dialog appears.
		dpCountDownTimer = new DpCountDownTimer(5000, 1000);
		
		Log.d("CheckDiagPageStatus", "Diag Page OnCreate(). connStatusFlagGetFromSavedInstance is " + connStatusFlagGetFromSavedInstance);

		// Window features must be requested before setContentView, otherwise Android throws. The
		// action bar is then hidden but kept, so its subtitle can carry the actionBarStatus text
		// between pages.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.diagnostics_page);
		getActionBar().hide();
		
		mBtApp = (BtApp) getApplicationContext();
		setTitle("TUNEBOSS MANAGER " +BtApp.appVersion);
		
		Typeface seven_seg = Typeface.createFromAsset(getAssets(),"suigenerisrg.ttf");
		startDiag = (Button) findViewById(R.id.unlockingBtn);
		startDiag.setTypeface(seven_seg);
		Bundle extras = getIntent().getExtras();
    	
		// The launching page passes its status text in actionBarStatus; it becomes the subtitle,
		// which the back, dropped-link and notification paths copy into their own intents.
		if (extras != null) {
			String value = extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
			}
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Starts the gauge at rest: zero RPM, speed, AFR target and stay-tuned state until the
		// first accepted frame arrives.
		cgp = (CircularGaugePanel)findViewById(R.id.circularGaugePanel1);
		cgp.setHandRpmTarget(0);
		cgp.setHandSpeedTarget(0);
		cgp.setAfrTarget(0);
		cgp.setStayTunedState(0);
		
		digDisplayLabel1 = (TextView) findViewById(R.id.digLabel1);
		digDisplayLabel2 = (TextView) findViewById(R.id.digLabel2);
		digDisplayLabel4 = (TextView) findViewById(R.id.digLabel4);
		digDisplayLabel5 = (TextView) findViewById(R.id.digLabel5);
		digDisplay1 = (TextView) findViewById(R.id.digDisp1);
		digDisplay2 = (TextView) findViewById(R.id.digDisp2);
		digDisplay4 = (TextView) findViewById(R.id.digDisp4);
		digDisplay5 = (TextView) findViewById(R.id.digDisp5);
		errDisplayLabel = (TextView) findViewById(R.id.errLabel);
		errDisplay1 = (TextView) findViewById(R.id.errDisplay);
		topSpeedDisplay = (TextView) findViewById(R.id.topSpeed) ;
		topSpeedDisplayLabel = (TextView) findViewById(R.id.topSpeedLabel) ;
		captureDateDisplay = (TextView) findViewById(R.id.dateValue) ;
		
		digDisplayLabel1.setTypeface(seven_seg);
		digDisplayLabel2.setTypeface(seven_seg);
		digDisplayLabel4.setTypeface(seven_seg);
		digDisplayLabel5.setTypeface(seven_seg);
		digDisplay1.setTypeface(seven_seg);
		digDisplay2.setTypeface(seven_seg);
		digDisplay4.setTypeface(seven_seg);
		digDisplay5.setTypeface(seven_seg);
		errDisplayLabel.setTypeface(seven_seg);
		errDisplay1.setTypeface(seven_seg);
		topSpeedDisplay.setTypeface(seven_seg);
		topSpeedDisplayLabel.setTypeface(seven_seg);
		captureDateDisplay.setTypeface(seven_seg);
		
		// 10 s total with 1 s ticks; each tick toasts the seconds left and the end opens
		// BluetoothChat.
		countDownTimer = new MyCountDownTimer(10000,1000);

		goToDiagPageGuideBtn = (ImageButton) findViewById(R.id.openDiagPageGuideBtn);
		goToDiagPageGuideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				popupMenuGuide();
			}
		});
		
		ebtn1 = (ImageButton)findViewById(R.id.eb1);
		ebtn2 = (ImageButton)findViewById(R.id.eb2);
		ebtn3 = (ImageButton)findViewById(R.id.eb3);
		ebtn4 = (ImageButton)findViewById(R.id.eb4);
		ebtn5 = (ImageButton)findViewById(R.id.eb5);
		ebtn6 = (ImageButton)findViewById(R.id.eb6);
		ebtn7 = (ImageButton)findViewById(R.id.eb7);
		ebtn8 = (ImageButton)findViewById(R.id.eb8);
		ebtn9 = (ImageButton)findViewById(R.id.eb9);
		ebtn10 = (ImageButton)findViewById(R.id.eb10);
		ebtn11 = (ImageButton)findViewById(R.id.eb11);
		ebtn12 = (ImageButton)findViewById(R.id.eb12);
		ebtn13 = (ImageButton)findViewById(R.id.eb13);
		ebtn14 = (ImageButton)findViewById(R.id.eb14);

		// The engine lamp stays disabled until captureError sees at least one error bit; the
		// fourteen code buttons start disabled and get their label listeners once here.
		errorBtn = (ImageButton) findViewById(R.id.engineLight);
		errorBtn.setEnabled(false);
		disableAllErrorBtn();
		setErrorOnClickListener();
		// this is for taking screenshot of diagnosticspage
		mainFrameLayout = (FrameLayout) findViewById(R.id.diagPageMainLayout);
	
		// Reset per instance, so a new page posts the still-running notification again when it is
		// paused while streaming.
		lostConnFlag=false;
		// Applies the saved language before the remaining views are bound; an empty saved value
		// leaves the locale unchanged.
		loadLocale();
	
		longViewTV = (TextView) findViewById(R.id.longView);
		latViewTV = (TextView) findViewById(R.id.latView);
		backToMenuPage = (ImageButton) findViewById(R.id.btmenu1);
		backToMenuPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Carries the subtitle forward so the menu page can show the same status text.
				Intent intent = new Intent(context,MenuPage.class);
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);
			}
		});
						
	    // A page recreated while the stream was running, per the flag saved in onDestroy, comes
	    // back in STOP mode so the user can still stop it.
	    if (connStatusFlagGetFromSavedInstance) {
			setButtonDisconnect();
	    	}
	    else{
		    	 setButtonConnect();
	    	}

		modelTv = (TextView) findViewById(R.id.textView1);
		modelTv.setTypeface(seven_seg);
		
	}	


	@Override
	protected void onStart() {
		super.onStart();
		
		Log.d("CheckDiagPageStatus", "Diag Page OnStart()");

		// A new receiver per start; the one from the previous visible period was unregistered in
		// onPause.
		myReceiver = new MyReceiver();

		incomingCallsCheck = new CallStateListener();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("CheckDiagPageStatus", "Diag Page OnPause()");

		// Tells BtApp the page is no longer in front; onResume makes the matching
		// diagPageActivityResumed call.
		BtApp.diagPageActivityPaused();
		diagIsVisible = false;
		
		
		
		// While streaming, leaving the page posts a notification that reopens it; lostConnFlag
		// suppresses it after a dropped link.
		if ((BtApp.connStatusFlag) && !lostConnFlag){
			generateNotification(context, "Warning: TuneBoss Diagnostics signal is still running");
		}

		
		// Same monitor as MyReceiver.onReceive, so unregistering never interleaves with a
		// broadcast being handled.
		synchronized (this) {
			if (isReceiverRegistered) {
				try {
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; it is swallowed and the flag is cleared either way.
					unregisterReceiver(myReceiver);
					} catch (IllegalArgumentException e) {
					}
				isReceiverRegistered = false;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("CheckDiagPageStatus", "Diag Page OnResume()");

		BtApp.diagPageActivityResumed();
		diagIsVisible = true;					
		
		// Registers only when not already registered, so repeated onResume calls never add a
		// second registration.
		if (!isReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("DIAGPAGE_ACTIVITY_ACTION");
			registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
		}
		
		// Re-read on every resume, so ticking the guide's checkbox takes effect the next time the
		// page returns.
		skipDiagPageGuide = sharedpref.getBoolean("activeSkipDiagPageGuide", false);
		
		// The guide pops up only while no stream is running and the user has not chosen to skip
		// it.
		if ((!BtApp.connStatusFlag) && !skipDiagPageGuide){
			popupMenuGuide();
		}
	
		// Both ids default to 0 when unset; BtApp turns them into the make and model names shown
		// in modelTv.
		int makeIdInt = sharedpref.getInt("SP_Bike_Manufacturer", 0);
		int modelIdInt = sharedpref.getInt("SP_Bike_Model", 0);	
		String makeS = mBtApp.lookUpMaker(makeIdInt);
		String modelS = mBtApp.lookUpModel(makeIdInt, modelIdInt);
		modelTv.setText(makeS+ " " +modelS);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("CheckDiagPageStatus", "Diag Page OnDestroy()");
		Log.d("CheckDiagPageStatus", "Diag Page OnDestroy(), mBtApp.connStatusFlag is " + BtApp.connStatusFlag);

		String langPref = "Language";
		String language = sharedpref.getString(langPref, "");
		Log.d("CheckLangInDiagPage", "In onDestroy, language is " +language);
		
		// Persists the running state so the next onCreate, reading connStatusFlagSaved, restores
		// STOP or START mode; commit writes synchronously.
		mEditor.putBoolean("connStatusFlagSaved", BtApp.connStatusFlag);
		mEditor.commit();
		
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
	
	/**
	 * Switches the app locale and saves it; an empty code returns early, so nothing is changed or
	 * saved. For example "fr" becomes the default Locale and updates the base context's resources,
	 * which affects resources loaded afterwards.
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
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
	
	/**
	 * Stores the code under the Language preference that loadLocale and onDestroy read.
	 */
	public void saveLocale(String lang)
    {
    	Log.d("CheckLangInDiagPage","In Save Locale, language is " +lang);

        String langPref = "Language";
        mEditor.putString(langPref, lang);
        mEditor.commit();

    }

    /**
     * Re-applies the stored language at startup; changeLang saves it back unchanged, so the call
     * round-trips the same value.
     */
    public void loadLocale()
    {
        String langPref = "Language";
        String language = sharedpref.getString(langPref, "");
    	Log.d("CheckLangInDiagPage","In Load Locale, language is " +language);
 
        changeLang(language);
    }

	/**
	 * Shows the usage guide with a skip checkbox preloaded from activeSkipDiagPageGuide; it opens
	 * from onResume and from the guide button.
	 */
	private void popupMenuGuide()
	{
		View promptView = LayoutInflater.from(DiagnosticsPage.this).inflate(R.layout.diagnosticspage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DiagnosticsPage.this);
		alertDialogBuilder.setView(promptView);
			
		final CheckBox skipDPcb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);
		Boolean setDPcb = sharedpref.getBoolean("activeSkipDiagPageGuide", false);
		skipDPcb.setChecked(setDPcb);

		TextView title = new TextView(this);
		title.setText("Diagnostics Page Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		
		// Not cancelable, so the only way out is OK, which always stores the checkbox state.
		alertDialogBuilder.setCustomTitle(title)
				.setCancelable(false)
		 		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Boolean skipDPresult = skipDPcb.isChecked();
				mEditor.putBoolean("activeSkipDiagPageGuide", skipDPresult);
				mEditor.commit();
				
				}
			});
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}
			    
    @Override
    public void onBackPressed() {
    	// Back is refused while streaming so the page is not left with the stream running; STOP
    	// must be pressed first.
    	if (BtApp.connStatusFlag) // false if disconnected
    		Toast.makeText(context, "Data transmission in progress. Please click STOP button first", Toast.LENGTH_SHORT).show();
    	else 
    		super.onBackPressed();
    }		
	
	/**
	 * Rebinds the START button with the given typeface and puts it in START mode, which also
	 * clears BtApp.connStatusFlag.
	 */
	private void setupDiagPage(Typeface tf) {
		startDiag = (Button) findViewById(R.id.unlockingBtn);
		startDiag.setTypeface(tf);
		setButtonConnect();
	}
	
	/**
	 * Puts the page in idle mode: clears BtApp.connStatusFlag, re-enables navigation and makes the
	 * single button a START button. Replacing the listener is how the one button toggles between
	 * START and STOP; setButtonDisconnect does the reverse.
	 */
	private void setButtonConnect(){
		BtApp.connStatusFlag = false;
		backToMenuPage.setEnabled(true);
		goToDiagPageGuideBtn.setEnabled(true);
		startDiag.setText("START");
		startDiag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//clear error message when START button is pressed
				disableAllErrorBtn();
				errDisplay1.setText("");

				// Preferences are read on each press, so settings changed on other pages apply to
				// the new session.
				doUseGPSfromPref = sharedpref.getBoolean("gpsKey", false);
				doWriteFilefromPref = sharedpref.getBoolean("recordKey", false);
				doSendAlertSmsfromPref = sharedpref.getBoolean("enSmsKey", false);

				Boolean okToProceed = true;
				
				//to check if GPS is on before we proceed to data logging if user opts to do so. if not on, cant start data transfer
				if (doUseGPSfromPref){
					
					// When GPS recording is requested but the GPS provider is off, okToProceed
					// stays false and only a dialog is shown. The stream is not started, though
					// the SMS settings below are still applied.
					LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				        
				    	okToProceed = false;

		    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			        	alertDialogBuilder.setTitle("GPS is inactive");
						alertDialogBuilder
							.setMessage("You have opted to record GPS Data but your GPS is inactive. Please enable GPS to proceed or select 'Exclude GPS' in the menu option")
							.setCancelable(false)
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
								}
							});
						
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
				        }
				    else {
						// Both the local flag and BtApp's copy are set; the receiver here reads
						// the local one.
						doUseGPS = true;
						BtApp.doUseGPS = true;
				    }
					
				}
				else {
					doUseGPS = false;
					BtApp.doUseGPS = false;
				}

				if (okToProceed){
					
					Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH)+1;
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					
					int hourofday = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					int mSecond = c.get(Calendar.SECOND);
		
					// Shown as day/month/year without zero padding, e.g. hour 9 and minute 5 give
					// "9hr5m".
					captureDateDisplay.setText(mDay+"/"+mMonth+"/"+mYear+" at "+hourofday+"hr"+minute+"m");
					
					//setup logfile if option selected
		   	        	if (doWriteFilefromPref){
	   	        		
						// BtApp creates the log file named from this timestamp; the doWriteFile
						// flags on both sides mark recording as active.
						mBtApp.setupLogFileBtApp(mYear, mMonth, mDay, hourofday, minute,mSecond);
	        	   		doWriteFile = true;
	   	        		BtApp.doWriteFile =true;
	   	        	}
		   	        	
					//get writerate from setting page
					writeRateFromPref = sharedpref.getString("samplingRate", "20");
					
					//translate writerate into writecyclecount, how many reads it takes before we call writetofile     
					if(writeRateFromPref.equals("20")) {
						// The limit is 20 divided by the chosen rate: "20" gives 1, "10" gives 2,
						// "5" gives 4 and "1" gives 20 reads per write.
						writeCycleCountLimit = 1;
					}
					else if (writeRateFromPref.equals("10")) {
						writeCycleCountLimit = 2;
					}
					else if (writeRateFromPref.equals("5")) {
						writeCycleCountLimit = 4;
					}
					else if (writeRateFromPref.equals("1")) {
						writeCycleCountLimit = 20;
					}
					
					// Both copies of the counter restart at zero for the new session, and BtApp
					// receives the limit just computed.
					writeCycleCount = 0 ;
					BtApp.writeCycleCount = 0 ;
					
					BtApp.writeCycleCountLimit = writeCycleCountLimit;
					
					// The requester page is set before APP_MON_START is sent, the same order every
					// send in this class uses.
					BtApp.currentRequesterPage = BtApp.DIAG_PAGE;
					mBtApp.sendStream(BtApp.APP_MON_START, 0);
			
					// The button flips to STOP only after the start command has been sent.
					setButtonDisconnect();			
					
					// Top-speed values are zeroed here and in BtApp so the new session's record
					// starts from nothing.
					topSpeedVal = 0;
					BtApp.btAppTopSpeedVal = 0;
					BtApp.btAppTopSpeedRPM = 0;
					//clear top speed record for new data transfer
					topSpeedDisplay.setText("");
					errorBtn.setEnabled(false);
					
					// The location service is started only after the stream; STOP stops it
					// unconditionally.
					if (BtApp.doUseGPS) { // false if GPS not used, which is most of the time
						startService(new Intent(getBaseContext(), GPSLocationService.class));
						}

				}
					
				// Runs whether or not okToProceed held. The three contacts, the message and the
				// delay (default "10") are copied into BtApp, and both alert counters restart at
				// zero.
				if (doSendAlertSmsfromPref) {
					
					BtApp.phonelist[0]=  sharedpref.getString("contact1a","");
					BtApp.phonelist[1]=  sharedpref.getString("contact2a","");
					BtApp.phonelist[2]=  sharedpref.getString("contact3a","");
					BtApp.phoneMsg=  sharedpref.getString("alertmessage","");
					BtApp.phonedelay=  sharedpref.getString("counttime","10");
					BtApp.doSendAlertSms = true;
					BtApp.smsCount = 0;
					BtApp.popUpAlertCount = 0;
					
					Log.d("Check SMS Flag from DiagPage", "mBtApp phonedelay is " +BtApp.phonedelay);

				}
				
				else {
					BtApp.doSendAlertSms = false;
				}

			}
		});					
	}

	
	/**
	 * Restarts the stream after the device answers with 0x51. It repeats START's preference reads,
	 * log-file setup, rate mapping and APP_MON_START, but skips the GPS-provider check, the GPS
	 * service start, the top-speed reset and the reload of SMS contacts.
	 */
	private void reestablishAppMon(){
			
			doUseGPSfromPref = sharedpref.getBoolean("gpsKey", false);
			doWriteFilefromPref = sharedpref.getBoolean("recordKey", false);
			doSendAlertSmsfromPref = sharedpref.getBoolean("enSmsKey", false);
			
			if (doUseGPSfromPref){
	    			doUseGPS = true;
				BtApp.doUseGPS = true;
				}
			else {
				doUseGPS = false;
				BtApp.doUseGPS = false;
			}

			if (doSendAlertSmsfromPref) { 
				BtApp.doSendAlertSms = true;
				BtApp.smsCount = 0;
				BtApp.popUpAlertCount = 0;
			}
			else {
				BtApp.doSendAlertSms = false;
			}
			
			Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH)+1;
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			
			int hourofday = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int mSecond = c.get(Calendar.SECOND);
			//setup logfile if option selected
	    		if (doWriteFilefromPref){
		    		
				mBtApp.setupLogFileBtApp(mYear, mMonth, mDay, hourofday, minute,mSecond);
				doWriteFile = true;
	       		BtApp.doWriteFile =true;		

			}

			captureDateDisplay.setText(mDay+"/"+mMonth+"/"+mYear+" at "+hourofday+"hr"+minute+"m");
			//get writerate from setting page
			writeRateFromPref = sharedpref.getString("samplingRate", "20");
				
			//translate writerate into writecyclecount, how many reads it takes before we call writetofile     
			if(writeRateFromPref.equals("20")) {
				// Same mapping as in START: the limit is 20 divided by the rate, and any other
				// value keeps the previous static limit.
				writeCycleCountLimit = 1;
			}
			else if (writeRateFromPref.equals("10")) {
				writeCycleCountLimit = 2;
			}
			else if (writeRateFromPref.equals("5")) {
				writeCycleCountLimit = 4;
			}
			else if (writeRateFromPref.equals("1")) {
				writeCycleCountLimit = 20;
			}
			
			writeCycleCount = 0;
			BtApp.writeCycleCount = 0;
			BtApp.writeCycleCountLimit = writeCycleCountLimit;
			
			BtApp.currentRequesterPage = BtApp.DIAG_PAGE;
			mBtApp.sendStream(BtApp.APP_MON_START, 0);
			setButtonDisconnect();			
	
	}
	/**
	 * Puts the page in streaming mode: sets BtApp.connStatusFlag, locks navigation and the guide
	 * button, and makes the button a STOP button whose handler runs the shutdown sequence below.
	 */
	private void setButtonDisconnect(){
		BtApp.connStatusFlag = true;
		backToMenuPage.setEnabled(false);
		goToDiagPageGuideBtn.setEnabled(false);
		startDiag.setText("STOP");
		startDiag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The GPS service is stopped whether or not it was started.
				stopService(new Intent(getBaseContext(), GPSLocationService.class));
				
				// The requester reset and APP_MON_STOP go out before any local state is cleared.
				BtApp.currentRequesterPage = BtApp.DEFAULT;
				
				mBtApp.sendStream(BtApp.APP_MON_STOP, 0);
				
				// Local and BtApp copies of the GPS and recording flags and the four log time
				// counters are all cleared, so the next START begins from zero.
				doUseGPS = false;
				doWriteFile = false;	
				logDecSecond=0;
				logSecond=0;
				logMinute=0;
				logHour=0;
				
				BtApp.doUseGPS = false;
				BtApp.doWriteFile = false;
				
				mBtApp.logDecSecond=0;
				mBtApp.logSecond=0;
				mBtApp.logMinute=0;
				mBtApp.logHour=0;
				
				// Captured before setButtonConnect changes the button to START, so the image shows
				// the final readings with the STOP label still up.
				saveScreenBmp = captureScreen(mainFrameLayout);
								
				setButtonConnect();
				// doWriteFilefromPref still holds the value read at START; when recording was on,
				// the folder-size dialog also offers to save the capture.
				if (doWriteFilefromPref){
					checkDataFolderSize(saveScreenBmp);
					}
				else {
					askSaveBitmap(saveScreenBmp);
				}
			}
		});	
	}

	/**
	 * Reports the recorded file path from BtApp.logFile and the total size of the TuneBossData
	 * folder. "OK" just closes, while "OK and Save Capture" writes the screenshot if one was
	 * taken. An IOException while saving shows a toast; any other exception is ignored.
	 */
	private void checkDataFolderSize(final Bitmap saveScreenBmp){
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/TuneBossData");
		
		// A missing folder reports "0".
		String currSize = dirSizeReadable(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TuneBossData");
				
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setTitle("TuneBossData Folder Size");
		alertDialogBuilder
			.setMessage("Data successfully saved at "+ mBtApp.logFile +". \n\nThe current size of your TuneBossData folder is "+currSize+". Please regularly clear your datalogging files to avoid storage limit issues")
			.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						}
			 	   	})
			 		.setNegativeButton("OK and Save Capture",new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog,int id) {
			 					if (saveScreenBmp != null){
			 						try {
			 							saveImage(saveScreenBmp);
			 							} 
			 						catch (IOException e) {
			 							Toast.makeText(context, "Screen capture not saved", Toast.LENGTH_LONG).show();
			 							}
			 						catch (Exception e) {
			 							}
								}
			 				}
			 		});
				
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		alertDialog.show();
	}
	
	
	/**
	 * Offers to save the STOP screenshot. The positive button is "No Thanks" and does nothing; the
	 * negative "Yes" saves the capture when it is not null.
	 */
	private void askSaveBitmap(final Bitmap saveScreenBmp) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setTitle("Screen Capture");
		alertDialogBuilder
			.setMessage("Would you like to save the final screenshot of your session?")
			.setCancelable(false)
				.setPositiveButton("No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						}
			 	   	})
			 		.setNegativeButton("Yes",new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog,int id) {
			 		 			
			 					if (saveScreenBmp != null){

			 					try {
			 						saveImage(saveScreenBmp);
			 					} catch (IOException e) {
								Toast.makeText(context, "Screen capture not saved", Toast.LENGTH_LONG).show();
								} catch (Exception e) {
								}
			 					
			 					}
			 				}
			 		});
				
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		alertDialog.show();
	}
	
	/**
	 * Returns the total byte length of all files under dir, recursing into subfolders; a directory
	 * that does not exist gives 0.
	 */
	private static long dirSize(File dir) {

	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList[i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	        return result; // return the file size
	    }
	    return 0;
	}
	
	/**
	 * Formats the recursive size of the folder at subpath in 1024-based units. Under 1024 bytes it
	 * prints "N B"; otherwise exp is how many whole powers of 1024 fit. Example: 1536 bytes gives
	 * exp 1, prefix K and "1.5 KB", and 5,000,000 bytes gives "4.8 MB". String.format uses the
	 * default locale, so the decimal separator follows the device language. A missing folder
	 * yields "0" with no unit.
	 */
	private static String dirSizeReadable(String subpath) {
		File dir = new File(subpath);
		
		String strMain = "0";
		
	    if (dir.exists()) {
	        long result = getFolderSize(dir);
	        if(result < 1024){
		        strMain = result + " B";
		    } else {
		        int unit = 1024;
		        int exp = (int) (Math.log(result) / Math.log(unit));
		        // Values of exp from 1 to 6 select K, M, G, T, P or E from the string.
		        String pre = ("KMGTPE").charAt(exp - 1) + "";
		        strMain = String.format("%.1f %sB", result / Math.pow(unit, exp), pre);
		    }
	    }
	    
	        return strMain; // return the file size
	    }
	//Get the folder size
	public static long getFolderSize(File dir){
	   // Same recursion as dirSize: directories add their own total, plain files add their length,
	   // and a missing dir gives 0.
	   if(dir.exists()){
	       long result = 0;
	       File[] fileList = dir.listFiles();
	       for(int i = 0; i < fileList.length; i++){
	           // Recursive call if it's a directory
	           if(fileList[i].isDirectory()){
	               result += getFolderSize(fileList[i]);
	           }else{
	               // Sum the file size in bytes
	               result += fileList[i].length();
	           }
	       }
	       return result; // return the file size
	   }
	   return 0;
	}
	

	/**
	 * Creates TuneBossData if needed and appends a header to a timestamped .tbd file. The header
	 * is an empty line, then Channel, Type and DisplayMaxMin lines for each channel, then a Log
	 * line. Every line passes through invertTheBytes, so the text bytes are bit-inverted while the
	 * line breaks stay plain.
	 */
	private void setupLogFile(){
			Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH)+1;
			int mDay = c.get(Calendar.DAY_OF_MONTH); 	
			
			int hourofday = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int mSecond = c.get(Calendar.SECOND);		
			
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File (sdCard.getAbsolutePath() + "/TuneBossData");
			if (!dir.exists()){
				dir.mkdirs();
			}
			
	
			// Time parts are not zero-padded, and the seconds follow the minutes' "m" directly, so
			// names sort as text rather than by time.
			logFile =new File(sdCard.getAbsolutePath() + "/TuneBossData/log_"+ mYear + "-" + mMonth + "-" + mDay + "_" + hourofday + "h" + minute + "m"  + mSecond + "s" + ".tbd");
		     
		     byte[] buffer ;
		     FileOutputStream fileOut = null;
			    try {
			    	//it will create the file if it does not exist, it wont delete cotent if file exists
			        fileOut = new FileOutputStream(logFile,true);
				        // The empty string still produces a line: just the CR LF, which
				        // invertTheBytes never inverts.
				        buffer = invertTheBytes("");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : EngineLoad");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : EngineLoad");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 100,0");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : EngineRpm");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : EngineRpm");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 16,0");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : EnvironmentPressure");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : Barometric");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 100,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : BattVoltage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : BattVoltage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 14,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : FuelStartAngle");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : Percentage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 30,-30");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel :FuelPulseWidth");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : Boolean");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 1,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : SparkAngleOutput");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : mSec");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 25,0");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : CrankSyncLossCounter");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : Degree");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 100,-100");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : SparkPulseWidth");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 100,0");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : FuelEndAngle");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 2,1");
				        fileOut.write(buffer);

				        
				        buffer = invertTheBytes("Channel : ManifoldAirPressure");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : Percentage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 100,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : CrankState");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				       
				        buffer = invertTheBytes("Channel : EngineTemperature");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : IntakeAirTemperature");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				  
				        buffer = invertTheBytes("Channel : TpsPercent");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : ManifoldAirPressure");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : AirFuelRatio");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : MapLoAverage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer); 
				        
				        buffer = invertTheBytes("Channel : MapHiAverage");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer); 
				        
				        buffer = invertTheBytes("Channel : BaroDynamic");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer); 
				        
				        buffer = invertTheBytes("Channel : ThrottleState");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer); 
				        
				        buffer = invertTheBytes("Channel : RPMState");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer); 
				        
				        buffer = invertTheBytes("Channel : UMState");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : ErrorState1");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : ErrorState2");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : Byte29");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        	
				        buffer = invertTheBytes("Channel : Byte30");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : Byte31");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : GPSLatitude");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : GPSLongitude");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);
				        
				        buffer = invertTheBytes("Channel : GPSSpeed");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("Type : count");
				        fileOut.write(buffer);
				        buffer = invertTheBytes("DisplayMaxMin : 20,0");
				        fileOut.write(buffer);					        
				        
				        // The header ends with a fixed Log line that does not use the current
				        // time.
				        buffer = invertTheBytes("Log : 20101010 10:10:10");
				        fileOut.write(buffer);
			    } catch (FileNotFoundException e) {
			        System.out.println("File not found" + e);
			    } catch (IOException ioe) {
			        System.out.println("Exception while writing file " + ioe);
			    } finally {
			        // close the streams using close method
			        try {
			            // Closed in finally so the file handle is released even when a write
			            // fails.
			            if (fileOut != null) {
			            	fileOut.close();
			            }
			        } catch (IOException ioe) {
			            System.out.println("Error while closing stream: " + ioe);
			        }
			    }
			
	}
	/**
	 * Encodes one line for the log header: each byte of the string in the default charset is
	 * bitwise inverted, then an uninverted CR LF is appended. Example: "AB" (0x41, 0x42) becomes
	 * 0xBE, 0xBD, 0x0D, 0x0A; applying the inversion again restores the text.
	 */
	private byte[] invertTheBytes(String inputString) {
		byte[] origInput = inputString.getBytes();
		byte[] newLineBytes = "\r\n".getBytes();
		int j=0;
		
	    // Sized exactly for the text bytes plus the two line-break bytes; j carries on from the
	    // first loop into the second.
	    byte[] output = new byte[origInput.length + newLineBytes.length];
	    for (int i = 0; i < origInput.length; i++) {
	        output[j] = (byte) (~origInput[i]);
			j++;
	    }
    
	    // write a cr lf after each line of text
		for (int i = 0; i < newLineBytes.length; i++) {
	        output[j] = newLineBytes[i];
			j++;
	    }
		    
	    return output;
	}
	
	/**
	 * Marks this page as the requester, then sends the password through BtApp. It is called when a
	 * FOUNDCONN broadcast arrives, with " " as the default when no password is saved.
	 */
	private void establishComm(String pwd) {
		
		String frontPwd = pwd;
		
		BtApp.currentRequesterPage = BtApp.DIAG_PAGE;
		mBtApp.sendPassword(frontPwd);

	}

	/**
	 * Disables all fourteen code buttons; captureError re-enables those whose bits are set, and
	 * START calls this to clear the previous session's codes.
	 */
	private void disableAllErrorBtn(){
		ebtn1.setEnabled(false);
		ebtn2.setEnabled(false);
		ebtn3.setEnabled(false);
		ebtn4.setEnabled(false);
		ebtn5.setEnabled(false);
		ebtn6.setEnabled(false);
		ebtn7.setEnabled(false);
		ebtn8.setEnabled(false);
		ebtn9.setEnabled(false);
		ebtn10.setEnabled(false);
		ebtn11.setEnabled(false);
		ebtn12.setEnabled(false);
		ebtn13.setEnabled(false);
		ebtn14.setEnabled(false);
	}

	
	/**
	 * Each code button, once enabled, writes its fixed description into errDisplay1 when tapped;
	 * disabled buttons receive no clicks.
	 */
	private void setErrorOnClickListener(){

		ebtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("THROTTLE POSITION SENSOR");
				}
			});
				
		ebtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("MANIFOLD AIR PRESSURE SENSOR");
				}
			});
			
		ebtn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("INTAKE AIR TEMPERATURE SENSOR");
				}
			});
			
		ebtn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("VEHICLE DOWN SENSOR");
				}
			});
		ebtn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("ENGINE TEMPERATURE SENSOR");
				}
			});		
		ebtn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("OXYGEN SENSOR");
				}
			});
		ebtn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("BATTERY VOLTAGE");
				}
			});
		ebtn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("FUEL INJECTOR");
				}
			});
		ebtn9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("IDLE SOLENOID");
				}
			});
		ebtn10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("FUEL PUMP");
				}
			});
		ebtn11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("RADIATOR FAN");
				}
			});
		ebtn12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("SPARK IGNITION");
				}
			});
		ebtn13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("VARIABLE RELUCTANCE SENSOR");
				}
			});
		ebtn14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errDisplay1.setText("SENSOR 5V");
				}
			});
	}	
	
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		switch(state){
		case TelephonyManager.CALL_STATE_RINGING:
			
			if (BtApp.connStatusFlag){
		    	}
			break;
			
		default : break;
		}
		}
			
	}

	/**
	 * Turns three error bytes into button states. Bits 0-2 and 4-6 of analogError enable buttons
	 * 1-3 and 5-7, bit 3 of analogErrorVDA enables button 4, and bits 0-6 of outputError enable
	 * buttons 8-14. Bits above 6 are ignored. Example: analogError 5 (binary 101), analogErrorVDA
	 * 0 and outputError 8 enable buttons 1, 3 and 11 and the engine lamp.
	 */
	private void captureError(Integer analogError, Integer analogErrorVDA, Integer outputError){
			boolean[] analogErrorbits = new boolean[7];
			boolean[] outputErrorbits = new boolean[7];
			boolean[] analogErrorbitsVDA = new boolean[7];

			
			// Bits are read from bit 6 down, each tested with a one-bit mask; the order does not
			// matter because each lands in its own slot.
			for (int i = 6; i >= 0; i--) {
				analogErrorbits[i] = ((analogError & (1 << i)) != 0) ;
				}
			for (int i = 6; i >= 0; i--) {
				outputErrorbits[i] = ((outputError & (1 << i)) != 0) ;
				}
	
			for (int i = 6; i >= 0; i--) {
				analogErrorbitsVDA[i] = ((analogErrorVDA & (1 << i)) != 0) ;
				}
			
				if (analogErrorbits[0]){
					ebtn1.setEnabled(true);
				}
				else {
					ebtn1.setEnabled(false);
				}
				if (analogErrorbits[1]){
					ebtn2.setEnabled(true);
				}
				else {
					ebtn2.setEnabled(false);
				}
				
				if (analogErrorbits[2]){
					ebtn3.setEnabled(true);
				}
				else {
					ebtn3.setEnabled(false);
				}
			// Button 4 takes bit 3 of analogErrorVDA rather than of analogError.
			if (analogErrorbitsVDA[3]){
				ebtn4.setEnabled(true);
			}
			else {
				ebtn4.setEnabled(false);
			}
				if (analogErrorbits[4]){
					ebtn5.setEnabled(true);
				}
				else {
					ebtn5.setEnabled(false);
				}
			
				if (analogErrorbits[5]){
					ebtn6.setEnabled(true);
				}
				else {
					ebtn6.setEnabled(false);
				}
	
				if (analogErrorbits[6]){
					ebtn7.setEnabled(true);
				}
				else {
					ebtn7.setEnabled(false);
				}
	
				if (outputErrorbits[0]){
					ebtn8.setEnabled(true);
				}
				else {
					ebtn8.setEnabled(false);
				}		
				
				if (outputErrorbits[1]){
					ebtn9.setEnabled(true);
				}
				else {
					ebtn9.setEnabled(false);
				}			
				
				if (outputErrorbits[2]){
					ebtn10.setEnabled(true);
				}
				else {
					ebtn10.setEnabled(false);
				}			
				
				if (outputErrorbits[3]){
					ebtn11.setEnabled(true);	
				}
				else {
					ebtn11.setEnabled(false);
				}			
				
				if (outputErrorbits[4]){
					ebtn12.setEnabled(true);	
				}
				else {
					ebtn12.setEnabled(false);
				}			
				
				if (outputErrorbits[5]){
					ebtn13.setEnabled(true);	
				}
				else {
					ebtn13.setEnabled(false);
				}			
				
				if (outputErrorbits[6]){
					ebtn14.setEnabled(true);	
				}
				else {
					ebtn14.setEnabled(false);
				}
				
			// Non-short-circuit OR over the fourteen bits that drive buttons; any one set enables
			// the engine lamp.
			if ((analogErrorbits[0] | analogErrorbits[1] | analogErrorbits[2] | analogErrorbitsVDA[3] | analogErrorbits[4] |
				 analogErrorbits[5] | analogErrorbits[6] | outputErrorbits[0] | outputErrorbits[1] | outputErrorbits[2] |
				 outputErrorbits[3] | outputErrorbits[4] | outputErrorbits[5] | outputErrorbits[6])){
				errorBtn.setEnabled(true);
			}
			else {
				// With no active codes the lamp is disabled and any description shown from an
				// earlier tap is cleared.
				errorBtn.setEnabled(false);
				errDisplay1.setText("");
			}
	}
	
	/**
	 * Draws the view into a new ARGB_8888 bitmap of its measured size. A null view returns null,
	 * and so does any exception, such as a zero measured size that createBitmap rejects. Callers
	 * check for null before saving.
	 */
	public static Bitmap captureScreen(View v) {

	    Bitmap screenshot = null;
	    try {

	        if(v!=null) {

		        screenshot = Bitmap.createBitmap(v.getMeasuredWidth(),v.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(screenshot);
		        v.draw(canvas);
	        }
	    }catch(Exception e){
	    }

	    return screenshot;
	}
	
	/**
	 * Writes the bitmap as a timestamped PNG into TuneBossData, then also inserts it into the
	 * MediaStore images collection under the same name; any exception is printed and the method
	 * returns.
	 */
	private void saveImageToMediaStore(Bitmap bitmap){
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH)+1;
		int mDay = c.get(Calendar.DAY_OF_MONTH); 	
		
		int hourofday = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int mSecond = c.get(Calendar.SECOND);
	
		
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/TuneBossData");
		
		File f = new File(sdCard.getAbsolutePath() + "/TuneBossData/" + "diagnosticsCapture_" + mYear + "-" + mMonth + "-" + mDay + "_" + hourofday + "h" + minute + "m"  + mSecond + "s" + ".png");
		try {
		    
			FileOutputStream output = new FileOutputStream(f);
	
			// the third parameter is the quality factor
			bitmap.compress(Bitmap.CompressFormat.PNG, 40, output);
			output.flush();
			output.close();
			
			MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, "diagnosticsCapture_" + mYear + "-" + mMonth + "-" + mDay + "_" + hourofday + "h" + minute + "m"  + mSecond + "s" + ".png" , null);
	
	
		} catch (Exception e) {
	       e.printStackTrace();
		}
		
	}

	/**
	 * Compresses the bitmap to PNG in memory, writes it to TuneBossData/Images under a name built
	 * from the current time to the second, and registers the file with the gallery. Two saves
	 * within the same second get the same name, so the second overwrites the first. I/O failures
	 * propagate to the caller, which shows a toast.
	 */
	public static void saveImage(Bitmap bitmap) throws IOException {

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH)+1;
		int mDay = c.get(Calendar.DAY_OF_MONTH); 	
		
		int hourofday = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int mSecond = c.get(Calendar.SECOND);
	
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/TuneBossData/Images");
		// mkdirs also creates TuneBossData when it is missing.
		if (!dir.exists()){
			dir.mkdirs();
		}
		
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);
	    File f = new File(sdCard.getAbsolutePath() + "/TuneBossData/Images/" + "diagnosticsCapture_" + mYear + "-" + mMonth + "-" + mDay + "_" + hourofday + "h" + minute + "m"  + mSecond + "s" + ".png");
	    // createNewFile returns false for an existing file, and FileOutputStream then truncates
	    // it.
	    f.createNewFile();
	    FileOutputStream fo = new FileOutputStream(f);
	    fo.write(bytes.toByteArray());
	    fo.close();
	    
	    // Uses the application context from BtApp, which lets this static method run without an
	    // activity instance.
	    addImageToGallery(f.getAbsolutePath(), BtApp.getContext());

	}
	
	/**
	 * Inserts a row describing an already written file into the external images collection so
	 * gallery apps list it; DATE_TAKEN is the insertion time in milliseconds.
	 */
	public static void addImageToGallery(final String filePath, final Context context) {

	    ContentValues values = new ContentValues();

	    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	    // DATA holds the absolute path, pointing the row at the file on disk.
	    values.put(MediaStore.MediaColumns.DATA, filePath);

	    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}




	/**
	 * Handles a link lost mid-stream. It captures the screen first so the image shows the last
	 * readings, then shows a non-cancelable dialog whose checkbox decides saving. OK always ends
	 * by opening BluetoothChat with CLEAR_TOP and finishing this page.
	 */
	public void handleDropConn(){
		saveScreenBmp = captureScreen(mainFrameLayout);
		
		View promptView = LayoutInflater.from(DiagnosticsPage.this).inflate(R.layout.savecapture_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DiagnosticsPage.this);
		alertDialogBuilder.setView(promptView);
			
		// The checkbox id is looked up in the inflated savecapture_dialog view, so it is that
		// layout's box.
		final CheckBox saveCaptureCb = (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);

		TextView title = new TextView(this);
		title.setText("Bluetooth Connection Lost");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		
		alertDialogBuilder.setCustomTitle(title)
				.setCancelable(false)
		 		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Boolean saveCapture = saveCaptureCb.isChecked();

				// Saves only when the box is ticked and a capture exists; an IOException shows a
				// toast, other exceptions are ignored, and navigation proceeds either way.
				if (saveCapture && (saveScreenBmp != null)){
						try {
							saveImage(saveScreenBmp);
							} 
						catch (IOException e) {
							Toast.makeText(context, "Screen capture not saved", Toast.LENGTH_LONG).show();
							}
						catch (Exception e) {
							}
					}
					
				// the connection was unexpectedly dropped, go back to the connection screen
			  	Intent intent = new Intent(context, BluetoothChat.class);
			 	// CLEAR_TOP removes activities above an existing BluetoothChat, and finish()
			 	// closes this page so back does not return to the ended session.
			 	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
			  	startActivity(intent);
			  	finish();
				}
			});
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}
	
	// moving average over the current value and the 3 previous ones
	private double fourAverageSmoothingRPM(double val) {
		// Shifts the window one place, then averages the four samples. From all zeros, inputs 40,
		// 40, 40, 40 give 10, 20, 30, 40; a single 80 after that gives 50.
		rpm_3 = rpm_2;
		rpm_2 = rpm_1;
		rpm_1 = rpm_curr;
		rpm_curr = val;
		return (rpm_3 + rpm_2 + rpm_1 + rpm_curr)/4;
	}

	/**
	 * Same four-sample window as the RPM version, kept in the speed_ fields; the tps, map, spark
	 * and fuel versions below follow the same pattern.
	 */
	private double fourAverageSmoothingSpeed(double val) {
		speed_3 = speed_2;
		speed_2 = speed_1;
		speed_1 = speed_curr;
		speed_curr = val;
		return (speed_3 + speed_2 + speed_1 + speed_curr)/4;
	}
	
	private double fourAverageSmoothingTps(double val) {
		tps_3 = tps_2;
		tps_2 = tps_1;
		tps_1 = tps_curr;
		tps_curr = val;
		return (tps_3 + tps_2 + tps_1 + tps_curr)/4;
	}

	private double fourAverageSmoothingMap(double val) {
		map_3 = map_2;
		map_2 = map_1;
		map_1 = map_curr;
		map_curr = val;
		return (map_3 + map_2 + map_1 + map_curr)/4;
	}

	private double fourAverageSmoothingSpark(double val) {
		spark_3 = spark_2;
		spark_2 = spark_1;
		spark_1 = spark_curr;
		spark_curr = val;
		return (spark_3 + spark_2 + spark_1 + spark_curr)/4;
	}

	private double fourAverageSmoothingFuel(double val) {
		fuel_3 = fuel_2;
		fuel_2 = fuel_1;
		fuel_1 = fuel_curr;
		fuel_curr = val;
		return (fuel_3 + fuel_2 + fuel_1 + fuel_curr)/4;
	}


	/**
	 * Handles every DIAGPAGE_ACTIVITY_ACTION broadcast. In the STATUS string array, element 0
	 * selects a connection event named by element 1, element 2 selects a data event and element 3
	 * carries the hex payload. ALERTON and SECPOPUPTIMEOUT feed the vehicle-down popup.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent received){
			// Locks the activity so this never overlaps the unregister in onPause.
			synchronized (DiagnosticsPage.this) {

				//deal with updating gui items here
				String[] statusStringRcvd = received.getStringArrayExtra("STATUS");
				// Both extras fall back when absent: no alert and a timeout of 0.
				boolean alertReceived = received.getBooleanExtra("ALERTON",false);
				long secondsPopUpTimeout = received.getLongExtra("SECPOPUPTIMEOUT", 0);
				// Element 0 is parsed as an integer; values other than 1 and 2 fall through with
				// no connection action.
				switch (Integer.parseInt(statusStringRcvd[0])){
		
					case 1:{
						
						// FOUNDCONN triggers the password exchange; any other text under code 1 is
						// ignored.
						if (statusStringRcvd[1].equalsIgnoreCase("FOUNDCONN")) {
							establishComm(sharedpref.getString("frontPassword", " "));
							}
						
						break;}
		
		
					case 2:{
					String checkBtConnStatus = statusStringRcvd[1];
					
					// LOSTCONN acts only while streaming. It marks the loss, removes BtApp's
					// notification, clears the running flag and runs handleDropConn, so a repeated
					// broadcast after that does nothing.
					if (checkBtConnStatus.equalsIgnoreCase("LOSTCONN")) {
						if (BtApp.connStatusFlag==true){
							lostConnFlag=true;		
							mBtApp.removeNotification();
							BtApp.connStatusFlag = false;
							handleDropConn();		
							}				
						}
								
					else if (checkBtConnStatus.equalsIgnoreCase("FAILEDCONN")){
							
						// FAILEDCONN, also acted on only while streaming, clears the flag and
						// returns straight to BluetoothChat without offering a screenshot.
						if (BtApp.connStatusFlag==true){
							
							Toast.makeText(context, "Auto Reconnection Attempt Failed", Toast.LENGTH_LONG).show();

							BtApp.connStatusFlag = false;
							Intent intent = new Intent(context, BluetoothChat.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
							startActivity(intent);
							finish();
							}
						}
						
						
					break;}
				}
		
				// Element 2 equal to 2 marks a data reply; the connection and data switches run
				// independently on the same broadcast.
				switch(Integer.parseInt(statusStringRcvd[2])){
		
					case 2:{
						
					// BtApp turns the hex string into integers, one per value position; the
					// indices below pick fields out of that array.
					Integer[] returnData  = BtApp.hexStringToIntArray(statusStringRcvd[3]);
					Boolean firstByteCorrect = (returnData[0]==112);
					Boolean lastByteCorrect = (returnData[1]==0);
					
					// A reply starting with 112 then 0 is treated as a live frame; anything else
					// is checked for a restart reply instead.
					if (firstByteCorrect & lastByteCorrect){
						// The local doUseGPS set at START decides whether BtApp's latitude,
						// longitude and top-speed record are shown; the top speed prints with one
						// decimal, and the RPM digits are followed by "00".
						if (doUseGPS){
							longViewTV.setText(String.valueOf(BtApp.btAppLong));
							latViewTV.setText(String.valueOf(BtApp.btAppLat));
							topSpeedDisplay.setText(String.format("%.1f", BtApp.btAppTopSpeedVal)+"km/h @ "+String.valueOf(BtApp.btAppTopSpeedRPM)+"00 rpm");
						}
						
						cgp.setHandSpeedTarget((float)BtApp.btAppSpeed);	
						// Position 5 is divided by 10 and smoothed over four frames before
						// reaching the gauge; e.g. 85 enters the window as 8.5.
						cgp.setHandRpmTarget((float)fourAverageSmoothingRPM((float)returnData[5]/10));
						// Positions 24 and 7 are scaled by a tenth like RPM but not smoothed;
						// positions 20, 4 and 22 are shown as received, printed as floats.
						cgp.setAfrTarget((float)returnData[24]/10);
						cgp.setStayTunedState(returnData[29]);
						
						digDisplay1.setText(String.valueOf((float)returnData[7]/10));
						digDisplay2.setText(String.valueOf((float)returnData[20]));
						digDisplay4.setText(String.valueOf((float)returnData[4]));
						digDisplay5.setText(String.valueOf((float)returnData[22]));
						
						// Positions 32, 33 and 34 are decoded into button states on every frame,
						// so a bit that clears re-disables its button.
						captureError(returnData[32], returnData[33], returnData[34]);

						// An alert frame starts the 5-second timer with the timeout carried in the
						// same broadcast.
						if (alertReceived) {
							dpCountDownTimer.popUpTimeoutSec = secondsPopUpTimeout;
							dpCountDownTimer.start();
							Log.d("SMSS","secondsPopUpTimeout in alertreceived == true is "+secondsPopUpTimeout);
						}
						
					}
						
					else {

						// 0x51 in the first position restarts the stream with reestablishAppMon;
						// any other non-frame reply only shows a toast.
						if (returnData[0]==0x51)
						{
							reestablishAppMon();
						}
						else {
						Toast.makeText(context, "Auto Reconnect Fail", Toast.LENGTH_LONG).show();
							}
						}
					break;
					}
				}
			}
		}		
	}
	
	/**
	 * Ten-second retry countdown created in onCreate. Each one-second tick toasts the seconds
	 * left, and the end toasts the failure and opens BluetoothChat, leaving this page on the back
	 * stack.
	 */
	public class MyCountDownTimer extends CountDownTimer{
				
		public MyCountDownTimer(long startTime,long interval) {
			super(startTime,interval);
		}

		@Override
		public void onFinish() {
			Toast.makeText(context, "Auto Reconnection Attempt Failed", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(context, BluetoothChat.class);
			intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
			startActivity(intent);
		}
				
		@Override
		public void onTick(long millisUntilFinished) {
			Toast.makeText(context, 	"Retrying to connect " + millisUntilFinished / 1000,
									Toast.LENGTH_SHORT).show();
		}		
	}
	

	/**
	 * Delays the vehicle-down popup: ticks only log, and onFinish shows a non-cancelable dialog
	 * counting down popUpTimeoutSec - 1 seconds. Example: a timeout of 30 shows 29, refreshes the
	 * message each second and auto-dismisses after 29,000 ms.
	 */
	public class DpCountDownTimer extends CountDownTimer{
		/**
		 * Set by the receiver from SECPOPUPTIMEOUT just before start(); onFinish subtracts one
		 * second from it for the message, the dismissal and the countdown.
		 */
		public long popUpTimeoutSec =0;
		public DpCountDownTimer(long startTime,long interval) {
			super(startTime,interval);
		}

		@Override
		public void onFinish() {
			Log.d("SMS Timer", "DpCounter DONE");

			Log.d("Check alert", "popup called in DpCounter ");
			String timeoutsms = String.valueOf(popUpTimeoutSec-1);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle("Vehicle Down Alert Activated");
			alertDialogBuilder
					.setMessage("Vehicle Down Sensor Triggered. Please press clear within "+timeoutsms+" seconds")
					.setCancelable(false)
					.setPositiveButton("I'm OK. Clear Alert",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Clearing cancels BtApp's countDownTimer; the dialog closes because
							// tapping a dialog button dismisses it.
							mBtApp.countDownTimer.cancel();
							Log.d("SMS Timer", "SMS countDownTimer MalibuCountDownTimer Timer Stopped");
						}
					});

			// create alert dialog
			final AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();

			// dismiss the popup automatically when the timeout runs out
			final Timer t = new Timer();
			// A one-shot Timer closes the dialog when the time runs out and then cancels itself so
			// its thread ends.
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					alertDialog.dismiss();
					t.cancel();
					Log.d("SMS Timer", "SMS popup auto delete");
				}
			}, (popUpTimeoutSec-1)*1000);

			// A separate CountDownTimer rewrites the message each second with the whole seconds
			// remaining, so the text counts down while the dialog is shown.
			new CountDownTimer((popUpTimeoutSec-1)*1000,1000) {
				@Override
				public void onTick(long l) {
					alertDialog.setMessage("Vehicle Down Sensor Triggered. Please press clear within "+l/1000+" seconds");
				}

				@Override
				public void onFinish() {
				}
			}.start();

		}

		@Override
		public void onTick(long millisUntilFinished) {

			Log.d("SMS Timer", "DpCounter SMS Coundown : Seconds until finihed - "+ millisUntilFinished / 1000);

		}
	}
//Notification -------------------

	private static void generateNotification(Context context, String message) {
	      // Posts a notification that reopens this page; context must be a DiagnosticsPage because
	      // its launch intent supplies the actionBarStatus extra.
	      Intent notificationIntent = new Intent(context,
	              DiagnosticsPage.class);
	      // CLEAR_TOP together with SINGLE_TOP brings back the existing instance instead of
	      // stacking a new one.
	      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      notificationIntent.putExtra("actionBarStatus", ((DiagnosticsPage) context).getIntent().getStringExtra("actionBarStatus"));
	      PendingIntent intent =  PendingIntent.getActivity(context, 0,
	              notificationIntent, 0);
	      
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(context)
				    .setSmallIcon(R.drawable.ic_launcher)
				    .setContentTitle(context.getString(R.string.app_name))
				    .setContentIntent(intent)
				    .setPriority(PRIORITY_HIGH)
				    .setContentText(message)
				    .setAutoCancel(true)
		            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
		            		| Notification.DEFAULT_VIBRATE);
	      
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 0 means each call replaces the previous notification from this method rather than
			// adding another; auto-cancel removes it once tapped.
			mNotificationManager.notify(0, mBuilder.build());
	   }	
}
