/*
 * Shows and edits a 24-cell table of signed byte values under a row of RPM labels, talking to the
 * device through BtApp and learning the results from a broadcast receiver. On each resume the page
 * registers MyReceiver, sets startingState and asks for the RPM row; that reply fills the RPM
 * labels and starts a table read, whose reply fills the cells. Tapping a cell highlights it and
 * copies its value into mainTv, where the plus and minus buttons step it within
 * minAdjVal..maxAdjVal and write it back to the same cell. Write sends all cells, and a good reply
 * starts sendFlashWrite, whose own reply ends the sequence. The flags startingState, readFlag,
 * writeFlag and flashFunction tell the receiver which step a reply belongs to.
 */
package com.calmevex.tuneboss.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SparkTablePage extends BaseActivity {
	private static final String TAG = "TuningTable1Page";
	private static final boolean D = true;

	BtApp mBtApp;
	MyReceiver myReceiver;
	/**
	 * Lets onResume skip a second registration and lets onPause unregister only once; onPause
	 * reads and clears it while holding the activity's lock.
	 */
	private boolean isReceiverRegistered;
	final Context context = this;
	/**
	 * These bounds apply only to the plus and minus buttons; a value read from the device may lie
	 * outside them, and the first press pulls it back to the bound.
	 */
	private int maxAdjVal = 5;
	private int minAdjVal = -5;
	/**
	 * Id of the last tapped cell, which the plus and minus handlers write back to. Because it is
	 * static it outlives this instance, and it is 0 until a cell is tapped.
	 */
	private static int currentCellId;
	TableRow mTableRow2, mTableRow3, mTableRow4, mTableRow5, mTableRow6,
			mTableRow7;
	TableLayout mTableLayout;
	TextView mainTv;
	TextView statusTv;
	private Button readBtn, writeBtn;
	private TextView data1, data2, data3, data4, data5, data6, data7, data8,
			data9, data10;
	private TextView data11, data12, data13, data14, data15, data16, data17,
			data18, data19, data20;
	private TextView data21, data22, data23, data24;
	private TextView rpm1, rpm2, rpm3, rpm4, rpm5, rpm6;
	private Button minusBtn, plusBtn;
	private TextView topLabel, load1, load2, load3, load4, sv;
	/**
	 * Together with writeFlag, startingState and flashFunction this marks which request the next
	 * reply answers. The receiver tests startingState, readFlag, writeFlag and flashFunction in
	 * that order and acts on the first one that is set.
	 */
	private boolean readFlag = false;
	private boolean writeFlag = false;
	private boolean startingState = false;
	/**
	 * Two-byte address passed unchanged to both the table read and the table write, each with the
	 * same 0x17 argument that the RPM row read uses.
	 */
	private byte[] sparkTableAddr = { 0x6C, 0x06 };
	private byte[] rpmRowAddr = { 0x50, 0x06 };
	private boolean flashFunction = false;
	SharedPreferences sharedpref;
	SharedPreferences.Editor mEditor;
	private ImageButton goToSparkPageGuideBtn;
	private Boolean skipSparkPageGuide = false;

	DecimalFormat fmt = new DecimalFormat("+#,##0.00;-#");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.sparktuningpage);

		// Loaded once here and applied below to the buttons, the status views and every data, rpm
		// and load cell.
		Typeface seven_seg = Typeface.createFromAsset(getAssets(),
				"suigenerisrg.ttf");

		mBtApp = (BtApp) getApplicationContext();

		setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);

		mainTv = (TextView) findViewById(R.id.digLabel1); // Main TV
		mTableRow2 = (TableRow) findViewById(R.id.TableRow02b);
		mTableRow3 = (TableRow) findViewById(R.id.TableRow03b);
		mTableRow4 = (TableRow) findViewById(R.id.TableRow04b);
		mTableRow5 = (TableRow) findViewById(R.id.TableRow05b);
		mTableRow6 = (TableRow) findViewById(R.id.TableRow06b);
		mTableRow7 = (TableRow) findViewById(R.id.TableRow07b);
		topLabel = (TextView) findViewById(R.id.newLimitVal);

		readBtn = (Button) findViewById(R.id.readBtn);
		readBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled so a second request cannot start before the reply
				// arrives; the receiver turns them back on in its success and failure branches.
				readBtn.setEnabled(false);
				writeBtn.setEnabled(false);
				sendReadTableRequest();
			}
		});

		writeBtn = (Button) findViewById(R.id.writeBtn);
		writeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readBtn.setEnabled(false);
				writeBtn.setEnabled(false);
				sendWriteTableRequest();
			}
		});

		statusTv = (TextView) findViewById(R.id.statusBackup);

		data1 = (TextView) findViewById(R.id.data1);
		data2 = (TextView) findViewById(R.id.data2);
		data3 = (TextView) findViewById(R.id.data3);
		data4 = (TextView) findViewById(R.id.data4);
		data5 = (TextView) findViewById(R.id.data5);
		data6 = (TextView) findViewById(R.id.data6);
		data7 = (TextView) findViewById(R.id.data7);
		data8 = (TextView) findViewById(R.id.data8);
		data9 = (TextView) findViewById(R.id.data9);
		data10 = (TextView) findViewById(R.id.data10);
		data11 = (TextView) findViewById(R.id.data11);
		data12 = (TextView) findViewById(R.id.data12);
		data13 = (TextView) findViewById(R.id.data13a);
		data14 = (TextView) findViewById(R.id.data14a);
		data15 = (TextView) findViewById(R.id.data15a);
		data16 = (TextView) findViewById(R.id.data16a);
		data17 = (TextView) findViewById(R.id.data17a);
		data18 = (TextView) findViewById(R.id.data18a);
		data19 = (TextView) findViewById(R.id.data19a);
		data20 = (TextView) findViewById(R.id.data20a);
		data21 = (TextView) findViewById(R.id.data21a);
		data22 = (TextView) findViewById(R.id.data22a);
		data23 = (TextView) findViewById(R.id.data23a);
		data24 = (TextView) findViewById(R.id.data24a);

		rpm1 = (TextView) findViewById(R.id.rpm1);
		rpm2 = (TextView) findViewById(R.id.rpm2);
		rpm3 = (TextView) findViewById(R.id.rpm3);
		rpm4 = (TextView) findViewById(R.id.rpm4);
		rpm5 = (TextView) findViewById(R.id.rpm5);
		rpm6 = (TextView) findViewById(R.id.rpm6);
		load1 = (TextView) findViewById(R.id.load25);
		load2 = (TextView) findViewById(R.id.load50);
		load3 = (TextView) findViewById(R.id.load75a);
		load4 = (TextView) findViewById(R.id.load100a);

		// The subtitle travels between pages as the "actionBarStatus" extra; the back button and
		// the lost-connection dialog pass it on to the next page.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("actionBarStatus");
			getActionBar().setSubtitle(value);
		}

		// Hook-up the button field
		minusBtn = (Button) findViewById(R.id.updateRpmLimit);
		plusBtn = (Button) findViewById(R.id.button4);
		minusBtn.setTypeface(seven_seg);
		plusBtn.setTypeface(seven_seg);
		mainTv.setTypeface(seven_seg);
		readBtn.setTypeface(seven_seg);
		writeBtn.setTypeface(seven_seg);
		statusTv.setTypeface(seven_seg);
		data1.setTypeface(seven_seg);
		data2.setTypeface(seven_seg);
		data3.setTypeface(seven_seg);
		data4.setTypeface(seven_seg);
		data5.setTypeface(seven_seg);
		data6.setTypeface(seven_seg);
		data7.setTypeface(seven_seg);
		data8.setTypeface(seven_seg);
		data9.setTypeface(seven_seg);
		data10.setTypeface(seven_seg);
		data11.setTypeface(seven_seg);
		data12.setTypeface(seven_seg);
		data13.setTypeface(seven_seg);
		data14.setTypeface(seven_seg);
		data15.setTypeface(seven_seg);
		data16.setTypeface(seven_seg);
		data17.setTypeface(seven_seg);
		data18.setTypeface(seven_seg);
		data19.setTypeface(seven_seg);
		data20.setTypeface(seven_seg);
		data21.setTypeface(seven_seg);
		data22.setTypeface(seven_seg);
		data23.setTypeface(seven_seg);
		data24.setTypeface(seven_seg);
		rpm1.setTypeface(seven_seg);
		rpm2.setTypeface(seven_seg);
		rpm3.setTypeface(seven_seg);
		rpm4.setTypeface(seven_seg);
		rpm5.setTypeface(seven_seg);
		rpm6.setTypeface(seven_seg);
		load1.setTypeface(seven_seg);
		load2.setTypeface(seven_seg);
		topLabel.setTypeface(seven_seg);
		load3.setTypeface(seven_seg);
		load4.setTypeface(seven_seg);

		sharedpref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = sharedpref.edit();

		goToSparkPageGuideBtn = (ImageButton) findViewById(R.id.openSparkPageGuideBtn);

		goToSparkPageGuideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupMenuGuide();
			}
		});

		ImageButton backToMenuPage = (ImageButton) findViewById(R.id.btmenu1);

		backToMenuPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns to MenuPage and hands over the current subtitle so that page can show
				// the same status.
				Intent mIntent = new Intent(context, MenuPage.class);
				mIntent.putExtra("actionBarStatus", getActionBar().getSubtitle()
						.toString());
				startActivity(mIntent);
			}
		});

		sv = (TextView) findViewById(R.id.statView1);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is made on each start; it is only registered in onResume and
		// unregistered in onPause.
		myReceiver = new MyReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BtApp.tuningPage2ActivityPaused();
		// Uses the same monitor the receiver holds while it handles a broadcast, so unregistering
		// cannot interleave with a reply being processed.
		synchronized (this) {
			if (isReceiverRegistered) {
				try {
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; that exception is ignored here and the flag is cleared
					// either way.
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
		BtApp.tuningPage2ActivityResumed();
		if (!isReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("TUNEPAGE2_ACTIVITY_ACTION");
			// Only broadcasts with the action "TUNEPAGE2_ACTIVITY_ACTION" reach this page's
			// receiver.
			registerReceiver(myReceiver, intentFilter);
			isReceiverRegistered = true;
		}
		// Setting startingState before the request makes the receiver treat the reply as the RPM
		// row, so every resume reloads the RPM labels and then the table.
		startingState = true;
		sendReadRpmRequest();

		// The guide opens on every resume unless the saved preference asks to skip it; the guide
		// button opens it on demand.
		skipSparkPageGuide = sharedpref.getBoolean("activeSkipSparkPageGuide",
				false);

		if (!skipSparkPageGuide) {
			popupMenuGuide();
		}
		// Clears any status text left over from before the pause.
		sv.setText("");
	}

	private void popupMenuGuide() {
		LayoutInflater li1 = LayoutInflater.from(this);
		View promptView = li1.inflate(R.layout.sparkpage_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		final CheckBox skipSPcb = (CheckBox) promptView
				.findViewById(R.id.cbSkipRpmAdjustGuide);
		// The checkbox starts from the saved preference, so opening the guide again shows the
		// choice already stored.
		final Boolean setSPcb = sharedpref.getBoolean(
				"activeSkipSparkPageGuide", false);

		skipSPcb.setChecked(setSPcb);

		// Set title of the Pop-up Alert
		TextView title = new TextView(this);
		title.setText("Spark Adjustment Page Guide");
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);

		// The dialog cannot be cancelled, so OK is the only way to close it. OK saves the checkbox
		// state, and commit writes it synchronously before returning.
		alertDialogBuilder
				.setCustomTitle(title)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Boolean skipSPresult = skipSPcb.isChecked();
								mEditor.putBoolean("activeSkipSparkPageGuide",
										skipSPresult);
								mEditor.commit();
							}
						});

		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();

	}

	private void sendReadRpmRequest() {
		// Marks this page as the requester; the receiver sets it back to DEFAULT when a sequence
		// finishes or fails.
		BtApp.currentRequesterPage = BtApp.TUNE2_PAGE;
		// No flag is set here; onResume sets startingState before calling, so the receiver knows
		// this reply carries the RPM row.
		mBtApp.sendReadTable(rpmRowAddr, (byte) 0x17);
	}

	private void sendReadTableRequest() {
		BtApp.currentRequesterPage = BtApp.TUNE2_PAGE;
		// readFlag makes the receiver fill the cells from the reply and then re-enable the
		// buttons.
		this.readFlag = true;
		mBtApp.sendReadTable(sparkTableAddr, (byte) 0x17);
	}

	/**
	 * Sends all 24 cells in row order, data1 first, which is the same order populateTable reads
	 * them in. Each cell must hold an integer in -128..127, optionally with a "+", or
	 * Byte.parseByte throws NumberFormatException. The Write button stays disabled until a table
	 * read has filled the cells.
	 */
	private void sendWriteTableRequest() {
		BtApp.currentRequesterPage = BtApp.TUNE2_PAGE;
		this.writeFlag = true;
		// assemble the data
		String tempData = (String) data1.getText();
		// Positive cells are shown with a leading "+", so it is removed before parsing; for
		// example "+3" becomes "3", which parses to 3.
		Byte mData1 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data2.getText();
		Byte mData2 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data3.getText();
		Byte mData3 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data4.getText();
		Byte mData4 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data5.getText();
		Byte mData5 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data6.getText();
		Byte mData6 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data7.getText();
		Byte mData7 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data8.getText();
		Byte mData8 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data9.getText();
		Byte mData9 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data10.getText();
		Byte mData10 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data11.getText();
		Byte mData11 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data12.getText();
		Byte mData12 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data13.getText();
		Byte mData13 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data14.getText();
		Byte mData14 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data15.getText();
		Byte mData15 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data16.getText();
		Byte mData16 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data17.getText();
		Byte mData17 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data18.getText();
		Byte mData18 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data19.getText();
		Byte mData19 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data20.getText();
		Byte mData20 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data21.getText();
		Byte mData21 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data22.getText();
		Byte mData22 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data23.getText();
		Byte mData23 = Byte.parseByte(tempData.replaceAll("\\+", ""));
		tempData = (String) data24.getText();
		Byte mData24 = Byte.parseByte(tempData.replaceAll("\\+", ""));

		// The order data1..data24 matches the reply bytes 4..27 that populateTable reads, so a
		// write followed by a read gives back the same layout.
		Byte[] writeData = new Byte[] { mData1, mData2, mData3, mData4,
				mData5, mData6, mData7, mData8, mData9, mData10, mData11,
				mData12, mData13, mData14, mData15, mData16, mData17, mData18,
				mData19, mData20, mData21, mData22, mData23, mData24 };

		// Sent to the same address, with the same 0x17 argument, as the table read.
		mBtApp.sendWriteTable(sparkTableAddr, (byte) 0x17, writeData);

	}

	/**
	 * Highlights are cleared before the tapped cell is marked, so only one cell is red. The value
	 * is then copied into mainTv for the plus and minus buttons.
	 */
	public void onTvClick(View v) {
		clearAllTextViewFocus(v);
		setFocusOnTextView(v);
		copyValueToBox(v);
	}

	private void copyValueToBox(View v) {
		if (v instanceof TextView) {
			TextView textView = (TextView) v;
			// Only the view id is kept; the plus and minus handlers find the cell again with
			// findViewById.
			currentCellId = v.getId();
			mainTv.setText(textView.getText());
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setFocusOnTextView(View v) {
		Drawable focusDrawable = getResources().getDrawable(
				R.drawable.cell_shape_red);

		// setBackground exists from API 16 on; older devices fall back to the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(focusDrawable);
		} else {
			v.setBackgroundDrawable(focusDrawable);
		}

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void clearAllTextViewFocus(View v) {
		TextView currentCell;
		Drawable normalDrawable = getResources().getDrawable(
				R.drawable.cell_shape_2);
		// Each loop starts at child 1, so child 0 of every row keeps its background; the six loops
		// cover TableRow02b to TableRow07b.
		for (int i = 1; i < mTableRow2.getChildCount(); i++) {
			View child2 = mTableRow2.getChildAt(i);
			if (child2 instanceof TextView) {
				currentCell = (TextView) child2;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
		for (int j = 1; j < mTableRow3.getChildCount(); j++) {
			View child3 = mTableRow3.getChildAt(j);
			if (child3 instanceof TextView) {
				currentCell = (TextView) child3;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
		for (int j = 1; j < mTableRow4.getChildCount(); j++) {
			View child4 = mTableRow4.getChildAt(j);
			if (child4 instanceof TextView) {
				currentCell = (TextView) child4;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
		for (int j = 1; j < mTableRow5.getChildCount(); j++) {
			View child5 = mTableRow5.getChildAt(j);
			if (child5 instanceof TextView) {
				currentCell = (TextView) child5;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
		for (int j = 1; j < mTableRow6.getChildCount(); j++) {
			View child6 = mTableRow6.getChildAt(j);
			if (child6 instanceof TextView) {
				currentCell = (TextView) child6;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
		for (int j = 1; j < mTableRow7.getChildCount(); j++) {
			View child7 = mTableRow7.getChildAt(j);
			if (child7 instanceof TextView) {
				currentCell = (TextView) child7;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currentCell.setBackground(normalDrawable);
				} else {
					currentCell.setBackgroundDrawable(normalDrawable);
				}
			}
		}
	}

	/**
	 * Moves the selected value up by one and stops at maxAdjVal. "+4" becomes "+5", "+5" stays
	 * "+5", and "-1" becomes "0" with no sign. A value above maxAdjVal is brought back to it.
	 */
	public void onAddOneClick(View v) {
		int currentVal;
		int setVal;
		String setValString;
		try {
			String myText = (String) mainTv.getText();
			currentVal = Integer.parseInt(myText.replaceAll("\\+", ""));
			if (currentVal >= maxAdjVal) {
				setVal = maxAdjVal;
			} else {
				setVal = currentVal + 1;
			}
			if (setVal > 0) {
				setValString = "+" + Integer.toString(setVal);
			} else {
				setValString = Integer.toString(setVal);
			}
			mainTv.setText(setValString);
			// If no cell can be found for currentCellId, setText throws NullPointerException. The
			// catch shows its message in sv, but mainTv has already changed by then.
			TextView currentCell = (TextView) findViewById(currentCellId);
			currentCell.setText(setValString);
		} catch (NullPointerException e) {
			sv.setText(e.getMessage());
		}
	}

	/**
	 * Mirror of onAddOneClick, stepping down to minAdjVal: "-4" becomes "-5", "-5" stays "-5",
	 * "-8" becomes "-5", and "+1" becomes "0" with no sign.
	 */
	public void onMinusOneClick(View v) {
		int currentVal;
		int setVal;
		String setValString;
		try {
			String myText = (String) mainTv.getText();
			currentVal = Integer.parseInt(myText.replaceAll("\\+", ""));
			if (currentVal <= minAdjVal) {
				setVal = minAdjVal;
			} else {
				setVal = currentVal - 1;
			}
			// Only positive values get a "+", the same format populateTable and onAddOneClick use,
			// so sendWriteTableRequest can parse every cell the same way.
			if (setVal > 0) {
				setValString = "+" + Integer.toString(setVal);
			} else {
				setValString = Integer.toString(setVal);
			}
			mainTv.setText(setValString);
			TextView currentCell = (TextView) findViewById(currentCellId);

			currentCell.setText(setValString);
		} catch (NullPointerException e) {
			sv.setText(e.getMessage());
		}

	}

	/**
	 * Handles the "STATUS" string array. Elements 0 and 1 are checked for a lost connection, and
	 * elements 2 and 3 carry a reply status and a hex payload.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent receivedIntent) {
			// Takes the same lock onPause holds while unregistering, so a reply and an unregister
			// never run at once.
			synchronized (SparkTablePage.this) {
				String[] statusStringRcvd = receivedIntent
						.getStringArrayExtra("STATUS");

				// This switch only reacts to a status of 0x02 whose text is "LOSTCONN". It does
				// not return, so the reply switch below still runs for the same broadcast.
				switch (Integer.parseInt(statusStringRcvd[0])) {
				case 0x02:
					if (statusStringRcvd[1].equalsIgnoreCase("LOSTCONN")) {
						AlertDialog.Builder alertDialogBuilder;
						AlertDialog alertDialog;
						alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder
								.setTitle("Bluetooth Connectivity Lost");
						alertDialogBuilder
								.setMessage(
										"The Bluetooth connectivity to the TuneBoss unit is lost. "
												+ "Please reconnect from the main page")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												// The dialog's only button opens BluetoothChat and
												// passes the current subtitle on.
												Intent mIntent = new Intent(
														context,
														com.calmevex.tuneboss.manager.BluetoothChat.class);
												mIntent.putExtra(
														"actionBarStatus",
														getActionBar()
																.getSubtitle()
																.toString());
												
												startActivity(mIntent);
											}
										});
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}

					break;
				}
				// The reply is only handled when element 2 parses to 0x02; any other value leaves
				// every flag and both buttons as they are.
				switch (Integer.parseInt(statusStringRcvd[2])) {
				case 0x02:
					// The hex string is decoded into Byte objects, and the code takes a first byte
					// of 0x51 as a good reply; any other first byte goes to the failure branch.
					Byte[] returnData = BtApp.hexStringToByteArray(statusStringRcvd[3]);
					if (returnData[0] == 0x51) {
						if (startingState) {
							startingState = false;
							populateRpmRow(returnData);
							// Starts the table read, which sets readFlag, so the next reply lands
							// in the readFlag branch and fills the cells.
							sendReadTableRequest();
						} else if (readFlag) {
							// A table read ends the sequence: the requester is reset and both
							// buttons come back on.
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							sv.setText("Read Success");
							populateTable(returnData);
							readFlag = false;
							readBtn.setEnabled(true);
							writeBtn.setEnabled(true);

						} else if (writeFlag) {
							// A good write reply does not end the sequence; writeFlag is swapped
							// for flashFunction and a flash write is sent, and its reply reports
							// "Write Success".
							writeFlag = false;
							flashFunction = true;
							mBtApp.sendFlashWrite();
						} else if (flashFunction) {
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							sv.setText("Write Success");
							flashFunction = false;
							readBtn.setEnabled(true);
							writeBtn.setEnabled(true);
						}
					} else {
						// Every failure path clears its own flag and re-enables the buttons,
						// except start-up: Write stays disabled until a read fills the cells.
						// This keeps the page from being left locked after a bad reply.
						if (startingState) {
							sv.setText("Starting state failed");
							startingState = false;
							BtApp.currentRequesterPage = BtApp.DEFAULT;
						} else if (readFlag) {
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							readFlag = false;
							readBtn.setEnabled(true);
							writeBtn.setEnabled(true);
							sv.setText("Read process failed");
						} else if (writeFlag) {
							writeFlag = false;
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							readBtn.setEnabled(true);
							writeBtn.setEnabled(true);
							sv.setText("Write process failed");
						} else if (flashFunction) {
							BtApp.currentRequesterPage = BtApp.DEFAULT;
							flashFunction = false;
							readBtn.setEnabled(true);
							writeBtn.setEnabled(true);
							sv.setText("Flash write process failed");
						}
					}
					break;
				}
			}
		}

		/**
		 * Needs at least 28 elements, since it reads indices 4..27; indices 0..3 are skipped,
		 * including the byte checked against 0x51. Each of the 24 values goes to data1..data24 in
		 * order.
		 */
		private void populateTable(Byte[] inData) {
			String[] inDataString = new String[inData.length];

			for (int x = 4; x < inData.length; x++) {
				// Byte values are signed, so 0x03 shows as "+3", 0x00 as "0" and 0xFE as "-2".
				if (inData[x] > 0) {
					inDataString[x] = "+" + Byte.toString(inData[x]);
				} else {
					inDataString[x] = Byte.toString(inData[x]);

				}
			}

			data1.setText(inDataString[4]);
			data2.setText(inDataString[5]);
			data3.setText(inDataString[6]);
			data4.setText(inDataString[7]);
			data5.setText(inDataString[8]);
			data6.setText(inDataString[9]);
			data7.setText(inDataString[10]);
			data8.setText(inDataString[11]);
			data9.setText(inDataString[12]);
			data10.setText(inDataString[13]);
			data11.setText(inDataString[14]);
			data12.setText(inDataString[15]);
			data13.setText(inDataString[16]);
			data14.setText(inDataString[17]);
			data15.setText(inDataString[18]);
			data16.setText(inDataString[19]);
			data17.setText(inDataString[20]);
			data18.setText(inDataString[21]);
			data19.setText(inDataString[22]);
			data20.setText(inDataString[23]);
			data21.setText(inDataString[24]);
			data22.setText(inDataString[25]);
			data23.setText(inDataString[26]);
			data24.setText(inDataString[27]);
		}

		/**
		 * The first and last byte of each 4-byte group are used, and the two middle bytes are not
		 * shown. Masking with 0xFF keeps each value unsigned: inData[4]=0x0A and inData[7]=0xC8
		 * give "1000\n20000", not a negative number.
		 */
		private void populateRpmRow(Byte[] inData) {
			// Each RPM cell shows two unsigned bytes of its 4-byte group,
			// one above the other, the lower one in hundreds.
			rpm1.setText(Integer.toString(0xFF & inData[4]) + "00\n"
					+ Integer.toString(0xFF & inData[7]) + "00");
			rpm2.setText(Integer.toString(0xFF & inData[8]) + "00\n"
					+ Integer.toString(0xFF & inData[11]) + "00");
			rpm3.setText(Integer.toString(0xFF & inData[12]) + "00\n"
					+ Integer.toString(0xFF & inData[15]) + "00");
			rpm4.setText(Integer.toString(0xFF & inData[16]) + "00\n"
					+ Integer.toString(0xFF & inData[19]) + "00");
			rpm5.setText(Integer.toString(0xFF & inData[20]) + "00\n"
					+ Integer.toString(0xFF & inData[23]) + "00");
			rpm6.setText(Integer.toString(0xFF & inData[24]) + "00\n"
					+ Integer.toString(0xFF & inData[27]) + "00");
		}
	}

}
