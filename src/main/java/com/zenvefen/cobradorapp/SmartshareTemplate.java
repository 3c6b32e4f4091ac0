/*
 * Runs the screen for creating, editing, cloning, previewing and deleting a SmartShare message
 * template made of a name, a title and a body. onCreate calls start, which prepares preferences
 * and the data source from the intent extras, binds the views, fills the fields and sets mode,
 * then shows at most one tip. A text watcher on the body opens a picker of meta labels when a
 * single '#' is typed, and the insertActive flag keeps programmatic setText calls from opening it.
 * save, delete and the back-press check each end the activity through finish, with save and delete
 * first setting a result code for the caller.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.ListDescription;
import com.zenvefen.cobradorapp.bl.Template;
import com.zenvefen.cobradorapp.bl.TemplateGenerate;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("SameReturnValue")
public class SmartshareTemplate extends AppCompatActivity {

    ExtendedFloatingActionButton faePreview;
    TextView tvTemplateHeader, tvLabels;
    EditText etCustomName, etCustomTitle, etCustomTemplate;
    Button bCustomAccept, bCustomRemove, bCustomClone;
    Template template;

    ArrayList<ListDescription> arrayMetavalues;
    GenericArrayAdapter adapterMetavalue;
    /**
     * Current editing mode, MODE_EDIT or MODE_NEW; it starts from templateAction but becomes
     * MODE_NEW after a clone, and save uses it to choose between update and create.
     */
    int mode;
    public static final int MODE_EDIT=0, MODE_NEW=1;
    /**
     * Result code returned to the caller after an existing template is updated; new and deleted
     * templates use MyApplication's codes instead.
     */
    private final int STATUS_OK=10;

    private AppPrefs appPrefs;
    private MyApplication myApp;
    private Toolbar tbMain;

    /**
     * Values read from the intent extras; askForSave tests templateAction, the launch value, not
     * mode, so it is unchanged by a clone.
     */
    int templateMode, templateAction;
    double templateId, customerId;

    /**
     * insertActive is cleared around every programmatic change to the body text so the watcher
     * never mistakes it for a typed '#'.
     */
    boolean insertActive=true, loadingFinished=true;

    private DataSource datasource;
    CustomUtilities cu = new CustomUtilities();
    private String TAG = "SmartshareTemplate";
    /**
     * lengthBefore holds the body length captured in beforeTextChanged so afterTextChanged can
     * tell a one-character insertion from a paste or delete.
     */
    int lengthBefore=0, lengthAfter=0, lastPosition=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartshare_template);

        // start must run after setContentView because initLayout looks up views in that layout.
        start(); // Function initiation

    }

    @Override
    public void onBackPressed() {
        // Back press goes through askForSave, which either finishes at once or asks whether to
        // save the changes.
        askForSave();
    }

    private void start() {

        setAppTheme();
        prepareObjects();
        initLayout();
        getTemplateInfo();
        showTips();

    }

    // Prepara algunos objetos iniciales necesarios para la carga de datos basados en los parametros de entrada a la aplicacion
    private void prepareObjects() {
        // Para resetear el tiempo de inactividad
        myApp = ((MyApplication) this.getApplication());
        // Setting mLastPause to 0 restarts the application's inactivity timing when this screen
        // opens.
        myApp.mLastPause = 0;
        // Para recuperar las preferencias de la aplicación
        appPrefs = new AppPrefs(this);
        // Recupera partametros recibidos desde la llamada al activity
        Bundle param = this.getIntent().getExtras();
        // Each extra is optional; a missing key leaves the field at 0, and a missing
        // template_action therefore equals MODE_EDIT.
        if (param != null) {
            if (param.containsKey("template_id")) {
                templateId = param.getDouble("template_id");
            }
            if (param.containsKey("template_mode")) {
                templateMode = param.getInt("template_mode");
            }
            if (param.containsKey("template_action")) {
                templateAction = param.getInt("template_action");
            }
            if (param.containsKey("customer_id")) {
                customerId = param.getDouble("customer_id");
            }
        }

        // Preparar objeto de comunicacion con la base de datos local
        datasource = new DataSource(this);

    }

    /**
     * Needs prepareObjects (for appPrefs) and initLayout (for the views) to have run first; the
     * fields are cleared, then filled from the stored template when editing, with the watcher
     * disabled throughout.
     */
    private void getTemplateInfo() {

        insertActive=false;

        tvTemplateHeader.setText(R.string.smartshare_template_header_new);
        etCustomName.setText("");
        etCustomTitle.setText("");
        etCustomTemplate.setText("");

        if(templateAction==MODE_EDIT) {
            mode = MODE_EDIT;
            template = appPrefs.getSmartshareTemplate(templateId);
            tvTemplateHeader.setText(R.string.smartshare_template_header);
            etCustomName.setText(template.getName());
            etCustomTitle.setText(template.getTitle());
            etCustomTemplate.setText(template.getBody());
        } else {
            mode = MODE_NEW;
            // A new template starts as a fresh object; save later fills in its name, title, body,
            // cloud id, time and sync flag.
            template = new Template(99.0, "", "", "", true, false, "", 0, "");
        }

        // reviewMode must follow the assignment of template and mode because it reads both.
        reviewMode();

        insertActive = true;
    }

    /**
     * Resets every button and field to visible and enabled, then hides what does not apply: a new
     * template cannot be cloned or removed, and a template whose getEnableEdit is false cannot be
     * saved or removed and has its fields locked, while Clone stays available in edit mode.
     */
    private void reviewMode() {
        bCustomAccept.setVisibility(View.VISIBLE);
        bCustomRemove.setVisibility(View.VISIBLE);
        bCustomClone.setVisibility(View.VISIBLE);
        etCustomName.setEnabled(true);
        etCustomTitle.setEnabled(true);
        etCustomTemplate.setEnabled(true);
        if(mode==MODE_NEW){
            bCustomClone.setVisibility(View.GONE);
            bCustomRemove.setVisibility(View.GONE);
        }
        if(!template.getEnableEdit()){
            bCustomAccept.setVisibility(View.GONE);
            bCustomRemove.setVisibility(View.GONE);
            etCustomName.setEnabled(false);
            etCustomTitle.setEnabled(false);
            etCustomTemplate.setEnabled(false);
        }
    }

    /**
     * Turns the screen into a new-template form without leaving it, so the next save creates a
     * record instead of updating the source.
     */
    private void cloneTemplate(){
        insertActive=false;
        mode = MODE_NEW;
        tvTemplateHeader.setText(R.string.smartshare_template_header_new);
        // The copy takes what the fields show, unsaved edits included, not the stored template:
        // only the name gets the prefix, the title and body fields are kept as they are.
        etCustomName.setText(getText(R.string.smartshare_prefix_copy) + " " + etCustomName.getText().toString());
        // The source template object is replaced, so save generates a new cloud id and reviewMode
        // follows the new object's flags, not the source's.
        template = new Template(99.0, "", "", "", true, false, "", 0, "");
        reviewMode();
        insertActive=true;

        // Dialog informativo sobre la copia de la plantilla
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.generic_info_title);
        builder.setMessage(getString(R.string.about_clon_msg));
        builder.setIcon(R.drawable.ic_info2);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.tips_button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The dialog's OK button only closes it; the copy is already in the fields.
        builder.show();
    }

    private void initLayout() {

        tvTemplateHeader = findViewById(R.id.tvTemplateHeader);
        etCustomName = findViewById(R.id.etCustomName);
        etCustomTitle = findViewById(R.id.etCustomTitle);
        etCustomTemplate = findViewById(R.id.etCustomTemplate);

        bCustomAccept = findViewById(R.id.bCustomAccept);
        bCustomRemove = findViewById(R.id.bCustomRemove);
        bCustomClone = findViewById(R.id.bCustomClone);

        tvLabels = findViewById(R.id.tvLabels);
        faePreview = findViewById(R.id.faePreview);

        faePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seeSmartshare();
            }
        });

        tvTemplateHeader.setText(R.string.smartshare_template_header_new);
        bCustomAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Graba los cambios de la plantilla
                save();
            }
        });
        bCustomRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Solicita confirmacion para eliminar la plantilla
                askForDelete();
            }
        });
        bCustomClone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cloneTemplate();
            }
        });

        // Detects a typed '#' in the body and opens the meta-label picker at the cursor.
        etCustomTemplate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Guarda la longitud del texto antes del cambio
                lengthBefore = etCustomTemplate.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Al escribir '#' despliega la lista de metavalores
                if (insertActive && lengthBefore + 1 == etCustomTemplate.getText().toString().length()) {
                    // The character just before the cursor is the one that was typed.
                    String lastCharacter = etCustomTemplate.getText().toString().substring(etCustomTemplate.getSelectionStart() - 1, etCustomTemplate.getSelectionStart());
                    if (lastCharacter.equals("#")) {
                        insertMetaLabel();
                    }
                }
            }
        });

    }

    /**
     * The preview uses the unsaved field contents, not the stored template, wrapped in a temporary
     * template with id -1.
     */
    public void seeSmartshare() {
        // Genera un template segun seleccion con metavalues procesados para poder verse en pantalla

        // Crea un template con los datos actuales
        Template templateTmp = new Template(
                -1,
                etCustomName.getText().toString(),
                etCustomTitle.getText().toString(),
                etCustomTemplate.getText().toString(),
                true,
                false,
                "",
                0,
                "");

        // TemplateGenerate fills the meta labels for customerId and returns HTML, which the
        // WebView renders inside a dialog.
        String textMessage = new TemplateGenerate().getText(this, customerId, templateTmp, true, false);


        WebView myWebView = new WebView(this);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.loadDataWithBaseURL(null, textMessage, "text/HTML", "UTF-8", null);

        showPreview(myWebView, textMessage);
    }

    private void showPreview(WebView webView, String textPreview) {

        // Crea el objeto del Dialog del Activity
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.generic_fae_preview) +"...")
                .setCancelable(true)
                .setView(webView)
                .show();

    }

    /**
     * Upper-cases every meta label of the form '#' + letters, digits or hyphens + '#', so "Hola
     * #name#" becomes "Hola #NAME#"; on any exception the text is returned prefixed with "ERROR :
     * ".
     */
    public String formatTemplate(String data) {

        String fmt, fmtMeta, fixString = data;
        try {
            Pattern metaPattern = Pattern.compile("\\#[A-Za-z0-9\\-]*\\#", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (metaPattern != null) {
                Matcher m = metaPattern.matcher(fixString);
                while (m.find()) {
                    fmt = fixString.substring(m.start(), m.end());
                    fmtMeta = fixString.substring(m.start(), m.end()).toUpperCase();
                    // String.replace changes every occurrence of the matched label, so a repeated
                    // label is upper-cased on its first match; the matcher keeps scanning the
                    // original string.
                    fixString = fixString.replace(fmt, fmtMeta);
                }
            }
        }catch (Exception e) {
            fixString = "ERROR : " + data;
        }

        return (fixString);
    }

    private void insertMetaLabel() {

        Resources res = getResources();
        // The list of selectable meta labels comes from a string-array resource, turned into
        // key/value rows by the data source.
        arrayMetavalues = datasource.populateArrayItems(res.getStringArray(R.array.smartshare_metadata_list));

        adapterMetavalue = new GenericArrayAdapter(this, arrayMetavalues);

        AlertDialog.Builder custom = new AlertDialog.Builder(this);
        custom.setTitle(getString(R.string.smartshare_metavalue_title));
        custom.setCancelable(true);
        ListView lvCustomSelection = new ListView(this);
        custom.setView(lvCustomSelection);

        // Cursor position is captured now, while it still sits right after the '#' that opened the
        // picker.
        final int xPos = etCustomTemplate.getSelectionStart();

        final Dialog dialog = custom.create();

        lvCustomSelection.setAdapter(adapterMetavalue);
        lvCustomSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                TextView tvKey = view.findViewById(R.id.tvKey);
                TextView tvValue = view.findViewById(R.id.tvValue);


                String fmt = etCustomTemplate.getText().toString();
                // The typed '#' at xPos - 1 is replaced by the chosen key plus a space: with body
                // "ab#" (xPos 3) and key "#NAME#", the result is "ab#NAME# ".
                String result = fmt.substring(0, xPos - 1) + tvKey.getText().toString() + " " + fmt.substring(xPos);

                insertActive = false;
                etCustomTemplate.setText(result);
                // Cursor lands after the inserted space: 3 + 6 = 9, the end of "ab#NAME# ".
                etCustomTemplate.setSelection(xPos + tvKey.getText().toString().length());
                insertActive = true;

                dialog.dismiss();
            }
        });

        // Despliega el dialog
        dialog.show();

    }

    /**
     * Refuses an empty name or body with a toast (the title may be empty); otherwise normalises
     * the labels, copies the fields into template and writes it, marking it for sync.
     */
    private void save() {

        try {

            if (etCustomName.getText().toString().equals("") || etCustomTemplate.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.smartshare_custom_error), Toast.LENGTH_SHORT).show();
            } else {
                insertActive = false;
                // The normalised body is written back to the field before being copied, with the
                // watcher disabled.
                etCustomTemplate.setText(formatTemplate(etCustomTemplate.getText().toString()));
                insertActive = true;

                template.setName(etCustomName.getText().toString());
                template.setTitle(etCustomTitle.getText().toString());
                template.setBody(etCustomTemplate.getText().toString());
                // A cloud id is created only once; later saves of the same template keep it.
                if (template.getCloudUid().equals("")) {
                    template.setCloudUid(UUID.randomUUID().toString());
                }
                template.setLastModifiedDate(System.currentTimeMillis());
                template.setCloudSync("P");

                // Editing updates the existing row and returns STATUS_OK; a new or cloned template
                // is inserted and returns SMARTSHARE_RESULT_CREATED.
                if (mode == MODE_EDIT) {
                    datasource.updateTemplate(this, template);
                    setResult(STATUS_OK,new Intent());
                } else {
                    datasource.createTemplate(this, template);
                    setResult(MyApplication.SMARTSHARE_RESULT_CREATED, new Intent());
                }

                finish();
            }


        } catch(Exception e){
            // Any failure while saving is shown as a toast and the activity stays open.
            Toast notification = Toast.makeText(this, "General : " + e.getMessage(), Toast.LENGTH_LONG);
            notification.setGravity(Gravity.BOTTOM, 0, 0);
            notification.show();
        }
    }

    private void askForDelete() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.generic_delete_title);
        builder.setMessage(R.string.smartshare_delete_msg);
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

    /**
     * The template is stamped with the current time and sync flag "P" before the data source
     * deletes it, and the caller receives SMARTSHARE_RESULT_DELETED.
     */
    private void delete() {

        template.setLastModifiedDate(System.currentTimeMillis());
        template.setCloudSync("P");

        datasource.deleteTemplate(this, template);
        setResult(MyApplication.SMARTSHARE_RESULT_DELETED,new Intent());

        finish();
    }

    private void askForSave() {

        // Finishes without asking when nothing changed: in edit mode all three fields must equal
        // the stored values; otherwise all three must be empty.
        if ((templateAction==MODE_EDIT &&
                template.getName().equals(etCustomName.getText().toString()) &&
                template.getTitle().equals(etCustomTitle.getText().toString()) &&
                template.getBody().equals(etCustomTemplate.getText().toString())) ||
            (templateAction!=MODE_EDIT &&
                etCustomName.getText().toString().equals("") &&
                etCustomTitle.getText().toString().equals("") &&
                etCustomTemplate.getText().toString().equals(""))
        ) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_confirm_title);
            builder.setMessage(getString(R.string.save_confirm_msg));
            builder.setIcon(R.drawable.ic_question);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.option_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing yes runs the full save, so an empty name or body shows the
                            // error toast and keeps the screen open.
                            save();
                        }
                    });
            builder.setNegativeButton(R.string.option_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    private void showTips() {
        // Despliega el tip si esta habilitado...
        if (appPrefs.getIsTipEnable("TemplatePreview")) {
            CustomUtilities cu = new CustomUtilities();
            cu.TipsDialogTemplate(this, getString(R.string.tips_title_template_preview), R.drawable.tips_template_preview, true);
            // Si el tip se debe mostrar una sola vez...
            appPrefs.setTipsEnable("TemplatePreview", false);
        } else if (appPrefs.getIsTipEnable("TemplateMetavalue")) {
            CustomUtilities cu = new CustomUtilities();
            cu.TipsDialogTemplate(this, getString(R.string.tips_title_template_metavalue), R.drawable.tips_template_metavalue, true);
            // Si el tip se debe mostrar una sola vez...
            appPrefs.setTipsEnable("TemplateMetavalue", false);
        }
    }

    private void setAppTheme() {

    }


}
