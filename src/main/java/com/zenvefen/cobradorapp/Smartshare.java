/*
 * Lets a user pick a message template for one customer and send its generated text or HTML by
 * messaging, SMS, email, a share chooser, the printer, a PDF file or a preview. onCreate runs
 * start(), which opens the database, loads the customer from the intent extras, wires the buttons
 * and fills the template list. The chosen template id is stored in AppPrefs for each mode (share
 * or print), and every button reads it back from there when clicked. goSmartShareIntent renders
 * the template through TemplateGenerate and either builds an intent or, for HTML output, loads an
 * off-screen WebView whose page-finished callback starts printing or PDF export. The database is
 * closed in onPause and reopened in onResume, and the pause timestamp on the application object
 * decides whether coming back sends the user to the PIN lock screen.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Template;
import com.zenvefen.cobradorapp.bl.TemplateGenerate;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Smartshare extends AppCompatActivity {
    /**
     * Set from the selected template's title in goSmartShareIntent and reused as the subject by
     * the email and share intent builders, so it must be assigned before any of them run.
     */
    public String subjectMessage;
    public WebView webViewHolder;
    private PrintJob mPrintJobs;
    CustomUtilities cu = new CustomUtilities();
    Customer customer = new Customer();
    ExtendedFloatingActionButton faeSmartshareAdd;
    ListView lvTemplates;
    TemplateListArrayAdapter adapterTemplate;
    /**
     * Read from the "customer_id" extra; it stays 0 when the activity is started without extras.
     */
    double customerId = 0;
    /**
     * Zero-based list position of the selected row; showTemplates derives it from a template id as
     * id minus one.
     */
    int lastPosition = 0;
    /**
     * Id of the row last tapped, kept so that an edit result can reselect the same template.
     */
    double lastTemplateId = 0;
    ImageView ivWhatsApp;
    ImageView ivSMS;
    ImageView ivShare;
    ImageView ivGmail;
    ImageView ivPrint;
    ImageView ivPDF;
    ImageView ivCopy;
    SwitchMaterial swOnlyClipboard;
    TextView tvSelection;
    /**
     * Works with the WebViewClient in goGenerateWebView: it is false only between onPageStarted
     * and the first onPageFinished of a load, so print or PDF export fires once per load.
     */
    boolean loadingFinished = true;
    private AppPrefs appPrefs;
    private MyApplication myApp;
    private boolean lunchedActivity;
    private DataSource datasource;
    /**
     * The mode constant from the "mode" extra; it decides which buttons are visible, which stored
     * selection is used and which templates the list shows.
     */
    private int smartshareMode;
    private int PERMISSION_REQUEST = 0;
    /**
     * Guard for createPDF: it is cleared while a PDF export runs and set again in both the success
     * and the failure callback, so a second export request made in between is dropped.
     */
    private boolean allowSave = true;
    /**
     * Latest generated document text; when TemplateGenerate returns an empty string, message
     * bodies and paste toasts are left out.
     */
    private String textDocument;
    private String TAG = "Smartshare";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartshare);

        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // prepareObjects inside start() resets mLastPause to zero, which is why the value is read
        // before this call and written back afterwards.
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results come from SmartshareTemplate, which both the edit path and the new-template path
        // start with this request code. Each branch stores a selection through setTemplateOption,
        // which also rebuilds the list.
        if (requestCode == MyApplication.SMARTSHARE_TEMPLATE) {
            if (resultCode == MyApplication.SMARTSHARE_RESULT_EDITED) {
                setTemplateOption(lastTemplateId);
            }
            // A newly created template is selected by the last id held in prefs.
            if (resultCode == MyApplication.SMARTSHARE_RESULT_CREATED) {
                lastPosition = (int) appPrefs.getSmartshareLastId();
                setTemplateOption(appPrefs.getSmartshareLastId());
            }
            // After a deletion the selection falls back to template 1, the first default template
            // that showTemplates creates.
            if(resultCode == MyApplication.SMARTSHARE_RESULT_DELETED){
                lastPosition = 1;
                setTemplateOption(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks only when a PIN is enabled, a pause time was recorded (zero means none since
        // prepareObjects) and more than MAX_WAIT_LOCK milliseconds have passed. With a limit of
        // 60000, a pause at t and a resume at t+90000 opens Initiation with LOCKED-ACTION, while a
        // resume at t+30000 only reopens the database.
        if (appPrefs.getPinEnable() && System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
            Intent i = new Intent(getApplicationContext(), Initiation.class);
            i.putExtra("LOCKED-ACTION", true);
            startActivity(i);
        } else {
            // onPause closes the datasource, so every return to the screen must reopen it; on the
            // first resume after onCreate it is already open from prepareObjects.
            if (!datasource.isOpen()) {
                datasource.open();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the datasource and stamping the pause time here are the two halves of the
        // onResume check.
        datasource.close();
        myApp.mLastPause = System.currentTimeMillis();
    }

    /**
     * The order matters: the datasource must be open before the customer is read, the layout needs
     * the customer's mail and the mode to decide which buttons to show, and showTemplates needs
     * the list view that initLayout finds.
     */
    private void start() {
        prepareObjects();
        getCustomerInfo();
        // The activity is already finishing when the customer was not found
        if (customer == null)
            return;
        initLayout();

        showTemplates();

    }

    /**
     * Runs at startup and after every change of selection; all templates created or stamped in one
     * pass share a single timestamp.
     */
    private void showTemplates() {
        long currentTimestamp = System.currentTimeMillis();

        //Create default templates
        if(appPrefs.getSmartshareLastId() <= 0){
            appPrefs.setSmartshareNextId(new Template(1,
                    getString(R.string.smartshare_none),
                    getString(R.string.smartshare_none),
                    "",
                    false,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "U"
            ));
            appPrefs.setSmartshareNextId(new Template(2,
                    getString(R.string.smartshare_balance),
                    getString(R.string.smartshare_balance),
                    getString(R.string.smartshare_balance_template),
                    false,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "U"
            ));
            appPrefs.setSmartshareNextId(new Template(3,
                    getString(R.string.smartshare_summary),
                    getString(R.string.smartshare_summary),
                    getString(R.string.smartshare_summary_template),
                    false,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "U"
            ));
            // For templates 4 and 5, whether the stored custom title is empty decides all three
            // texts. An empty title brings the bundled name and template; any other title brings
            // the stored title and the stored template text together.
            appPrefs.setSmartshareNextId(new Template(4,
                    appPrefs.getSmartshareCustom1Title().equals("") ?
                            getString(R.string.smartshare_custom1) :
                            appPrefs.getSmartshareCustom1Title(),
                    appPrefs.getSmartshareCustom1Title().equals("") ?
                            getString(R.string.smartshare_custom1) :
                            appPrefs.getSmartshareCustom1Title(),
                    appPrefs.getSmartshareCustom1Title().equals("") ?
                            getString(R.string.smartshare_custom1_template) :
                            appPrefs.getSmartshareCustom1Template(),
                    true,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "P"
            ));
            appPrefs.setSmartshareNextId(new Template(5,
                    appPrefs.getSmartshareCustom2Title().equals("") ?
                            getString(R.string.smartshare_custom2) :
                            appPrefs.getSmartshareCustom2Title(),
                    appPrefs.getSmartshareCustom2Title().equals("") ?
                            getString(R.string.smartshare_custom2) :
                            appPrefs.getSmartshareCustom2Title(),
                    appPrefs.getSmartshareCustom2Title().equals("") ?
                            getString(R.string.smartshare_custom2_template) :
                            appPrefs.getSmartshareCustom2Template(),
                    true,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "P"
            ));
            appPrefs.setSmartshareNextId(new Template(6,
                    getString(R.string.smartshare_custom3),
                    getString(R.string.smartshare_custom3),
                    getString(R.string.smartshare_custom3_template),
                    true,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "P"
            ));
            appPrefs.setSmartshareNextId(new Template(7,
                    getString(R.string.smartshare_custom4),
                    getString(R.string.smartshare_custom4),
                    getString(R.string.smartshare_custom4_template),
                    true,
                    false,
                    UUID.randomUUID().toString(),
                    currentTimestamp,
                    "P"
            ));
        }

        //Add new SmartShare templates version 2 or 3 to the database
        if(appPrefs.getSmartshareTaskVersion2() || appPrefs.getSmartshareTaskVersion3()) {
            // These one-time upgrade tasks run only while either prefs flag is set, and both flags
            // are cleared at the end of the block, so the extra templates are added once. Version
            // 2 adds two templates and version 3 adds one, through the datasource rather than
            // through prefs.
            if (appPrefs.getSmartshareTaskVersion2()) {
                //Updating version 2, add Custom 5 and 6
                Template newTemplate = new Template(
                        99,
                        getString(R.string.smartshare_custom5),
                        "",
                        getString(R.string.smartshare_custom5_template),
                        true,
                        false,
                        UUID.randomUUID().toString(),
                        currentTimestamp,
                        "P"
                );
                datasource.createTemplate(this, newTemplate);
                newTemplate = new Template(
                        99,
                        getString(R.string.smartshare_custom6),
                        getString(R.string.smartshare_custom6),
                        getString(R.string.smartshare_custom6_template),
                        true,
                        false,
                        UUID.randomUUID().toString(),
                        currentTimestamp,
                        "P"
                );
                datasource.createTemplate(this, newTemplate);
            }
            if (appPrefs.getSmartshareTaskVersion3()) {
                //Updating version 3, add Custom 7
                Template newTemplate = new Template(
                        99,
                        getString(R.string.smartshare_custom7),
                        "",
                        getString(R.string.smartshare_custom7_template),
                        true,
                        false,
                        UUID.randomUUID().toString(),
                        currentTimestamp,
                        "P"
                );
                datasource.createTemplate(this, newTemplate);
            }

            //Add CloudUID to existing templates
            List<Template> templateList = datasource.getTemplates(this, MyApplication.SMARTSHARE_MODE_ALL);
            for (Template item : templateList) {
                if(item.getCloudUid().equals("")) {
                    item.setCloudUid(UUID.randomUUID().toString());
                    item.setLastModifiedDate(currentTimestamp);
                    item.setCloudSync(item.getEnableEdit() ? "P" : "U");
                    datasource.updateTemplate(this, item);
                }
            }
            //Disable task
            appPrefs.setSmartshareTaskVersion2(false);
            appPrefs.setSmartshareTaskVersion3(false);
        }

        // Any mode other than share reads the print selection.
        double selectedTemplate = smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint();

        // The adapter gets the stored id so it can mark the selected row; which templates it lists
        // depends on the mode.
        adapterTemplate = new TemplateListArrayAdapter(this, datasource.getTemplates(this, smartshareMode), selectedTemplate);
        lvTemplates.setAdapter(adapterTemplate);

        // The position is taken as id minus one and then clamped into the list. A stored id of 3
        // gives position 2; an id of 0 gives -1, which is raised to 0; an id of 9 with five rows
        // gives 8, which is lowered to 4.
        lastPosition = (int) selectedTemplate-1;

        if (lastPosition < 0)
            lastPosition = 0;

        if (lastPosition + 1 > adapterTemplate.getCount()) {
            lastPosition = adapterTemplate.getCount() - 1;
        }

        // For positions past 6 the list scrolls so that the selected row appears two rows below
        // the top; position 8 calls setSelection(6).
        if (lastPosition > 6) {
            lvTemplates.setSelection(lastPosition - 2);
        }

        // The label shows the name that AppPrefs resolves for the stored id, whatever the clamped
        // list position is.
        Template selectedTemplateItem = appPrefs.getSmartshareTemplate(selectedTemplate);
        tvSelection.setText(selectedTemplateItem.getName());

    }

    private void prepareObjects() {
        //Establish that is not locked by timeout
        myApp = (MyApplication) getApplication();
        // Zero marks that no pause has been recorded, which onResume never treats as a reason to
        // lock, so a fresh start does not go to the lock screen.
        myApp.mLastPause = 0;

        //Application Preferences
        appPrefs = new AppPrefs(this);

        //Get database references
        datasource = new DataSource(this);
        // Opened here because getCustomerInfo queries the database before the first onResume.
        datasource.open();

        // Without extras, customerId stays 0 and smartshareMode keeps its default of 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customerId = extras.getDouble("customer_id");
            smartshareMode = extras.getInt("mode");
        }
    }

    private void initLayout() {

        faeSmartshareAdd = findViewById(R.id.faeSmartshareAdd);
        faeSmartshareAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goActivityNewTemplate();
            }
        });

        ivWhatsApp = (ImageView) findViewById(R.id.ivWhatsApp);
        ivSMS = (ImageView) findViewById(R.id.ivSMS);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        ivGmail = (ImageView) findViewById(R.id.ivGmail);
        ivPrint = (ImageView) findViewById(R.id.ivPrint);
        ivPDF = (ImageView) findViewById(R.id.ivPDF);
        ivCopy = (ImageView) findViewById(R.id.ivCopy);
        tvSelection = (TextView) findViewById(R.id.tvSelection);

        swOnlyClipboard = (SwitchMaterial) findViewById(R.id.swOnlyClipboard);

        lvTemplates = (ListView) findViewById(R.id.lvTemplates);
        // Row clicks are told apart by the id of the clicked child view. These views must carry an
        // Integer tag under key_position and a Double under key_id, because the casts below unbox
        // those types. Select, edit and show all store the tapped template first.
        lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final long viewId = view.getId();

                if (viewId == R.id.rbTemplateName || viewId == R.id.flTemplateExpand) {
                    lastPosition = (int) view.getTag(R.id.key_position);
                    lastTemplateId = (double) view.getTag(R.id.key_id);
                    setTemplateOption(lastTemplateId);
                }

                if (viewId == R.id.flTemplateEdit) {
                    lastPosition = (int) view.getTag(R.id.key_position);
                    lastTemplateId = (double) view.getTag(R.id.key_id);
                    setTemplateOption(lastTemplateId);
                    // The selection is stored before the editor opens so that an EDITED result can
                    // reselect lastTemplateId.
                    goActivityEditTemplate((double) view.getTag(R.id.key_id));
                }

                if (viewId == R.id.flTemplateShow) {
                    lastPosition = (int) view.getTag(R.id.key_position);
                    lastTemplateId = (double) view.getTag(R.id.key_id);
                    setTemplateOption(lastTemplateId);
                    // The template is read back from prefs right after setTemplateOption wrote it,
                    // so the preview shows the row just tapped.
                    Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                    goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_PREVIEW, selectedTemplateItem,false, null);
                }

            }
        });


        // Every action icon starts hidden, and the mode then decides which ones come back.
        ivWhatsApp.setVisibility(View.GONE);
        ivShare.setVisibility(View.GONE);
        ivSMS.setVisibility(View.GONE);
        ivGmail.setVisibility(View.GONE);
        ivPrint.setVisibility(View.GONE);
        ivPDF.setVisibility(View.GONE);
        ivCopy.setVisibility(View.GONE);

        // Share mode shows messaging, share, SMS, PDF and the clipboard switch, plus email only
        // when the customer has a mail address. Any other mode shows print, PDF, copy and share
        // and hides the switch.
        if (smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE) {
            swOnlyClipboard.setVisibility(View.VISIBLE);
            ivWhatsApp.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.VISIBLE);
            ivSMS.setVisibility(View.VISIBLE);
            ivGmail.setVisibility(customer.getMail().equals("") ? View.GONE : View.VISIBLE);
            ivPDF.setVisibility(View.VISIBLE);
        } else {
            swOnlyClipboard.setVisibility(View.GONE);
            ivPrint.setVisibility(View.VISIBLE);
            ivPDF.setVisibility(View.VISIBLE);
            ivCopy.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.VISIBLE);
        }

        // Each action reads the selected template from prefs when clicked instead of holding it,
        // so it always follows the latest list selection.
        ivWhatsApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_WHATSAPP, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
            }
        });

        // Share opens a dialog of output formats instead of sending directly.
        ivShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goDialogShare();
            }
        });

        ivSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_SMS, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
            }
        });

        ivGmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_GMAIL, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
            }
        });

        ivPrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_PRINT, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
            }
        });

        // Opening a PDF always renders on letter-size paper; only the share dialog offers the
        // narrower PRC_5 size.
        ivPDF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_OPEN_PDF, selectedTemplateItem, swOnlyClipboard.isChecked(), PrintAttributes.MediaSize.NA_LETTER);
            }
        });

        ivCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_COPY, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
            }
        });

        // Restores the switch state that goSmartShareIntent saves in share mode.
        swOnlyClipboard.setChecked(appPrefs.getSmartshareOnlyClipboard());

    }

    private void goDialogShare() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_share_options);
        dialog.setTitle(R.string.popup_filter_title);
        dialog.setCancelable(true);

        // The template is resolved once, when the dialog opens, so all three options send the
        // template that was selected at that moment.
        final Template selectedTemplateItem = appPrefs.getSmartshareTemplate(smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE ? appPrefs.getSmartshareLastOptionShare() : appPrefs.getSmartshareLastOptionPrint());

        // The three options are a letter-size PDF, a PRC_5 PDF and plain text; each passes its
        // choice to goSmartShareIntent and then dismisses the dialog.
        LinearLayout llOption1 = dialog.findViewById(R.id.llSharePDFLetter);
        llOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_SHARE_PDF, selectedTemplateItem, swOnlyClipboard.isChecked(), PrintAttributes.MediaSize.NA_LETTER);
                dialog.dismiss();
            }
        });

        LinearLayout llOption2 = dialog.findViewById(R.id.llSharePDFNarrow);
        llOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_SHARE_PDF, selectedTemplateItem, swOnlyClipboard.isChecked(), PrintAttributes.MediaSize.PRC_5);
                dialog.dismiss();
            }
        });

        LinearLayout llOption3 = dialog.findViewById(R.id.llSharePlainText);
        llOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSmartShareIntent(MyApplication.SMARTSHARE_OPTION_SHARE_TEXT, selectedTemplateItem, swOnlyClipboard.isChecked(), null);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void getCustomerInfo() {
        customer = datasource.getCustomer(customerId);
        // finish() does not end this method; start() checks for the null customer itself and
        // returns before any view is touched.
        if (customer == null)
            finish();
    }

    /**
     * The id is stored as an int in the slot for the current mode, and the list is rebuilt in
     * every case. In a mode that is neither share nor print, nothing is stored but the list is
     * still rebuilt.
     */
    private void setTemplateOption(double templateId) {
        if (smartshareMode == MyApplication.SMARTSHARE_MODE_SHARE)
            appPrefs.setSmartshareLastOptionShare((int) templateId);

        if (smartshareMode == MyApplication.SMARTSHARE_MODE_PRINT)
            appPrefs.setSmartshareLastOptionPrint((int) templateId);

        showTemplates();
    }

    private void goSmartShareIntent(int option, Template selectedTemplate, boolean onlyClipboard, PrintAttributes.MediaSize paperSize) {

        // HTML is generated only for the outputs a WebView renders: print, PDF share, PDF open and
        // preview.
        boolean isHtml = (option == MyApplication.SMARTSHARE_OPTION_PRINT) || (option == MyApplication.SMARTSHARE_OPTION_SHARE_PDF) || (option == MyApplication.SMARTSHARE_OPTION_OPEN_PDF) || (option == MyApplication.SMARTSHARE_OPTION_PREVIEW);
        // attributeSkip is passed to TemplateGenerate for clipboard-only sends and always for
        // copy, messaging and SMS; every other option gets it only when the switch is checked.
        boolean attributeSkip = onlyClipboard || (option == MyApplication.SMARTSHARE_OPTION_COPY) || (option == MyApplication.SMARTSHARE_OPTION_WHATSAPP) || (option == MyApplication.SMARTSHARE_OPTION_SMS);

        textDocument = new TemplateGenerate().getText(this, customerId, selectedTemplate, isHtml, attributeSkip);
        // The paste hint is built only when the text is not empty, so each later test of whether
        // the hint is empty also tells whether anything was generated.
        String pasteMessage = !textDocument.equals("")? getString(R.string.smartshare_paste) + "\"" + selectedTemplate.getName() + "\"" : "";

        subjectMessage = selectedTemplate.getTitle();
        // The clipboard switch is saved only in share mode, the only mode in which it is visible.
        if(smartshareMode==MyApplication.SMARTSHARE_MODE_SHARE) {
            appPrefs.setSmartshareOnlyClipboard(onlyClipboard);
        }

        // HTML outputs go on asynchronously in goGenerateWebView; the other options are handled
        // right here, each by at most one branch.
        if (isHtml) {
            goGenerateWebView(textDocument, option, subjectMessage, paperSize);
        } else {

            if (option == MyApplication.SMARTSHARE_OPTION_WHATSAPP) {
                goWhatsappIntent(textDocument, onlyClipboard, pasteMessage);
            }

            if (option == MyApplication.SMARTSHARE_OPTION_SMS) {
                goSMSIntent(textDocument, onlyClipboard, pasteMessage);
            }

            if (option == MyApplication.SMARTSHARE_OPTION_GMAIL) {
                goEmailIntent(textDocument, onlyClipboard, pasteMessage);
            }

            if (option == MyApplication.SMARTSHARE_OPTION_SHARE_TEXT) {
                goShareTextPlain(textDocument, onlyClipboard, pasteMessage);
            }

            // Copy shows the optional toast and then finishes the activity, returning to the
            // previous screen.
            if (option == MyApplication.SMARTSHARE_OPTION_COPY) {
                if(!textDocument.equals(""))
                    Toast.makeText(this, pasteMessage, Toast.LENGTH_SHORT).show();

                finish();
            }

        }
    }

    /**
     * The rendered page is shown in a cancelable dialog whose only content is the WebView.
     */
    private void showPreview(WebView webviewTemp, String title) {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(webviewTemp)
                .show();
    }

    private void goWhatsappIntent(String whatsMessage, boolean onlyCopy, String pasteMessage) {
        // When the customer has no mobile number, a warning dialog is shown instead and nothing is
        // sent.
        if (customer.getMobile().equals("")) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
            dialogo.setTitle(com.zenvefen.cobradorapp.R.string.balance_whatsapp_empty_title);
            dialogo.setMessage(com.zenvefen.cobradorapp.R.string.balance_whatsapp_empty_message);
            dialogo.setIcon(com.zenvefen.cobradorapp.R.drawable.ic_warning_message);
            dialogo.setCancelable(true);
            dialogo.setPositiveButton(com.zenvefen.cobradorapp.R.string.option_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                    dialogo.cancel();
                }
            });
            dialogo.show();
        } else {
            PackageManager packageManager = this.getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW);

            try {

                String countryCode = "";
                String phone = customer.getMobile();

                // A number with no "+" gets a country calling prefix. The network's ISO country is
                // used, or the device locale's country when the network reports none, and
                // CustomUtilities.getPhoneCountry turns it into the digits placed in front of the
                // number. A number that already contains "+" is used as entered.
                if (!phone.contains("+")) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String countryCodeValue = tm.getNetworkCountryIso();

                    if (countryCodeValue == null || countryCodeValue.equals(""))
                        countryCodeValue = Locale.getDefault().getCountry();

                    countryCode = CustomUtilities.getPhoneCountry(countryCodeValue);
                    phone = countryCode + phone;
                }

                // The text parameter is added, URL-encoded as UTF-8, only when the body is sent
                // directly and is not empty; in clipboard-only mode the link opens the chat with
                // just the number.
                String url = "https://api.whatsapp.com/send?phone=" + phone + (!onlyCopy && !whatsMessage.equals("") ? "&text=" + URLEncoder.encode(whatsMessage, "utf-8") : "");
                // The app variant chosen in prefs is tried first; if no activity resolves for it,
                // the other variant is tried, and the not-installed toast appears only when
                // neither resolves.
                i.setPackage(appPrefs.getEnableWhatsAppBusiness() ? "com.whatsapp.w4b" : "com.whatsapp");
                i.setData(Uri.parse(url));
                if (i.resolveActivity(packageManager) != null) {
                    this.startActivity(i);
                    if(onlyCopy && !pasteMessage.equals(""))
                        Toast.makeText(this, pasteMessage, Toast.LENGTH_SHORT).show();
                } else {
                    i.setPackage(appPrefs.getEnableWhatsAppBusiness() ? "com.whatsapp" : "com.whatsapp.w4b");

                    if (i.resolveActivity(packageManager) != null) {
                        this.startActivity(i);

                        if(onlyCopy && !pasteMessage.equals(""))
                            Toast.makeText(this, pasteMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any exception, such as an encoding error, is logged, and the user is shown
                // nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * No empty-number check is done here, so an empty mobile number produces the bare "sms:" URI.
     */
    private void goSMSIntent(String smsContent, boolean onlyCopy, String pasteMessage) {
        String phoneNo = customer.getMobile();
        String message = smsContent;

        String uri = "sms:" + phoneNo;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));

        // The body goes into the sms_body extra only when it is sent directly and is not empty.
        if (!onlyCopy && !message.equals(""))
            i.putExtra("sms_body", message);

        if (i.resolveActivity(getPackageManager()) != null)
            startActivity(i);

        // The paste toast appears even when no SMS app resolved.
        if(onlyCopy && !pasteMessage.equals(""))
            Toast.makeText(this, pasteMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * content is the file name that createPDF wrote into the app's Documents folder. FileProvider
     * turns it into a content URI under the fixed authority, which has to match the provider
     * declared for the app, and FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
     * file.
     */
    private void goSharePDF(String content) {
        String subject = getString(R.string.set_mail_subject);

        String fileName = content;
        List<Uri> files = new ArrayList<Uri>();
        final String AUTHORITY = "com.zenvefen.cobradorapp.provider";
        Uri uriFile = FileProvider.getUriForFile(this, AUTHORITY, new File(cu.getAppPath(this, "Documents"), fileName));
        files.add(uriFile);

        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/pdf");
        // ACTION_SEND_MULTIPLE expects an ArrayList of URIs, which is why the list is cast; here
        // it holds one file.
        i.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) files);

        // The recipient is filled in only when the customer has a mail address; the subject is the
        // template title kept in subjectMessage.
        if (!customer.getMail().equals(""))
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{customer.getMail()});

        i.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);
        i.putExtra(Intent.EXTRA_TEXT, "");

        if (i.resolveActivity(getPackageManager()) != null)
            startActivity(Intent.createChooser(i, getString(R.string.set_share_to)));
    }

    /**
     * Offers the text to any app that accepts text/plain, through a chooser; an empty document
     * sends only the subject and, when there is one, the customer's address.
     */
    private void goShareTextPlain(String content, boolean onlyClipboard, String pasteMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if (!content.equals(""))
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);

        if (!customer.getMail().equals(""))
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{customer.getMail()});

        sendIntent.setType("text/plain");
        if (sendIntent.resolveActivity(getPackageManager()) != null)
            startActivity(Intent.createChooser(sendIntent, getString(R.string.set_share_to)));

    }

    /**
     * Opens the generated file from the Documents folder through the same provider authority that
     * goSharePDF uses.
     */
    private void goOpenPDF(String content) {
        final String AUTHORITY = "com.zenvefen.cobradorapp.provider";

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uriFile = FileProvider.getUriForFile(this, AUTHORITY, new File(cu.getAppPath(this, "Documents"), content));
        i.setData(uriFile);
        // setFlags replaces any earlier flags, leaving only the read grant.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no app can view the file, a warning dialog is shown instead.
        if (i.resolveActivity(getPackageManager()) != null)
            startActivity(i);
        else
            cu.warningDialog(this, getString(R.string.smartshare_warning_pdf_reader_title), getString(R.string.smartshare_warning_pdf_reader_msg));

    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the match to email apps, and the recipient
     * comes from EXTRA_EMAIL. The body starts empty and is replaced by the content only when it is
     * sent directly and is not empty. The button that calls this is hidden whenever the customer
     * has no mail address.
     */
    public void goEmailIntent(String content, boolean onlyClipboard, String pasteMessage) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{customer.getMail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);
        intent.putExtra(Intent.EXTRA_TEXT, "");

        if (!onlyClipboard && !content.equals(""))
            intent.putExtra(Intent.EXTRA_TEXT, content);

        if (intent.resolveActivity(this.getPackageManager()) != null)
            startActivity(Intent.createChooser(intent, getString(R.string.set_share_to)));

        if(onlyClipboard && !pasteMessage.equals(""))
            Toast.makeText(this, pasteMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both editor launches use the SMARTSHARE_TEMPLATE request code, so onActivityResult tells
     * edit, create and delete apart only by the result code.
     */
    private void goActivityEditTemplate(double idTemplate) {
        Intent intent = new Intent(this, SmartshareTemplate.class);
        intent.putExtra("template_id", idTemplate);
        intent.putExtra("template_mode", smartshareMode);
        intent.putExtra("template_action", SmartshareTemplate.MODE_EDIT);
        intent.putExtra("customer_id", customerId);
        startActivityForResult(intent, MyApplication.SMARTSHARE_TEMPLATE);
    }

    /**
     * Sends no template_id and uses MODE_NEW as the action, so a created template is picked up
     * through the last id in prefs.
     */
    private void goActivityNewTemplate() {
        Intent intent = new Intent(this, SmartshareTemplate.class);
        intent.putExtra("template_mode", smartshareMode);
        intent.putExtra("template_action", SmartshareTemplate.MODE_NEW);
        intent.putExtra("customer_id", customerId);
        startActivityForResult(intent, MyApplication.SMARTSHARE_TEMPLATE);
    }

    /**
     * Exports the loaded page to a PDF in the app's Documents folder, then hands the file on to
     * share or open according to option.
     */
    private void createPDF(WebView webView, int option, PrintAttributes.MediaSize paperSize) {

        if (!allowSave) {
            return;
        }

        allowSave = false;

        // The name holds the day, the month and the four-digit year followed directly by hour,
        // minute and second, so two exports within the same second get the same file name.
        final String currentDate = new SimpleDateFormat("dd_MM_yyyyHH_mm_ss", Locale.US).format(new Date());
        final String fileName = String.format("cApp_Rep_%s.pdf", currentDate);

        PrintDocumentAdapter pda = webView.createPrintDocumentAdapter(fileName);

        // These are the horizontal and vertical resolution in dots per inch passed to
        // PrintAttributes.Resolution; the page size comes from paperSize and the margins are zero.
        int w = 600;
        int h = 600;

        PrintAttributes customAttributes = new PrintAttributes
                .Builder()
                .setMediaSize(paperSize)
                .setResolution(new PrintAttributes.Resolution(
                        "pdf",
                        "pdf",
                        w,
                        h
                ))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        File documentsFolder = new File(cu.getAppPath(Smartshare.this, "Documents"));

        PdfPrint pdfPrint = new PdfPrint(customAttributes);
        // PdfPrint reports back through this callback; allowSave is restored in both outcomes so
        // that the next export is accepted.
        pdfPrint.print(pda, documentsFolder, fileName, new PdfPrint.CallbackPrint() {

            @Override
            public void onSuccess(String path) {
                allowSave = true;
                // The file is found again by fileName in the Documents folder, not by the path
                // argument.
                if (option == MyApplication.SMARTSHARE_OPTION_SHARE_PDF)
                    goSharePDF(fileName);
                if (option == MyApplication.SMARTSHARE_OPTION_OPEN_PDF)
                    goOpenPDF(fileName);
            }

            @Override
            public void onFailure(Exception ex) {
                allowSave = true;
                Toast.makeText(getApplicationContext(),
                        String.format("Exception while saving the file and the exception is %s", ex.getMessage()),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Hands the page to the system print framework with default attributes, so the paper and the
     * printer are chosen in the system print dialog; the job is named after the app followed by "
     * Document".
     */
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) this
                .getBaseContext()
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter("DocumentSmartshare");

        printManager.print(this.getString(R.string.app_name) + " Document", printAdapter,
                new PrintAttributes.Builder().build());
    }

    private void goGenerateWebView(String htmlText, int option, String title, PrintAttributes.MediaSize paperSize) {

        WebView webviewTemp;

        // Reset before each new load so that this load's onPageStarted can clear it.
        loadingFinished = true;

        // The WebView is never added to the layout; it exists only to render the HTML for
        // printing, export or the preview dialog.
        webviewTemp = new WebView(getApplicationContext());
        webviewTemp.getSettings().setAllowFileAccess(true);

        // Printing and export need the page fully rendered, so they start from onPageFinished; the
        // preview needs no callback because the dialog shows the page as it loads.
        if (option != MyApplication.SMARTSHARE_OPTION_PREVIEW) {
            webviewTemp.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i(TAG, "goGenerateWebView shouldOverrideUrlLoading url : " + url);
                    // Returning false lets the WebView load any URL it navigates to by itself.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.i(TAG, "goGenerateWebView onPageStarted url : " + url);
                    loadingFinished = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    Log.i(TAG, "goGenerateWebView onPageFinished url : " + url);
                    // Acts only on the first finish after a start. onPageStarted sets the flag to
                    // false and this callback sets it back to true, so one load triggers one print
                    // or export even if onPageFinished is reported again.
                    if (!loadingFinished) {
                        if (option == MyApplication.SMARTSHARE_OPTION_PRINT)
                            createWebPrintJob(view);

                        if (option == MyApplication.SMARTSHARE_OPTION_SHARE_PDF || option == MyApplication.SMARTSHARE_OPTION_OPEN_PDF)
                            createPDF(view, option, paperSize);
                    }
                    loadingFinished = true;
                }
            });
            // The HTML is loaded inline with a null base URL, declared as text/HTML in UTF-8.
            webviewTemp.loadDataWithBaseURL(null, htmlText, "text/HTML", "UTF-8", null);
        } else {
            webviewTemp.loadDataWithBaseURL(null, htmlText, "text/HTML", "UTF-8", null);
            showPreview(webviewTemp, title);
        }
    }


}
