/*
 * Lets a user browse tuning maps held on a remote server and save one to external storage. On
 * create, LoadAllProducts fetches the make/model catalogue into the parallel lists mapMakeList and
 * mapModelList, and populateMainSpinner then fills two spinners; picking a make refills the model
 * spinner from the list entry at the same index. The get-map button copies the spinner choices
 * into static fields that LoadMaps sends as query parameters, and the matching maps become
 * ListView rows. Tapping a row stores its pid and opens showTagInfo, and confirming that dialog
 * runs getSpecificTable, whose createFile writes the downloaded data under the Tables folder.
 */
package com.calmevex.tuneboss.manager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen whose three AsyncTask subclasses share pDialog, jParser, products and productsList;
 * each task replaces pDialog in onPreExecute and dismisses it in onPostExecute.
 */
public class AllProductsActivity extends ListActivity {

	// Progress Dialog
	private ProgressDialog pDialog;

	/**
	 * One parser serves all three tasks; each makeHttpRequest result is read first for its
	 * "success" key.
	 */
	JSONParser jParser = new JSONParser();
	/**
	 * Row data for the ListView: one map per row, keyed by the TAG_ constants. LoadMaps and
	 * getSpecificTable each replace it with a new list in the background.
	 */
	ArrayList<HashMap<String, String>> productsList;
	/**
	 * Set by the row click listener before the Save Table button can start getSpecificTable, which
	 * sends it as the pid parameter.
	 */
	private static String pidToGet;
	/**
	 * Set from the spinners by the get-map button just before LoadMaps starts, and read in its
	 * doInBackground.
	 */
	private static String makeToGet;
	private static String modelToGet;

	/**
	 * Parallel lists: mapModelList.get(i) holds the models of mapMakeList.get(i). The make spinner
	 * position is used directly as an index into mapModelList, so both lists must stay aligned.
	 * They are only ever appended to.
	 */
	ArrayList<String> mapMakeList;
	ArrayList<String[]> mapModelList;

	/**
	 * Application object; its lookUpMaker and lookUpModel turn the numeric make and model ids in a
	 * tag into display names.
	 */
	BtApp mBtApp;
	int makeModelTracker = 0;

	// url to get all products list
	private static String url_all_products = "http://maps-server.example/api/get_all_products.php";
	/**
	 * Returns the data, filename and tag for one pid; called by getSpecificTable.
	 */
	private static String url_specific_map = "http://maps-server.example/api/get_table_for_pid.php";
	/**
	 * Returns each make with its array of models; called by LoadAllProducts.
	 */
	private static String url_get_list_make_model = "http://maps-server.example/api/get_list_of_make_model.php";
	/**
	 * Returns the maps for one make and model; called by LoadMaps.
	 */
	private static String url_get_maps_for_make_model = "http://maps-server.example/api/get_make_model_products.php";
	

	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	/**
	 * Key of the JSON array in every response handled here.
	 */
	private static final String TAG_PRODUCTS = "products";

	/**
	 * Each catalogue entry holds a string under "make" and an array of model strings under
	 * "model".
	 */
	private static final String TAG_MAKE = "make";
	private static final String TAG_MODEL = "model";
	private static final String TAG_PID = "pid";
	private static final String TAG_DATA = "data";
	private static final String TAG_TAG = "tag";
	private static final String TAG_NAME = "filename";

	/**
	 * Keys for the row fields of each productsList map. SimpleAdapter pairs them with view ids by
	 * position, so only their use as keys matters.
	 */
	private static final String TAG_MAKEID = "makeID";
	private static final String TAG_MODELID = "modelID";
	private static final String TAG_BLOCK = "block";
	private static final String TAG_CAM = "cam";
	private static final String TAG_EXHAUST = "exhaust";
	private static final String TAG_AIRFILTER = "filter";
	private static final String TAG_CYLHEAD = "cylhead";
	private static final String TAG_INJ = "injector";
	private static final String TAG_THROTTLE = "throttlebody";
	private static final String TAG_JACKROD = "jackrod";
	private static final String TAG_MISC = "misc";

	// products JSONArray
	JSONArray products = null;
	JSONArray products2 = null;
	ListView lv;
	/**
	 * Used as the Toast context, including in the no-network branch of onCreate.
	 */
	final Context context = this;

