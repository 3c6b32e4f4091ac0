// Stand-in for FirebaseUI Auth's sign-in screens: an e-mail address and a name sign a user in
// locally (no password, no server) and the screen ends with RESULT_OK. Back ends it with
// RESULT_CANCELED. The views are made in code: e-mail, name, then the sign-in button.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class SignInActivity extends Activity {

    private EditText etEmail;
    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");

        etEmail = new EditText(this);
        etEmail.setHint("E-mail");
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etName = new EditText(this);
        etName.setHint("Name");
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        Button bSignIn = new Button(this);
        bSignIn.setText("Sign in");
        bSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(etEmail);
        layout.addView(etName);
        layout.addView(bSignIn);
        setContentView(layout);
    }

    private void signIn() {
        String email = etEmail.getText().toString().trim();
        String name = etName.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError("Enter an e-mail address");
            return;
        }
        if (name.isEmpty()) {
            etName.setError("Enter your name");
            return;
        }
        // The same address, in any case, always gives the same user id.
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, email, name));
        setResult(RESULT_OK);
        finish();
    }
}
