/*
 * Lets the user choose a make and model from lists fetched from a patch server, lists the patches
 * for that pair, shows one patch's tag details and saves its data as a .tbq file under
 * TuneBossData/Patches on external storage. onCreate checks for a network and starts
 * LoadAllProducts, which fills the parallel make and model lists that populateMainSpinner shows.
 * The button copies the spinner choices into static fields and runs LoadMaps to fill the list. A
 * row click stores the pid and opens showTagInfo, whose Save button runs getSpecificTable; that
 * task downloads the table and calls createFile. All three tasks share jParser, pDialog and the
 * products array.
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

public class GetPatchPage extends ListActivity {

    // Progress Dialog
    private ProgressDialog pDialog;
    /**
     * A single parser instance is used by all three background tasks.
     */
    JSONParser jParser = new JSONParser();

    /**
     * Each row maps the TAG_PID, TAG_TAG, TAG_MAKEID, TAG_MODELID, TAG_FIRMWARE and TAG_MISC keys
     * to display strings for the SimpleAdapter. LoadMaps and getSpecificTable replace it with a
     * new list on each run.
     */
    ArrayList<HashMap<String, String>> productsList;
    /**
     * This list runs parallel to mapModelList: index i of mapModelList holds the model names for
     * the make at index i here.
     */
    ArrayList<String> mapMakeList;
    ArrayList<String[]> mapModelList;

    // url to get all products list
    private static String url_all_products = "http://patchserver.example/api/get_all_patches2.php";
    private static String url_get_list_make_model = "http://patchserver.example/api/get_patch_list_of_make_model2.php";
    private static String url_get_maps_for_make_model = "http://patchserver.example/api/get_make_model_patches2.php";
    private static String url_specific_map = "http://patchserver.example/api/get_patch_table_for_pid2.php";

    // Patch JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_PRODUCTS = "products";
    private static final String TAG_PID = "pid";
    private static final String TAG_DATA = "data";
    private static final String TAG_NAME = "filename";
    private static final String TAG_MAKEID = "makeID";
    private static final String TAG_MODELID = "modelID";
    private static final String TAG_TAG = "tag";
    private static final String TAG_MAKE = "make";
    private static final String TAG_MODEL = "model";
    private static final String TAG_FIRMWARE = "firmware";
    private static final String TAG_MISC = "misc";
    private static final String TAG_BLOCK = "block";
    private static final String TAG_CYLHEAD = "cylhead";
    private static final String TAG_CAM = "cam";
    private static final String TAG_EXHAUST = "exhaust";
    private static final String TAG_INJ = "injector";
    private static final String TAG_JACKROD = "jackrod";
    private static final String TAG_AIRFILTER = "filter";
    private static final String TAG_THROTTLE = "throttlebody";


    // products JSONArray
    JSONArray products = null;
    JSONArray products2 = null;

    /**
     * These static fields carry the user's choices from the UI handlers to the background tasks,
     * which read them in doInBackground.
     */
    private static String makeToGet;
    private static String modelToGet;
    private static String pidToGet;
    ListView lv;
    Button getMapButton;
    BtApp mBtApp;

    final Context context = this;
    private File sdCard;
    private FileInputStream fileInputStream;
    Spinner makeSpinner, modelSpinner;
    private FileChooserDialog dialog;
    TextView statusTv;

    int makeModelTracker = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getpatch_page);

        mBtApp = ((BtApp) this.getApplicationContext());

        // With no active network the activity shows a toast and closes, and none of the views or
        // listeners below are set up.
        if (!isNetworkAvailable(this)){
            Toast.makeText(context,
                    "Please ensure internet connectivity is available", Toast.LENGTH_LONG)
                    .show();
            this.finish();
        }else{

            setTitle("TUNEBOSS MANAGER " + BtApp.appVersion);

            Typeface seven_seg = Typeface.createFromAsset(getAssets(), "suigenerisrg.ttf");

            statusTv = (TextView) findViewById(R.id.digLabel1a);
            makeSpinner = (Spinner) findViewById(R.id.spinner1a);
            makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                @Override
                public void onItemSelected(AdapterView<?> arg0,
                                           View arg1, int arg2, long arg3) {

                    // The make position indexes mapModelList directly, so the two lists must stay
                    // aligned. For example, choosing the third make shows mapModelList.get(2).
                    // Before loading finishes, the make spinner has no adapter and no selection.
                    int sp1Position = makeSpinner.getSelectedItemPosition();

                    List<String> lables2 = new ArrayList<String>();
                    for(int j = 0; j < mapModelList.get(sp1Position).length; j++){
                        lables2.add(mapModelList.get(sp1Position)[j]);
                    }

                    ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(GetPatchPage.this, android.R.layout.simple_spinner_item, lables2);
                    spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerAdapter2.notifyDataSetChanged();
                    modelSpinner.setAdapter(spinnerAdapter2);

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }

            });
            modelSpinner = (Spinner) findViewById(R.id.spinner2a);
            productsList = new ArrayList<HashMap<String, String>>();
            mapMakeList = new ArrayList<String>();
            mapModelList = new ArrayList<String[]>();
            // The request runs off the UI thread; the spinners are filled later, in onPostExecute.
            new LoadAllProducts().execute();
            // Get listview
            lv = getListView();

            // on selecting single patch, show its tag info
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The pid and tag come back from the row's own text views, which the
                    // SimpleAdapter bound from the TAG_PID and TAG_TAG keys.
                    String pid = ((TextView) view.findViewById(R.id.pidp)).getText()
                            .toString();
                    String tag = ((TextView) view.findViewById(R.id.namep)).getText()
                            .toString();

                    statusTv.setText("Downloading Table...");
                    // Stored statically so that getSpecificTable can send it once the user
                    // confirms saving.
                    pidToGet = pid.toString();

                    showTagInfo(tag);

                }
            });

            getMapButton = (Button)findViewById(R.id.getPatchBtn);
            getMapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // getSelectedItem returns the string from the adapter, or null if the spinner
                    // has no items yet.
                    makeToGet = (String)makeSpinner.getSelectedItem();
                    modelToGet = (String)modelSpinner.getSelectedItem();
                    statusTv.setText("Available Patches for " + makeToGet + " " + modelToGet);
                    new LoadMaps().execute();
                }
            });

            // createFile later builds the patch path from this same root.
            sdCard = Environment.getExternalStorageDirectory();

            // Check if the tuneboss data folder exists, if not create it
            File folder = new File(sdCard.getAbsolutePath()
                    + "/TuneBossData/Patches");
            // mkdirs creates Patches together with any missing TuneBossData parent.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            TextView lbl1;
            // Find and set the components
            lbl1 = (TextView) findViewById(R.id.titleTxt);

            getMapButton.setTypeface(seven_seg);
            lbl1.setTypeface(seven_seg);

        }
    }
    private void clearListView() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child result code of 100 restarts this screen by finishing it and relaunching its own
        // intent.
        if(resultCode==100){
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

    }

    public boolean isInternetAvailable() {
        // Resolving a host name blocks on DNS; any exception, including an unknown host, leaves
        // the result false.
        boolean status=false;
        try{
            InetAddress address = InetAddress.getByName("google.com");
            if(!address.equals(""))
                status= true;
        }catch(Exception e) {
            status= false;
        }
        return status;

    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This reports only whether an active network exists. It does not test reachability of the
        // server.
        if (connectivity.getActiveNetworkInfo() != null)
            return true;
        else
            return false;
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
            // Each task overwrites the shared pDialog field. The dialog cannot be cancelled and
            // stays up until onPostExecute dismisses it.
            pDialog = new ProgressDialog(GetPatchPage.this);
            pDialog.setMessage("Loading all models. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_get_list_make_model, "GET", params);

            // The response is expected to hold an integer success flag and a products array of
            // objects, each with a make string and a model array of strings.
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);

                // Any flag other than 1 leaves both lists empty, so populateMainSpinner shows the
                // "No Patch Available" toast.
                if (success == 1) {
                    // products found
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
                            // Each model entry must be a JSON string; any other type fails this
                            // cast.
                            String modelName = (String) model.get(j);
                            modelStringArrayList.add(modelName);
                        }

                        String[] modelStringArray = new String[modelStringArrayList.size()];
                        modelStringArray = modelStringArrayList.toArray(modelStringArray);

                        // The make and its models are added in the same step, which keeps the two
                        // lists index-aligned.
                        mapMakeList.add(make);
                        mapModelList.add(modelStringArray);

                    }
                }
            } catch (JSONException e) {
                // A parse error ends the loop, but the entries already added stay in the lists.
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
            runOnUiThread(new Runnable() {
                // populateMainSpinner needs the lists finished, so it runs only after
                // doInBackground returns.
                public void run() {
                    /**
                     * Filling the make and model spinners
                     * */
                    populateMainSpinner();
                }
            });

        }

    }

    /**
     * Background Async Task to load the patches for the selected make and model by making HTTP Request
     * */
    class LoadMaps extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GetPatchPage.this);
            pDialog.setMessage("Loading available patch. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Make and model are sent wrapped in single quotes, for example make='X'.
            params.add(new BasicNameValuePair("make", "\'" + makeToGet + "\'"));
            params.add(new BasicNameValuePair("model", "\'" + modelToGet + "\'"));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_get_maps_for_make_model, "GET", params);

            // A fresh list means rows from a previous make and model are not carried over.
            productsList = new ArrayList<HashMap<String, String>>();

            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // products found
                    // Getting Array of Products
                    products = json.getJSONArray(TAG_PRODUCTS);

                    // looping through All Products
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);

                        // Storing each json item in variable
                        String id = c.getString(TAG_PID);
                        // The tag has parts separated by three underscores; the firmware part has
                        // three fields separated by single underscores.
                        String tag = c.getString(TAG_TAG);

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        String make;
                        String model;
                        String fw_display;
                        String misc;
                        try{
                            // For example, a tag of "3___5___1_12_15___K" splits into "3", "5",
                            // "1_12_15" and "K".
                            String[] splitter = tag.split("___");
                            String[] splitterFW = splitter[2].split("_");
                            // Firmware bounds are stored times ten: "1_12_15" gives a minimum of
                            // 1.2 and a maximum of 1.5, shown as "Between 1.2 and 1.5".
                            double fw_min = Double.parseDouble(splitterFW[1])/10;
                            double fw_max = Double.parseDouble(splitterFW[2])/10;
                            // A leading firmware flag of 0 replaces the range with a fixed text.
                            if(Integer.parseInt(splitterFW[0]) == 0){
                                fw_display = "Not firmware dependent";
                            }else{
                                fw_display = "Between " + Double.toString(fw_min) + " and " + Double.toString(fw_max);
                            }
                            misc = "Engine Block " + splitter[0] + ", Camshaft " +
                                    splitter[1] + ", Exhaust " + splitter[2] + ", Air Filter " + splitter[3];

                            // adding each child node to HashMap key => value
                            map.put(TAG_PID, id);
                            map.put(TAG_TAG, tag);
                            // Parts 0 and 1 are parsed as integer codes and turned into names by
                            // BtApp; the model lookup needs both the make and the model code.
                            map.put(TAG_MAKEID, mBtApp.lookUpMaker(Integer.valueOf(splitter[0])));
                            map.put(TAG_MODELID, mBtApp.lookUpModel(Integer.valueOf(splitter[0]), Integer.valueOf(splitter[1])));
                            map.put(TAG_FIRMWARE, fw_display);
                            // The misc column shows only the fourth tag part.
                            map.put(TAG_MISC, splitter [3]);

                            // adding HashList to ArrayList

                            productsList.add(map);

                            }catch(Throwable e){
                            // Any failure while splitting, parsing or looking up still adds the
                            // row, with "NA" in every derived column, so the patch stays
                            // selectable.
                            e.printStackTrace();
                            make = "NA";
                            model = "NA";
                            fw_display = "NA";
                            misc = "NA";
                            // adding each child node to HashMap key => value
                            map.put(TAG_PID, id);
                            map.put(TAG_TAG, tag);
                            map.put(TAG_MAKEID, make);
                            map.put(TAG_MODELID, model);
                            map.put(TAG_FIRMWARE, fw_display);
                            map.put(TAG_MISC, misc);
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
            runOnUiThread(new Runnable() {
                // The key and id arrays pair up by position, so TAG_PID fills R.id.pidp, which the
                // row click handler reads back.
                public void run() {
                    /**
                     * Updating parsed JSON data into ListView
                     * */
                    ListAdapter adapter = new SimpleAdapter(
                            GetPatchPage.this, productsList,
                            R.layout.list_item_patch, new String[] { TAG_PID,
                            TAG_TAG, TAG_MAKEID, TAG_MODELID, TAG_FIRMWARE, TAG_MISC},
                            new int[] { R.id.pidp, R.id.namep, R.id.nameMakeIdp, R.id.nameModelIdp, R.id.nameFirmwarep, R.id.nameMiscp});
                    // updating listview
                    setListAdapter(adapter);
                }
            });

        }
    }

    /**
     * The make spinner is filled from mapMakeList. The model spinner starts with the first make's
     * models, because the listener has not yet fired for a selection.
     */
    private void populateMainSpinner() {
        List<String> lables = new ArrayList<String>();
        // An empty list means the load failed or the server had no makes; a toast replaces the
        // spinners.
        if(mapMakeList.size() >= 1){
            for (int i = 0; i < mapMakeList.size(); i++) {
                lables.add(mapMakeList.get(i));
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            makeSpinner.setAdapter(spinnerAdapter);

            List<String> lables2 = new ArrayList<String>();
            for(int j = 0; j < mapModelList.get(0).length; j++){
                lables2.add(mapModelList.get(0)[j]);
            }

            ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables2);
            spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modelSpinner.setAdapter(spinnerAdapter2);
        }else{
            Toast.makeText(context,
                    "No Patch Available from Database", Toast.LENGTH_LONG)
                    .show();

        }
    }

    /**
     * Shows a dialog with the make and model names and the firmware and misc parts of a patch tag,
     * and lets the user confirm saving it.
     */
    private void showTagInfo(String tag) {

        LayoutInflater li = LayoutInflater.from(this);

        View promptView = li.inflate(R.layout.taginfo_dialog_patch, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


        alertDialogBuilder.setView(promptView);

        TextView tv1 = (TextView)promptView.findViewById(R.id.tv1a);
        TextView tv2 = (TextView)promptView.findViewById(R.id.tv2a);
        TextView tv10 = (TextView)promptView.findViewById(R.id.tv10a);
        TextView tv11 = (TextView)promptView.findViewById(R.id.tv11a);

         String[] tagArray = tag.split("___");
         // Only tags with exactly four parts open the dialog; otherwise the status line reports
         // the format and nothing else happens.
         if(tagArray.length != 4){
          statusTv.setText("Incorrect Tag Format"); 
         }else{
			// The first two parts are integer codes that BtApp resolves to display names.
			tv10.setText(mBtApp.lookUpMaker(Integer.valueOf(tagArray[0])));
			tv11.setText(mBtApp.lookUpModel(Integer.valueOf(tagArray[0]), Integer.valueOf(tagArray[1])));
			tv1.setText(tagArray[2]);
			tv2.setText(tagArray[3]);
					
			TextView title = new TextView(this);
			title.setText("Patch Configuration");
			title.setBackgroundColor(Color.DKGRAY);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			// The dialog cannot be dismissed by back or an outside touch; the user must choose
			// Save Patch or Cancel.
			alertDialogBuilder.setCustomTitle(title)
			.setCancelable(false)
			.setPositiveButton("Save Patch",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// The new task uses the pidToGet value stored by the row click.
					new getSpecificTable().execute();
				}
			})
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Cancel clears the "Downloading Table..." message set by the row click.
				statusTv.setText("");
			}
			});
							
			AlertDialog alertD = alertDialogBuilder.create();
			alertD.show();

        }
    }

    /**
     * Background Async Task to get specific table
     * */
    class getSpecificTable extends AsyncTask<String, String, String> {
        /**
         * doInBackground sets these fields and onPostExecute reads them. They stay null if no
         * record arrives.
         */
        String id, data, filename, tag;
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(GetPatchPage.this);
            pDialog.setMessage("Loading specific map. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The pid is quoted the same way as make and model in LoadMaps.
            params.add(new BasicNameValuePair("pid", "\'" + pidToGet + "\'"));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_specific_map, "GET", params);

            productsList = new ArrayList<HashMap<String, String>>();

            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // products found
                    // Getting Array of Products
                    products = json.getJSONArray(TAG_PRODUCTS);

                    // looping through All Products
                    for (int i = 0; i < products.length(); i++) {
                        // Each pass overwrites the four fields, so if the server returns several
                        // records only the last one is saved.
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
            runOnUiThread(new Runnable() {
                public void run() {
                    // create the file
                    createFile(id, filename, data, tag);
                    // The patch list is cleared after every save attempt, whether or not the file
                    // was written.
                    lv.setAdapter(null);
                }
            });
        }

        protected void createFile(String id_, String filename_,
                                  String data_, String tag_) {
            // Create and save the new file
            Calendar c = Calendar.getInstance();
            int year1 = c.get(Calendar.YEAR);
            int month1 = c.get(Calendar.MONTH) + 1;
            int day1 = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // nothing was downloaded
            if (filename_ == null || data_ == null) {
                return;
            }

            // The name up to the first dot is kept. For example, "base.tbq" with id 7 and tag T
            // becomes "base_pid7___T.tbq".
            String[] fname = filename_.split("\\.");

            // Get the dir. path
            File patchFolder = new File(sdCard.getAbsolutePath()
                    + "/TuneBossData/Patches");
            // The file name includes the tag, and the tag text comes from the server response.
            saveTable = new File(patchFolder,
                    fname[0] + "_pid" + id_ + "___" + tag_ + ".tbq");

            // Write the string to the file
            FileOutputStream out;
            try {
                // If the resolved path lands outside the Patches folder, the method returns
                // without writing and without a status message.
                if (!isInsideFolder(patchFolder, saveTable)) {
                    return;
                }
                out = new FileOutputStream(saveTable);
                try {
                    // The data string is written using the platform's default charset.
                    out.write(data_.getBytes());
                } finally {
                    // Closing in finally releases the stream even when the write throws.
                    out.close();
                }
                statusTv.setText("Patch successfully saved in phone. Patch is NOT loaded into TuneBoss. " +
                        "To install patch into TuneBoss, go to Update Patch -> Install Patch ");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                statusTv.setText("Patch could not be saved in phone");
            } catch (IOException e) {
                e.printStackTrace();
                statusTv.setText("Patch could not be saved in phone");
            }
        }
    }

    /**
     * Holds the target file of the most recent createFile call.
     */
    private File saveTable;

    /**
     * Compares canonical paths, which resolves ".." and symlinks. For example, with a folder of
     * /s/Patches the base is "/s/Patches/". A file at /s/Patches/a.tbq passes, while
     * /s/PatchesOld/a.tbq fails because of the trailing separator, and so does a name that
     * resolves to /s/other.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