	TextView statusTv;
	Spinner makeSpinner;
	Spinner modelSpinner;

	/**
	 * Set in onCreate and read again in createFile to build the save path.
	 */
	private File sdCard;
	private File saveTable;
	private FileInputStream fileInputStream;

	Button getMapButton;
	private FileChooserDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the screen on while this activity is shown
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.all_products);
		mBtApp = ((BtApp) getApplicationContext());
		
		// Only checks that an active network is reported. Without one, the activity shows a toast
		// and finishes before any view or list is set up, so no task is started.
		if (!isNetworkAvailable(this)) {
			Toast.makeText(context, "Please ensure internet connectivity is available", Toast.LENGTH_LONG).show();
			finish();
		} else {

			setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);
			Typeface seven_seg = Typeface.createFromAsset(getAssets(),
					"suigenerisrg.ttf");
			statusTv = (TextView) findViewById(R.id.digLabel1);

			// Spinner element
			makeSpinner = (Spinner) findViewById(R.id.spinner1);
			// Refill the model spinner with the models of the selected make
			makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				// The selected position indexes mapModelList. For example, with makes [A, B] and
				// models [[x], [y, z]], choosing B (position 1) loads y and z into the model
				// spinner.
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					int sp1 = makeSpinner.getSelectedItemPosition();
					List<String> lables2 = new ArrayList<String>();

					for (int j = 0; j < mapModelList.get(sp1).length; j++)
						lables2.add(mapModelList.get(sp1)[j]);

					ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(
							AllProductsActivity.this,
							android.R.layout.simple_spinner_item, lables2);
					spinnerAdapter2
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAdapter2.notifyDataSetChanged();
					modelSpinner.setAdapter(spinnerAdapter2);
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});

			// This is assigned after the listener above is registered. That is in order because
			// the listener only fires once populateMainSpinner has given the make spinner an
			// adapter.
			modelSpinner = (Spinner) findViewById(R.id.spinner2);

			// Hashmap for ListView
			productsList = new ArrayList<HashMap<String, String>>();
			mapMakeList = new ArrayList<String>();
			mapModelList = new ArrayList<String[]>();
			// Started only after the two lists are created, because doInBackground appends to
			// them.
			new LoadAllProducts().execute();

			// Get listview
			lv = getListView();

			// on selecting a single map, show its tag info dialog
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// pid and tag are read back from the row's TextViews, which SimpleAdapter filled
				// from the TAG_PID and TAG_TAG keys.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem
					String pid = ((TextView) view.findViewById(R.id.pid))
							.getText().toString();
					String tag = ((TextView) view.findViewById(R.id.name))
							.getText().toString();

					statusTv.setText("Downloading Table...");
					// Stored before the dialog opens so that Save Table downloads this row's
					// table.
					pidToGet = pid.toString();
					showTagInfo(tag);

				}

			});

			getMapButton = (Button) findViewById(R.id.getMapBtn);

			getMapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// If the catalogue was empty the spinners have no adapter, getSelectedItem
					// returns null, and the string concatenation turns it into the text "null".
					makeToGet = (String) makeSpinner.getSelectedItem();
					modelToGet = (String) modelSpinner.getSelectedItem();
					statusTv.setText("Available Maps for " + makeToGet + " "
							+ modelToGet);
					new LoadMaps().execute();

				}

			});

			sdCard = Environment.getExternalStorageDirectory();

			// The same folder path is rebuilt in createFile. mkdirs also creates missing parent
			// folders, and its result is ignored.
			File directory = new File(sdCard.getAbsolutePath()
					+ "/TuneBossData/Tables");

			if (!directory.exists()) {
				directory.mkdirs();
			}

			TextView lbl1 = (TextView) findViewById(R.id.textView1);

			getMapButton.setTypeface(seven_seg);
			lbl1.setTypeface(seven_seg);
		}
	}

	private void clearListView() {

	}

	/**
	 * A result code of 100 restarts this screen by finishing it and launching the same intent
	 * again, which reloads the catalogue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Resolves a host name; result becomes true whenever the lookup returns without throwing. Any
	 * exception, such as a failed lookup or a network call on the main thread, leaves it false.
	 */
	public boolean isInternetAvailable() {

		boolean result = false;
		try {
			if (!InetAddress.getByName("google.com").equals("")) {
				result = true;
			}
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * A null active NetworkInfo means no connection is up. It does not show that the server can be
	 * reached.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Builds the make spinner from mapMakeList and the model spinner from the models of the first
	 * make; it runs after LoadAllProducts finishes.
	 */
	private void populateMainSpinner() {

		// Spinner Drop down elements
		List<String> lables = new ArrayList<String>();
		// With an empty catalogue, for example after a failed request, the spinners get no adapter
		// and only a toast is shown.
		if (mapMakeList.size() >= 1) {
			for (int i = 0; i < mapMakeList.size(); i++)
				lables.add(mapMakeList.get(i));

			// Creating adapter for spinner
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, lables);

			// Drop down layout style - list view with radio button
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner
			makeSpinner.setAdapter(spinnerAdapter);

			// Models of index 0 match the make spinner's initial selection. The make listener
			// rebuilds this adapter whenever a make is selected.
			List<String> lables2 = new ArrayList<String>();
			// models of the first make
			for (int j = 0; j < mapModelList.get(0).length; j++)
				lables2.add(mapModelList.get(0)[j]);

			ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, lables2);
			spinnerAdapter2
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			modelSpinner.setAdapter(spinnerAdapter2);
		} else
			Toast.makeText(context, "No Maps Available from Database",
					Toast.LENGTH_LONG).show();

	}

	/**
	 * Shows the fields of a map's tag in a dialog and offers to save that map's table.
	 */
	private void showTagInfo(String tag) {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.taginfo_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// use the tag info layout as the content of the alert dialog
		alertDialogBuilder.setView(promptView);

		final TextView tv1 = (TextView) promptView.findViewById(R.id.tv1a);
		final TextView tv2 = (TextView) promptView.findViewById(R.id.tv2a);
		final TextView tv3 = (TextView) promptView.findViewById(R.id.tv3a);
		final TextView tv4 = (TextView) promptView.findViewById(R.id.tv4a);
		final TextView tv5 = (TextView) promptView.findViewById(R.id.tv5a);
		final TextView tv7 = (TextView) promptView.findViewById(R.id.tv7a);
		final TextView tv8 = (TextView) promptView.findViewById(R.id.tv8a);
		final TextView tv9 = (TextView) promptView.findViewById(R.id.tv9a);
		final TextView tv6 = (TextView) promptView.findViewById(R.id.tv6a);
		final TextView tv10 = (TextView) promptView.findViewById(R.id.tv10a);
		final TextView tv11 = (TextView) promptView.findViewById(R.id.tv11a);

		// A tag is fields joined by "___": field 0 is the make id, field 1 the model id, and
		// fields 2 to 10 are part descriptions.
		String[] tagArray = tag.split("___");

		// Any field count other than 11 shows an error in the status line and opens no dialog.
		if (tagArray.length != 11) {
			statusTv.setText("Incorrect Tag Format");
		} else {

			// Integer.valueOf throws NumberFormatException if field 0 or 1 is not numeric; nothing
			// here catches it.
			tv10.setText(mBtApp.lookUpMaker(Integer.valueOf(tagArray[0])));
			tv11.setText(mBtApp.lookUpModel(Integer.valueOf(tagArray[0]),Integer.valueOf(tagArray[1])));
			tv1.setText(tagArray[2]);
			tv2.setText(tagArray[3]);
			tv3.setText(tagArray[4]);
			tv4.setText(tagArray[5]);
			tv5.setText(tagArray[6]);
			tv7.setText(tagArray[7]);
			tv8.setText(tagArray[8]);
			tv9.setText(tagArray[9]);
			// Fields 7 to 9 go to tv7 to tv9, and the last field goes to tv6.
			tv6.setText(tagArray[10]);

			TextView title = new TextView(this);
			title.setText("Map Bike Configuration");
			title.setBackgroundColor(Color.DKGRAY);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);

			// The dialog cannot be cancelled, so the user must press a button. Save Table starts
			// the download for pidToGet, and Cancel clears the status line.
			alertDialogBuilder
					.setCustomTitle(title)
					.setCancelable(false)
					.setPositiveButton("Save Table",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									new getSpecificTable().execute();
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									statusTv.setText("");
								}
							});

			// create an alert dialog
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();

		}

	}

	/**
	 * Background Async Task to load the list of makes and models by making HTTP Request
	 * */
	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared pDialog; onPostExecute dismisses whichever dialog this field
			// holds at that point.
			pDialog = new ProgressDialog(AllProductsActivity.this);
			pDialog.setMessage("Loading all models. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all makes and their models from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(
					url_get_list_make_model, "GET", params);
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Only a success value of 1 fills the lists. Otherwise they stay as they were, and
				// populateMainSpinner shows the no-maps toast if they are empty.
				if (success == 1) {
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String make = c.getString(TAG_MAKE);
						JSONArray model = c.getJSONArray(TAG_MODEL);

						ArrayList<String> modelStringArrayList = new ArrayList<String>();
						for (int j = 0; j < model.length(); j++) {
							String modelName = (String) model
									.get(j);
							modelStringArrayList.add(modelName);
						}
						// toArray given an array of exactly the right size fills and returns that
						// same array, so modelStringArray1 and modelStringArray are the same
						// object.
						String[] modelStringArray = new String[modelStringArrayList
								.size()];
						String[] modelStringArray1 = modelStringArrayList
								.toArray(modelStringArray);

						// Make and models are appended together so their indices stay aligned.
						mapMakeList.add(make);
						mapModelList.add(modelStringArray1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// updating UI from Background Thread
			AllProductsActivity.this.runOnUiThread(new Runnable() {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
				// at once.
				public void run() {

					populateMainSpinner();
				}
			});

		}

	}

	class LoadMaps extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AllProductsActivity.this);
			pDialog.setMessage("Loading available maps. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting the maps for the selected make and model from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Each value is sent wrapped in single quotes; for example, make Foo is sent as 'Foo'.
			params.add(new BasicNameValuePair("make", "'" + makeToGet + "'"));
			params.add(new BasicNameValuePair("model", "'" + modelToGet + "'"));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(
					url_get_maps_for_make_model, "GET", params);

			// A new list each time, so rows from an earlier search do not carry over.
			productsList = new ArrayList<HashMap<String, String>>();

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_PID);
						String tag = c.getString(TAG_TAG);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();
						// Any Throwable while reading the tag produces a row of "NA" placeholders.
						// For example, "3___7___a" splits into three parts, so reading tagArray[3]
						// throws and the row shows NA but keeps its pid and tag.
						try {
							String[] tagArray = tag.split("___");
							String s = "Engine Block " + tagArray[0]
									+ ", Camshaft " + tagArray[1]
									+ ", Exhaust " + tagArray[2]
									+ ", Air Filter " + tagArray[3]
									+ ", Cylinder Head " + tagArray[4]
									+ ", Misc: " + tagArray[5];
							// adding each child node to HashMap key => value
							map.put(TAG_PID, id);
							map.put(TAG_TAG, tag);

							// Fields 0 and 1 are the make and model ids, turned into names by the
							// application object; fields 2 to 10 are copied as text.
							map.put(TAG_MAKEID, mBtApp.lookUpMaker(Integer.valueOf(tagArray[0])));
							map.put(TAG_MODELID, mBtApp.lookUpModel(Integer.valueOf(tagArray[0]),Integer.valueOf(tagArray[1])));
							map.put(TAG_BLOCK, tagArray[2]);
							map.put(TAG_CAM, tagArray[3]);
							map.put(TAG_EXHAUST, tagArray[4]);
							map.put(TAG_AIRFILTER, tagArray[5]);
							map.put(TAG_CYLHEAD, tagArray[6]);
							map.put(TAG_INJ, tagArray[7]);
							map.put(TAG_THROTTLE, tagArray[8]);
							map.put(TAG_JACKROD, tagArray[9]);
							map.put(TAG_MISC, tagArray[10]);

							// adding HashList to ArrayList
							productsList.add(map);
						} catch (Throwable t) {
							t.printStackTrace();
							// malformed tag: show placeholders
							map.put(TAG_PID, id);
							map.put(TAG_TAG, tag);

							map.put(TAG_MAKEID, "NA");
							map.put(TAG_MODELID, "NA");

							map.put(TAG_BLOCK, "NA");
							map.put(TAG_CAM, "NA");
							map.put(TAG_EXHAUST, "NA");
							map.put(TAG_AIRFILTER, "NA");
							map.put(TAG_CYLHEAD, "NA");
							map.put(TAG_INJ, "NA");
							map.put(TAG_THROTTLE, "NA");
							map.put(TAG_JACKROD, "NA");
							map.put(TAG_MISC, "NA");

							// adding HashList to ArrayList
							productsList.add(map);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// updating UI from Background Thread
			AllProductsActivity.this.runOnUiThread(new Runnable() {
				// SimpleAdapter pairs the 13 keys with the 13 view ids by position, so both arrays
				// must keep the same order.
				public void run() {
					/**
					 * Updating parsed JSON data into ListView
					 * */
					ListAdapter adapter = new SimpleAdapter(
							AllProductsActivity.this, productsList,
							R.layout.list_item, new String[] { TAG_PID, TAG_TAG,
									TAG_MAKEID, TAG_MODELID, TAG_BLOCK,
									TAG_CAM, TAG_EXHAUST, TAG_AIRFILTER,
									TAG_CYLHEAD, TAG_INJ, TAG_THROTTLE, TAG_JACKROD,
									TAG_MISC },
							new int[] { R.id.pid, R.id.name, R.id.nameMakeId,
									R.id.nameModelId, R.id.nameFirmware,
									R.id.nameCam, R.id.nameExhaust,
									R.id.nameAirFilter, R.id.nameCylHead, R.id.nameInjector, R.id.nameThrottleBody,
								R.id.nameJackRod, R.id.nameMisc });
					// updating listview
					setListAdapter(adapter);

				}
			});

		}

	}

	/**
	 * Downloads one map table for pidToGet and saves it to a file.
	 */
	class getSpecificTable extends AsyncTask<String, String, String> {

		/**
		 * Written in doInBackground and read in onPostExecute. They stay null if the request fails
		 * or returns no entry.
		 */
		String id, filename, data, tag;
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AllProductsActivity.this);
			pDialog.setMessage("Loading specific map. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting the table of the selected pid from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pid", "'" + pidToGet + "'"));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_specific_map, "GET",
					params);

			productsList = new ArrayList<HashMap<String, String>>();

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// If several entries come back, each one overwrites the fields, so the last entry
				// is saved.
				if (success == 1) {
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						id = c.getString(TAG_PID);
						data = c.getString(TAG_DATA);
						filename = c.getString(TAG_NAME);
						tag = c.getString(TAG_TAG);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// updating UI from Background Thread
			AllProductsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					createFile(id, filename, data, tag);
					// Clears the list after the save attempt.
					lv.setAdapter(null);
				}
			});

		}

		/**
		 * Writes data_ to a .tbu file in the Tables folder. It returns early if nothing was
		 * downloaded or if the path resolves outside that folder.
		 */
		protected void createFile(String id_, String filename_, String data_,
				String tag_) {

			// nothing was downloaded
			if (filename_ == null || data_ == null) {
				return;
			}

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// fname[0] is the text before the first dot; for example, "race.v2.csv" gives "race".
			String[] fname = filename_.split("\\.");

			// Full file path
			saveTable = new File(sdCard.getAbsolutePath()
					+ "/TuneBossData/Tables/" + fname[0] + "_pid" + id_
					+ "___" + tag_ + ".tbu");

			FileOutputStream out;
			try {
				// Separators or ".." in the filename or tag could resolve to a path outside the
				// Tables folder. Comparing canonical paths catches that, and the method then
				// returns without writing or updating the status.
				String tablesPath = new File(sdCard.getAbsolutePath()
						+ "/TuneBossData/Tables").getCanonicalPath()
						+ File.separator;
				if (!saveTable.getCanonicalPath().startsWith(tablesPath)) {
					return;
				}
				out = new FileOutputStream(saveTable);
				// getBytes uses the platform default charset.
				byte[] btData = data_.getBytes();
				// The finally block closes the stream even if the write throws; that IOException
				// is then reported by the catch below.
				try {
					out.write(btData);
				} finally {
					out.close();
				}
				statusTv.setText("Map successfully saved in phone. Map is NOT loaded into TuneBoss. To load maps into TuneBoss, go to Configure Maps -> Load Map to TuneBoss ");
					
			} catch (FileNotFoundException e) {
				// Thrown when the file cannot be opened for writing, for example if the Tables
				// folder is missing.
				e.printStackTrace();
				statusTv.setText("Map could not be saved in phone");
			} catch (IOException e) {
				e.printStackTrace();
				statusTv.setText("Map could not be saved in phone");
			}
		}

	}

}
