/*
 * Installs patch files onto a TuneBoss unit through the application's BtApp object. It also
 * deletes patch files and backs up the unit's current map to a local file. sendRestoreRequest2 and
 * popUpFileChoice list the patch files in the Patches folder. A confirmed install goes to
 * processReadFile, which checks the make, model, firmware and serial limits encoded in the file
 * name, cuts the file's sections into packets of at most 128 bytes and passes them to
 * mBtApp.startPatchWriteSeq. MyReceiver is registered in onResume and removed in onPause; it
 * counts the replies for a write or a backup through backupFlag, writePatchFlag and their
 * counters, enables the buttons again when done, and after a backup asks for a tag before
 * saveTableToLocalFile writes the table.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class InstallPatchPage extends BaseActivity {
	private static final boolean D = true;
	private static final String TAG = "InstallPatchPage";
	private static final int BACKUP = 2;
	private static final int RESET = 1;
	private static final int DEFAULT=0;
	private static final int LOAD = 3;
	private static final int DELETE = 4;
	final Context context = this;
	private FileInputStream fileInputStream;
	private String[] dataToWrite;
	/**
	 * Set while a map read started by sendBackupRequest is running; MyReceiver then counts replies
	 * in readTableSplitReturnCount and finishes after 10.
	 */
	private boolean backupFlag=false;
	/**
	 * Set by processReadFile just before the packets are passed on; MyReceiver counts replies in
	 * writeTableSplitReturnCount until it equals writeLength.size().
	 */
	private boolean writePatchFlag=false;
	private int writeTableSplitReturnCount=0;
	private int readTableSplitReturnCount=0;
	private String[] lengthToWrite,addressToWrite;
	private FileChooserDialog dialog;
	private File sdCard,saveTable;
	private TextView statusTv,sv;
	/**
	 * Static, so the value survives a new instance of this page; the receiver reads it only to
	 * pick the completion message and then resets it to DEFAULT.
	 */
	private static int transType=0;
	SharedPreferences sharedpref;
	ArrayList<HashMap<String, String>> productsList;
	private ImageButton goToInstallPatchPageGuideBtn;
	private Button getTableAndUploadBtn,backupCurrentTable,deleteBtn;
	private boolean isReceiverRegistered;
	private static int settingsListPointer=0; //0=start,1-13, 50= high is form
	private Boolean skipIntallPatchPageGuide=false;
	SharedPreferences.Editor mEditor ;
	List<byte[]> settingsField=new ArrayList<byte[]>();
	List<Byte> lengthField=new ArrayList<Byte>();
	private int settingsSelect=0;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_NAME = "filename";
	private static final String TAG_MAKEID = "makeID";
	private static final String TAG_MODELID = "modelID";
	private static final String TAG_FIRMWARE = "firmware";
	private static final String TAG_MISC = "misc";
	private static final String TAG_MAKE = "make";	
	private static final String TAG_MODEL = "model";	
	private static final String TAG_PID = "pid";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_TAG = "tag";
	private static final String TAG_DATA = "data";
	BtApp mBtApp;
	Button test128button;
	/**
	 * Serial number taken from the action bar subtitle in onResume and read by the serial range
	 * check in processReadFile.
	 */
	private static String userTbSernumString="";
	private static int userTbSernumInt=0;
	EditText test128edt;
	/**
	 * Parallel lists built by processReadFile: entry k of each holds the 2-byte address, the
	 * length and the data bytes of packet k. The receiver uses writeLength.size() as the number of
	 * replies to wait for.
	 */
	List<Byte[]> writeAddress=new ArrayList<Byte[]>();
	List<Integer> writeLength=new ArrayList<Integer>();
	List<Byte[]> writeData=new ArrayList<Byte[]>();
	/**
	 * Action bar subtitle passed in by the calling page; it stays empty when the intent carries no
	 * extras.
	 */
	private  String value="";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature has to be requested before setContentView, as Android rejects
		// feature requests after content is set.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		//To turn on the window's FLAG_KEEP_SCREEN_ON, so that the device will stay on while the window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//Set the main_layout content to its XML layout file
		setContentView(R.layout.installpatch_page);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			value=extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}
		mBtApp=(BtApp) getApplicationContext(); //to declare the global BtApp

		Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");
		//Set the titlebar to descript its purpose
		setTitle("TUNEBOSS MANAGER "+BtApp.appVersion);


		//Initialize the status TextView
		statusTv= (TextView) findViewById(R.id.statusBackup);
		// The Patches folder is created here so sendRestoreRequest2 has a folder to list even on
		// first run; an existing folder is left as it is.
		sdCard = Environment.getExternalStorageDirectory();
		File directoryTable=new File(sdCard.getAbsolutePath() + "/TuneBossData/Patches/");
		if(!directoryTable.exists()){directoryTable.mkdirs();}
		sharedpref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = sharedpref.edit();



		//Open a dialog to go to the Guide page
		goToInstallPatchPageGuideBtn=(ImageButton) findViewById(R.id.openInstallPatchPageGuideBtn);
		goToInstallPatchPageGuideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				popupMenuGuide();

			}});

		getTableAndUploadBtn=(Button) findViewById(R.id.getPatchAndUpload);
		getTableAndUploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			
				sv.setText("");
				// Only install sets transType, so the receiver can show the install message once
				// all packets are acknowledged; delete starts no transfer.
				transType = LOAD;

				sendRestoreRequest2(LOAD);
			}});

		deleteBtn=(Button) findViewById(R.id.deletePatch);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				sv.setText("");
				sendRestoreRequest2(DELETE);
			}
		});

		backupCurrentTable=(Button) findViewById(R.id.backupCurrTableBtn);
		backupCurrentTable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				sendBackupRequest();
			}});


		TextView lbl1 = (TextView) findViewById(R.id.textView1a);
		TextView lbl2 = (TextView) findViewById(R.id.digLabel1p);

		lbl1.setTypeface(seven_seg);
		lbl2.setTypeface(seven_seg);
		
		getTableAndUploadBtn.setTypeface(seven_seg);
		deleteBtn.setTypeface(seven_seg);
		backupCurrentTable.setTypeface(seven_seg);

		//Open a dialog to go back to the main menu page
		ImageButton backToMenuPage = (ImageButton) findViewById(R.id.btmenu1a);
		backToMenuPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent=new Intent(context,MenuPage.class);
				// Passes the subtitle on to the next page so the same status text keeps showing
				// there.
				intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
				startActivity(intent);

			}});
		productsList = new ArrayList<HashMap<String, String>>();
		sv=(TextView) findViewById(R.id.statViewA);

	

	}




	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start. onStart runs before onResume, so it exists when
		// onResume registers it, and onPause has already unregistered the previous one.
		myReceiver = new MyReceiver();
	}



	//Broadcast to listen for type of requests from Bluetoothchat service
	MyReceiver myReceiver ;
	/**
	 * Handles status broadcasts for this page. In the STATUS string array, element 0 equal to 2
	 * with element 1 "LOSTCONN" means the link dropped. Element 2 selects the rest: 2 counts
	 * replies whose command id, the first byte of the hex string in element 3, is 0x51, and 3
	 * abandons the transfer.
	 */
	private class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			// Locks on the activity, the same object onPause locks before unregistering, so
			// handling a broadcast and removing the receiver do not overlap.
			synchronized(InstallPatchPage.this){

			String[] statusStringRcvd = arg1.getStringArrayExtra("STATUS");

			// The two switches are independent: showing the lost-connection dialog does not stop
			// the reply handling below from running on the same broadcast.
			switch(Integer.parseInt(statusStringRcvd[0])){			
			case 2:
				if(statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Bluetooth Connectivity Lost");
					//load the screen with the values
					alertDialogBuilder
					.setMessage("The Bluetooth connectivity to the TuneBoss unit is lost. Please reconnect from the main page")
					.setCancelable(false)
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Sends the user to the connection page, passing the subtitle on as
							// the other pages do.
							Intent intent= new Intent(context,BluetoothChat.class);
							intent.putExtra("actionBarStatus", getActionBar().getSubtitle().toString());
							startActivity(intent);
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();    
				}

				break;
			}


			switch(Integer.parseInt(statusStringRcvd[2])){
		case 2:
			switch(BtApp.hexStringToByteArray(statusStringRcvd[3])[0].byteValue()){ //cmd id

			case 0x51:

				// backupFlag is checked first, so while a backup is running every 0x51 reply
				// counts toward it, even if writePatchFlag is also set.
				if(backupFlag){
					// The read counts as complete after exactly 10 replies; the guard caps the
					// counter at 10.
					if(readTableSplitReturnCount < 10){readTableSplitReturnCount++;}
					if(readTableSplitReturnCount == 10) {
						sv.setText("Back up of current map file successful");
						transType=DEFAULT;
						getTableAndUploadBtn.setEnabled(true);
						deleteBtn.setEnabled(true);
						backupFlag=false;
						readTableSplitReturnCount=0;
						BtApp.currentRequesterPage = BtApp.DEFAULT;
						// The user is asked for a tag only after the whole table has arrived; the
						// OK button then saves BtApp.allTableDataString.
						popUpMiscTagForBackUp();
					} 

				}
				else if(writePatchFlag){

					if(writeTableSplitReturnCount < writeLength.size()){writeTableSplitReturnCount++;} //count the acknowledged patch packets
					// For example, sections that yield 3 packets in total complete the install on
					// the third counted reply.
					if(writeTableSplitReturnCount == writeLength.size()){						
						if(transType==LOAD){sv.setText("Install new TuneBoss Patch complete");}
						else if(transType==RESET){sv.setText("Reset TuneBoss Map complete");}
						// Resetting the requester page, flag and counter here lets a new install
						// or backup start from zero.
						transType=DEFAULT;
						getTableAndUploadBtn.setEnabled(true);
						deleteBtn.setEnabled(true);
						writePatchFlag=false;
						writeTableSplitReturnCount=0;
						BtApp.currentRequesterPage = BtApp.DEFAULT;

					} 
				}


				break;			
			}
			break;
		// On failure, both transfers are abandoned and their counters reset so the next attempt
		// starts from zero, and the buttons are enabled again for it.
		case 3:
			BtApp.hexStringToByteArray(statusStringRcvd[3]);
			sv.setText("Patch write or read incomplete. Please turn off engine and turn it on again to restore previous condition");
			writePatchFlag=false;
			writeTableSplitReturnCount=0;
			backupFlag=false;
			readTableSplitReturnCount=0;
			getTableAndUploadBtn.setEnabled(true);
			deleteBtn.setEnabled(true);

			break;	
		}
			}


			
		}

	}


	@Override
	protected void onPause() {
		super.onPause();
		BtApp.installPatchPageActivityPaused();	
		synchronized (this) {
            // Unregister broadcast listeners
            if(isReceiverRegistered) {
            	
            	//triggers an IllegalArgumentException if failed to register
            	try{unregisterReceiver(myReceiver);}
            	catch(IllegalArgumentException e){ }
                
                isReceiverRegistered=false;
            }

        }
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// dialog is only created by sendRestoreRequest and stays null otherwise; a chooser that is
		// still showing is cancelled so it does not outlive the activity.
		if(dialog!=null){
		if (dialog.isShowing()) { dialog.cancel(); }}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BtApp.installPatchPageActivityResumed();		
		// isReceiverRegistered makes sure the same receiver is registered only once between a
		// resume and the next pause.
		if(!isReceiverRegistered){
			//set filter
			IntentFilter intentFilter = new IntentFilter();
			// Only broadcasts with this action reach MyReceiver.
			intentFilter.addAction("INSTALLPATCHPAGE_ACTIVITY_ACTION");
			//register receiver
			registerReceiver(myReceiver, intentFilter);

			isReceiverRegistered=true;
		}


		//popup windows for guides on page
		skipIntallPatchPageGuide = sharedpref.getBoolean("activeSkipInstallPatchPageGuide", false);
		// The guide shows on every resume until its checkbox has been saved as ticked.
		if(!skipIntallPatchPageGuide){popupMenuGuide();}
		sv.setText("");
		// The serial number is taken from the subtitle text after "to", using its last 4
		// characters. For example, "...to TB001234" gives 1234. If that fails, both are set to
		// "0000" and 0.
		String[] ss=value.split("to");

		// split cuts at every "to", so only the text between the first and second occurrence is
		// used. With no extras, value is empty, ss has one element, and ss[1] throws into the
		// fallback.
		try{userTbSernumString= ss[1];
		String userTbSernumStringL=userTbSernumString.substring(userTbSernumString.length()-4);
		userTbSernumInt=Integer.parseInt(userTbSernumStringL);
		}
		catch(Exception e){userTbSernumString= "0000"; userTbSernumInt=0;}



	}






	/**
	 * Shows the guide. The checkbox starts from the stored preference, and OK stores its new
	 * state, which onResume reads to decide whether to show the guide again.
	 */
	private void popupMenuGuide(){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.installpatchpage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		final CheckBox skipIPcb= (CheckBox) promptView.findViewById(R.id.cbSkipRpmAdjustGuide);

		//set the tick according to sharedPref
		Boolean setIPcb=sharedpref.getBoolean("activeSkipInstallPatchPageGuide", false);
		skipIPcb.setChecked(setIPcb);

		TextView title = new TextView(this);
		title.setText("Install Patch Page Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);

		alertDialogBuilder.setCustomTitle(title)
		.setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {            

				//get status and store in shared pref
				Boolean skipIPresult = skipIPcb.isChecked();
				mEditor.putBoolean("activeSkipInstallPatchPageGuide",skipIPresult);  
				// commit writes the preference before returning, so a resume right after sees the
				// new value.
				mEditor.commit();     				
			}
		});

		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();

	}



	/**
	 * Starts reading the unit's current table. backupFlag is set before the read starts so that
	 * the first 0x51 reply is already counted as part of the backup.
	 */
	protected void sendBackupRequest() {

		BtApp.currentRequesterPage = BtApp.BACKUP_PAGE;		
		backupFlag=true;
		mBtApp.startTableReadSeq();

		sv.setText("Reading in progress...");
	}

	// Not joined to a button: it reads name field 3 as the firmware, processReadFile as a six-number condition; no name meets both, and either exception escapes the listener.
	protected void sendRestoreRequest() {
		dialog = new FileChooserDialog(this);
		dialog.loadFolder(sdCard.getAbsolutePath() + "/TuneBossData/Tables/");
		dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {

			public void onFileSelected(Dialog source, File file) {
				source.hide();
				//check if file matches the current bike set
				
				
				String[] checkMakeModel=file.getAbsolutePath().split("___");
				int makeIdInt=sharedpref.getInt("SP_Bike_Manufacturer",0);
				int modelIdInt=sharedpref.getInt("SP_Bike_Model",0);
				int fwIdInt=sharedpref.getInt("SP_FW_Version",0);
				if(makeIdInt!=Integer.parseInt(checkMakeModel[1])){
					sv.setText("The bike manufacturer for your TuneBoss unit is not compatible with this file");
				}
				else if(modelIdInt!=Integer.parseInt(checkMakeModel[2])){
					sv.setText("The bike model for your TuneBoss unit is not compatible with this file");
				}
				else if(fwIdInt!=Integer.parseInt(checkMakeModel[3])){
					sv.setText("The firmware version for your TuneBoss unit is not compatible with this file");
				}
				else
				{writeTableSplitReturnCount=0;
				getTableAndUploadBtn.setEnabled(false);
				deleteBtn.setEnabled(false);
				processReadFile(file.getAbsolutePath());

				}
			}

			public void onFileSelected(Dialog source, File folder, String name) {
				source.hide();
			}
		});

		dialog.show();
	}




	/**
	 * Lists the Patches folder for both install and delete; type only changes the confirmation
	 * text and what YES does in popUpFileChoice.
	 */
	protected void sendRestoreRequest2(int type) {

		String path = Environment.getExternalStorageDirectory().toString()+ "/TuneBossData/Patches/";
		File f = new File(path);        
		// listFiles returns null if the folder cannot be read; the list is then empty.
		File file[] = f.listFiles();         
		if (file == null) file = new File[0];

		ArrayList<String> fNameArrayList = new ArrayList<String>();
		ArrayList<String> fAbsPathArrayList = new ArrayList<String>();

		for (int i=0; i < file.length; i++)
		{
			String fName = file[i].getName();
			String fAbsPath = file[i].getAbsolutePath();
			File f2 = new File(fAbsPath);
			long length = f2.length();
			Log.d("Files", "FileName: " + file[i].getName());
			Log.d("Files", "FileName absolute path: " + file[i].getAbsolutePath());
			Log.d("Files", "FileName length in  : " + length);




			// Only files whose extension is tbq, in any letter case, and whose size is over 20
			// bytes are offered.
			if ((getFileExt(fName)).equalsIgnoreCase("tbq"))
			{String[] tagArray=fName.split("___");
			boolean isArrayCorrectLength5= tagArray.length==5;  //eg Volt_pid6hfsdhf___Varied_pid987gdfgd___99_98_97_96, lala.tbq
			boolean isArrayCorrectLength4= tagArray.length==4;
			boolean isArrayCorrect= isArrayCorrectLength5 || isArrayCorrectLength4;
			if(isArrayCorrect){
			}
			if(length>20){ //only if the file size is greater than 20 bytes
				fNameArrayList.add(fName);
				fAbsPathArrayList.add(fAbsPath);		
			}
			}




		}
		// show the file list only if any patch file was found
		if(fNameArrayList.size()>0){		
			String[] fNameStringArray=fNameArrayList.toArray(new String[fNameArrayList.size()]);
			String[] fAbsPathStringArray=fAbsPathArrayList.toArray(new String[fAbsPathArrayList.size()]);

			String displayTxt="";

			if(type==LOAD){displayTxt="Install Patch to TuneBoss?";}
			else if(type==DELETE){displayTxt="Confirm delete TuneBoss Map?";}

			popUpFileChoice(fNameStringArray, fAbsPathStringArray,type,displayTxt);
		}
		else{sv.setText("No Patch files found");}

		// The lists were already copied into arrays by toArray, so clearing them does not affect
		// the dialog.
		fNameArrayList.clear();
		fAbsPathArrayList.clear();
	}

	/**
	 * Builds one list row for each name with exactly 5 "___" fields. A row that fails to parse is
	 * skipped and the others still show; a name with another field count shows "File not
	 * identified" instead.
	 */
	private void popUpFileChoice(String[] fNameStringArray,
			String[] fAbsPathStringArray,final int type,final String displayTxt) {


		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.filechoice_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);

		alertDialogBuilder.setTitle("Select a Patch file")
		.setCancelable(false)
		.setPositiveButton("Back", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});

		final AlertDialog alertD = alertDialogBuilder.create();		



		final ListView lv = (ListView) promptView.findViewById(R.id.listView1);
		lv.setAdapter(null);
		//get the data and place inside 
		productsList.clear();
		for(int x=0;x<fNameStringArray.length;x++)
		{

			HashMap<String, String> map = new HashMap<String, String>();

			try {
				//From info extract
				String[] tagArray = fNameStringArray[x].split("___");

				String s= "Engine Block "+ tagArray[0] + ", Camshaft " +tagArray[1]+", Exhaust " +tagArray[2]+", Air Filter " +tagArray[3];
				//firmware
				String[] pidSplitter=tagArray[0].split("_pid");
				// Field 3 starts with a flag and two firmware bounds stored as tenths:
				// "1_12_15_..." displays "Between 1.2 and 1.5", and a flag of 0 displays "Not
				// firmware dependent".
				String[] fwSplitter=tagArray[3].split("_");
				double fw1=(Double.parseDouble(fwSplitter[1]))/10;
				double fw2=(Double.parseDouble(fwSplitter[2]))/10;
				String fwDisplay="";
				if(Integer.parseInt(fwSplitter[0])==0){fwDisplay="Not firmware dependent";}
				else{fwDisplay="Between " +Double.toString(fw1)+" and "+Double.toString(fw2);}



				if (tagArray.length==5) {
					map.put(TAG_PID, pidSplitter[1]);
					// The absolute path is stored in a row field and shown in R.id.namep; the
					// click handler reads it back from that view to know which file to act on.
					map.put(TAG_TAG, fAbsPathStringArray[x]);
					map.put(TAG_MAKEID, mBtApp.lookUpMaker(Integer.valueOf(tagArray[1])));
					// The model lookup gets both field 1 and field 2, as it needs the make as well
					// as the model id.
					map.put(TAG_MODELID, mBtApp.lookUpModel(Integer.valueOf(tagArray[1]),Integer.valueOf(tagArray[2])));
					map.put(TAG_FIRMWARE, fwDisplay);
					// Field 4 is the free-text part, shown with ".tbq" removed.
					map.put(TAG_MISC, tagArray[4].replace(".tbq", ""));
					productsList.add(map); // add the hashmap into arrayList
				}else {sv.setText("File not identified");}
			} catch (Throwable e) {e.printStackTrace();
			}
		}   






		// Keys and view ids are paired by position, so the two arrays must stay in the same order.
		ListAdapter adapter = new SimpleAdapter(this, productsList,
				R.layout.list_item_patch,
				new String[] {TAG_PID, TAG_TAG, TAG_MAKEID, TAG_MODELID, TAG_FIRMWARE, TAG_MISC },								
				new int[] { R.id.pidp, R.id.namep, R.id.nameMakeIdp, R.id.nameModelIdp, R.id.nameFirmwarep, R.id.nameMiscp });
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// get pid and file path from the list item
				@SuppressWarnings("unused")
				String productID = ((TextView) view.findViewById(R.id.pidp)).getText().toString();
				final String tag = ((TextView) view.findViewById(R.id.namep)).getText().toString();

				//confirm the selected action
				new AlertDialog.Builder(context)
				.setTitle("TuneBoss Patch")
				.setMessage(displayTxt)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					// Install passes the path to processReadFile, which runs its own compatibility
					// checks before writing anything.
					if(type==LOAD){
						processReadFile(tag);
					}

					else if(type==DELETE){
						File file = new File(tag);
						file.delete();
						sv.setText("File successfully deleted");
					}
					// Closes the file list as well, so after YES the user is back on the page; NO
					// closes only the confirmation and leaves the list open.
					alertD.dismiss();

				}
		})
		.setNegativeButton("NO",null)
		.show();



			}
		});										

		alertD.show();

	}



	/**
	 * Returns the text after the last dot, e.g. "a.b.tbq" gives "tbq". A name with no dot is
	 * returned whole, since lastIndexOf gives -1.
	 */
	public static String getFileExt(String FileName) {
		return FileName.substring((FileName.lastIndexOf(".") + 1), FileName.length());
	}
	/**
	 * Checks a patch file against this unit and writes it if it passes. readPath is the full path;
	 * splitting it on "___" gives make in field 1, model in field 2 and a six-number condition in
	 * field 3, as long as the folder path contains no "___".
	 */
	private void processReadFile(String readPath) {
		String[] checkMakeModel=readPath.split("___");
		String[] fwCond=checkMakeModel[3].split("_");
		int fwIdInt=sharedpref.getInt("SP_FW_Version",0);			
		int makeIdInt=sharedpref.getInt("SP_Bike_Manufacturer",0);
		int modelIdInt=sharedpref.getInt("SP_Bike_Model",0);
		//check if firmware is dependent
		//The fw condition = "0" for no FW dependency, "1" for FW dependency ; eg 1_0_0_0_0_0
		if(Integer.parseInt(fwCond[0])==1){	
			try {
				// Bounds are inclusive: with "1_10_20_..." firmware 10 and 20 pass and 21 fails.
				boolean isFwversionBelow= fwIdInt<Integer.parseInt(fwCond[1]);
				boolean isFwversionAbove= fwIdInt>Integer.parseInt(fwCond[2]);
				boolean isFwversionNotInRange= isFwversionBelow | isFwversionAbove;
				if(isFwversionNotInRange){
					sv.setText("The firmware version for your TuneBoss unit is not compatible with this file");			
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sv.setText("Error in reading firmware version");
				return;
			}
		}

		//check if the map chosen is matched with bike make
		if(makeIdInt!=Integer.parseInt(checkMakeModel[1])){			
			sv.setText("The bike manufacturer for your TuneBoss unit is not compatible with this file");
		}
		//check if the map chosen is matched with bike model 
		//model IDs 1 and 4, and 6 and 9, are accepted for each other
		else {
			if(modelIdInt==1 || modelIdInt==4){
				if (Integer.parseInt(checkMakeModel[2])==1||Integer.parseInt(checkMakeModel[2])==4) {
				}
				else{
					sv.setText("The bike model for your TuneBoss unit is not compatible with this file");
					return;
				}
			}
			else if(modelIdInt==6 || modelIdInt ==9){
				if (Integer.parseInt(checkMakeModel[2])==6||Integer.parseInt(checkMakeModel[2])==9) {
				}
				else{
					sv.setText("The bike model for your TuneBoss unit is not compatible with this file");
					return;
				}
			}
			else{
				if (modelIdInt!=Integer.parseInt(checkMakeModel[2])) {
					sv.setText("The bike model for your TuneBoss unit is not compatible with this file");
					return;
				}
			}

			//check if serial number is within the range given in the file

			if(Integer.parseInt(fwCond[3])==1){	
				try {
					// userTbSernumInt comes from onResume. If parsing failed there, it is 0, so an
					// inclusive range with a lower bound above 0 rejects the file.
					boolean isTbsernumBelow= userTbSernumInt<Integer.parseInt(fwCond[4]);
					boolean isTbsernumAbove= userTbSernumInt>Integer.parseInt(fwCond[5]);
					boolean isTbsernumNotInRange= isTbsernumBelow | isTbsernumAbove;
					if(isTbsernumNotInRange){
						sv.setText("The Serial Number ("+ String.valueOf(userTbSernumInt) +")for your TuneBoss unit is not compatible with this file");			
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					sv.setText("Error in reading Serial Number");
					return;
				}
			}

				// The whole file is read with a single read call into a buffer the size of the
				// file.
				File file = new File (readPath);
				byte[] bFile = new byte[(int) file.length()];

				//convert file into array of bytes
				try{
				fileInputStream = new FileInputStream(file);
				fileInputStream.read(bFile);
				fileInputStream.close();

				String str = new String(bFile, "UTF-8");
				// The text alternates header and data sections separated by "__": even entries are
				// headers, odd entries the data that goes with them.
				dataToWrite=str.split("__");


				//split the data into packets of at most 128 bytes
				writeAddress.clear();
				writeLength.clear();
				writeData.clear();
				String[] commandString;

				// An odd number of sections leaves a header without data, so dataToWrite[i+1]
				// throws and the catch reports "Error in reading file".
				for(int i=0; i<dataToWrite.length; i=i+2){
					//check len and address first
					commandString=dataToWrite[i].split(" ");
					int totalLength=Integer.parseInt(commandString[1], 16);		
					int[] sectionAddress=new int[2];
					sectionAddress[0]=Integer.parseInt(commandString[2], 16);
					sectionAddress[1]=Integer.parseInt(commandString[3], 16);
					// For example, a length of 300 (hex 12C) gives {2, 44}: two 128-byte packets
					// at offsets 0 and 128, then a 44-byte packet at offset 256.
					int[] packetCounts= get128array(totalLength);//[0]=number of full 128 packets, [1]=balance
					if(packetCounts[0] > 0){ //meaning is >=128
						for(int c=0;c < packetCounts[0];c++){
							writeAddress.add(getPacketAddress(sectionAddress,c));
							writeLength.add(128);
							writeData.add(getPacketData(dataToWrite[i+1],c,packetCounts[1],false)); //(data input,which section is to split,balance length,is balance)
						}
					}
					if(packetCounts[1] > 0){
						writeAddress.add(getPacketAddress(sectionAddress,packetCounts[0]));
						writeLength.add(packetCounts[1]);
						writeData.add(getPacketData(dataToWrite[i+1],packetCounts[0],packetCounts[1],true));//(data input,which section is to split,balance length,is balance)
					}

					for(int b=0;b<writeAddress.size();b++){
					}
				}

				


				//======WRITE TO THE MICROCONTROLLER
				BtApp.currentRequesterPage = BtApp.INSTALLPATCH_PAGE;

				// The flag and the zeroed counter must be in place before the write starts,
				// because MyReceiver counts a reply only while writePatchFlag is set.
				writePatchFlag=true;
				writeTableSplitReturnCount=0;
				// The buttons stay disabled until the receiver has counted every packet or a
				// failure broadcast arrives.
				getTableAndUploadBtn.setEnabled(false);
				deleteBtn.setEnabled(false);

				mBtApp.startPatchWriteSeq(writeAddress,writeLength,writeData);
				sv.setText("Writing Patch in progress");

				
				}

				catch (Exception e) {
					e.printStackTrace();
					sv.setText("Error in reading file");
				}

			
		}
	}




	/**
	 * Takes packet packetIndex out of the space-separated decimal data. A full packet is 128 values
	 * starting at packetIndex*128. The balance packet is balanceLength values from the same start.
	 * Each value is reduced to its low 8 bits, so 256 would become 0.
	 */
	private Byte[] getPacketData(String data, int packetIndex, int balanceLength,boolean isBalance) {
		String[] inData=data.split(" ");
		Byte[] tempByteArray;
		if(!isBalance){
			// If the data string has fewer than (packetIndex+1)*128 values, copyOfRange pads with
			// nulls and parseInt then throws. The caller reports that as "Error in reading file".
			String[] returnDataInString = Arrays.copyOfRange(inData, packetIndex*128, (packetIndex*128)+128);
			Integer[] tempIntArray = new Integer[returnDataInString.length]; 
			tempByteArray = new Byte[returnDataInString.length]; 
			for (int x = 0; x < returnDataInString.length; x++) { 
				tempIntArray[x] = Integer.parseInt(returnDataInString[x]);	 
				tempByteArray[x] = (byte) (tempIntArray[x] & 0xFF);
			}
		}
		else{
			// The balance packet starts right after the full ones; e.g. packetIndex 2 with
			// balanceLength 44 takes values 256 to 299.
			String[] returnDataInString = Arrays.copyOfRange(inData, packetIndex*128, (packetIndex*128)+balanceLength);
			Integer[] tempIntArray = new Integer[returnDataInString.length]; 
			tempByteArray = new Byte[returnDataInString.length]; 
			for (int x = 0; x < returnDataInString.length; x++) { 
				tempIntArray[x] = Integer.parseInt(returnDataInString[x]);	 
				tempByteArray[x] = (byte) (tempIntArray[x] & 0xFF);
			}
		} 
		return tempByteArray;
	}



	/**
	 * Address bytes come in low byte first (sectionAddress[0] low, [1] high) and go out high byte
	 * first. E.g. {0x00, 0x10} is 0x1000; packet 1 adds 128 to give 0x1080, returned as {0x10,
	 * 0x80}. Only the low 16 bits of the sum are kept.
	 */
	private Byte[] getPacketAddress(int[] sectionAddress, int packetIndex) {
		Byte[] returnAddr = new Byte[2];
		int inAddrInInteger=(sectionAddress[0] & 0xff) | (sectionAddress[1] & 0xff) << 8;
		int outAddrInInteger= inAddrInInteger+(packetIndex*128);
		returnAddr[0]=(byte) ((outAddrInInteger >> 8) & 0xff);
		returnAddr[1]=(byte) (outAddrInInteger & 0xff);
		return returnAddr;
	}



	/**
	 * Writes a table read from the unit as a .tbu file in the Tables folder. allData must hold an
	 * even number of hex digits, since each step reads two characters; each pair becomes a decimal
	 * value followed by a space.
	 */
	public void saveTableToLocalFile(String allData, String extraTag){
		
		Calendar c = Calendar.getInstance(); 
		int mYear = c.get(Calendar.YEAR); //current year
		// Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
		int mMonth = c.get(Calendar.MONTH) + 1; // current month
		int mDay = c.get(Calendar.DAY_OF_MONTH); //current day
		int hourofday = c.get(Calendar.HOUR_OF_DAY);
		int minute=c.get(Calendar.MINUTE);

		//convert the hex string "allData" to decimal byte values and mark the section boundaries with "__"; makeID and modelID go into the file name
		StringBuilder allDataMod = new StringBuilder();
		StringBuilder indivBytes = new StringBuilder();
		Integer currByte=0;


		for(int i=0;i<allData.length();i=i+2){

			char c1=allData.charAt(i); //identifies each character
			char c2=allData.charAt(i+1);
			indivBytes.append(c1);
			indivBytes.append(c2);
			currByte=Integer.parseInt(indivBytes.toString(),16); //convert the two characters to a byte
			indivBytes.setLength(0);
			allDataMod.append(currByte.toString());
			allDataMod.append(" ");
			// i indexes characters, so these tests hit byte positions 7, 31, 223, 247, 255, 279,
			// 471 and 495. The "__" after each splits the output into sections of 8, 24, 192, 24,
			// 8, 24, 192 and 24 values, with any further values in a last section.
			boolean sectionEnd1=(i==14);
			boolean sectionEnd2=(i==62);
			boolean sectionEnd3=(i==446);
			boolean sectionEnd4=(i==494);
			boolean sectionEnd5=(i==510);
			boolean sectionEnd6=(i==558);
			boolean sectionEnd7=(i==942);
			boolean sectionEnd8=(i==990);

			boolean condition = sectionEnd1 | sectionEnd2 | sectionEnd3 | sectionEnd4 | sectionEnd5 | sectionEnd6 | sectionEnd7 | sectionEnd8;
			if(condition){
				allDataMod.append("__");
			}

		}
		currByte=0;

		int makeIDval=sharedpref.getInt("SP_Bike_Manufacturer",0);
		int modelIDval=sharedpref.getInt("SP_Bike_Model",0);
		// Name pattern is Map_Backup___make___model___day_month_year_HhMm, tag.tbu with no zero
		// padding, so 9:05 gives "9h5m".
		saveTable=new File(sdCard.getAbsolutePath() + "/TuneBossData/Tables/"+ "Map_Backup___"+makeIDval+"___"+modelIDval+"___"+mDay+"_"+mMonth+"_"+mYear+"_"+hourofday+"h"+minute+"m, "+extraTag+".tbu" );
		
		if(!saveTable.getParentFile().exists()){saveTable.getParentFile().mkdirs();}
		FileOutputStream out;
		try {
			out = new FileOutputStream(saveTable);
			out.write((allDataMod.toString()).getBytes());
			out.close();
			// On an exception only a stack trace is printed, and the status line keeps its
			// previous text.
			sv.setText("Current Map was successfully saved in local drive");
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
	}
	
	
	/**
	 * Asks for a free-text tag once a backup read is complete; OK saves BtApp.allTableDataString
	 * with the tag added to the file name. The dialog cannot be cancelled, so leaving it through
	 * OK always saves.
	 */
	public void popUpMiscTagForBackUp(){
		

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.misctag, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		final EditText getMiscInfo= (EditText) promptView.findViewById(R.id.edt128); //UserInput		
		
		TextView title = new TextView(this);
		title.setText("Add Misc Info to Back Up Map file");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		

		alertDialogBuilder.setCustomTitle(title)
		.setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {      
				
				String miscData=getMiscInfo.getText().toString();
				
				
				saveTableToLocalFile(BtApp.allTableDataString,miscData); 
			}
		});	
		final AlertDialog alertD = alertDialogBuilder.create();	
		alertD.show();	
		
	}

	/**
	 * Splits a length into full 128-byte packets and a remainder. E.g. 256 gives {2, 0}, so no
	 * balance packet is made, and 0 gives {0, 0}, so no packets are made at all.
	 */
	protected int[] get128array(int inputVal) {
		int count128= inputVal/128;
		int balance=inputVal%128;
		return new int[] { count128, balance };
	}



}
