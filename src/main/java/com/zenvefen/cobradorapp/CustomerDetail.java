/*
 * Lets a user create or edit one customer record, stored through DataSource. start wires the
 * toolbar, views and listeners, then loads the customer named by the launching intent or builds a
 * blank one and copies its values into the form. Contact, camera and gallery results, the currency
 * picker and a one-shot location fix write back into the form fields. askForSave and save compare
 * or copy the form into the shared customer object, persist it, maybe offer to store the currency
 * as the default, and then finish with a result code. The database is opened and closed with the
 * lifecycle, and the pause time kept in MyApplication drives the PIN lock check in onResume.
 */
package com.zenvefen.cobradorapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.CustomUtilitiesImage;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.ListDescription;
import com.zenvefen.cobradorapp.bl.Profile;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen for a single customer: the form fields below mirror the customer object, and isNew
 * decides whether save creates or updates it.
 */
public class CustomerDetail extends AppCompatActivity {
    EditText editTextName, editTextAddress, editTextMobile,
            editTextMail, editTextHits;
    AutoCompleteTextView atvGroupName;
    Button  bContact, bCamera, bGallery;
    TextView tvCurrency, tvCurrencyCodeCurrent;
    /**
     * Set to the stored latitude by setCustomerInfo; no other shown code reads it.
     */
    String pathPictureThumbnail;
    /**
     * Id of the customer just created or updated, set in save together with
     * returnCustomerActionDone ("New" or "Update").
     */
    double returnCustomerId;
    /**
     * customerPicPath holds the absolute path of the temporary file the camera writes into;
     * createImageFile sets it and onSaveInstanceState keeps it.
     */
    String returnCustomerActionDone, customerPicPath;

    ImageView ivCurrencySearchClear, ivCurrencyNoData;
    EditText etCurrencySearch, etCustReference, etCustGeolocation;
    ListView lvCurrencySearchList;
    Button bCurrencySearchCancel;
    LinearLayout llCustHits, llCurrency;
    TextView tvCustomerName, tvSummaryReport;
    FrameLayout flGeolocationShow;

    CurrencyArrayAdapter adapterCurrency;
    private Toolbar tbMain;
    Spinner spinnerStatus;
    ShapeableImageView sivCustomerPic;
    CustomUtilities cu = new CustomUtilities();
    CustomUtilitiesImage cui = new CustomUtilitiesImage();
    View.OnClickListener listenerContact = null;
    View.OnClickListener listenerCustomerPic = null;

    /**
     * True when no stored customer was found for the intent extras; it hides the hits row, makes
     * cancel discard instead of delete, and makes save create instead of update.
     */
    boolean isNew = false;
    Customer customer;
    /**
     * List position passed in by the caller under "position"; stays -1 when the intent has no
     * extras.
     */
    int parentPosition = -1;
    /**
     * File name, inside the app's Images folder, of the picture currently shown. setCustomerImage
     * sets it only after that file is found, and save stores it as the customer's image.
     */
    String imageCustomer = "";
    private MyApplication myApp;
    /**
     * Currency picker dialog, kept in a field so the list click handler can dismiss it.
     */
    Dialog dialog;
    private AppPrefs appPrefs;
    private DataSource datasource;

    /**
     * Lets defaultCurrencyConfirm ask at most once during this screen's life; it is cleared after
     * the first call.
     */
    Boolean defaultCurrencyFlag = true;
    /**
     * Code of the device locale's currency when no default currency is saved yet and the currency
     * list contains it; otherwise empty.
     */
    String locateCurrency = "";
    /**
     * Output of reviewGeolocation: the validated latitude and longitude strings, or the stored
     * ones when the typed text does not parse.
     */
    String customerLatitude = "", customerLongitude = "";
    private FusedLocationProviderClient fusedLocationClient;

