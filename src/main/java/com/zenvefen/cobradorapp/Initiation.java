/*
 * Shows the app's entry screen, checks the local database and stored profile, and then either
 * opens the main activity or holds the user at a PIN prompt. onCreate builds the preferences, the
 * data source and the title once. onResume reopens the database that onPause closes and reruns
 * initialAction, which reads the intent extras to choose between exiting, locking and moving on.
 * Every path forward goes through goForwardActivity, which blocks access with an exit-only dialog
 * whenever prepareObjects left a message in msgAccess. The main activity is started for a result
 * so that its exit code can close this screen too.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.background.BackgroundModel;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.PinSettings;
import com.zenvefen.cobradorapp.bl.Profile;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class Initiation extends AppCompatActivity {

    CustomUtilities cu = new CustomUtilities();
    TableLayout tlPIN;
    Button bPinForgot, bPinAccept;
    EditText etPinPassword;
    private AppPrefs appPrefs;
    private DataSource datasource;
    private FirebaseAnalytics mFirebaseAnalytics;
    PinSettings ps = new PinSettings();
    /**
     * Empty means the database checks in prepareObjects passed; any text is a coded reason (#C01
     * to #C04) that goForwardActivity shows instead of navigating.
     */
    String msgAccess = "";

    TextView tvTitle;
    ShapeableImageView sivLogo;

    public MyApplication myApp;
    /**
     * Set before leaving, so a delayed goSearchActivity posted by goSearch does not open Main
     * after the user has backed out.
     */
    private boolean exitFlag = false;
    /**
     * True only when the PIN is enabled and a password is stored; it makes goSearch skip its
     * splash delay and checkPIN show the PIN table.
     */
    private boolean locked = false;
    /**
     * When false, a successful unlock just finishes this activity instead of opening Main;
     * initialAction leaves it false only for a LOCKED-ACTION extra.
     */
    private boolean root = false;
    /**
     * Preference flag that makes search by reference get switched on once, even if the app version
     * changes again later.
     */
    private static final String INITIAL_CONFIG_V1 = "InitialConfigV1";
    private static final String TAG = "Initiation";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setSupportActionBar(toolbar);

        // Runs before the first onResume, which relies on datasource and appPrefs being created
        // here.
        start();
    }


    @Override
    protected void onResume() {
        // onPause closes the database, so every return to this screen must reopen it before
        // initialAction and the next screens use it.
        if (datasource.isOpen() == false) {
            datasource.open();
        }
        // Runs on every resume, so coming back from Main with any result other than EXIT_APP
        // applies the lock again or moves forward again.
        initialAction();
        super.onResume();
    }


    @Override
    protected void onPause() {
        cu.hideKeyboard(this);
        datasource.close();
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        // Back closes the whole task rather than returning to an activity beneath this one.
        exitApp();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MyApplication.SEARCH_CODE:
                // Si viene de Main
                if (resultCode == MyApplication.EXIT_APP) {
                    // Setting exitFlag before finishing stops a pending timer from reopening Main.
                    exitFlag = true;
                    finish();
                }
                break;
        }
    }


    /**
     * Inicializar valores
     */
    private void start() {
        // Personalizar tema
        setAppTheme();
        // Preparar objetos
        prepareObjects();
    }


    /**
     * Personalizar tema
     */
    private void setAppTheme() {
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    /**
     * Preparar Object y coger Data
     */
    private void prepareObjects() {
        // Aplicacion
        myApp = (MyApplication) this.getApplication();
        // Resets mLastPause on the application object at each cold start; initialAction and
        // goForwardActivity reset it again.
        myApp.mLastPause = 0;

        // Preferencias
        appPrefs = new AppPrefs(this);

        // Runs only when the stored version differs from 3.20, that is on a first run or the first
        // run after a version change; storing the new version first keeps the block from
        // repeating.
        if (!appPrefs.getAppVersion().equals("3.20")) {
            // Actualizar version
            appPrefs.setAppVersion("3.20");
            // Validar que si se configuro version correcta para busqueda
            if (!appPrefs.getFlagKey(INITIAL_CONFIG_V1)) {
                // The flag is never cleared here, so search by reference is forced on at most once
                // per install, not on every version change.
                appPrefs.setFlagKey(INITIAL_CONFIG_V1, true);
                appPrefs.setEnableSearchByReference(true);
            }
            // Notification work is scheduled only when POST_NOTIFICATIONS is granted, and the
            // last-execution time is reset to 0 before scheduling.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                // Reiniciar la ultima ejecución de notificaciones
                appPrefs.setNotificationsLastExecution(0L);
                // Lanzar servicio de alarmas
                BackgroundModel bm = new BackgroundModel(getApplication());
                bm.scheduleNotificationsWork();
            }
        }

        // Inicializar base de datos
        try {
            // An SQLException thrown by any call in this block becomes #C04 with its message
            // appended; a database that does not open leaves isDBReady false and sets #C01.
            datasource = new DataSource(this);
            datasource.open();
            appPrefs.setIsDBReady(datasource.isOpen());
            if (datasource.isOpen()) {
                // The customer count is refreshed only while the database is open; otherwise
                // getVersionInfo uses the count stored on an earlier run.
                appPrefs.setCustomersCount(datasource.getCustomersCount(true));
                // The initial date is written only the first time, while the stored value is still
                // empty.
                if (appPrefs.getInitialAppDate().equals("")) {
                    appPrefs.setInitialAppDate(cu.todayLongFormat());
                }
                Profile profile = datasource.getProfile();
                if (profile != null) {
                    // Poner moneda como predefinida al sistema si es diferente a la guardada
                    if (!appPrefs.getDefaultCurrency().equals(profile.getCurrency()) && !profile.getCurrency().equals("")) {
                        appPrefs.setDefaultCurrency(profile.getCurrency());
                    }
                    // Validar version de base de datos registrada en el perfil
                    if (!profile.getDefaultReport().equals("{database.version=6}")) {
                        msgAccess = "#C03 " + getString(R.string.access_unconfirmed_msg);
                    }
                } else {
                    msgAccess = "#C02 " + getString(R.string.access_unconfirmed_msg);
                }
            } else {
                msgAccess = "#C01 " + getString(R.string.access_unconfirmed_msg);
            }
        } catch (SQLException exa) {
            msgAccess = "#C04 " + getString(R.string.access_unconfirmed_msg) + exa.getMessage();
        }
        // Mostrar información
        getVersionInfo();
        setTitle();
    }


    /**
     * Validar accion inicial
     */
    private void initialAction() {
        ((MyApplication) getApplication()).mLastPause = 0;
        locked = false;
        root = true;
        // Logs only whether a password is stored, never the password itself.
        Log.w(TAG, "initialAction 00 Enable=" + appPrefs.getPinEnable() + " , PassSet=" + !appPrefs.getPinPassword().equals(""));
        // Los parámetros se envían mediante un EXTRA
        int exitAction = 0;
        // No extras, or extras with neither key, keep root true; EXIT-ACTION exits the app;
        // LOCKED-ACTION alone gives root false and exitAction 0, so a correct PIN finishes back to
        // the caller.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            root = false;
            if (extras.containsKey("EXIT-ACTION")) {
                root = true;
                exitAction = 1;
            }
            if (extras.containsKey("LOCKED-ACTION")) {
                root = false;
            }
            if ((!extras.containsKey("EXIT-ACTION")) && (!extras.containsKey("LOCKED-ACTION"))) {
                root = true;
            }
        }
        // Ejecutar la acción
        if (exitAction != 0) {
            // Salir de la app
            exitApp();
        } else {
            // Revisar si el password esta activado
            if (appPrefs.getPinEnable()) {
                // A PIN that is enabled but has an empty password does not lock the screen.
                if (!appPrefs.getPinPassword().equals("")) {
                    locked = true;
                    Log.w(TAG, "initialAction 01 LOCKED Enable=" + appPrefs.getPinEnable() + " , PassSet=true");
                }
            }
            // Si no requiere password pasar a main activety
            if (!locked) {
                // The unlocked path moves on at once; checkPIN below still runs and hides the PIN
                // table.
                goForwardActivity();
            }
        }
        // Revisar password
        checkPIN();
    }


    /**
     * Salir completamente de la app.
     */
    private void exitApp() {
        exitFlag = true;
        // finishAffinity closes this activity and the ones below it in the same task.
        finishAffinity();
    }


    /**
     * Mostrar u ocultar la entrada del PIN
     */
    private void checkPIN() {
        // Ocultar o ver PIN
        tlPIN = (TableLayout) findViewById(R.id.tlPIN);
        etPinPassword = (EditText) findViewById(R.id.etPinPassword);
        // Cleared each time so that a typed PIN does not survive a pause.
        etPinPassword.setText("");
        bPinForgot = (Button) findViewById(R.id.bPinForgot);
        bPinAccept = (Button) findViewById(R.id.bPinAccept);
        // Hacer visible o ocultar
        if (locked) {
            tlPIN.setVisibility(View.VISIBLE);
            etPinPassword.requestFocus();
        } else {
            tlPIN.setVisibility(View.GONE);
        }
        // Definir si se puede mostrar o no el boton de PIN
        if (appPrefs.getPinQuestion().equals("")) {
            bPinForgot.setVisibility(View.GONE);
        } else {
            bPinForgot.setVisibility(View.VISIBLE);
        }
        // Botón olvidar
        bPinForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuestion();
            }
        });
        // Botón validar
        bPinAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordValidation();
            }
        });
        // Capturar intro del editor
        etPinPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action validates; other editor actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordValidation();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Validar el password
     */
    private void passwordValidation() {
        // Even after a correct PIN, goForwardActivity still applies the msgAccess check; a wrong
        // PIN paints the field red and the screen stays locked.
        if (ps.validPassword(this, etPinPassword.getText().toString())) {
            goForwardActivity();
        } else {
            etPinPassword.setBackgroundColor(getResources().getColor(R.color.redloft));
        }
    }


    /**
     * Navegar a la siguiente activity
     */
    private void goForwardActivity() {
        // Versiones no confiables no pueden acceder
        if (!msgAccess.equals("")) {
            // The dialog cannot be cancelled and its only button exits, so nothing moves forward
            // while msgAccess is non-empty.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.access_unconfirmed_title);
            dialog.setMessage(msgAccess);
            dialog.setIcon(R.drawable.ic_warning_message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.option_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            dialog.show();
        } else {
            // Continuar como root
            ((MyApplication) getApplication()).mLastPause = 0;
            // With root true, Main opens (after a delay when there was no lock); with root false,
            // finishing returns to the activity that started this one with LOCKED-ACTION.
            if (root) {
                goSearch();
            } else {
                finish();
            }
        }
    }


    /**
     * Navegar a la búsqueda con tiempo de espera
     */
    private void goSearch() {
        // After a PIN the user has already waited, so Main opens at once; otherwise this screen
        // stays up as a splash.
        if (locked) {
            goSearchActivity();
        } else {
            // The wait runs on a background thread so the UI thread is not blocked, and the
            // navigation is posted back because activities must be started from the UI thread.
            final Thread timer = new Thread() {
                public void run() {
                    // Esperar 2 segundos, 4 si el tip de espera larga esta activo
                    if (appPrefs.getIsTipEnable("LongWait")) {
                        appPrefs.setTipsEnable("LongWait", false);
                        SystemClock.sleep(4000);
                    } else {
                        SystemClock.sleep(2000);
                    }
                    Initiation.this.runOnUiThread(new Runnable() {
                        public void run() {
                            goSearchActivity();
                        }
                    });
                }
            };
            timer.start();
        }
    }


    /**
     * Pasar a la activity principal si no se esta saliendo
     */
    private void goSearchActivity() {
        if (!exitFlag) {
            goMainActivity();
        }
    }


    /**
     * Ir a Main
     */
    public void goMainActivity() {
        // Started for a result under SEARCH_CODE so that onActivityResult can react to EXIT_APP.
        startActivityForResult(new Intent(this, MainActivity.class), MyApplication.SEARCH_CODE);
    }


    /**
     * Validar la respuesta a la pregunta de seguridad
     */
    public void setQuestion() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.pin_question);
        dialog.setTitle(R.string.set_pin_question_title);
        dialog.setCancelable(true);
        //defining all layout items
        final Button bPinAccept = (Button) dialog.findViewById(R.id.bPinAccept);
        final Button bPinCancel = (Button) dialog.findViewById(R.id.bPinCancel);
        final TextView tvPinQuestion = (TextView) dialog.findViewById(R.id.tvPinQuestion);
        final EditText etPinAnswer = (EditText) dialog.findViewById(R.id.etPinAnswer);
        // Shows the stored question; checkPIN only exposes this dialog when that question is
        // non-empty.
        tvPinQuestion.setText(appPrefs.getPinQuestion());
        //Opcion Aceptar
        bPinAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A correct answer acts like a correct PIN: it dismisses the dialog and calls
                // goForwardActivity; a wrong answer paints the field red and the dialog stays
                // open.
                if (ps.validAnswer(Initiation.this.getApplicationContext(), etPinAnswer.getText().toString())) {
                    dialog.dismiss();
                    goForwardActivity();
                } else {
                    etPinAnswer.setBackgroundColor(getResources().getColor(R.color.redloft));
                }
            }
        });
        //Opción cancelar
        bPinCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling only closes the dialog, and the PIN screen stays locked.
                dialog.dismiss();
            }
        });
        //now that the dialog is set up, it's time to show it
        dialog.show();
    }


    /**
     * VERSION INFO
     */
    private void getVersionInfo() {
        // Version de la aplicacion
        String Version = getString(R.string.app_name) + " v3.20";
        // datos informativos
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(Version);

        // Fecha actual
        String today = cu.todayLongFormat().substring(0, 10);
        // Habilitar La funcion de filtro si esta deshabilitada y supera los primeros 10 clientes
        if (!appPrefs.getEnableFilter()) {
            // The filter switch only turns on; once the count reaches FILTER_MIN_CUSTOMERS it
            // stays enabled even if customers are later removed.
            if (appPrefs.getCustomersCount() >= MyApplication.FILTER_MIN_CUSTOMERS) {
                appPrefs.setEnableFilter(true);
            }
        }
        // Registrar conteo de clientes
        Log.w(TAG, "HERE : Before UserInfo = " + appPrefs.getCustomersCount());
        if (!appPrefs.getSharedString("UserInfo", "").equals(today)) {
            Log.w(TAG, "HERE : UserInfo = " + appPrefs.getCustomersCount());
            appPrefs.setSharedString("UserInfo", today);
            Bundle bundle = new Bundle();
            bundle.putInt("CustomersCnt", appPrefs.getCustomersCount());
            mFirebaseAnalytics.logEvent("UserInfo", bundle);
            // The bundle is cleared and reused for the range event, which carries the count as a
            // string under Records.
            bundle.clear();
            String Evento = "CustomerRange";
            // Example: a count of 250 is not above 500 and not at least 401 or 301 but is at least
            // 201, giving CustomerRangeUp200; counts from 0 to 20 give CustomerRange1to20, and
            // only a negative count reaches CustomerRange0.
            if (appPrefs.getCustomersCount() > 500) {
                Evento += "Up500";
            } else if (appPrefs.getCustomersCount() >= 401) {
                Evento += "Up400";
            } else if (appPrefs.getCustomersCount() >= 301) {
                Evento += "Up300";
            } else if (appPrefs.getCustomersCount() >= 201) {
                Evento += "Up200";
            } else if (appPrefs.getCustomersCount() >= 151) {
                Evento += "Up150";
            } else if (appPrefs.getCustomersCount() >= 101) {
                Evento += "Up100";
            } else if (appPrefs.getCustomersCount() >= 51) {
                Evento += "Up50";
            } else if (appPrefs.getCustomersCount() >= 21) {
                Evento += "Up20";
            } else if (appPrefs.getCustomersCount() >= 0) {
                Evento += "1to20";
            } else {
                Evento += "0";
            }
            bundle.putString("Records", Integer.toString(appPrefs.getCustomersCount()));
            mFirebaseAnalytics.logEvent(Evento, bundle);
        }
    }


    /**
     * Personalización del nombre del negocio y del logo
     */
    private void setTitle() {
        tvTitle = findViewById(R.id.tvTitle);
        sivLogo = findViewById(R.id.sivLogo);
        // The layout's default title stays when no business name is stored.
        if (!appPrefs.getBizName().equals("")) {
            tvTitle.setText(appPrefs.getBizName());
        }
        if (!appPrefs.getBizLogo().equals("")) {
            File imagePath = new File(cu.getAppPath(this, "Images"), appPrefs.getBizLogo());
            // The logo is read from the app's Images folder; if the file is missing, the default
            // image stays.
            if (imagePath.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getPath());
                sivLogo.setImageBitmap(bitmap);
            }
        }

    }
}
