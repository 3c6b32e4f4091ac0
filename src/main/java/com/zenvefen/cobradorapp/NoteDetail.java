/*
 * Shows one customer note so it can be created, edited, marked done or deleted, and reports the
 * outcome to the calling screen through the activity result. onCreate runs start, which builds the
 * toolbar, opens the DataSource, reads the customer and note ids from the intent, finds the views
 * and wires listeners, then getNoteInfo loads or creates the Note and fills the form. The current
 * mode (new, edit, confirm or read) is shared state: the menu, the floating buttons, the editable
 * fields, the alarm widgets and the picture delete icons all read it. save copies the form back
 * into the Note, then either creates or updates it through the DataSource; when an order or
 * prospect note is marked done it can hand off to AddDebit. Pictures come back from the camera app
 * as file paths, are kept in listPictures, and are stored on the note joined by IMAGE_DELIMITER.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.DatePickerFragment;
import com.zenvefen.cobradorapp.bl.Note;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteDetail extends AppCompatActivity {
    private static final String TAG = "NoteDetail";
    /**
     * Request code for the camera intent; onActivityResult only acts on results that carry this
     * code.
     */
    static final int REQUEST_TAKE_PHOTO = 99;
    /**
     * Separator between picture paths in the note's single images string, used both to join in
     * save and to split in displayGallery.
     */
    static final String IMAGE_DELIMITER = "@";
    private MyApplication myApp;
    private AppPrefs appPrefs;
    private DataSource datasource;
    TextView tvCustomerName;
    TextView tvNoteNumber;
    Customer customer;
    CustomUtilities cu =  new CustomUtilities();
    /**
     * Ids arrive as doubles from the intent extras; -1 means no id was passed, and for noteId it
     * makes getNoteInfo build a new note.
     */
    double customerId = -1;
    String reference = "";
    double noteId = -1;
    /**
     * Starts at 0, which matches none of the mode constants, so the first setNoteMode call in
     * getNoteInfo always passes its change check and sets up the views.
     */
    int noteMode = 0;
    boolean isNew = false;
    static final int NOTE_MODE_NEW =1;
    static final int NOTE_MODE_EDIT =2;
    static final int NOTE_MODE_CONFIRM =3;
    static final int NOTE_MODE_READ =4;
    EditText etNoteConcept;
    ExtendedFloatingActionButton faeNoteDone;
    ImageView ivNoteDone;
    FloatingActionButton faNoteAddPicture;
    Note note;
    DatePickerDialog.OnDateSetListener onDateAlarmDate = null;
    /**
     * Alarm date kept as yyyy-MM-dd even while the alarm is off, so the date picker has a starting
     * day; alarmActive decides whether save writes it or an empty string.
     */
    String xAlarmDate ="";
    TextView tvNoteAlarmDate;
    boolean alarmActive;
    ImageView ivNoteAlarmDateOff;
    LinearLayout llNoteAmount;
    LinearLayout llNoteOption;
    LinearLayout llOrderOption;
    LinearLayout llProspectOption;
    ImageView ivNoteOption;
    ImageView ivOrderOption;
    ImageView ivProspectOption;
    TextView tvNoteInfo;
    TextView tvNoteAmountLabel;
    EditText etNoteAmount;
    /**
     * One of "N" (note), "O" (order) or "P" (prospect), set by setTypeActive and copied to the
     * note by save.
     */
    String noteType;
    TextView tvNoteLevel;
    TextView tvNoteAlarmSchedule;
    LinearLayout llGallery;
    TextView tvWarningNoSchedule;
    /**
     * Set by save to "New", "Update" or "Done" according to the path it took.
     */
    String returnCustomerActionDone;
    String mCurrentPhotoPath;
    /**
     * Paths of the pictures currently shown; showPicture appends, galleryRemove drops, and save
     * joins what is left into the note.
     */
    List<String> listPictures = new ArrayList<String>();
    /**
     * Alarm date as loaded from the database, compared by askForSave to tell whether the alarm was
     * changed.
     */
    String initialAlarmDate = "";
    View.OnClickListener listenerNote;
    View.OnClickListener listenerOrder;
    View.OnClickListener listenerProspect;
    View.OnClickListener listenerAlarmDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // start reads the intent, builds the screen and loads the note; prepareObjects inside it
        // resets mLastPause to 0.
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // onPause closes the DataSource, so it is reopened here before anything on the screen
        // queries it again.
        if (!datasource.isOpen())
            datasource.open();
        super.onResume();
        if (appPrefs.getPinEnable()) {
            //Check if the lock need to be display
            if ((System.currentTimeMillis() - myApp.mLastPause) > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
                //Go to PinCode
                Intent intentPin = new Intent(getApplicationContext(), Initiation.class);
                //Send a extra value to Pin Activity
                intentPin.putExtra("LOCKED-ACTION", true);
                startActivity(intentPin);
            }
        }
    }

    @Override
    protected void onPause() {
        // The pause time is stamped after closing, and onResume compares it with the current time
        // to decide on the lock.
        datasource.close();
        super.onPause();
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true always shows the menu, even when selectMenu leaves it empty.
        selectMenu(menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the toolbar's up arrow.
        askForSave();
    }

    private void selectMenu(Menu menu) {
        // The menu is rebuilt from scratch because setNoteMode calls invalidateOptionsMenu on
        // every mode change; read mode inflates no menu, so its toolbar has no actions.
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (getNoteMode() == NOTE_MODE_NEW) {
            inflater.inflate(R.menu.menu_note_detail_new, menu);
        }

        if (getNoteMode() == NOTE_MODE_CONFIRM){
            inflater.inflate(R.menu.menu_note_detail_confirm, menu);
        }

        if (getNoteMode() == NOTE_MODE_EDIT){
            inflater.inflate(R.menu.menu_note_detail_edit, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item routes to one action; unknown items are ignored but still reported as handled
        // by returning true.
        int id = item.getItemId();

        if (id == R.id.ai_save) {
            save();
        } else if (id == R.id.ai_cancel) {
            cancel();
        } else if (id == R.id.ai_undo) {
            undoOption();
        } else if (id == R.id.ai_edit) {
            editOption();
        } else if (id == android.R.id.home) {
            askForSave();
        }

        return true;
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        // Reset so onResume does not treat the time before this screen opened as a pause; onCreate
        // restores the saved value on recreation.
        myApp.mLastPause = 0;
        //Get AppPrefs
        appPrefs = new AppPrefs(this);
        //Get the instance of DataSource DB
        datasource = new DataSource(this);
        // Opened here as well as in onResume because getNoteInfo reads the note and customer
        // before the first onResume runs.
        datasource.open();
        //Get parameters from another activity
        Bundle extras = getIntent().getExtras();
        // Missing extras leave customerId and noteId at -1 and reference empty, which getNoteInfo
        // turns into a new, customer-less note.
        if (extras != null) {
            if (extras.containsKey("customer_id")) {
                customerId = extras.getDouble("customer_id");
            }
            if (extras.containsKey("note_id")) {
                noteId = extras.getDouble("note_id");
            }
            if (extras.containsKey("reference")) {
                reference = extras.getString("reference");
            }
        }
    }

    private void setAppTheme() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its click arrives as android.R.id.home in onOptionsItemSelected and
        // goes to askForSave.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initLayout() {
        tvNoteNumber = (TextView) findViewById(R.id.tvNoteNumber);
        tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        ivNoteDone = (ImageView) findViewById(R.id.ivNoteDone);
        llNoteOption = (LinearLayout) findViewById(R.id.llNoteOption);
        llOrderOption = (LinearLayout) findViewById(R.id.llOrderOption);
        llProspectOption = (LinearLayout) findViewById(R.id.llProspectOption);
        ivNoteOption = (ImageView) findViewById(R.id.ivNoteOption);
        ivOrderOption = (ImageView) findViewById(R.id.ivOrderOption);
        ivProspectOption = (ImageView) findViewById(R.id.ivProspectOption);
        tvNoteInfo = (TextView) findViewById(R.id.tvNoteInfo);
        llNoteAmount = (LinearLayout) findViewById(R.id.llNoteAmount);
        etNoteConcept = (EditText) findViewById(R.id.etNoteConcept);
        tvNoteAlarmDate = (TextView) findViewById(R.id.tvNoteAlarmDate);
        tvNoteAmountLabel = (TextView) findViewById(R.id.tvNoteAmountLabel);
        etNoteAmount = (EditText) findViewById(R.id.etNoteAmount);
        tvNoteLevel = (TextView) findViewById(R.id.tvNoteLevel);
        tvNoteAlarmSchedule = (TextView) findViewById(R.id.tvNoteAlarmSchedule);
        ivNoteAlarmDateOff = (ImageView) findViewById(R.id.ivNoteAlarmDateOff);
        tvWarningNoSchedule = (TextView) findViewById(R.id.tvWarningNoSchedule);
        llGallery = (LinearLayout) findViewById(R.id.llGallery);
        faNoteAddPicture = (FloatingActionButton) findViewById(R.id.faNoteAddPicture);
        // The camera button is wired here, but setNoteMode hides it in every mode, so the camera
        // flow only starts if the button is shown again.
        faNoteAddPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Call Take Picture
                dispatchTakePictureIntent();
            }
        });
        faeNoteDone = (ExtendedFloatingActionButton) findViewById(R.id.faeNoteDone);
        // Marks the note done and saves it; setNoteMode shows this button only in edit and confirm
        // modes.
        faeNoteDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteDone();
            }
        });
    }

    /**
     * Everything starts visible and is then hidden: no active alarm hides the level, off icon and
     * schedule text, and shows the no-schedule warning only while editing; any mode other than new
     * or edit hides the three alarm widgets whether or not an alarm is set.
     */
    private void setAlarmLevel(){
        tvNoteLevel.setVisibility(View.VISIBLE);
        ivNoteAlarmDateOff.setVisibility(View.VISIBLE);
        tvNoteAlarmSchedule.setVisibility(View.VISIBLE);
        tvNoteAlarmSchedule.setText(R.string.note_schedule_info);
        tvWarningNoSchedule.setVisibility(View.GONE);

        if (!alarmActive) {
            tvNoteLevel.setVisibility(View.GONE);
            ivNoteAlarmDateOff.setVisibility(View.GONE);
            tvNoteAlarmSchedule.setVisibility(View.GONE);
            if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT ) {
                tvWarningNoSchedule.setVisibility(View.VISIBLE);
            }
        }
        if (getNoteMode() != NOTE_MODE_NEW && getNoteMode() != NOTE_MODE_EDIT ) {
            tvNoteLevel.setVisibility(View.GONE);
            ivNoteAlarmDateOff.setVisibility(View.GONE);
            tvNoteAlarmSchedule.setVisibility(View.GONE);
        }

        // The level circle starts empty with light text, and the switch below picks the colour; a
        // level outside -1 to 4 keeps those defaults.
        tvNoteLevel.setText(note.getAlert().label);
        tvNoteLevel.setBackgroundResource(R.drawable.note_circle_empty);
        tvNoteLevel.setTextColor(ContextCompat.getColor(this, R.color.note_text_light));
        switch (note.getAlert().level){
            case -1: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_done); break;
            case 0: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_empty); tvNoteLevel.setTextColor(ContextCompat.getColor(this, R.color.note_text_dark)); break;
            case 1: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_fine); break;
            case 2: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_current); tvNoteLevel.setTextColor(ContextCompat.getColor(this, R.color.note_text_dark)); break;
            case 3: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_warning); break;
            case 4: tvNoteLevel.setBackgroundResource(R.drawable.note_circle_alert); break;
        }
        if (alarmActive) {
            // dueDays 0 shows the today text and a positive value the due text; a negative value
            // shows days left after flipping its sign, so -3 puts "3" in place of {LeftDays}.
            if (note.getAlert().dueDays == 0) {
                tvNoteAlarmSchedule.setText(R.string.note_schedule_today);
            } else {
                if (note.getAlert().dueDays > 0) {
                    tvNoteAlarmSchedule.setText(R.string.note_schedule_due);
                } else {
                    String Temp = getString(R.string.note_schedule_left_days);
                    tvNoteAlarmSchedule.setText(Temp.replace("{LeftDays}", Integer.toString(note.getAlert().dueDays *-1)));
                }
            }
        }
    }

    private void prepareListener() {
        // Focus in touch mode lets the date field be reached like an input; when it gains focus
        // while attached to a window, it clicks itself so the picker opens.
        tvNoteAlarmDate.setFocusableInTouchMode(true);
        tvNoteAlarmDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (tvNoteAlarmDate.getWindowToken() != null) {
                        tvNoteAlarmDate.performClick();
                    }
                }
            }
        });

        onDateAlarmDate = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1; the same built string is
                // formatted once for display and once as yyyy-MM-dd for storage.
                tvNoteAlarmDate.setText(cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) + "-" + Integer.toString(dayOfMonth), "{DateInstance}"));
                xAlarmDate = cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) + "-" + Integer.toString(dayOfMonth), "yyyy-MM-dd");
                // Choosing a date turns the alarm on and writes the date into the note first, so
                // setAlarmLevel reads the alert for the new date.
                alarmActive = true;
                note.setAlarmDate(xAlarmDate);
                setAlarmLevel();
            }
        };


         listenerAlarmDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT) {
                    // The picker opens on xAlarmDate, which getNoteInfo sets to today when the
                    // note has no alarm, and only in new or edit mode.
                    showDatePicker(cu.getYear(cu.convertToDate(xAlarmDate)), cu.getMonth(cu.convertToDate(xAlarmDate)), cu.getDay(cu.convertToDate(xAlarmDate)), onDateAlarmDate);
                }
            }
        };

        tvNoteAlarmDate.setOnClickListener(listenerAlarmDate);

        ivNoteAlarmDateOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the alarm off keeps xAlarmDate, so the picker reopens on the last chosen
                // day; save stores an empty alarm date while alarmActive is false.
                alarmActive = false;
                tvNoteAlarmDate.setText("");
                setAlarmLevel();
            }
        });

        listenerNote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type can only change in new or edit mode; in other modes the three option rows
                // ignore taps.
                if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT) {
                    setTypeActive("N");
                }
            }
        };

        llNoteOption.setOnClickListener(listenerNote);

        listenerOrder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT) {
                    setTypeActive("O");
                }
            }
        };

        llOrderOption.setOnClickListener(listenerOrder);

        listenerProspect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT) {
                    setTypeActive("P");
                }
            }
        };

        llProspectOption.setOnClickListener(listenerProspect);
    }

    private void setTypeActive(String Option) {
        // The type is stored before the checks, so a value other than N, O or P is kept but leaves
        // the option rows and amount field as they were.
        noteType = Option;
        if (Option.equals("N")) {
            llNoteOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_selected));
            llOrderOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            llProspectOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            tvNoteAmountLabel.setText("");
            ivNoteOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_note_selected, getApplicationContext().getTheme()));
            ivOrderOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_order_unselected, getApplicationContext().getTheme()));
            ivProspectOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_prospect_unselected, getApplicationContext().getTheme()));
            tvNoteInfo.setText(R.string.note_note_info);
            // Plain notes carry no amount, so the amount row is hidden; order and prospect show it
            // with their own label.
            llNoteAmount.setVisibility(View.GONE);
        }

        if (Option.equals("O")) {
            llNoteOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            llOrderOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_selected));
            llProspectOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            tvNoteAmountLabel.setText(R.string.note_order_total);
            ivNoteOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_note_unselected, getApplicationContext().getTheme()));
            ivOrderOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_order_selected, getApplicationContext().getTheme()));
            ivProspectOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_prospect_unselected, getApplicationContext().getTheme()));
            tvNoteInfo.setText(R.string.note_order_info);
            llNoteAmount.setVisibility(View.VISIBLE);
        }

        if (Option.equals("P")) {
            llNoteOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            llOrderOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected));
            llProspectOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_selected));
            tvNoteAmountLabel.setText(R.string.note_prospect_total);
            ivNoteOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_note_unselected, getApplicationContext().getTheme()));
            ivOrderOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_order_unselected, getApplicationContext().getTheme()));
            ivProspectOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_option_prospect_selected, getApplicationContext().getTheme()));
            tvNoteInfo.setText(R.string.note_prospect_info);
            llNoteAmount.setVisibility(View.VISIBLE);
        }
    }

    private void showDatePicker(int year, int month, int day, DatePickerDialog.OnDateSetListener onDate) {
        // The keyboard is hidden first so it does not stay over the dialog.
        CustomUtilities.hideKeyboard(this);
        DatePickerFragment date = new DatePickerFragment();
        // The fragment receives year, month and day as arguments and reports the choice to the
        // given listener.
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        date.setArguments(args);
        date.setCallBack(onDate);
        date.show(getSupportFragmentManager(), "Date Picker");
    }

    private void finishActivity() {
        Intent myIntent = new Intent();
        // RESULT_OK tells the caller something may have changed; cancel uses it as well when a new
        // note is abandoned.
        setResult(RESULT_OK, myIntent);
        finish();
    }

    private void start(){
        // The order matters: the DataSource and ids must exist before getNoteInfo queries them,
        // views must be found before listeners and values are set on them, and showTips needs the
        // mode that getNoteInfo sets.
        setAppTheme();
        prepareObjects();
        initLayout();
        prepareListener();
        getNoteInfo();
        showTips();
    }

    private void askForSave(){
        boolean Finish = false;
        // Leaves without asking only when concept, type and alarm date all match what was loaded;
        // the alarm side is compared as an empty string when the alarm is off. Changes to the
        // amount or the pictures alone do not trigger the question.
        if (note.getConcept().equals(etNoteConcept.getText().toString())) {
            if(note.getType().equals(noteType)){
                if(initialAlarmDate.equals(alarmActive ? xAlarmDate : "" )){
                    Finish = true;
                }
            }
        }


        if(Finish) {
            finish();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialogBuilder.setTitle(R.string.save_confirm_title);
            alertDialogBuilder.setMessage(getString(R.string.save_confirm_msg));
            alertDialogBuilder.setIcon(R.drawable.ic_question);
            alertDialogBuilder.setCancelable(true);
            // Yes runs save, which finishes the screen itself on success; on a failure it shows a
            // toast and the screen stays open.
            alertDialogBuilder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    save();
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialogBuilder.show();
        }
    }

    private void save(){
        try{
            // A done note in confirm mode is saved as it stands without copying the form back into
            // it.
            if(note.getStatus().equals("D") && getNoteMode() == NOTE_MODE_CONFIRM){
                returnCustomerActionDone = "Done";
            }else{
                // An empty amount is stored as 0 instead of failing parseDouble. Any other
                // non-numeric text throws NumberFormatException, an IllegalArgumentException,
                // which the first catch shows as a toast before anything reaches the datasource.
                // The amount is parsed first, so a failure leaves the note as loaded and
                // askForSave still sees the edits.
                if (etNoteAmount.getText().toString().equals("")) {
                    etNoteAmount.setText("0");
                }
                note.setAmount(Double.parseDouble(etNoteAmount.getText().toString()));
                note.setConcept(etNoteConcept.getText().toString());
                note.setAlarmDate(xAlarmDate);
                note.setType(noteType);
                if(!alarmActive){
                    note.setAlarmDate("");
                }
                //Manage the images
                String Images = "";
                for(int i=0; i < listPictures.size(); i++){
                    // Paths are joined with the delimiter only between entries, so the list a, b
                    // becomes "a@b" and an empty list gives "".
                    Images = Images + (Images.equals("")?"":IMAGE_DELIMITER) + listPictures.get(i);
                    Log.i(TAG,"Save : [" + i  + "] = {" + listPictures.get(i) + "}");
                }
                Log.i(TAG,"Save : images = {" + Images + "}");
                note.setImages(Images);
            }

            if(isNew){
                returnCustomerActionDone = "New";
                //New Note
                note.setNoteNumber("");
                // createNote returns the new row id, which replaces the -1 in noteId.
                noteId = datasource.createNote(getApplicationContext(),note,"");
                tvNoteNumber.setText(note.getNoteNumber());
                Toast.makeText(this, getString(R.string.note_added) + " " + note.getNoteNumber(), Toast.LENGTH_SHORT).show();
                //Finish activity
                finishActivity();
            }else{
                datasource.updateNote(getApplicationContext(),note);
                // A done order or prospect asks about creating a debit, and that dialog finishes
                // the screen; a done plain note finishes here.
                if(note.getStatus().equals("D")){
                    returnCustomerActionDone = "Done";
                    //Check if we need generate a Debit
                    if(note.getType().equals("O") || note.getType().equals("P")){
                        //Ask to generate a debit
                        debitConfirm();
                    }else{
                        Toast.makeText(this, R.string.note_done, Toast.LENGTH_SHORT).show();
                        finishActivity();
                    }
                }else {
                    returnCustomerActionDone = "Update";
                    Toast.makeText(this, R.string.note_updated, Toast.LENGTH_SHORT).show();
                    finishActivity();
                }
            }
        }

        catch(IllegalArgumentException ex){
            Log.i(TAG,"createNote:Exception");
            Toast toast = Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
        catch(Exception ex){
            Toast toast = Toast.makeText(this, "General : " + ex.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }

    private void cancel(){
        // A new note was never stored, so cancelling just closes with RESULT_OK.
        if(isNew){
            finishActivity();
        }else{
            // An open note is deleted at once; a note in any other status asks first, and
            // answering no keeps the screen open.
            if(note.getStatus().equals("O")){
                deleteNote();
            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // Setting Dialog Title
                alertDialogBuilder.setTitle(R.string.note_delete_title);
                alertDialogBuilder.setMessage(R.string.note_delete_msg);
                alertDialogBuilder.setIcon(R.drawable.ic_warning_message);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteNote();
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }

    private void deleteNote(){
        //delete the note
        datasource.deleteNote(note);
        Toast.makeText(this, R.string.note_deleted, Toast.LENGTH_SHORT).show();
        //Setup the result code
        setResult(MyApplication.NOTE_DELETED, new Intent());
        //Finish activity
        finish();
    }

    private void goActivityAddDebit() {
        Intent newIntent = new Intent(this, AddDebit.class);
        // customer must be non-null here; getCustomerInfo leaves it null when no customer matches
        // customerId.
        newIntent.putExtra("customer_id", customer.getId());
        // The debit reference is the label, the note number, a line break and the concept, and the
        // amount is prefilled from the note.
        newIntent.putExtra("reference",this.getString(R.string.note_debit_label) + note.getNoteNumber() + "\n" + note.getConcept());
        newIntent.putExtra("reference_note_number",note.getNoteNumber());
        newIntent.putExtra("amount",note.getAmount());
        // Request code 130 falls through onActivityResult, which only acts on photo results.
        startActivityForResult(newIntent, 130);
    }

    private int getNoteMode(){
        return noteMode;
    }

    private void setNoteMode(int newNoteMode){
        // Repeating the current mode does nothing, so views are only reconfigured on a real
        // change.
        if(noteMode != newNoteMode){
            noteMode = newNoteMode;
            //Change the Menu Option
            invalidateOptionsMenu();

            if(newNoteMode == NOTE_MODE_READ){
                //Disable
                faeNoteDone.hide();
                // Read mode swaps the done button for the done icon.
                faNoteAddPicture.hide();
                //Enable
                ivNoteDone.setVisibility(View.VISIBLE);
            }else{
                //Disable
                ivNoteDone.setVisibility(View.GONE);
                //Enable
                if(newNoteMode == NOTE_MODE_CONFIRM || newNoteMode == NOTE_MODE_EDIT){
                    faeNoteDone.show();
                }else{
                    faeNoteDone.hide();
                }
                if(newNoteMode == NOTE_MODE_NEW || newNoteMode == NOTE_MODE_EDIT){
                    faNoteAddPicture.show();
                }else{
                    faNoteAddPicture.hide();
                }
            }
            //Adding pictures is disabled in every mode
            faNoteAddPicture.hide();

            if(newNoteMode == NOTE_MODE_NEW || newNoteMode == NOTE_MODE_EDIT){
                //Enable
                if(etNoteConcept.getTag() != null) {
                    etNoteConcept.setKeyListener((KeyListener) etNoteConcept.getTag());
                }

                etNoteAmount.setEnabled(true);
                tvNoteAlarmDate.setEnabled(true);
            }else{
                // A second switch into a non-editable mode does not happen without an editable one
                // between, because setNoteMode ignores repeats, so the tag is not overwritten with
                // null.
                etNoteConcept.setTag(etNoteConcept.getKeyListener());
                etNoteConcept.setKeyListener(null);
                //Disable
                etNoteAmount.setEnabled(false);
                tvNoteAlarmDate.setEnabled(false);
            }

        }
    }

    private void getNoteInfo(){
        //get Note Info
        isNew = false;
        // A note id of -1 skips the lookup; a lookup that finds no note also falls into the
        // new-note branch below.
        if(noteId != -1){
            note = datasource.getNote(noteId);
        }
        if(note == null){
            isNew = true;
            note = new Note();
            note.setNoteNumber(getString(R.string.note_number_new));
            note.setCustomerId(customerId);
            note.setAlarmDate("");
            note.setConcept("");
            note.setType("N");
            note.setAmount(0);
            //Manage the images
            note.setImages("");
            // New notes start open ("O"), which is also the status that puts a loaded note into
            // edit mode.
            note.setStatus("O");
            setNoteMode(NOTE_MODE_NEW);
        }else{
            // A loaded note's own customer id wins over the one passed in the intent.
            customerId = note.getCustomerId();
            if(note.getStatus().equals("O")){
                setNoteMode(NOTE_MODE_EDIT);
            }else{
                setNoteMode(NOTE_MODE_READ);
            }
        }
        //Get customer info
        getCustomerInfo();
        //Set Values to the EditText
        initialAlarmDate = note.getAlarmDate();
        tvNoteNumber.setText(note.getNoteNumber());
        etNoteConcept.setText(note.getConcept());
        // A new note shows an empty amount rather than 0.0; save turns an empty field back into 0.
        etNoteAmount.setText(getNoteMode() == NOTE_MODE_NEW ? "" : Double.toString(note.getAmount()));
        //Set Type
        setTypeActive(note.getType());
        //Setup Alarm Date
        if(note.getAlarmDate().equals("")) {
            // Without a stored alarm the picker still gets today as its starting date, but the
            // field stays blank and the alarm stays off.
            xAlarmDate = cu.todayLongFormat();
            tvNoteAlarmDate.setText("");
            alarmActive = false;
        }else{
            xAlarmDate = note.getAlarmDate();
            tvNoteAlarmDate.setText(cu.getDateFormat(xAlarmDate,"{DateInstance}"));
            alarmActive = true;
        }

        // Runs after alarmActive and the mode are set, since both decide which alarm widgets
        // appear.
        setAlarmLevel();

        displayGallery();
    }

    private void getCustomerInfo(){
        // A missing customer leaves the name field as it was and customer null.
        customer = datasource.getCustomer(customerId);
        if(customer != null) {
            tvCustomerName.setText(customer.getName());
        }
    }

    private void displayGallery(){

        // The gallery views and the path list are emptied together because showPicture adds to
        // both; without this, undo would duplicate every picture.
        if (llGallery.getChildCount() > 0) {
            llGallery.removeAllViews();
        }
        listPictures.clear();

        String Images = note.getImages();
        Log.i(TAG,"Read : images = {" + Images + "}");
        // Splitting "" would yield one empty path, so an empty images string is skipped; "a@b"
        // splits into a and b.
        if(!Images.equals("")){
            String pictures[] = Images.split(IMAGE_DELIMITER);
            for(String picture : pictures) {
                Log.i(TAG, "Read : {" + picture + "}");
                //Call procedure to show in the gallery
                showPicture(picture);
            }
        }
    }

    private void setCancelableGallery(boolean CanBeCancelled){
        Log.i(TAG,"setCancelableGallery : Start");
        // Each gallery row is a LinearLayout holding the picture and its delete icon; only the
        // delete icon carries a tag, so only delete icons are shown or hidden.
        for(int i=0; i< llGallery.getChildCount(); i++){
            Log.i(TAG,"setCancelableGallery i=" + i);
            if(llGallery.getChildAt(i) instanceof LinearLayout) {
                Log.i(TAG,"setCancelableGallery : instanceof");
                ViewGroup vg = (ViewGroup) llGallery.getChildAt(i);
                for (int x = 0; x < vg.getChildCount(); x++) {
                    Log.i(TAG,"setCancelableGallery : j=" + x);
                    View altImg = vg.getChildAt(x);
                    if(altImg.getTag() != null) {
                        altImg.setVisibility((CanBeCancelled) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
        Log.i(TAG,"setCancelableGallery : End");
    }


    private void editOption(){
        // setNoteMode makes the fields editable and invalidates the menu; the delete icons are not
        // covered by it, so they are switched on separately.
        setNoteMode(NOTE_MODE_EDIT);
        setCancelableGallery(true);
    }

    private void undoOption(){

        // Reloads the note from the DataSource and refills every field and the gallery, dropping
        // unsaved edits.
        getNoteInfo();
    }

    private void noteDone(){
        // Status is set before save, so save updates the note as done and then takes the done
        // branch.
        note.setStatus("D");
        //Call procedure that manage all SAVE mode
        save();
    }

    private void debitConfirm(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialogBuilder.setTitle(R.string.note_confirm_title);
        alertDialogBuilder.setMessage(R.string.note_confirm_msg);
        alertDialogBuilder.setIcon(R.drawable.ic_balance_credit);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Call dialog to Debit
                finishActivity();
                goActivityAddDebit();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No still closes this screen with RESULT_OK; the note has already been updated as
                // done.
                dialog.cancel();

                //Finish activity
                finishActivity();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo results with any other result code, such as a cancelled capture, are ignored, and
        // the prepared file is not added.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            handleCameraPhoto();
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "CAPP_" + timeStamp + "_";

        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
        );
        // The path is kept because the camera app writes to this file and returns no path;
        // handleCameraPhoto reads it back.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                // Error occurred while creating the File
                Toast.makeText(this,"Error occurred while creating the File ::: " + e.getMessage(),Toast.LENGTH_SHORT ).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT tells the camera app to write the full-size photo into the prepared
                // file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void galleryRemove(String Picture){
        Log.i(TAG,"Click Delete Image :  " + Picture);
        // Removes the first matching path from the list only; the click handler hides the row, so
        // save leaves the path out.
        listPictures.remove(Picture);
    }

    private void showPicture(String picture){
        ImageView altImg = new ImageView(this);
        boolean ShowPhysicalFile = true;
        //Calculate the height and file
        int targetW  = llGallery.getWidth();
        int targetH  = llGallery.getWidth();
        Log.i(TAG,"With Layout : " + llGallery.getWidth());
        //if the layout is not fully draw yet we get the pixel screen using Display Metrics
        if(targetW <= 0){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            targetW  = dm.widthPixels;
            targetH  = dm.widthPixels;
            Log.i(TAG,"With Screen : " + dm.widthPixels);
        }
        //Here we adjust the final Width and Height to leave some space to the WorkArea or margins
        targetW = (int) (targetW * .90);
        targetH = (int) (targetH * .90);
        Log.i(TAG,"With Final : " + targetW);

        Bitmap bitmap = null;
        //Check if the file exists
        File f=new File(picture);
        if(!f.exists()){
            // A missing file still gets a row with the not-found image, and its path is still kept
            // in listPictures.
            ShowPhysicalFile = false;
        }

        boolean Error = false;
        if(ShowPhysicalFile){
            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first decode only reads the photo's size without loading pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;
            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(picture, bmOptions);

            //Rotate Image if needed
            try{
                ExifInterface exif = new ExifInterface(picture);
                // EXIF orientation records how the camera was held; rotating by it shows the photo
                // upright, and a normal value leaves an identity matrix.
                int ExifOri = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Log.d("EXIF", "Exif: " + ExifOri);
                Matrix matrix = new Matrix();
                if (ExifOri == ExifInterface.ORIENTATION_ROTATE_90){
                    matrix.postRotate(90);
                } else if (ExifOri == ExifInterface.ORIENTATION_ROTATE_180){
                    matrix.postRotate(180);
                } else if (ExifOri == ExifInterface.ORIENTATION_ROTATE_270){
                    matrix.postRotate(270);
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch (Exception ex) {
                Error = true;
                Log.i(TAG, "Error when tried to adjust the picture : " + ex.getMessage());
            }
            if(!Error){
                altImg.setImageBitmap(bitmap);
            }
        }else{
            Error = true;
        }

        //Adding Image to Layout that manage the LinearLayout Parent
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Each picture sits in its own horizontal row: the image takes the remaining width through
        // weight 1, and the delete icon keeps its own size at the end.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        imageLayoutParam.gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        if(Error){
            altImg.setImageResource(R.drawable.ic_note_image_not_found);
        }
        altImg.setLayoutParams(imageLayoutParam);
        altImg.setScaleType(ImageView.ScaleType.FIT_START);
        linearLayout.addView(altImg);

        ImageView altDelete = new ImageView(this);
        LinearLayout.LayoutParams imageLayoutParamDelete = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        imageLayoutParamDelete.gravity=Gravity.TOP | Gravity.END;
        altDelete.setLayoutParams(imageLayoutParamDelete);
        altDelete.setImageResource(R.drawable.ic_note_image_delete);
        // The path is stored both as tag, which setCancelableGallery uses to find delete icons,
        // and as content description, which the click handler reads to remove the path.
        altDelete.setTag(picture);
        altDelete.setContentDescription(picture);
        // Delete icons follow the mode when the row is built; editOption later shows them all.
        if (getNoteMode() == NOTE_MODE_NEW || getNoteMode() == NOTE_MODE_EDIT) {
            altDelete.setVisibility(View.VISIBLE);
        } else {
            altDelete.setVisibility(View.GONE);
        }

        altDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryRemove(v.getContentDescription().toString());
                // The whole row is hidden rather than removed, so the gallery layout keeps the
                // same children until displayGallery rebuilds it.
                LinearLayout ll = (LinearLayout) v.getParent();
                ll.setVisibility(View.GONE);
            }
        });

        linearLayout.addView(altDelete);

        llGallery.addView(linearLayout);
        // The path is recorded only after the row is added, keeping listPictures in the same order
        // as the gallery rows.
        listPictures.add(picture);
    }

    private void handleCameraPhoto() {
        if (mCurrentPhotoPath != null) {
            showPicture(mCurrentPhotoPath);
            // Clearing the path stops a later result from adding the same photo twice.
            mCurrentPhotoPath = null;
        }
    }

    private void showTips(){
        //Check if the tip is still enabled
        appPrefs = new AppPrefs(this);
        // The tip shows once per install and only when an open note is opened for editing; the
        // preference is turned off right after showing it.
        if(appPrefs.getIsTipEnable("NoteDetailDone.v2") && getNoteMode() == NOTE_MODE_EDIT){
            CustomUtilities cu = new CustomUtilities();
            cu.TipsDialogTemplate(this, getString(R.string.tips_title_note_done), R.drawable.tips_note_done, true);
            //Update the show tip status
            appPrefs.setTipsEnable("NoteDetailDone.v2", false);
        }
    }
}
