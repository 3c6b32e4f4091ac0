/*
 * Runs the app's settings screen. It binds preference switches to AppPrefs, exports customers to a
 * CSV and shares it, imports a CSV, wipes and recreates the database, schedules notification and
 * cloud-backup work through BackgroundModel, and lists cloud backups from Firestore for restore.
 * onCreate builds everything through start(), which must create the listener objects before
 * initLayout attaches them. onResume refreshes switch states from the scheduled work and applies
 * the PIN lock using myApp.mLastPause, which onPause stamps. Slow jobs run on plain threads behind
 * a ProgressDialog and hand results back through runOnUiThread using the shared fields
 * actionError, actionTitle, actionMsg and wasRetrieved.
 */
package com.zenvefen.cobradorapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvefen.cobradorapp.background.BackgroundModel;
import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FileGeneratorUtils;
import com.zenvefen.cobradorapp.bl.FileProviderUtils;
import com.zenvefen.cobradorapp.bl.ListDescription;
import com.zenvefen.cobradorapp.bl.PinSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Settings extends AppCompatActivity {

    // Constants
    private static final String TAG = "Settings";

    // Export flag
    private static final int exportAction = 1;
    /**
     * Passed to runExport to share the exported file after a successful export; any other value
     * only writes the file.
     */
    private static final int shareAction = 2;

    // Constants for Internet Actions
    static final int DOWNLOAD_NONSTARTED = 0;
    static final int DOWNLOAD_STARTED = 1;
    static final int DOWNLOAD_INPROGRESS = 2;
    static final int DOWNLOAD_FINISHED = 3;

    // Constants for Options
    static final int PERMISSION_REQUEST_NOTIFICATION = 90;
    /**
     * The four option codes are what goOption switches on, and onRequestPermissionsResult reuses
     * them as request codes for storage results.
     */
    static final int OPTION_EXPORT=11;
    static final int OPTION_IMPORT=12;
    static final int OPTION_BACKUP=13;
    static final int OPTION_RESTORE_BACKUP=14;

    /**
     * The developer section is shown only when the stored PIN question equals this exact text; the
     * comparison uses equals, so case and the leading # matter.
     */
    static final String MODE_DEV = "#DEV";

    // Class
    CustomUtilities cu = new CustomUtilities();
    /**
     * Opened in prepareObjects and closed in every onPause. It is reopened, when closed, in
     * onResume, onActivityResult and onRequestPermissionsResult, since the last two can arrive
     * before onResume.
     */
    private DataSource datasource;
    PinSettings ps = new PinSettings();
    private AppPrefs appPrefs;

    // MyApp
    private MyApplication myApp;

    // Layout
    private Toolbar tbMain;

    // Booleans
    private boolean actionError;
    /**
     * Written by the worker thread in runExport or runReadProvider and read inside the
     * runOnUiThread block that follows. Each run resets actionError and actionMsg first, so an
     * earlier outcome is not reported again.
     */
    private String actionTitle;
    private String actionMsg;
    /**
     * Set false just before the Firestore query in getDownloadList and true in its completion
     * listener, whether it succeeded or failed; the polling thread stops waiting once it sees
     * true.
     */
    private boolean wasRetrieved;

    // Views
    LinearLayout llPin;
    LinearLayout llExport;
    LinearLayout llImport;
    LinearLayout llImportFrom;
    LinearLayout llShare;
    LinearLayout llDevHidden;
    LinearLayout llNotifications;
    LinearLayout llClean;
    LinearLayout llAutoBackupUpload;
    LinearLayout llAutoBackupRestore;
    LinearLayout llCurrency;
    TextView tvShareComments;
    TextView tvAutoBackupUploadComm;

    Switch swNotifications;
    TextView tvNotificationsComments;

    Switch swInputTrans;
    Switch swWhatsAppBusiness;
    Switch swBackupAutomatic;
    Switch swHideInactive;
    Switch swHideBlacklist;
    Switch swEnableSearchByReference;
    Switch swTips;
    Button bAutoBackupOptions;

    // Temp
    TextView tvDevTemp;
    /**
     * Schedules and cancels the notification, upload and download work that onResume, the options
     * popup and waitDownload later look up by unique work name.
     */
    BackgroundModel mBackup;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Temp FireStore
    TextView tvDevFirebaseUI;
    private FirebaseFirestore mFirestore;
    TextView tvDevCloudPlan;

    // Onclick Listeners
    View.OnClickListener listenerPin = null;
    /**
     * Created by prepareListener before initLayout assigns them; if initLayout ran first, each row
     * would be given null and clicks would do nothing.
     */
    View.OnClickListener listenerExport = null;
    View.OnClickListener listenerImport = null;
    View.OnClickListener listenerImportFrom = null;
    View.OnClickListener listenerShare = null;
    View.OnClickListener listenerClean = null;
    View.OnClickListener listenerInputTrans = null;
    View.OnClickListener listenerWhatsAppBusiness = null;
    View.OnClickListener listenerBackupAutomatic = null;
    View.OnClickListener listenerNotifications = null;
    View.OnClickListener listenerAutoBackupUpload = null;
    View.OnClickListener listenerAutoBackupRestore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Analytics instance used for the Backup and Restore events logged after a successful
        // export or import.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mBackup = new BackgroundModel(getApplication());

        // Preparing objects and the first layout result
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // start() sets myApp.mLastPause to 0 in prepareObjects, so a first open never triggers the
        // lock; the next line puts the saved value back only when the activity is being recreated.
        this.start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    protected void onResume() {
        // onPause closes the data source, so it is reopened here; the isOpen check skips a second
        // open on the first resume after onCreate, where prepareObjects already opened it.
        if (!datasource.isOpen()) datasource.open();
        super.onResume();

        // Review variables
        swNotifications.setChecked(cu.isWorkScheduled(this.getApplicationContext(), "notification_work_schedule"));
        // Both switches mirror whether work under these unique names is currently scheduled, not a
        // stored flag, so they follow work that was scheduled or cancelled anywhere else.
        swBackupAutomatic.setChecked(cu.isWorkScheduled(this.getApplicationContext(), "upload_work_coordinator_schedule"));

        // The options button only applies while upload work is scheduled, so its visibility
        // follows the switch state just read.
        bAutoBackupOptions.setVisibility(swBackupAutomatic.isChecked() ? View.VISIBLE : View.GONE);
        setInfoBackupAutomatic();

        // Checking if lock is activated on Resume and onCreate
        if (appPrefs.getPinEnable() && (System.currentTimeMillis() - myApp.mLastPause ) > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
            // Locks only when a PIN is on, a pause time is known (non-zero) and the absence
            // exceeds MAX_WAIT_LOCK. For example, if MAX_WAIT_LOCK were 60000 and the pause was
            // two minutes ago, the elapsed 120000 exceeds it and Initiation opens in locked mode.
            Intent i = new Intent(getApplicationContext(), Initiation.class);
            i.putExtra("LOCKED-ACTION",true);
            startActivity(i);
        } else {
            Bundle extras = getIntent().getExtras();
            // A caller can open Settings with the extra option set to currency to land directly in
            // BizInfo; containsKey is checked before equals so a missing key is skipped.
            if (extras != null && extras.containsKey("option") && extras.getString("option").equals("currency")) {
                // Acted on once: coming back from BizInfo resumes Settings without opening it again
                getIntent().removeExtra("option");
                goBizInfo();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the reopen in onResume; the pause time stamped below is what onResume
        // compares against MAX_WAIT_LOCK.
        datasource.close();
        super.onPause();
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the toolbar up arrow acts, closing this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Must equal the code openProvider used to launch the picker; results under any other code
        // are ignored here.
        final int REQCODE = MyApplication.GET_REQUEST_CODE;// This is a value returned to result data from system storage

        // Activity results are delivered before onResume, while the data source may still be
        // closed from onPause.
        if (!datasource.isOpen()) datasource.open();

        // When import is selected by the user it will be performed in a thread and if it is success
        // then the the list is review with the new values.
        if (requestCode == REQCODE && resultCode == RESULT_OK && resultData != null) {
            // URI's are returned from provider an object file
            Uri uri = null;
            if (resultData != null) {
                // The chosen file is first read in validation mode only; a successful check leads
                // to the wipe prompt, and the file is read again for the real import.
                uri = resultData.getData();
                Log.i(TAG, "Uri: " + uri.toString());
                runReadProvider("", uri, true);
            }
        }
    }

    private void start() {
        // Order matters: toolbar first, then prefs and the database, then the listener objects,
        // and only then the layout, which attaches those listeners and reads the prefs.
        setAppTheme();
        prepareObjects();
        prepareListener();
        initLayout();
    }

    private void setAppTheme() {
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        // Zeroing the pause stamp makes onResume treat this as a fresh entry and skip the lock;
        // onCreate restores the old value when the activity is recreated.
        myApp.mLastPause=0;

        // Load App preferences
        appPrefs = new AppPrefs(this);

        // Getting Source and Opening Database
        this.datasource = new DataSource(this);
        // Opened once here; the later opens in onResume and the result callbacks are guarded by
        // isOpen.
        this.datasource.open();
    }

    private void initLayout() {
        llPin = (LinearLayout) findViewById(R.id.llPin);
        llExport = (LinearLayout) findViewById(R.id.llExport);
        llImport = (LinearLayout) findViewById(R.id.llImport);
        llImportFrom = (LinearLayout) findViewById(R.id.llImportFrom);
        llShare = (LinearLayout) findViewById(R.id.llShare);
        llDevHidden = (LinearLayout) findViewById(R.id.llDevHidden);
        llAutoBackupUpload = (LinearLayout) findViewById(R.id.llAutoBackupUpload);
        llAutoBackupRestore = (LinearLayout) findViewById(R.id.llAutoBackupRestore);
        llClean = (LinearLayout) findViewById(R.id.llClean);
        llNotifications = (LinearLayout) findViewById(R.id.llNotifications);
        tvShareComments = (TextView) findViewById(R.id.tvShareComments);
        tvAutoBackupUploadComm = (TextView) findViewById(R.id.tvAutoBackupUploadComm);
        swNotifications = (Switch) findViewById(R.id.swNotifications);
        tvNotificationsComments = (TextView) findViewById(R.id.tvNotificationsComments);
        swInputTrans = (Switch) findViewById(R.id.swInputTrans);
        swWhatsAppBusiness = (Switch) findViewById(R.id.swWhatsAppBusiness);
        swBackupAutomatic = (Switch) findViewById(R.id.swBackupAutomatic);
        swHideInactive = (Switch) findViewById(R.id.swHideInactive);
        swHideBlacklist = (Switch) findViewById(R.id.swHideBlacklist);
        swEnableSearchByReference = (Switch) findViewById(R.id.swEnableSearchByReference);
        swTips = (Switch) findViewById(R.id.swTips);

        llPin.setOnClickListener(listenerPin);
        llExport.setOnClickListener(listenerExport);
        llImport.setOnClickListener(listenerImport);
        llImportFrom.setOnClickListener(listenerImportFrom);
        llShare.setOnClickListener(listenerShare);
        llAutoBackupUpload.setOnClickListener(listenerAutoBackupUpload);

        // has a long click to get log information and copy to clipboard
        llAutoBackupUpload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Builds a plain-text report of the backup device id and the stored upload and
                // download logs. Returning true consumes the long press, so the normal click that
                // opens the plan screen does not also fire.
                Toast.makeText(getApplicationContext(), "Automatic Backup Logs copied in Clipboard", Toast.LENGTH_LONG).show();
                String exportLogs = "DeviceId :" + appPrefs.getBackupCloudDevice() + "\n" +
                        "****  Upload  ****\n" + appPrefs.getLogs("Upload-Logs") +
                        "****  Download  ****\n" + appPrefs.getLogs("Download-Logs") ;

                cu.copyToClipboard(getApplicationContext(), exportLogs);
                return true;
            }
        });

        // Option Button (Options to define Automatic Backup in Cloud)
        bAutoBackupOptions = (Button) findViewById(R.id.bAutoBackupOptions);
        bAutoBackupOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialog for running an upload now or changing the upload frequency.
                popupAutoBackupOptions();
            }
        });

        llAutoBackupRestore.setOnClickListener(listenerAutoBackupRestore);
        llClean.setOnClickListener(listenerClean);
        swNotifications.setOnClickListener(listenerNotifications);
        swInputTrans.setOnClickListener(listenerInputTrans);
        swWhatsAppBusiness.setOnClickListener(listenerWhatsAppBusiness);
        // Uses the same file name that runExport writes and shareBackup attaches, so all three
        // must change together.
        tvShareComments.setText(getString(R.string.set_share_comments) + " " + "\"" + "cobradorapp.csv" + "\"");

        swHideInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHideInactive();
            }
        });

        swHideBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHideBlacklist();
            }
        });

        swEnableSearchByReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnableSearchByReference();
            }
        });

        swTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reactivateTips();
            }
        });

        // Status of variables
        if (appPrefs == null) appPrefs = new AppPrefs(this);

        // These switches are set from stored prefs once per creation; unlike notifications and
        // automatic backup, onResume does not refresh them.
        swInputTrans.setChecked(appPrefs.getEnableInputTrans());
        swWhatsAppBusiness.setChecked(appPrefs.getEnableWhatsAppBusiness());

        // Status of Hide inactive
        swHideInactive.setChecked(appPrefs.getHideInactive());

        // Status of Hide blacklist
        swHideBlacklist.setChecked(appPrefs.getHideBlacklist());

        // Status of Search by Reference
        swEnableSearchByReference.setChecked(appPrefs.getEnableSearchByReference());

        // Display logo for currency / bizInfo
        initCurrencyBizInfo();

        // Display/Hide Special Features (for developers)
        llDevHidden.setVisibility(View.GONE);
        // Hidden by default above, then shown only in developer mode.
        if (appPrefs.getPinQuestion().equals(MODE_DEV)) llDevHidden.setVisibility(View.VISIBLE);

        // Development Features (for developers)
        tvDevCloudPlan = (TextView) findViewById(R.id.tvDevCloudPlan);
        tvDevCloudPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devCloudPlan();
            }
        });

        // Development Features (for developers)
        tvDevTemp = (TextView) findViewById(R.id.tvDevTemp);
        tvDevTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs devTemp2, which starts an upload immediately.
                devTemp2();
            }
        });

        // Development Features (for developers)
        tvDevFirebaseUI = (TextView) findViewById(R.id.tvDevFirebaseUI);
        tvDevFirebaseUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devFirebaseUI();
            }
        });

    }

    /**
     * Builds the click handlers kept in the fields. The four storage rows all route through
     * askForStoragePermission with their option code, which goOption turns into an action.
     */
    private void prepareListener() {
        listenerPin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinSetup();
            }
        };

        listenerExport = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export and import codes only reach logging branches in goOption; the share
                // row, under OPTION_BACKUP, is what actually exports.
                askForStoragePermission(OPTION_EXPORT);
            }
        };

        listenerImport = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForStoragePermission(OPTION_IMPORT);
            }
        };

        listenerShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OPTION_BACKUP exports and then shares, provided a default currency is set.
                askForStoragePermission(OPTION_BACKUP);
            }
        };

        listenerImportFrom = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OPTION_RESTORE_BACKUP opens the file picker, provided a default currency is set.
                askForStoragePermission(OPTION_RESTORE_BACKUP);
            }
        };

        listenerClean = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // execImport false means a confirmed wipe only, with no file read afterwards.
                cleanData(getString(R.string.set_clean), getString(R.string.set_clean_confirm), false);
            }
        };

        listenerAutoBackupUpload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain click opens the plan screen; the long press set in initLayout copies
                // logs instead.
                openAutoBackupPlan();
            }
        };
        listenerAutoBackupRestore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAutoBackupRestore();
            }
        };

        listenerNotifications = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called after the switch has already toggled, so isChecked inside reflects the
                // new state.
                askForNotificationPermission();
            }
        };

        listenerInputTrans = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInputTrans();
            }
        };

        listenerWhatsAppBusiness = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWhatsAppBusiness();
            }
        };

        listenerBackupAutomatic = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackupAutomatic();
            }
        };

    }

    /**
     * Writes customers to WorkFolder/cobradorapp.csv on a worker thread behind a spinner, then
     * reports on the UI thread; with shareAction it also opens the share sheet once the file
     * exists.
     */
    private void runExport(final int optionAction) {
        Log.i(TAG, "runExport()");
        this.actionError = false;
        this.actionMsg = "";

        // Indeterminate and not cancelable, so the user cannot dismiss it; only the UI runnable
        // below closes it.
        final ProgressDialog dialog =
                ProgressDialog.show(this, getString(R.string.set_export), getString(R.string.working), true, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fixed two-second pause before exporting, so the spinner stays up at least that
                // long even when the export is quick.
                SystemClock.sleep(2000);
                actionTitle = getString(R.string.wd_export);

                // Calling for implementation the Export function that will send the customers to the
                // inside working directory.
                boolean doExport = FileGeneratorUtils.exportData(Settings.this, "Export", "cobradorapp.csv", "WorkFolder");

                // exportData's boolean alone decides the outcome; the message shown comes from the
                // string picked here.
                if (doExport) {
                    actionError = false;
                    actionMsg = getString(R.string.set_export_data_ok);
                } else {
                    actionError = true;
                    actionMsg = getString(R.string.wd_export_fail);
                }

                // Toasts, dialogs and the dismiss must run on the main thread. dismiss comes first
                // so the spinner closes on both outcomes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (actionError) {
                            //Execute Warning Dialog modal
                            cu.warningDialog(Settings.this, actionTitle, actionMsg);
                        } else {
                            // Toast for OK
                            Toast.makeText(getApplicationContext(), actionMsg, Toast.LENGTH_LONG).show();

                            // Tracking
                            int days = -1;
                            // days stays -1 when no backup was ever recorded; otherwise it counts
                            // whole days from the stored date to today, so a backup three days ago
                            // gives 3. It is read before setLastBackup overwrites the date.
                            if (!appPrefs.getLastBackup().equals("")) {
                                days = cu.daysBetween(cu.convertToDate(appPrefs.getLastBackup()), cu.today());
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("Days", Integer.toString(days));
                            mFirebaseAnalytics.logEvent("Backup", bundle);
                            // The last-backup date is updated only on success. Sharing follows on
                            // the same path, so the file shareBackup attaches is the one just
                            // written.
                            Log.i(TAG, "TrackBackup()");
                            // Set value for last backup
                            appPrefs.setLastBackup(cu.todayLongFormat());
                            // This will execute the option of backup and also share option
                            if (optionAction == shareAction) shareBackup();
                        }
                    }
                });
            }
        }).start();
    }

    private void shareBackup() {
        // Subject and body come from resources, so the mail text follows the device language.
        String mailSubject = getString(R.string.set_mail_subject);
        String mailText = getString(R.string.set_mail_text);

        // We are expecting to have one file in the internal working directory.
        String path = cu.getAppPath(this, "WorkFolder");
        // Same folder and file names as the export call, so this points at the file runExport just
        // produced.
        File fileWorkDirectory = new File(path, "");
        File fileCustomers = new File(fileWorkDirectory, "cobradorapp.csv");

        ArrayList<Uri> uris = new ArrayList<>();
        // Handing a file to another app needs a content URI from FileProvider. The authority
        // string must match the provider authority the app declares, or getUriForFile throws.
        uris.add(FileProvider.getUriForFile(this, "com.zenvefen.cobradorapp.provider", fileCustomers));

        // Sent as a multiple-send with the read-grant flag, so the receiving app can open the URI
        // without storage permission.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("text/csv");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uris);
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"emailto@mail.example"});
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, mailText);

        // The chooser opens only if some app can handle the intent; otherwise nothing happens and
        // no message is shown.
        if (sharingIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.set_share_to)));
        }
    }

    /**
     * Opens the system content picker filtered to text types. The chosen Uri comes back in
     * onActivityResult under GET_REQUEST_CODE.
     */
    public void openProvider() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        final int REQCODE = MyApplication.GET_REQUEST_CODE; // This is a value returned to result data from system storage
        Log.i(TAG, "openProvider()");

        // Filter to only show Files using the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/*");
        startActivityForResult(intent, REQCODE);
    }

    /**
     * Reads the CSV at uri on a worker thread. With withValidation true, the file is only checked,
     * and success leads to the wipe prompt; with false, the data is imported and the customer
     * filter is switched on. A null uri leaves doImport false and ends in the failure dialog.
     */
    private void runReadProvider(final String pathFile, final Uri uri, final boolean withValidation) {
        Log.i(TAG, "runReadProvider()");
        String dialogTitle = getString(R.string.set_import);

        this.actionError = false;
        this.actionMsg = "";

        final ProgressDialog dialog =
                ProgressDialog.show(this, dialogTitle, getString(R.string.working), true, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same fixed two-second pause as in runExport, before the read starts.
                SystemClock.sleep(2000);
                actionTitle = getString(R.string.wd_import);

                boolean doImport = false;
                if (uri != null) {
                    // The default currency is passed in; goOption only offers the picker once that
                    // currency is non-empty.
                    doImport = FileProviderUtils.importData(
                            Settings.this,
                            withValidation,
                            uri,
                            appPrefs.getDefaultCurrency()
                    );
                }

                if (doImport) {
                    actionError = false;
                    actionMsg = getString(withValidation ? R.string.set_import_validation_ok : R.string.set_import_ok);
                    // The filter flag is set only after a real import, not after the validation
                    // pass.
                    if (!withValidation) appPrefs.setEnableFilter(true);

                    Bundle bundle = new Bundle();
                    // Logs the customer count that the prefs hold at this moment.
                    bundle.putString("CustomerBeforeCount", Integer.toString(appPrefs.getCustomersCount()));
                    mFirebaseAnalytics.logEvent("Restore", bundle);

                } else {
                    actionError = true;
                    actionMsg = getString(R.string.wd_import_fail_file);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (actionError) {
                            //Execute Warning Dialog modal
                            cu.warningDialog(Settings.this, actionTitle, actionMsg);
                        } else {
                            // Validation success chains into cleanData with execImport true. On
                            // Yes, the tables are dropped and recreated, then runReadProvider runs
                            // again with withValidation false on the same uri; No keeps the
                            // current data and imports nothing.
                            if (withValidation) {
                                // After import is validating the file, this will Clean the table and call again
                                // this method to import but this time withValidation is false and import the file
                                cleanData(getString(R.string.set_clean),
                                        getString(R.string.set_clean_confirm_import),
                                        true,
                                        "",
                                        uri
                                );
                            } else {
                                // Toast for OK (not validation)
                                Toast.makeText(getApplicationContext(), actionMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Non-cancelable notice shown when no default currency is set. Its only button opens BizInfo,
     * and the original backup or restore is not resumed afterwards, so the user has to start it
     * again.
     */
    private void reviewCurrency() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        builder.setTitle(R.string.set_currency_title);
        builder.setMessage(getString(R.string.currency_message));
        builder.setIcon(R.drawable.ic_setting_currency);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.tips_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goBizInfo();
            }
        });
        builder.show();
    }

    // ----------------------- STORAGE OPTIONS ------------------------
    public void askForStoragePermission(final int option) {
        // No runtime permission is requested here; the option runs directly.
        // onRequestPermissionsResult can also call goOption for these codes.
        goOption(option);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission dialog pauses the activity, so the data source may be closed when this
        // arrives.
        if (!datasource.isOpen()) datasource.open();

        // Managing the permissions givens or not
        if (requestCode == OPTION_EXPORT || requestCode == OPTION_IMPORT || requestCode == OPTION_BACKUP || requestCode == OPTION_RESTORE_BACKUP) {
            // For the storage codes, the option runs only if the first result is a grant; an empty
            // array, as after an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goOption(requestCode);
            } else {
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == PERMISSION_REQUEST_NOTIFICATION) {
            // Received permission result for notification permission.
            // Check if the only required permission has been denied
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // On denial, the switch is forced off so that setNotifications below cancels the
                // work; on a grant, the switch stays on and the work is scheduled.
                swNotifications.setChecked(false);
                Toast.makeText(this, R.string.permission_notification_denied, Toast.LENGTH_SHORT).show();
            }
            setNotifications();
        }
    }


    private void goOption(int option) {
        switch (option) {
            case OPTION_EXPORT:
                // Export and import only log here; exporting is done through OPTION_BACKUP.
                Log.i(TAG, "Executing Option Export");
                break;
            case OPTION_IMPORT:
                Log.i(TAG, "Executing Option Import");
                break;
            case OPTION_BACKUP:
                Log.i(TAG, "Executing Option Backup");
                // Backup and restore both need a default currency. An empty one sends the user to
                // reviewCurrency instead of acting.
                if (appPrefs.getDefaultCurrency().equals("")){
                    reviewCurrency();
                } else {
                    runExport(shareAction);
                }
                break;
            case OPTION_RESTORE_BACKUP:
                Log.i(TAG, "Executing Option Restore Backup");
                if (appPrefs.getDefaultCurrency().equals("")){
                    reviewCurrency();
                } else {
                    openProvider();
                }
                break;
        }
    }

    // ---------- Invoke of methods -----------
    private void reactivateTips() {
        Log.i(TAG, "reactivateTips()");

        // Turning the switch on re-enables every listed tip key; turning it off changes nothing.
        // Tip keys missing from this list keep whatever state they had.
        if (swTips.isChecked()) {
            appPrefs.setTipsEnable("CustomerBalance", true);
            appPrefs.setTipsEnable("ReportPie", true);
            appPrefs.setTipsEnable("Contacts", true);
            appPrefs.setTipsEnable("NewCustomer.v2", true);
            appPrefs.setTipsEnable("CustomerGroupSelectedSearch", true);
            appPrefs.setTipsEnable("CustomerGroupSelectedReportPie", true);
            appPrefs.setTipsEnable("CustomerGroupSelectedReportScorecard", true);
            appPrefs.setTipsEnable("NoteDetailCalendar", true);
            appPrefs.setTipsEnable("NoteDetailDone.v2", true);
            appPrefs.setTipsEnable("CustomerOrder", true);
            appPrefs.setTipsEnable("CustomerOrderFilter", true);
            appPrefs.setTipsEnable("LongWait", true);
            appPrefs.setTipsEnable("WarningFilterActivated", true);
            appPrefs.setTipsEnable("MobileEmpty", true);
            appPrefs.setTipsEnable("AddressEmpty", true);
            appPrefs.setTipsEnable("TemplatePreview", true);
            appPrefs.setTipsEnable("TemplateMetavalue", true);
            // Set the visual alarms for backups
            appPrefs.setEnableBackupReminder(!swBackupAutomatic.isChecked());
            appPrefs.setBackupWarningPopup("");
            Toast.makeText(this, getString(R.string.set_tips_ok), Toast.LENGTH_SHORT).show();
        }
    }

    private void setInputTrans() {
        // Stores the switch state as it is after the click.
        if (swInputTrans.isChecked()) {
            appPrefs.setEnableInputTrans(true);
        } else {
            appPrefs.setEnableInputTrans(false);
        }
    }

    private void setWhatsAppBusiness() {
        // Stores the switch state as it is after the click.
        if (swWhatsAppBusiness.isChecked()) {
            appPrefs.setEnableWhatsAppBusiness(true);
        } else {
            appPrefs.setEnableWhatsAppBusiness(false);
        }
    }

    private void setHideInactive() {
        appPrefs.setHideInactive(swHideInactive.isChecked());
    }

    private void setHideBlacklist() {
        appPrefs.setHideBlacklist(swHideBlacklist.isChecked());
    }

    private void setEnableSearchByReference() {
        appPrefs.setEnableSearchByReference(swEnableSearchByReference.isChecked());
    }

    /**
     * Shared flag set by the Yes handlers in cleanData; cleanData, downloadPrevious and
     * execDownload each reset it to false first.
     */
    private boolean cleanSuccess;

    /**
     * A wipe without a following import; the empty path and null uri are never read on this route.
     */
    private boolean cleanData(String title, String Message, boolean execImport) {
        return cleanData(title, Message, execImport, "", null);
    }

    /**
     * Shows a non-cancelable Yes/No dialog. The tables are touched only in the Yes handler, which
     * runs later on the main thread after the user answers.
     */
    private boolean cleanData(String title, String Message, boolean execImport, final String pathFile, final Uri uri) {
        Log.i(TAG, "cleanData()");
        cleanSuccess = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this );
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.setIcon(R.drawable.ic_warning_message);
        builder.setCancelable(false);

        if (execImport) {
            builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Drop the tables, mark the database not ready, clear the selected customer
                    // group, then recreate. isDBReady goes back to true only if createTables
                    // succeeds, and only then does the real import start.
                    datasource.dropTables();
                    appPrefs.setIsDBReady(false);
                    appPrefs.setCustomerGroup("");
                    if (!appPrefs.getIsDBReady()) {
                        // Creating data source
                        boolean isCreated = datasource.createTables();
                        if (isCreated) {
                            appPrefs.setIsDBReady(true);
                            cleanSuccess = true;
                            runReadProvider(pathFile,uri,false);
                        } else {
                            appPrefs.setIsDBReady(false);
                            // If recreation fails, isDBReady stays false, and no import or success
                            // toast follows.
                            Toast.makeText(getApplicationContext(), "Database was not created, please close the App and try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (cleanSuccess)
                        Toast.makeText(getApplicationContext(), getString(R.string.set_clean_ok), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Same drop and recreate as the import branch, but the customer group is kept
                    // and no file is read.
                    datasource.dropTables();
                    appPrefs.setIsDBReady(false);
                    if (!appPrefs.getIsDBReady()) {
                        // Creating data source
                        boolean isCreated = datasource.createTables();
                        if (isCreated) {
                            appPrefs.setIsDBReady(true);
                            cleanSuccess = true;
                        } else {
                            appPrefs.setIsDBReady(false);
                            Toast.makeText(getApplicationContext(), "Database was not created, please close the App and try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (cleanSuccess)
                        Toast.makeText(getApplicationContext(), getString(R.string.set_clean_ok), Toast.LENGTH_LONG).show();
                }
            });
        }
        // No closes the dialog and leaves the data untouched.
        builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
        return cleanSuccess;
    }

    private void pinSetup() {
        Log.i(TAG, "pinSetup()");
        // PinSettings.Setup runs the PIN setup flow against this activity.
        ps.Setup(this);
    }

    private void setNotifications() {
        if (swNotifications.isChecked()) {
            // The last notification run is reset to 0 before scheduling, so the new work starts
            // with no run recorded.
            appPrefs.setNotificationsLastExecution(0L);
            mBackup.scheduleNotificationsWork();
        } else {
            // Turning the switch off cancels the scheduled notification work.
            mBackup.cancelScheduleNotificationsWork();
        }
    }

    /**
     * executeCreation ends true only when the switch is on and POST_NOTIFICATIONS is not yet
     * granted; that case requests the permission, and every other case goes straight to
     * setNotifications.
     */
    public void askForNotificationPermission() {

        // Activate or Deactivate automatic notifications
        // first validation is for swactive checked, it will be executed the creation of the Worker of notifications
        boolean executeCreation = swNotifications.isChecked();

        // Validating if the permission has been given
        if (executeCreation) executeCreation = (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED);

        // Request the permission or go to create the Automatic notifications
        if (executeCreation) {
            // Requesting Permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // When the system says a rationale is due, the explanation dialog is shown first.
                // The request is made from its dismiss listener, so it runs however the dialog is
                // closed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_notification_title);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(R.string.permission_notification_message);
                // On dismiss the user is press OK to realize the request again
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_NOTIFICATION);
                    }
                });
                builder.show();
            } else {
                // The result arrives in onRequestPermissionsResult under
                // PERMISSION_REQUEST_NOTIFICATION, which then calls setNotifications.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_NOTIFICATION);
            }
        } else {
            // execute creation or delete the worker (the validation of active or inactive is inside of the second)
            setNotifications();
        }
    }

    private void setBackupAutomatic() {
    }

    // Review important variables and display
    private void setInfoBackupAutomatic() {
        // If deviceId is "" then configuration is not done or removed
        if (!appPrefs.getBackupCloudDevice().equals("")) {
            // Fills the placeholders {DeviceName}, {BackupCompleteDate} and {BackupWarning} of
            // set_backup_info and renders the result as HTML; with no stored cloud device, the
            // text view keeps whatever it showed before.
            String infoTxt;
            Long lastUploadCompleted = appPrefs.getBackupCompleteUpload();
            Long lastUpload = appPrefs.getBackupLastUpload();
            Long lastExecution = appPrefs.getBackupLastExecution();
            int statusWarning = appPrefs.getBackupWarningType();
            String statusMessage;
            String statusCompleteUploadDate = "";

            infoTxt = getString(R.string.set_backup_info).replace("{DeviceName}",appPrefs.getBackupCloudDeviceName());

            // Backup Complete Date
            if (lastUploadCompleted == 0) {
                // A complete-upload time of 0 means none yet, so the date placeholder is blanked;
                // otherwise the millisecond stamp is formatted in the locale's date-time style.
                statusCompleteUploadDate = "";
                infoTxt = infoTxt.replace("{BackupCompleteDate}",statusCompleteUploadDate);
            } else {
                Date completeDate = new Date(lastUploadCompleted);
                statusCompleteUploadDate = DateFormat.getDateTimeInstance().format(completeDate);
                infoTxt = infoTxt.replace("{BackupCompleteDate}", statusCompleteUploadDate);
            }

            // Backup Warning
            statusMessage = cu.getPairArray(getResources().getStringArray(R.array.backup_warning_list), "/").get(Integer.toString(statusWarning));
            // The message comes from backup_warning_list, whose entries are split on / into key
            // and text and then looked up by the warning type as a string; for example, type 2
            // finds the entry keyed "2".
            Log.i(TAG, "setInfoBackupAutomatic statusWarning : " + statusMessage );

            // The warning is hidden before any complete upload or for WARNING_NOAPPLY. A warning
            // that is shown gets an HTML line break in front when a last execution is recorded.
            if (lastUploadCompleted == 0 || statusWarning == Constants.WARNING_NOAPPLY) statusMessage = "";
            if (!statusMessage.equals("") && lastExecution != 0) {
                Date executionDate = new Date(lastExecution);
                statusMessage = "<br>" + statusMessage;
            }
            infoTxt = infoTxt.replace("{BackupWarning}",statusMessage);

            // Html.fromHtml turns the <br> added above into a real line break.
            tvAutoBackupUploadComm.setText(Html.fromHtml(infoTxt));
        }

    }

    /**
     * The currency row is always shown and opens BizInfo, where currency and business details are
     * set.
     */
    private void initCurrencyBizInfo() {
        llCurrency = (LinearLayout) findViewById(R.id.llCurrency);
        llCurrency.setVisibility(View.VISIBLE);
        llCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBizInfo();
            }
        });
    }

    private void goBizInfo() {
        // Also reached from reviewCurrency and from the currency extra handled in onResume.
        Intent intent = new Intent(this, BizInfo.class);
        startActivity(intent);
    }

    private void openAutoBackupPlan() {
        // Shared by the upload row, the options popup, downloadPrevious and the developer row.
        Intent intent = new Intent(this, XSubscriptionAutobackup.class);
        startActivity(intent);
    }

    private void openAutoBackupRestore() {
        downloadPrevious();
    }

    /**
     * Turns the fetched rows into a one-line list dialog. An empty list, which is also what a
     * failed or timed-out query leaves, only shows a toast.
     */
    private void showDownloads(ArrayList<Download> downloads, final boolean isHistory) {
        // Execute actions depending of the size and selection
        if (downloads.size() <= 0) {
            Toast.makeText(getApplicationContext(), "No data for Downloads", Toast.LENGTH_LONG).show();
            return;
        }

        // Review current device and get information to build options
        int i = 0;
        ArrayList<ListDescription> lDevices = new ArrayList<ListDescription>();
        for (Download itemDownloads : downloads) {

            String refLastUpload = itemDownloads.lastUploadReference;
            String displayUpdate = "";

            // An empty reference leaves the date blank; otherwise the text is read as epoch
            // milliseconds and formatted in the locale's date-time style.
            if (!refLastUpload.equals("")) {
                Date itemDate = new Date(Long.parseLong(itemDownloads.lastUploadReference));
                displayUpdate = DateFormat.getDateTimeInstance().format(itemDate);
            }

            // The OPTION-HISTORY entry gets a fixed label; real rows fill {BackupDate} and
            // {DeviceName}.
            String subtitlePlan = itemDownloads.uid.equals("OPTION-HISTORY") ?
                    getString(R.string.set_download_option_history) :
                    getString(R.string.set_download_select_display).replace("{BackupDate}",displayUpdate).replace("{DeviceName}",itemDownloads.deviceName);
            // The running index is the key, so each row's position matches its index in downloads
            // when it is clicked.
            lDevices.add(new ListDescription(i, subtitlePlan));
            i++;
        }

        // Show the list of available downloads
        GenericArrayAdapter adapter = new GenericArrayAdapter(this, lDevices);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        String updateTitle = getString(isHistory ? R.string.set_download_history_title : R.string.set_download_devices_title);
        dialogBuilder.setTitle(updateTitle);
        dialogBuilder.setCancelable(true);
        ListView lv = new ListView(this);
        dialogBuilder.setView(lv);
        // The dialog is created before the item listener so that the listener can dismiss it.
        final AlertDialog dialog = dialogBuilder.create();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                TextView tvKey = (TextView) view.findViewById(R.id.tvKey);
                TextView tvValue = (TextView) view.findViewById(R.id.tvValue);

                dialog.dismiss();
                // Picking the history entry reloads the list from the history collection; any
                // other row asks to restore that device's file.
                if (downloads.get(position).uid.equals("OPTION-HISTORY")){
                    getDownloadList(true);
                } else {
                    // It will execute method to download data from
                    execDownload(downloads.get(position).deviceId,downloads.get(position).fileName);
                }

            }
        });
        dialog.show();
    }

    // ---------------  START RESTORE AUTOMATIC BACKUP PROCESS -----------------------
    public void downloadPrevious() {
        // Look for device Id available for Download of backup.
        // If DeviceId is "" then will ask the user if go to setup or not.
        if (appPrefs.getBackupCloudDevice().equals("")) {
            // No stored cloud device means backup was never set up, so the plan screen is offered
            // instead of a list. The dialog is cancelable and has no No button, so declining just
            // closes it.
            cleanSuccess = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this );
            builder.setTitle(getString(R.string.set_download_subscription_title));
            builder.setMessage(getString(R.string.set_download_subscription_msg));
            builder.setIcon(R.drawable.ic_info2);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openAutoBackupPlan();
                }
            });
            builder.show();
        } else {
            // Starts with the devices collection; history is loaded only when the user picks the
            // history entry.
            getDownloadList(false);
        }
    }

    // Call method to get the list of devices options to select
    public void getDownloadList(final boolean isHistory) {
        // Runs a server-only Firestore query and, in parallel, a waiting thread that polls
        // wasRetrieved and then shows whatever the listener put into downloads; the list and the
        // flag are the only link between the two.
        final ArrayList<Download> downloads = new ArrayList<Download>();

        String uid = appPrefs.getBackupCloudUser();
        String deviceId = appPrefs.getBackupCloudDevice();
        Log.e(TAG, "#HEREX1 processGetLastUpload() userId:" + uid);

        mFirestore = FirebaseFirestore.getInstance();
        wasRetrieved = false;

        // Selection of ref for search devices or history
        long compareLongMs = System.currentTimeMillis() - 5356800000L; //62 days
        // The cutoff is now minus 62 days: 62 × 86,400,000 ms = 5,356,800,000 ms. The reference is
        // stored as text, so the cutoff is passed as text too, and the comparison runs on strings
        // of digits.
        final String collectionSource = isHistory ? "history" : "devices";

        // The path is uBackups/{user id}/devices or uBackups/{user id}/history, filtered and
        // sorted on the same reference field, newest first.
        Query query = mFirestore
                .collection("uBackups")
                .document(uid)
                .collection(collectionSource)
                .whereGreaterThan("last_upload_reference", Long.toString(compareLongMs))
                .orderBy("last_upload_reference", Query.Direction.DESCENDING);

        // Source.SERVER skips the local cache, so offline the task fails and the list stays empty.
        query.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                Log.d(TAG, "HEREX1 onComplete");
                if (task.isSuccessful()) {
                    // Loop adding the templates found in search
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Log.d(TAG, "HEREX1 Adding Template to array Uid : " + document.getId());
                        Download download = new Download();
                        download.collectionSource = collectionSource;
                        download.uid = document.getId();
                        download.deviceId = document.getString("device_id");
                        download.deviceName = document.getString("device_name");
                        download.fileName = document.getString("file_name");
                        // All fields are read as strings; the reference is turned into a date only
                        // when the list is drawn.
                        download.lastUploadReference = document.getString("last_upload_reference");

                        downloads.add(download);
                    }
                    // The history entry is appended only for the device list, and only when rows
                    // were found; an empty device list therefore shows the toast, not a lone
                    // history option.
                    if (!isHistory && downloads.size() > 0) {
                        Download download = new Download();
                        download.collectionSource = collectionSource;
                        download.uid = "OPTION-HISTORY";
                        download.deviceId = "";
                        download.deviceName = "";
                        download.fileName = "";
                        download.lastUploadReference = "";

                        downloads.add(download);
                    }
                } else {
                    Log.d(TAG, "HEREX1 Error getting documents: ", task.getException());
                }
                // Set on both success and failure, so the waiting thread never runs out its full
                // time after an error.
                wasRetrieved = true;
            }
        });

        final ProgressDialog dialog =
                ProgressDialog.show(this, "Preparing Downloads...", getString(R.string.working), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waiting for up to about 90 secs to get the values, then continue the process
                int laps = 0;
                // laps runs from 0 to 90, sleeping one second per miss, so the wait tops out near
                // 91 seconds; showDownloads then runs with whatever has arrived, possibly nothing.
                while (laps <= 90 ){
                    if (wasRetrieved){
                        break;
                    }else{
                        SystemClock.sleep(1000);
                        laps = laps + 1;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        showDownloads(downloads, isHistory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for confirmation, then enqueues download work under the unique name
     * download_work_coordinator and watches it. Both calls must use the same name so that
     * waitDownload sees that work.
     */
    private void execDownload(final String deviceId, final String fileStored){
        cleanSuccess = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this );
        builder.setTitle(getString(R.string.set_download_confirm_title));
        builder.setMessage(getString(R.string.set_download_confirm_msg));
        builder.setIcon(R.drawable.ic_warning_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hands the device id and stored file name to the background download;
                // waitDownload then polls by the same unique name.
                mBackup.downloadWork(deviceId, fileStored, "download_work_coordinator");
                Log.d(TAG, "HEREX1 waitDownload Initial > " + "download_work_coordinator" + " >> " +
                        cu.isWorkScheduled(getApplicationContext(), "download_work_coordinator" ));
                waitDownload("download_work_coordinator");
            }
        });

        builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Polls whether work under uniqueWorkTag is still scheduled. It makes at most 37 checks, 5
     * seconds apart, leaving as soon as the work is gone, so the longest wait is 37 × 5 = 185
     * seconds.
     */
    private void waitDownload(final String uniqueWorkTag) {

        Log.d(TAG, "HEREX1 waitDownload Start");
        // Look until ends the Worker in execution
        final ProgressDialog dialog = ProgressDialog.show(this, "Processing Download...", getString(R.string.working), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0; i <= 36; i++) {
                    Log.d(TAG, "HEREX1 waitDownload[" + i + "] " + uniqueWorkTag + " >> " + cu.isWorkScheduled(getApplicationContext(), uniqueWorkTag ));
                    if (cu.isWorkScheduled(getApplicationContext(), uniqueWorkTag)) {
                        // Work Scheduler is running...
                    } else {
                        break;
                    }
                    SystemClock.sleep(5000);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // REVIEW AGAIN IF IS SCHEDULE AFTER 3 MINUTES
                        dialog.dismiss();
                        // Checked once more on the UI thread. Still scheduled means still running;
                        // otherwise, an empty failure text means finished, and any other text is
                        // placed into {MessageError}.
                        if (cu.isWorkScheduled(getApplicationContext(), uniqueWorkTag)) {
                            // Display a message notifying is in progress...
                            showDownloadInfo(getString(R.string.set_download_in_progress_title),getString(R.string.set_download_in_progress_msg));
                        } else {
                            // Check the status of scheduler to validate if it was not error or finished
                            String msgError=cu.getWorkScheduledFailed(getApplicationContext(), uniqueWorkTag);

                            if (msgError.equals("")) {
                                showDownloadInfo(getString(R.string.set_download_finished_title),getString(R.string.set_download_finished_msg));
                            } else {
                                showDownloadInfo(getString(R.string.set_download_error_title),getString(R.string.set_download_error_msg).replace("{MessageError}",msgError));
                            }
                        }
                    }
                });
            }
        }).start();

    }
    /**
     * Info dialog whose single button just closes it.
     */
    public void showDownloadInfo(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this );
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_info2);
        builder.setCancelable(true);
            builder.setPositiveButton(R.string.generic_got_it, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        builder.show();
    }

    //-------------  CLASSES FOR NEW VERSION -----------------
    private class Download {
        /**
         * One Firestore row from devices or history, or the OPTION-HISTORY entry with every other
         * field empty; lastUploadReference holds epoch milliseconds as text.
         */
        public String collectionSource;
        public String uid;
        public String deviceId;
        public String deviceName;
        public String fileName;
        public String lastUploadReference;
    }

    /**
     * Options dialog for automatic backup: open the plan screen, start an upload now, or change
     * the upload frequency.
     */
    private void popupAutoBackupOptions() {
        final Dialog mConfigAutoBackup = new Dialog(this);
        mConfigAutoBackup.setContentView(R.layout.popup_autorefresh_options);
        mConfigAutoBackup.setCancelable(true);

        LinearLayout llOptionInfo = (LinearLayout) mConfigAutoBackup.findViewById(R.id.llOptionInfo);
        llOptionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAutoBackupPlan();
                // The plan screen is started before the dialog is dismissed; both happen on the
                // same click.
                mConfigAutoBackup.dismiss();
            }
        });

        final TextView tvOptionExecuteStarted = mConfigAutoBackup.findViewById(R.id.tvOptionExecuteStarted);
        LinearLayout llOptionExecute = (LinearLayout) mConfigAutoBackup.findViewById(R.id.llOptionExecute);

        // Minutes are whole, by integer division. A run 9 min 59 s ago gives 9 and shows the
        // recent-run notice; a run 10 minutes ago gives 10 and does not.
        Long lastExecution = appPrefs.getBackupLastExecution();
        Long minutesSinceExecution = 0L;
        if (lastExecution != 0) {
            minutesSinceExecution = (System.currentTimeMillis() - lastExecution) / (60 * 1000);
            Date executionDate = new Date(lastExecution);
            if (minutesSinceExecution < 10) {
                tvOptionExecuteStarted.setText(getString(R.string.set_option_execute_recently).replace("{BackupLastExecution}",DateFormat.getDateTimeInstance().format(executionDate)));
                tvOptionExecuteStarted.setVisibility(View.VISIBLE);
            }
        }

        llOptionExecute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice's visibility doubles as the guard: once it is shown, for a recent run
                // or after a tap, further taps in this dialog start nothing.
                if (tvOptionExecuteStarted.getVisibility() != View.VISIBLE) {
                    mBackup.uploadWork();
                    tvOptionExecuteStarted.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.set_option_execute_started), Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView tvOptionFrequency = (TextView) mConfigAutoBackup.findViewById(R.id.tvOptionFrequency);
        TextView tvOptionFrequencyCurrent = (TextView) mConfigAutoBackup.findViewById(R.id.tvOptionFrequencyCurrent);
        tvOptionFrequencyCurrent.setText(getString(R.string.set_option_frequency_current).replace("{BackupFrequency}",Integer.toString(appPrefs.getBackupAutomaticFrequency())));
        RadioGroup rgOptionFrequency = (RadioGroup) mConfigAutoBackup.findViewById(R.id.rgOptionFrequency);
        tvOptionFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frequency choices stay hidden until the frequency label is tapped.
                rgOptionFrequency.setVisibility(View.VISIBLE);
            }
        });

        RadioButton mRbFrequencyLow = (RadioButton) mConfigAutoBackup.findViewById(R.id.rbFrequencyLow);
        RadioButton mRbFrequencyMedium = (RadioButton) mConfigAutoBackup.findViewById(R.id.rbFrequencyMedium);
        RadioButton mRbFrequencyHigh = (RadioButton) mConfigAutoBackup.findViewById(R.id.rbFrequencyHigh);

        // Checks the button matching the stored frequency; a stored value that matches none of the
        // three leaves all of them unchecked.
        if (Constants.BACKUP_FREQUENCY_LOW == appPrefs.getBackupAutomaticFrequency())  mRbFrequencyLow.setChecked(true);
        if (Constants.BACKUP_FREQUENCY_MEDIUM == appPrefs.getBackupAutomaticFrequency())  mRbFrequencyMedium.setChecked(true);
        if (Constants.BACKUP_FREQUENCY_HIGH == appPrefs.getBackupAutomaticFrequency()) mRbFrequencyHigh.setChecked(true);

        mRbFrequencyLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a real change reschedules. The existing periodic upload is cancelled before
                // a new one is scheduled, so the new frequency takes effect, and the label is
                // refreshed from the stored value.
                if (Constants.BACKUP_FREQUENCY_LOW != appPrefs.getBackupAutomaticFrequency()) {
                    appPrefs.setBackupAutomaticFrequency( Constants.BACKUP_FREQUENCY_LOW );
                    mBackup.cancelScheduleUploadWork();
                    mBackup.scheduleUploadWork();
                    tvOptionFrequencyCurrent.setText(getString(R.string.set_option_frequency_current).replace("{BackupFrequency}",Integer.toString(appPrefs.getBackupAutomaticFrequency())));
                    Toast.makeText(getApplicationContext(), getString(R.string.set_option_frequency_changed), Toast.LENGTH_LONG).show();
                }
            }
        });

        mRbFrequencyMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the low option, for BACKUP_FREQUENCY_MEDIUM.
                if (Constants.BACKUP_FREQUENCY_MEDIUM != appPrefs.getBackupAutomaticFrequency()) {
                    appPrefs.setBackupAutomaticFrequency( Constants.BACKUP_FREQUENCY_MEDIUM );
                    mBackup.cancelScheduleUploadWork();
                    mBackup.scheduleUploadWork();
                    tvOptionFrequencyCurrent.setText(getString(R.string.set_option_frequency_current).replace("{BackupFrequency}",Integer.toString(appPrefs.getBackupAutomaticFrequency())));
                    Toast.makeText(getApplicationContext(), getString(R.string.set_option_frequency_changed), Toast.LENGTH_LONG).show();
                }
            }
        });

        mRbFrequencyHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the low option, for BACKUP_FREQUENCY_HIGH.
                if (Constants.BACKUP_FREQUENCY_HIGH != appPrefs.getBackupAutomaticFrequency()) {
                    appPrefs.setBackupAutomaticFrequency( Constants.BACKUP_FREQUENCY_HIGH );
                    mBackup.cancelScheduleUploadWork();
                    mBackup.scheduleUploadWork();
                    tvOptionFrequencyCurrent.setText(getString(R.string.set_option_frequency_current).replace("{BackupFrequency}",Integer.toString(appPrefs.getBackupAutomaticFrequency())));
                    Toast.makeText(getApplicationContext(), getString(R.string.set_option_frequency_changed), Toast.LENGTH_LONG).show();
                }
            }
        });

        mConfigAutoBackup.show();
    }

    /**
     * Opens the same plan screen as openAutoBackupPlan, from the developer row.
     */
    private void devCloudPlan() {
        // NEW CLOUD OPTION
        Intent intent = new Intent(this, XSubscriptionAutobackup.class);
        startActivity(intent);
    }

    private void devFirebaseUI() {

    }

    private void devTemp() {

    }
    /**
     * Starts an upload right away, without the recent-run check used in the options popup.
     */
    private void devTemp2() {
        // NEW CLOUD OPTION
        mBackup.uploadWork();
    }
}
