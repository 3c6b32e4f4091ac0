/*
 * Shows and validates the PIN lock settings kept in AppPrefs. Setup fills a dialog from the stored
 * values, and ticking the checkbox turns the four text fields on or off. Accept passes the field
 * texts to populateForm, which checks them, stores them and closes the dialog only if they pass.
 * validAnswer and validPassword compare user input with the stored values, ignoring case. Each
 * public method builds its own AppPrefs from the Context it is given.
 */
package com.zenvefen.cobradorapp.bl;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvefen.cobradorapp.R;

public class PinSettings {
    private AppPrefs appPrefs;
    CustomUtilities  cu = new CustomUtilities();

    public void Setup(final Context context) {
        appPrefs = new AppPrefs(context);
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.pin_setting);
        dialog.setTitle(R.string.set_pin_title);
        dialog.setCancelable(true);

        Button bPinAccept = (Button) dialog.findViewById(R.id.bPinAccept);
        Button bPinCancel = (Button) dialog.findViewById(R.id.bPinCancel);
        final CheckBox cbPinEnable = (CheckBox) dialog.findViewById(R.id.cbPinEnable);

        final EditText etPinPassword = (EditText) dialog.findViewById(R.id.etPinPassword);
        final EditText etPinConfirm = (EditText) dialog.findViewById(R.id.etPinConfirm);
        final EditText etPinQuestion = (EditText) dialog.findViewById(R.id.etPinQuestion);
        final EditText etPinAnswer = (EditText) dialog.findViewById(R.id.etPinAnswer);

        // The fields start editable only when the stored PIN flag is on.
        cbPinEnable.setChecked(appPrefs.getPinEnable());
        if(cbPinEnable.isChecked()) {
            etPinPassword.setEnabled(true);
            etPinConfirm.setEnabled(true);
            etPinQuestion.setEnabled(true);
            etPinAnswer.setEnabled(true);
        } else {
            etPinPassword.setEnabled(false);
            etPinConfirm.setEnabled(false);
            etPinQuestion.setEnabled(false);
            etPinAnswer.setEnabled(false);
        }

        cbPinEnable.setChecked(appPrefs.getPinEnable());
        // The confirm field is left blank, so with the PIN enabled the user must retype the PIN
        // before Accept succeeds.
        etPinPassword.setText(appPrefs.getPinPassword());
        etPinQuestion.setText(appPrefs.getPinQuestion());
        etPinAnswer.setText(appPrefs.getPinAnswer());

        // setChecked above does not fire this click listener, which is why the same enable/disable
        // logic also runs once before it.
        cbPinEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbPinEnable.isChecked()) {
                    etPinPassword.setEnabled(true);
                    etPinConfirm.setEnabled(true);
                    etPinQuestion.setEnabled(true);
                    etPinAnswer.setEnabled(true);
                } else {
                    etPinPassword.setEnabled(false);
                    etPinConfirm.setEnabled(false);
                    etPinQuestion.setEnabled(false);
                    etPinAnswer.setEnabled(false);
                }
            }
        });

        bPinAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog stays open when validation fails, so the user can correct the
                // entries.
                if ( populateForm(context, cbPinEnable.isChecked(),
                        etPinPassword.getText().toString(),
                        etPinConfirm.getText().toString(),
                        etPinQuestion.getText().toString(),
                        etPinAnswer.getText().toString()) )
                    dialog.dismiss();
            }
        });

        bPinCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * With enable on, the rules are checked in order and the first failure sets the message. For
     * example, "123" fails on length even if confirm differs. If both question and answer are
     * empty, the question message wins because it is assigned last. Nothing is stored on error.
     * With enable off, all four values are cleared whatever was typed, and the method returns
     * true.
     */
    public boolean populateForm(Context context, boolean enable, String password, String confirm, String question, String answer) {
        appPrefs = new AppPrefs(context);
        boolean runForm = true;

        String msgError = "";
        if(enable) {

            // Only the character count is checked, so any four characters pass.
            if(password.length() < 4) {
                msgError = context.getString(R.string.set_pin_err_02);
            } else if (!password.equals(confirm)) {
                msgError = context.getString(R.string.set_pin_err_01);
            } else if(question.equals("") || answer.equals("")) {
                if(answer.equals("")) msgError = context.getString(R.string.set_pin_err_04);
                if(question.equals(""))
                    msgError = context.getString(R.string.set_pin_err_03);
            }

            if(msgError.equals("")) {
                appPrefs.setPinEnable(enable);
                appPrefs.setPinPassword(password);
                appPrefs.setPinQuestion(question);
                appPrefs.setPinAnswer(answer);
            }

        } else {
            appPrefs.setPinEnable(enable);
            appPrefs.setPinPassword("");
            appPrefs.setPinQuestion("");
            appPrefs.setPinAnswer("");
        }

        if(!msgError.equals("")) {
            Toast toast = Toast.makeText(context, msgError, Toast.LENGTH_LONG);
            toast.show();
            runForm = false;
        }

        return runForm;
    }

    /**
     * Both sides are upper-cased with the default locale, so "Blue" matches "BLUE". After the PIN
     * is turned off, the stored answer is "" and only empty input matches.
     */
    public boolean validAnswer(Context context, String answer) {
        appPrefs = new AppPrefs(context);
        return appPrefs.getPinAnswer().toUpperCase().equals(answer.toUpperCase());
    }

    public boolean validPassword(Context context, String password) {
        appPrefs = new AppPrefs(context);
        return appPrefs.getPinPassword().toUpperCase().equals(password.toUpperCase());
    }

}
