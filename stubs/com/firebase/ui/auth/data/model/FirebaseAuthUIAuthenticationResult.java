// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult:
// only the result code of the stand-in sign-in screen.
package com.firebase.ui.auth.data.model;

public class FirebaseAuthUIAuthenticationResult {

    private final Integer resultCode;

    public FirebaseAuthUIAuthenticationResult(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Integer getResultCode() {
        return resultCode;
    }
}