    private LocationCallback locationCallback;
    private String TAG = CustomerDetail.class.getSimpleName();
    /**
     * Request codes that route the results of started activities and permission prompts back to
     * onActivityResult and onRequestPermissionsResult.
     */
    static final int REQUEST_PICK_CONTACT = 10;
    static final int REQUEST_TAKE_PHOTO = 20;
    static final int REQUEST_GALLERY = 30;
    static final int PERMISSION_REQUEST_CONTACT = 40;
    static final int REQUEST_LOCATION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // prepareObjects inside start sets mLastPause to zero, which is why the value is read
        // before this call and written back after it.
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
        // The camera may outlive this instance; its output path comes back from the saved state.
        if (savedInstanceState != null) customerPicPath = savedInstanceState.getString("customerPicPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this the photo result could not find the file the camera wrote when the activity
        // is recreated while the camera is open.
        outState.putString("customerPicPath", customerPicPath);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // onPause closes the database, so it is reopened before any code here queries it again.
        if (!datasource.isOpen())   datasource.open();

        super.onResume();
        // The lock screen opens only when PIN is enabled, a real pause time exists and more than
        // MAX_WAIT_LOCK milliseconds have passed since it. A zero pause time, which prepareObjects
        // writes on a fresh start, means this screen has not yet been paused.
        if (appPrefs.getPinEnable() && System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0)  {
            Intent mintent = new Intent(getApplicationContext(), Initiation.class);
            mintent.putExtra("LOCKED-ACTION", true);
            startActivity(mintent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping location updates here keeps the callback from writing into the form while the
        // screen is hidden; the pause time recorded last feeds the lock check in onResume.
        stopLocationUpdates();
        datasource.close();
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_customer_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel on an existing customer deletes it; see cancel. The up arrow behaves like the
        // back key and goes through the unsaved-changes check.
        switch(item.getItemId()) {
            case R.id.ai_cancel:
                cancel();
                break;
            case R.id.ai_save:
                save();
                break;
            case android.R.id.home:
                askForSave();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Uri contactData, photoUri;
        Bitmap imageBitmap;
        File imageFile;
        String photoFileName;
        // Activity results arrive before onResume, while the database is still closed from
        // onPause, so it is opened here first.
        if (!datasource.isOpen())   datasource.open();
        if (reqCode == REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            contactData = data.getData();
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
            String selection = null;  String[] selectionArgs = null;  String sortOrder = null;
            // The picked contact's URI is queried for its name, number, contact id and thumbnail;
            // only the first row is used.
            Cursor cursor = getContentResolver().query(contactData, projection, selection, selectionArgs, sortOrder);
            cursor.moveToFirst();

            try {
                // The name fills both the edit field and the title, and the phone number fills the
                // mobile field; a missing column is only logged.
                editTextName.setText(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                tvCustomerName.setText(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                editTextMobile.setText(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            //Contacts profile photo.
            Bitmap contactPicture = CustomUtilities.retrieveContactPhoto(this, editTextMobile.getText().toString());

            // The contact photo is looked up by the mobile number just filled in. Without one, the
            // picture falls back to the customer's stored image; with one, it is saved under a
            // fresh name in the Images folder so the customer keeps a copy of it.
            if (contactPicture == null){
                setCustomerImage(customer.getImage());
            }
            else {
                try {
                    photoFileName = getPhotoFileName();
                    imageFile = new File(cu.getAppPath(this, "Images"), photoFileName);
                    cui.saveBitmap(contactPicture, imageFile);
                    setCustomerImage(photoFileName);
                }
                catch (IOException e) {
                    setCustomerImage(imageCustomer);
                }
            }

            try {
                //Contact email
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // The first cursor is closed before the email query because the same variable is
                // reused for it.
                cursor.close();
                cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,  null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);

                // Only the first email row for that contact id is used; a contact without email
                // leaves the field as it was.
                if (cursor.moveToFirst()) {
                    String emailId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                    editTextMail.setText(emailId);
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (reqCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The absolute camera path is turned back into a content URI through the app's
            // FileProvider authority so the image helper can open it. The picture is then
            // downsampled and rotated, saved as a new PNG, and shown; any failure keeps the
            // previous picture.
            photoUri = FileProvider.getUriForFile(
                    this, "com.zenvefen.cobradorapp.provider", new File(customerPicPath));
            try {
                imageBitmap = cui.handleSamplingAndRotationBitmap(this, photoUri);
                photoFileName = getPhotoFileName();

                imageFile = new File(cu.getAppPath(this, "Images"), photoFileName);
                cui.saveBitmap(imageBitmap, imageFile);
                setCustomerImage(photoFileName);
            }
            catch(Exception ex) {
                setCustomerImage(imageCustomer);
            }
        }

        // Gallery picks go through the same sample, rotate and save steps as camera photos; a null
        // result intent is skipped.
        if (reqCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            try {
                photoUri = data.getData();
                imageBitmap = cui.handleSamplingAndRotationBitmap(this, photoUri);
                photoFileName = getPhotoFileName();

                imageFile = new File(cu.getAppPath(this, "Images"), photoFileName);
                cui.saveBitmap(imageBitmap, imageFile);
                setCustomerImage(photoFileName);
            }
            catch (IOException e) {
                setCustomerImage(imageCustomer);
            }
        }
    }

    private String getPhotoFileName() {
        // The yyyyMMdd_HHmmss timestamp orders the files by time, and the random UUID keeps two
        // pictures taken in the same second from sharing a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timeStamp + "_" + UUID.randomUUID().toString() + ".png";
    }

    /**
     * The order matters. prepareObjects opens the database that initLayout and setCustomerInfo
     * query. prepareListener must run before initLayout, which attaches listenerCustomerPic.
     * initLayout finds the views that setCustomerInfo fills, and reviewDefaultCurrency's dialog
     * reads the customer loaded just before it.
     */
    private void start() {
        this.setAppTheme();
        this.prepareObjects();
        this.prepareListener();
        this.initLayout();
        this.setCustomerInfo();
        this.reviewDefaultCurrency();
        this.showTips();
    }

    private void prepareObjects() {
        // Clearing mLastPause marks a fresh start so onResume does not lock immediately; onCreate
        // restores it when the screen is being recreated.
        myApp = (MyApplication) this.getApplication();
        myApp.mLastPause = 0L;
        appPrefs = new AppPrefs(this);
        datasource = new DataSource(this);
        datasource.open();
    }

    private void setAppTheme() {
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareListener() {
        listenerContact = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForContactPermission();
            }
        };

        listenerCustomerPic = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForContactPermission();
            }
        };

        locationCallback =  new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Updates stop on the first result, so each request yields one fix.
                stopLocationUpdates();

                if (locationResult == null) {
                    Toast.makeText(CustomerDetail.this, R.string.ncust_geolocation_warning, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Locale.US forces a dot as the decimal separator, so the comma between latitude
                // and longitude stays the only comma and reviewGeolocation can split on it. FLOOR
                // keeps seven decimals rounding toward negative infinity: 10.123456789 becomes
                // 10.1234567 and -66.123456789 becomes -66.1234568.
                DecimalFormat df = new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US));
                df.setRoundingMode(RoundingMode.FLOOR);

                // When a result holds several locations each one overwrites the field, so the last
                // one is what remains.
                for (Location location : locationResult.getLocations()) {
                    etCustGeolocation.setText(df.format(location.getLatitude()) + "," + df.format(location.getLongitude()));
                }
                Toast.makeText(CustomerDetail.this, etCustGeolocation.getText(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void initLayout() {
        editTextName   = (EditText) findViewById(R.id.etCustName);
        tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        editTextAddress = (EditText) findViewById(R.id.etCustAddress);
        pathPictureThumbnail = "";
        editTextMobile = (EditText) findViewById(R.id.etCustMobile);
        editTextMail = (EditText)findViewById(R.id.etCustMail);
        initCurrency();

        spinnerStatus = (Spinner) findViewById((R.id.spCustStatus));
        llCustHits    = (LinearLayout) findViewById(R.id.llCustHits);
        editTextHits  = (EditText) findViewById(R.id.etCustHits);
        atvGroupName  = (AutoCompleteTextView) this.findViewById(R.id.atvGroupName);
        etCustReference  = (EditText) findViewById(R.id.etCustReference);
        etCustGeolocation= (EditText) findViewById(R.id.etCustGeolocation);
        tvSummaryReport  = (TextView) findViewById(R.id.tvSummaryReport);
        sivCustomerPic = findViewById(R.id.sivCustomerPic);
        sivCustomerPic.setOnClickListener(listenerCustomerPic);

        bContact = (Button) findViewById(R.id.bContact);
        bCamera = (Button) findViewById(R.id.bCamera);
        bGallery = (Button) findViewById(R.id.bGallery);
        bContact.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                askForContactPermission();
            }
        });
        bCamera.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });
        bGallery.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                openGallery();
            }
        });

        // Suggestions for the group field come from the groups already stored, so users can reuse
        // existing names.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, datasource.getCustomerGroup());
        atvGroupName.setAdapter(adapter);

        flGeolocationShow = (FrameLayout)findViewById(R.id.flGeolocationShow);
        flGeolocationShow.setOnClickListener(new FrameLayout.OnClickListener() {
            @Override
            public void onClick(View view) {goDialogGeolocation(); }
        });
    }

    private void initCurrency() {
        llCurrency = (LinearLayout) findViewById(R.id.llCurrency);

        tvCurrency = (TextView) findViewById(R.id.tvCurrency);
        tvCurrency.setFocusableInTouchMode(true);
        // Focus reaching the currency label, for example by keyboard navigation, acts like a tap
        // and opens the picker. The window token is non-null only once the view is attached to a
        // window, which the dialog opened by the click needs.
        tvCurrency.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    IBinder token = tvCurrency.getWindowToken();
                    if (token != null) {
                        tvCurrency.performClick();
                    }
                }
            }
        });

        llCurrency.setVisibility(View.VISIBLE);
        tvCurrency.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                currencyPreview();
            }
        });
    }

    private void pickContact() {
        // Picking from the phone content type limits the chooser to contacts that have a phone
        // number, which the result handler reads.
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, REQUEST_PICK_CONTACT);
    }

    public void askForContactPermission() {
        // Verify that all required contact permissions have been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_contacts_title);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(R.string.permission_contacts_message);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // The permission is requested only after the rationale dialog is
                        // dismissed, so the system prompt never appears on top of it.
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},PERMISSION_REQUEST_CONTACT);
                    }
                });
                builder.show();
            }
            else {
                // Contact permission have not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSION_REQUEST_CONTACT);
            }
        } else {
            // With permission already granted the contact picker opens directly.
            pickContact();
        }
    }

    @Override
    public void onBackPressed() {
        askForSave();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The database may be closed here for the same reason as in onActivityResult.
        if (!datasource.isOpen())   datasource.open();

        // Only the contact request is handled; a location permission result does nothing here, so
        // getLocation runs again only when the user chooses it again.
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    pickContact();
                }
                else {
                    Toast.makeText(this, R.string.permission_contacts_denied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    private void setCustomerInfo () {
        // The caller passes the customer id as a double under "customer_id". Without extras, or
        // when getCustomer returns null, the screen switches to a new customer.
        Bundle bundle = this.getIntent().getExtras();
        this.customer = null;

        if (bundle != null){
            double customerId = bundle.getDouble("customer_id");
            customer = datasource.getCustomer(customerId);
            parentPosition = bundle.getInt("position");
        }
        this.isNew = false;

        if (this.customer == null) {
            this.isNew = true;
            // A new customer starts with empty text fields, zero balances and hits, defaults read
            // from string resources for payment method, payment day and status, and the saved
            // default currency.
            this.customer = new Customer();
            customer.setName("");
            customer.setAddress("");
            customer.setMapLatitude("");
            customer.setMapLongitude("");
            customer.setMobile("");
            customer.setMail("");
            customer.setCreditBalance(0);
            customer.setPaymentMethod(getResources().getString(R.string.ncust_method_default));
            customer.setPaymentDay(Integer.parseInt(getResources().getString(R.string.ncust_day_default)));
            customer.setScheduledPayment(0);
            customer.setQuantityHits(0);
            customer.setStatus(getResources().getString(R.string.ncust_status_default));
            customer.setScheduledDate("");
            customer.setRescheduledDate("");
            customer.setLastTransaction("");
            customer.setCurrency(appPrefs.getDefaultCurrency());
            customer.setGroup("");
        }
        else {
            tvCustomerName.setText(customer.getName());
        }

        if (isNew) {
            llCustHits.setVisibility(View.GONE);
        }
        else {
            llCustHits.setVisibility(View.VISIBLE);
        }

        editTextName.setText(customer.getName());
        editTextAddress.setText(customer.getAddress());
        // The stored latitude and longitude are shown as one "lat,lng" string, and as empty text
        // when latitude is empty; askForSave builds the same string to detect edits.
        pathPictureThumbnail = customer.getMapLatitude();
        editTextMobile.setText(customer.getMobile());
        editTextMail.setText(customer.getMail());
        editTextHits.setText(String.valueOf(customer.getQuantityHits()));
        atvGroupName.setText(customer.getGroup());
        setCustomerImage(customer.getImage());
        etCustReference.setText(customer.getReference());
        tvCurrency.setText(customer.getCurrency());
        etCustGeolocation.setText(!customer.getMapLatitude().equals("") ? customer.getMapLatitude() + "," + customer.getMapLongitude() : "");
        populateStatus();
        // The stored status value is mapped to its position in the spinner list so the matching
        // entry is selected.
        spinnerStatus.setSelection(datasource.getValuePosition(spinnerStatus, customer.getStatus()));

        displaySummary();
    }

    private void setCustomerImage(String imagePath) {
        Bitmap contactPicture;

        // An empty image name shows the placeholder and, when contact permission is granted, the
        // contact photo matched by mobile number. That photo is only displayed; imageCustomer is
        // left unchanged, so save does not store it.
        if (imagePath.equals("")) {
            sivCustomerPic.setImageDrawable(getDrawable(R.drawable.ic_customer_pict));
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactPicture = CustomUtilities.retrieveContactPhoto(this, customer.getMobile());
                if (contactPicture != null){sivCustomerPic.setImageBitmap(contactPicture);}
            }
        }
        else {
            File imgFile = new File(cu.getAppPath(this, "Images"), imagePath);
            // A named file that is missing from the Images folder leaves both the current picture
            // and imageCustomer unchanged.
            if (imgFile.exists()) {
                sivCustomerPic.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
                imageCustomer = imagePath;
            }
        }
    }

    private void populateStatus() {
        this.spinnerStatus = (Spinner) findViewById((R.id.spCustStatus));

        Resources res= getResources();
        // The status resource array is turned into ListDescription items; save and askForSave read
        // the selected item's getValue, not its displayed text.
        LinkedList<ListDescription> list = datasource.populateListArray( res.getStringArray(R.array.ncust_status_arrays));
        ArrayAdapter statusAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,list);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);

        spinnerStatus.setFocusableInTouchMode(true);
        // Same focus-to-click pattern as the currency label, opening the spinner when it gains
        // focus.
        spinnerStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    IBinder token = spinnerStatus.getWindowToken();
                    if (token != null) {
                        spinnerStatus.performClick();
                    }
                }
            }
        });
    }

    private void delete() {
        datasource.deleteCustomer(customer);
        Toast.makeText(this, R.string.customer_deleted, Toast.LENGTH_SHORT).show();

        // CUSTOMER_DELETED as the result code lets the calling screen tell a deletion from a
        // normal RESULT_OK finish.
        setResult(MyApplication.CUSTOMER_DELETED, new Intent());
        finish();
    }

    private void cancel() {
        // A new customer was never stored, so cancelling only closes the screen with RESULT_OK. An
        // existing customer with no recorded transaction is deleted without asking. One with
        // transactions needs a non-cancelable confirmation first.
        if (isNew) {
            finishActivity();
        }
        else {
            if (customer.getLastTransaction().equals("")) {
                this.delete();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.debit_delete_title);
                builder.setMessage(R.string.debit_delete_msg);
                builder.setIcon(R.drawable.ic_warning_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.option_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                delete();
                            }
                        });
                builder.setNegativeButton(R.string.option_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        }
    }

    private void askForSave() {

        // The geolocation text is normalised first so it compares in the same "lat,lng" form that
        // the stored values produce.
        reviewGeolocation();

        // Each form field is compared with the stored customer; an empty stored currency or status
        // counts as unchanged whatever the form shows. When nothing differs the screen closes
        // without setting a result; any difference triggers the save prompt, where "no" closes and
        // discards the edits.
        if (customer.getName().equals(editTextName.getText().toString())
                && customer.getMobile().equals(editTextMobile.getText().toString())
                && customer.getMail().equals(editTextMail.getText().toString())
                && (customer.getCurrency().equals(tvCurrency.getText().toString()) || customer.getCurrency().equals(""))
                && (customer.getStatus().equals(((ListDescription)spinnerStatus.getItemAtPosition(spinnerStatus.getSelectedItemPosition())).getValue()) || customer.getStatus().equals(""))
                && customer.getAddress().equals(editTextAddress.getText().toString())
                && customer.getGroup().equals(atvGroupName.getText().toString())
                && customer.getImage().equals(imageCustomer)
                && customer.getReference().equals(etCustReference.getText().toString())
                && String.valueOf(customer.getQuantityHits()).equals(editTextHits.getText().toString())
                && etCustGeolocation.getText().toString().equals(!customer.getMapLatitude().equals("") ? customer.getMapLatitude() + "," + customer.getMapLongitude() : "")) {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_confirm_title);
        builder.setMessage(getString(R.string.save_confirm_msg));
        builder.setIcon(R.drawable.ic_question);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.option_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                });
        builder.setNegativeButton(R.string.option_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        builder.show();
    }

    private void reviewGeolocation() {
        // Spaces are removed and the text is split on commas; the first part is latitude and the
        // second is longitude, and any further parts are ignored. Example: "10.5, -66.9" gives
        // 10.5 and -66.9. "10.5," splits to one part, since trailing empty strings are dropped,
        // leaving longitude empty; that fails isNumeric, so the stored coordinates are restored.
        String data = etCustGeolocation.getText().toString().replaceAll(" ", "");
        String[] result;
        int index = 0;
        customerLatitude = "";
        customerLongitude = "";

        if (!data.equals("")) {
            //Review geolocation
            result = data.split("[,]", 0);
            for (String s: result) {
                if (index == 0) {customerLatitude = s;}
                if (index == 1) {customerLongitude = s;}
                index += 1;
            }
            if (!isNumeric(customerLatitude) || !isNumeric(customerLongitude)) {
                customerLatitude = customer.getMapLatitude();
                customerLongitude = customer.getMapLongitude();
            }
        }
        // The field is rewritten in canonical form, or cleared when there is no latitude.
        etCustGeolocation.setText(!customerLatitude.equals("") ? customerLatitude + "," + customerLongitude : "");
    }

    private void save() {
        try {
            customer.setName(editTextName.getText().toString());
            customer.setAddress(editTextAddress.getText().toString());
            reviewGeolocation();
            customer.setMapLatitude(customerLatitude);
            customer.setMapLongitude(customerLongitude);
            customer.setMobile(editTextMobile.getText().toString());
            customer.setMail(editTextMail.getText().toString());
            // An empty hits field is written back as "0" before parsing. Non-numeric text makes
            // Integer.valueOf throw NumberFormatException, which is an IllegalArgumentException,
            // so the first catch below shows its message and nothing is saved.
            if (editTextHits.getText().toString().equals("")) {editTextHits.setText("0");}
            customer.setQuantityHits(Integer.valueOf(editTextHits.getText().toString()));
            customer.setPaymentMethod(customer.getPaymentMethod());
            customer.setPaymentDay(customer.getPaymentDay());
            customer.setStatus(((ListDescription)spinnerStatus.getItemAtPosition(spinnerStatus.getSelectedItemPosition())).getValue());
            customer.setGroup(atvGroupName.getText().toString());
            customer.setImage(imageCustomer);
            customer.setReference(etCustReference.getText().toString());
            customer.setCurrency(tvCurrency.getText().toString());

            // New customers get sort 0 and take the id returned by createCustomer, then go to the
            // post-creation choices. Updates finish directly. Both routes pass first through the
            // default-currency prompt, which dispatches the named step through executeEvent.
            if (isNew) {
                returnCustomerActionDone = "New";
                customer.setSort(0);
                double customId = datasource.createCustomer(this.getApplicationContext(), customer);
                customer.setId(customId);
                Toast.makeText(this, R.string.customer_added, Toast.LENGTH_SHORT).show();
                returnCustomerId = customer.getId();
                defaultCurrencyConfirm("afterCreation()");
            }
            else {
                returnCustomerActionDone = "Update";
                datasource.updateCustomer(this.getApplicationContext(), customer);
                Toast.makeText(this, R.string.customer_updated, Toast.LENGTH_SHORT).show();
                returnCustomerId = customer.getId();
                defaultCurrencyConfirm("finishActivity()");
            }
            // These preference writes run right after the currency dialog is shown, before the
            // user answers it.
            appPrefs.setLastUpdatedCustomerId(customer.getId());
            appPrefs.setLastUpdatedCustomerName(customer.getName());
        }
        catch(IllegalArgumentException e) {
            Log.i(TAG, "createCustomer:Exception");
            Toast toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
        catch (Exception e){
            Toast toast = Toast.makeText(this, "General : " + e.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }

    public static boolean isNumeric(String str) {
        // Returns false for an empty string or any text Double.parseDouble rejects; the parsed
        // value itself is discarded.
        boolean comprobation = true;
        try {
            if (str.equals("")){
                comprobation = false;
            }
            else{
                double d = Double.parseDouble(str);
            }
        }catch (NumberFormatException nfe) {
            comprobation = false;
        }
        return comprobation;
    }

    private void finishActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void goActivityAddDebit() {
        Intent iAddDebit = new Intent(this, AddDebit.class);
        iAddDebit.putExtra("customer_id", customer.getId());
        // The "InitialBalance" reference is passed along with the new customer's id to the debit
        // screen.
        iAddDebit.putExtra("reference", "InitialBalance");
        startActivityForResult(iAddDebit, MyApplication.ADD_DEBIT_CODE);
    }

    private void goActivityNote() {
        Intent iNoteDetail = new Intent(this, NoteDetail.class);
        iNoteDetail.putExtra("customer_id", customer.getId());
        startActivityForResult(iNoteDetail, MyApplication.NOTE_DETAIL_CODE);
    }

    private void afterCreation() {
        // The dialog cannot be cancelled, so the user must choose: add a debit, add a note, or
        // close. Each choice first finishes this screen with RESULT_OK and then, for the first
        // two, starts the next screen for the new customer id.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.new_customer_actions);
        dialog.setTitle(R.string.debit_confirm_title);
        dialog.setCancelable(false);

        LinearLayout llTransAdd = (LinearLayout)dialog.findViewById(R.id.llTransAdd);
        LinearLayout llNoteAdd = (LinearLayout)dialog.findViewById(R.id.llNoteAdd);
        LinearLayout llNone= (LinearLayout)dialog.findViewById(R.id.llNone);
        Button bClose = (Button)dialog.findViewById(R.id.bClose);

        llTransAdd.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishActivity();
                goActivityAddDebit();
            }
        });

        llNoteAdd.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishActivity();
                goActivityNote();
            }
        });

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishActivity();
            }
        });

        dialog.show();
    }

    // Confirm set default currency
    private void defaultCurrencyConfirm(final String afterOption) {
        // The prompt appears only on the first call, when no default currency is saved yet and the
        // customer has a currency. Both answers continue with afterOption; when there is no
        // prompt, it continues at once.
        if (defaultCurrencyFlag && appPrefs.getDefaultCurrency().equals("") && !tvCurrency.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.default_currency_confirm_title);

            builder.setMessage(getString(R.string.default_currency_confirm_msg).replace("{Currency}", tvCurrency.getText().toString()));
            builder.setIcon(R.drawable.ic_question);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.option_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setDefaultCurrency(tvCurrency.getText().toString());
                            executeEvent(afterOption);
                        }
                    });
            builder.setNegativeButton(R.string.option_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            executeEvent(afterOption);
                        }
                    });
            builder.show();
        }
        else {
            executeEvent(afterOption);
        }
        // Cleared right after the dialog is shown, not after the user answers, so later saves on
        // this screen skip the prompt.
        defaultCurrencyFlag = false;
    }

    private void executeEvent(String afterOption) {
        // afterOption is matched as plain text; a string that matches neither value does nothing
        // and leaves the screen open.
        if (afterOption.equals("finishActivity()")) {finishActivity();}
        if (afterOption.equals("afterCreation()")) {afterCreation();}
    }

    private void displaySummary() {
        // A summary appears only when both the credit balance and the scheduled payment are
        // positive; an empty scheduled date is replaced by today.
        if ((customer.getCreditBalance() > 0) &&
                (customer.getScheduledPayment() > 0)){
            tvSummaryReport.setText(cu.getSummaryText(this.getApplicationContext(), customer.getName(),
                    customer.getCreditBalance(), customer.getScheduledPayment(), customer.getPaymentMethod(),
                    customer.getPaymentDay(),
                    customer.getScheduledDate().isEmpty() ? cu.today() : cu.convertToDate(customer.getScheduledDate()),
                    true, customer.getCurrency(), getString(R.string.tl_summary)));
        }
        else {
            tvSummaryReport.setText(R.string.tl_summary_empty);
        }
    }

    private void currencyPreview() {
        // Changing the currency of a stored customer with a positive balance needs confirmation,
        // because the message shows that balance formatted in the current currency. New customers,
        // zero balances and customers without a currency go straight to the picker.
        if (isNew || customer.getCreditBalance() <= 0 || customer.getCurrency().equals("")) {
            goSelectCurrency(false);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.currency_warning_change_title);
            builder.setMessage(getString(R.string.currency_warning_change_msg)
                    .replace("{Currency}", customer.getCurrency())
                    .replace("{Balance}", cu.getFormatAmountWithSymbol(customer.getCreditBalance(), customer.getCurrency())));
            builder.setIcon(R.drawable.ic_warning_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.option_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goSelectCurrency(false);
                    }
                });
            builder.setNegativeButton(R.string.option_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            builder.show();
        }
    }

    /**
     * setDefault true, used from the locale-currency prompt's other option, also saves the chosen
     * code as the app default.
     */
    private void goSelectCurrency(final boolean setDefault) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.select_currency);
        dialog.setTitle(R.string.note_select_currency_title);
        dialog.setCancelable(true);

        tvCurrencyCodeCurrent  = (TextView) dialog.findViewById(R.id.tvCurrencyCodeCurrent);
        etCurrencySearch = (EditText) dialog.findViewById(R.id.etCurrencySearch);
        ivCurrencySearchClear = (ImageView) dialog.findViewById(R.id.ivCurrencySearchClear);
        lvCurrencySearchList = (ListView) dialog.findViewById(R.id.lvCurrencySearchList);
        bCurrencySearchCancel = (Button) dialog.findViewById(R.id.bCurrencySearchCancel);
        ivCurrencyNoData = (ImageView) dialog.findViewById(R.id.ivCurrencyNoData);
        tvCurrencyCodeCurrent.setText(tvCurrency.getText().toString().equals("") ? getString(R.string.currency_undefined) : tvCurrency.getText().toString());
        // With a saved default and no currency on the form, the list opens filtered by the default
        // code; otherwise it shows the full list.
        if (!appPrefs.getDefaultCurrency().equals("") && tvCurrency.getText().equals("")) {
            showCurrencyList(appPrefs.getDefaultCurrency());
        }
        else {
            showCurrencyList("");
        }

        ivCurrencySearchClear.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrencyList("");
            }
        });

        lvCurrencySearchList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tvCode = (TextView)view.findViewById(R.id.tvCurrencyCode);
                tvCurrency.setText(tvCode.getText());
                tvCurrencyCodeCurrent.setText(tvCode.getText());
                // The chosen code goes to the form label and to the current-code label in the
                // dialog before it closes.
                if (setDefault) {setDefaultCurrency(tvCode.getText().toString());}
                dialog.dismiss();
            }
        });

        etCurrencySearch.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                showCurrencyList(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        bCurrencySearchCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // This listener replaces the one set above on the same view, so the clear icon empties the
        // search text and the TextWatcher then reloads the full list.
        ivCurrencySearchClear.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCurrencySearch.setText("");
            }
        });

        dialog.show();
        // This runs after show. When the form already has a code, putting it in the search field
        // triggers the TextWatcher, which replaces the list with matches for that code.
        etCurrencySearch.setText(tvCurrency.getText().toString());
    }

    private void showCurrencyList(String text) {
        // The list is rebuilt on every call with a new adapter, filtered by text, and an empty
        // result swaps the list for the no-data image.
        ArrayList<Currency> currencies = cu.getCurrenciesList(text);
        adapterCurrency = new CurrencyArrayAdapter(this, currencies);
        lvCurrencySearchList.setAdapter((adapterCurrency));

        if (adapterCurrency.isEmpty()) {
            lvCurrencySearchList.setVisibility(View.GONE);
            ivCurrencyNoData.setVisibility(View.VISIBLE);
        }
        else {
            lvCurrencySearchList.setVisibility(View.VISIBLE);
            ivCurrencyNoData.setVisibility(View.GONE);
            // The list scrolls to the locale currency only while no default is saved, that
            // currency was found, and the search text is empty.
            if (appPrefs.getDefaultCurrency().equals("") && !locateCurrency.equals("") && text.equals("")) {
                int index = 0;
                for (Currency currency : currencies) {
                    if (currency.getCurrencyCode().equals(locateCurrency)) {
                        lvCurrencySearchList.setSelection(index);
                        break;
                    }
                    index += 1;
                }
            }
        }
    }

    private void reviewDefaultCurrency() {
        Currency defCurrency;
        String displayName = "";
        locateCurrency = "";
        // Runs once from start and only while no default currency is saved. The locale's currency
        // is looked up in the list; if it is there, the user is asked to adopt it, and otherwise
        // nothing is shown.
        if (appPrefs.getDefaultCurrency().equals("")) {
            ArrayList<Currency> currencies = cu.getCurrenciesList("");
            adapterCurrency  = new CurrencyArrayAdapter(this, currencies);

            if (!(adapterCurrency.isEmpty())) {
                try {
                    // Currency.getInstance throws for a locale without a supported country, and
                    // the US currency is used instead.
                    defCurrency = Currency.getInstance(Locale.getDefault());
                } catch (Exception exception) {
                    defCurrency = Currency.getInstance(Locale.US);
                }

                for (Currency currency : currencies) {
                    if (currency.getCurrencyCode().equals(defCurrency.getCurrencyCode())) {
                        locateCurrency = defCurrency.getCurrencyCode();
                        displayName = currency.getDisplayName();
                        break;
                    }
                }
            }

            if (!locateCurrency.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.default_currency_confirm_title);

                builder.setMessage(getString(R.string.default_currency_confirm_msg)
                        .replace("{Currency}", locateCurrency + " - " + displayName));
                builder.setIcon(R.drawable.ic_question);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.option_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // A customer's currency that needs currencyPreview's warning is kept.
                            if (isNew || customer.getCreditBalance() <= 0 || customer.getCurrency().equals(""))
                                tvCurrency.setText(locateCurrency);
                            setDefaultCurrency(locateCurrency);
                        }
                    });

                // The other option opens the picker in set-default mode, so the code chosen there
                // becomes the default.
                builder.setNegativeButton(R.string.option_other,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            goSelectCurrency(true);
                        }
                    });
                builder.show();
            }
        }
    }

    private void setDefaultCurrency(String currencyCode) {
        // The default is written to the preferences and, when a profile row exists, to the
        // profile's currency too.
        appPrefs.setDefaultCurrency(currencyCode);

        Profile profile = datasource.getProfile();
        if (profile != null) {
            profile.setCurrency(currencyCode);
            datasource.updateProfile(profile);
        }
    }

    // Add thumbnail picture
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera is started only when some app can handle the capture intent and the output
        // file was created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If the file cannot be created, the error is shown and photoFile stays null, so
                // the camera is not launched.
                photoFile = createImageFile();
            }
            catch (IOException ex) {
                Toast.makeText(this, "General : " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(
                        this,"com.zenvefen.cobradorapp.provider", photoFile);
                // The camera writes the full-size image into the FileProvider URI of the file just
                // created, and onActivityResult reads it back through customerPicPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(cu.getAppPath(this, "Images"));
        // createTempFile inserts random characters between prefix and suffix, so names stay unique
        // within the same second; the absolute path is kept for the camera result.
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        customerPicPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    private void goDialogGeolocation() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_geolocation_options);
        dialog.setTitle(R.string.popup_filter_title);
        dialog.setCancelable(true);

        // The two options either take a location fix into the field or open a map for the current
        // coordinates or address.
        LinearLayout llCurrentGeolocation = (LinearLayout)dialog.findViewById(R.id.llCurrentGeolocation);
        LinearLayout llGoogleMaps = (LinearLayout)dialog.findViewById(R.id.llGoogleMaps);

        llCurrentGeolocation.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocation();
                dialog.dismiss();
            }
        });
        llGoogleMaps.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                goGoogleMaps();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void getLocation() {
        LocationManager  locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // If neither fine nor coarse location is granted, fine location is requested and no fix is
        // taken on this tap.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION);
        }
        else{
            DecimalFormat df = new DecimalFormat("#.#######");
            df.setRoundingMode(RoundingMode.FLOOR);

            // Any earlier request is removed before a new high-accuracy request with a 10 second
            // interval is made on the main looper; the callback removes it again after the first
            // result.
            stopLocationUpdates();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        // The client is null until getLocation first creates it, so pause and the callback may
        // safely call this before any request.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void goGoogleMaps() {
        PackageManager packageManager = getPackageManager();
        Intent intentMap;

        try {
            // getPackageInfo throws NameNotFoundException when the maps app is not installed,
            // which leads to the install hint below.
            packageManager.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
            String lc  = etCustGeolocation.getText().toString();
            // The geo URI searches for the typed coordinates when present, otherwise for the
            // URI-encoded address; the intent is bound to the maps package.
            intentMap = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + (lc.equals("") ? Uri.encode(editTextAddress.getText().toString()) : lc)));

            intentMap.setPackage("com.google.android.apps.maps");
            startActivity(intentMap);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Toast.makeText(this, R.string.balance_install_google_map, Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called last from start; its body is empty, so it has no effect.
     */
    private void showTips() {
    }
}
