/*
 * Runs the auto-backup subscription screen, tying a Play Billing client, Firebase Auth UI sign-in
 * and Firestore records to the backup state kept in AppPrefs. On creation, start() loads
 * preferences, views and the signed-in user and draws the status, then the billing client lists
 * owned subscriptions and fetches the price. Purchases pass through handlePurchases: a new one
 * creates an order document and a device document before it is acknowledged, and an acknowledged
 * one only sets the subscription flag. Every path ends in reviewStatus or getSubscriptionInfo,
 * which rebuild the button and message from AppPrefs and from the user's cloud documents. AppPrefs
 * is the shared state, so callbacks that run at different times agree through it rather than
 * through return values.
 */
package com.zenvefen.cobradorapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenvefen.cobradorapp.background.BackgroundModel;
import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own PurchasesUpdatedListener, so each purchase flow started here reports back
 * through onPurchasesUpdated.
 */
public class XSubscriptionAutobackup extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String TAG = "BackupUploadDataWorker";

    /**
     * Values for actionAfterValidAccess, which onSignInResult reads after a successful sign-in:
     * ACTION_SUBSCRIBE continues into subscribe(), ACTION_RECREATE reloads the screen.
     */
    public static final int ACTION_SUBSCRIBE = 10;
    public static final int ACTION_RECREATE = 20;

    Button bSubscribe, bSubscribeAccess;
    TextView tvSubscriptionMsg;

    private MyApplication myApp;
    private AppPrefs appPrefs;
    private Toolbar tbMain;

    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    private String cloudCompanyId;
    private String userId;
    private String userEmail;
    private String userName;
    /**
     * Holds the last purchase that handlePurchases found already acknowledged.
     */
    private Purchase xPurchase;

    private boolean lastUploadConfirmed = false;
    /**
     * Turned true by the order write callbacks in createCloudOrder and by getLastBackupUpload's
     * completion; createCloudOrder's worker thread polls it.
     */
    private boolean wasRetrieved = false;
    /**
     * Set only by getCloudSubscription: false when the read starts, true once its completion
     * callback has run.
     */
    private boolean wasRetrieved2 = false;
    /**
     * Read from the device document's is_active field, or set true when createCloudDevice makes a
     * new device; shown as the device status.
     */
    private boolean isDeviceActive = false;

    private BillingClient billingClient;

    public static final String ITEM_SKU_SUBSCRIBE1 = "sub.v2.autobackup";
    public static final String ITEM_SKU_SUBSCRIBE2 = "";
    public static final String ITEM_SKU_SUBSCRIBE3 = "";

    private final String productOffered = ITEM_SKU_SUBSCRIBE1;
    /**
     * Filled by setSkusSubscription during start(); used both for the SKU details query and by
     * isValidSku to filter purchases.
     */
    private List<String> skusSubscription = new ArrayList<>();
    /**
     * Becomes true once getCloudSubscription's read completes and hides the access button in
     * reviewStatus; createCloudOrder's thread resets it to judge whether that read happened during
     * the wait.
     */
    private boolean isUserValid = false;
    /**
     * Which follow-up onSignInResult runs; set just before each accessUser call.
     */
    private int actionAfterValidAccess;

    CustomUtilities cu = new CustomUtilities();
    /**
     * Localized price string from the SKU details, used to fill the {SubscriptionPrice}
     * placeholder.
     */
    String subscriptionPrice = "";

    /**
     * Registered as a field initializer so it exists before the activity is created, which
     * registerForActivityResult requires; the sign-in result goes to onSignInResult.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new FirebaseAuthUIActivityResultContract(),
            new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                @Override
                public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                    onSignInResult(result);
                }
            }

    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xsubscription_autobackup);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // Must come after lastPause is read, because prepareListener inside start() sets
        // mLastPause to 0.
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
        // The listener given here receives results of every purchase flow started through this
        // client.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "HEREY onBillingSetupFinished Step0");
                    // Asks for owned subscriptions as soon as the connection is up, so the stored
                    // subscription flag matches the store each time the screen opens.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                     @NonNull List<Purchase> list) {
                                    if (list != null && list.size() > 0) {
                                        Log.d(TAG, "HEREY onBillingSetupFinished Step1");
                                        handlePurchases(list);
                                    } else {
                                        Log.d(TAG, "HEREY onBillingSetupFinished Step2");
                                        Log.d(TAG, "HEREY setHasSubscription 1 - onBillingSetupFinished.onQueryPurchasesResponse");
                                        // No owned subscription at all clears the stored flag;
                                        // setHasSubscription redraws only if the flag was true
                                        // before.
                                        setHasSubscription(false, null);
                                    }
                                    // Only to capture subscription price
                                    if (billingClient != null && billingClient.isReady()) {
                                        // Passing false fetches the SKU details only to fill in
                                        // the price, without opening the purchase sheet.
                                        initiatePurchase(false);
                                    }
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "HEREY onBillingServiceDisconnected Step3");
                Toast.makeText(getApplicationContext(), "Service Disconnected", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The lock applies only when a PIN is enabled; mLastPause of 0 means no pause was recorded
        // since prepareListener cleared it, so a fresh screen does not lock.
        if (appPrefs.getPinEnable())    {
            // Locks when the time since the last pause exceeds ten times MAX_WAIT_LOCK; for
            // example with MAX_WAIT_LOCK = 3000 the screen locks after more than 30000 ms away.
            if ((System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK*10L) && (myApp.mLastPause != 0))  {
                Intent intent = new Intent(getApplicationContext(), Initiation.class);
                intent.putExtra("LOCKED-ACTION", true);
                startActivity(intent);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the pause time that onResume later compares against.
        myApp.mLastPause = System.currentTimeMillis();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled; it closes the screen, and the method returns true
        // for any item.
        switch (item.getItemId()) {
            case android.R.id.home: finish();
                break;
        }
        return  true;
    }

    /**
     * The order matters: AppPrefs must exist before the theme and status steps read it, views must
     * be found before listeners attach, and loadCurrentUser must run before reviewStatus because
     * reviewStatus calls equals on userId.
     */
    private void start()    {
        appPrefs = new AppPrefs(this);
        mFirestore = FirebaseFirestore.getInstance();
        setAppTheme();
        initLayout();
        prepareListener();
        setSkusSubscription();
        loadCurrentUser();
        reviewStatus();
    }
    private void setAppTheme()  {
        tbMain = findViewById(R.id.toolbar);
        setSupportActionBar( tbMain );
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow that onOptionsItemSelected turns into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    private void initLayout()   {
        bSubscribe = findViewById(R.id.bSubscribe);
        bSubscribeAccess = findViewById(R.id.bSubscribeAccess);
        tvSubscriptionMsg = findViewById(R.id.tvSubscriptionMsg);
    }
    private void prepareListener()  {
        myApp = ((MyApplication) this.getApplication());
        myApp.mLastPause = 0;   // Keeps onResume from triggering the PIN lock
        bSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preSubscribe();
            }
        });
        bSubscribeAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After sign-in the screen is recreated so start() runs again with the new user.
                actionAfterValidAccess = ACTION_RECREATE;
                accessUser();
            }
        });
    }
    public void preSubscribe() {
        // loadCurrentUser sets userId to "" when no one is signed in, so it is never null after start().
        if (userId.equals(""))  {
            // With no user, sign-in comes first and onSignInResult continues into subscribe().
            actionAfterValidAccess = ACTION_SUBSCRIBE;
            accessUser();
        } else {
            subscribe();
        }
    }
    public void subscribe() {
        // An existing subscription opens the store's subscription management page instead of
        // buying again.
        if (appPrefs.getBackupHasSubscription()) {
            goGoogleSubscription();
            return;
        }
        // Reuses the connected client; otherwise a new client is built and the purchase starts
        // once its setup reports OK.
        if(billingClient.isReady()) {
            initiatePurchase(true);
        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error BillingResponseCode :" + billingResult.getResponseCode() + " ," +billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Toast.makeText(getApplicationContext(), "Service Disconnected ", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void reviewStatus() {
        Log.d(TAG, "HEREY reviewStatus START HasSubscription:" + appPrefs.getBackupHasSubscription() + "  ,User:" + userId + "  cloudDevice:" + appPrefs.getBackupCloudDevice());
        // Resets button and message to the not-subscribed texts before the checks below change
        // them.
        bSubscribe.setText(getString(R.string.set_capp_subscription_label));
        tvSubscriptionMsg.setText(getString(R.string.set_capp_autobackup_plan_comm));

        if (isUserValid) {
            bSubscribeAccess.setVisibility(View.GONE);
        } else {
            bSubscribeAccess.setVisibility(View.VISIBLE);
        }

        // Reviewed Execution. ONLY If there is data available
        if ((!userId.equals("")) && (appPrefs.getBackupHasSubscription() || appPrefs.getBackupExpiryTimeMillis() > 0)) {
            getSubscriptionInfo();
        }

        if ((appPrefs.getBackupHasSubscription())) {
            bSubscribe.setText(getString(R.string.set_capp_subscribed_label));
        } else {
            bSubscribe.setText(getString(R.string.set_capp_subscription_label));
        }

        // Connect to the cloud IF HAS SUBSCRIPTION
        if ((!userId.equals("")) && (appPrefs.getBackupHasSubscription())) {
            getCloudSubscription(userId);
            if (! appPrefs.getBackupCloudDevice().equals("")) {
                getLastBackupUpload (userId, appPrefs.getBackupCloudDevice());
            }
        } else if ((userId.equals("")) && (appPrefs.getBackupHasSubscription() || ! appPrefs.getBackupCloudDevice().equals(""))) {
            Log.d(TAG, "HEREY reviewStatus Step40");
            actionAfterValidAccess = ACTION_RECREATE;
            accessUser();
        }
    }

    /**
     * Empty strings stand in for a missing user, so callers test userId against "" rather than
     * null.
     */
    private void loadCurrentUser()    {
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            userId = currentUser.getUid();
            userEmail = currentUser.getEmail();
            userName = currentUser.getDisplayName();
        } else {
            userId = "";
            userEmail = "";
            userName = "";
        }
    }
    /**
     * With start false only the price is captured; with start true the billing flow launches for
     * the chosen SKU. Nothing is queried when the device reports subscriptions unsupported.
     */
    private void initiatePurchase(boolean start) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skusSubscription).setType(BillingClient.SkuType.SUBS);
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            // Falls back to the first returned entry in case none matches
                            // ITEM_SKU_SUBSCRIBE1.
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            // To get the price dynamically instead having it hardcoded
                            for (SkuDetails currItem : skuDetailsList ) {
                                if (currItem.getSku().equals(ITEM_SKU_SUBSCRIBE1)) {
                                    skuDetails = currItem;
                                    subscriptionPrice = skuDetails.getPrice();
                                    Log.d(TAG, "HERE#PRICE " + subscriptionPrice);
                                    // The placeholder is replaced only while it is still in the
                                    // displayed text, so a second call leaves the text as it is.
                                    if (tvSubscriptionMsg.getText().toString().contains("{SubscriptionPrice}")) {
                                        String text2 = tvSubscriptionMsg.getText().toString().replace("{SubscriptionPrice}", subscriptionPrice);
                                        tvSubscriptionMsg.setText(text2);
                                    }
                                    break;
                                }
                            }

                            if (start) {
                                // The purchase result arrives later in onPurchasesUpdated, not
                                // here.
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                billingClient.launchBillingFlow(XSubscriptionAutobackup.this, flowParams);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Item not Found", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), " Error A :" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }


            });

        } else {
            Toast.makeText(getApplicationContext(), "Sorry Subscription not Supported. Please Update Play Store", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "HEREY onPurchasesUpdated Step4");
        // OK with purchases goes straight to handlePurchases; ITEM_ALREADY_OWNED re-reads owned
        // subscriptions, since the store lists none in that case; cancelling clears the flag; any
        // other code shows the store's debug message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<Purchase> list) {
                            if (list != null && list.size() > 0) {
                                Log.d(TAG, "HEREY onQueryPurchasesResponse Step5");
                                handlePurchases(list);
                            } else {
                                Log.d(TAG, "HEREY onQueryPurchasesResponse Step6");
                                Log.d(TAG, "HEREY setHasSubscription 2 - onPurchasesUpdated.onQueryPurchasesResponse else");
                                setHasSubscription(false, null);
                            }
                        }
                    });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "HEREY setHasSubscription 3 - onPurchasesUpdated BillingResponseCode.USER_CANCELED");
            setHasSubscription(false, null);
        } else {
            Toast.makeText(getApplicationContext(), "Error B: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }



    }
    /**
     * Processes each purchase whose SKUs include one of ours; purchases for other SKUs are
     * ignored.
     */
    void handlePurchases(List<Purchase>  purchases) {
        Log.d(TAG, "HEREY handlePurchases Step7");
        for (Purchase purchase : purchases) {
            Log.d(TAG, "HEREY handlePurchases Step8");
            // Only a PURCHASED purchase grants access; PENDING just shows a notice and
            // UNSPECIFIED_STATE clears the flag.
            if(isValidSku(purchase.getSkus()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "HEREY handlePurchases Step9");
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    Toast.makeText(getApplicationContext(), "Error : invalid Purchase", Toast.LENGTH_SHORT).show();
                    // Returning here also skips every later purchase in the list.
                    return;
                }
                if (!purchase.isAcknowledged()) {
                    Log.d(TAG, "HEREY handlePurchases Step10");
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // The order and device records are written before acknowledging, and the
                    // subscription flag is set later by createCloudOrder's worker thread once the
                    // order write succeeds.
                    createCloudOrder(purchase);
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                } else {
                    Log.d(TAG, "HEREY handlePurchases Step11");
                    Log.d(TAG, "HEREY setHasSubscription 4 - handlePurchases PurchaseState.PURCHASED -> purchase.isAcknowledged");
                    // An acknowledged purchase was already recorded earlier, so only the local
                    // flag is set.
                    xPurchase = purchase;
                    setHasSubscription(true, purchase);
                }
            } else if(isValidSku(purchase.getSkus()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "HEREY handlePurchases Step13");
                Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
            } else if(isValidSku(purchase.getSkus()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Log.d(TAG, "HEREY setHasSubscription 5 - handlePurchases PurchaseState.UNSPECIFIED_STATE");
                setHasSubscription(false, null);
                Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // Passes the signed JSON and its signature to XSecurity.verifyPurchase with the key
            // string and returns its answer.
            return XSecurity.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
        } catch (IOException e) {
            // A read failure during verification counts as an invalid signature.
            return false;
        }
    }
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            billingResult.getResponseCode();
        }
    };
    /**
     * True when any SKU of the purchase appears in skusSubscription; an empty SKU list gives
     * false.
     */
    private boolean isValidSku(ArrayList<String> itemSku) {
        for (String currSkuPurch : itemSku) {
            for (String currSkuList : skusSubscription) {
                if (currSkuPurch.equals(currSkuList)) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            // Releases the billing connection with the screen; a client rebuilt in subscribe() is
            // the one ended here.
            billingClient.endConnection();
        }
    }

    /**
     * Offers email and Google sign-in; the outcome reaches onSignInResult through signInLauncher.
     */
    public void accessUser() {
        Log.d(TAG, "HEREY accessUser START");
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        // Create and launch sign-in intent
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.cobrador_app)      // Set logo drawable
                .setTosAndPrivacyPolicyUrls("https://example.com/terms.html",
                        "https://example.com/privacy.html")
                .build();
        signInLauncher.launch(signInIntent);
    }
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        // Uses a fresh AppPrefs on the application context, which reads the same preferences as
        // the field.
        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        // A cancelled or failed sign-in does nothing, so the pending action is dropped.
        if (result.getResultCode() == RESULT_OK) {
            // Successfully signed in
            FirebaseUser cloudUser = FirebaseAuth.getInstance().getCurrentUser();
            // Save the Device Current User-ID to the ones Linked to its Subscription
            appPrefs.setBackupCloudUser(cloudUser.getUid());
            // The user id is also stored as the cloud company id.
            appPrefs.setBackupCloudEmail(cloudUser.getEmail());
            appPrefs.setBackupCloudCompany(cloudUser.getUid());

            // Refreshes userId, userEmail and userName so the follow-up action sees the new user.
            loadCurrentUser();

            if (actionAfterValidAccess == ACTION_SUBSCRIBE) {
                subscribe();
            }
            if (actionAfterValidAccess == ACTION_RECREATE) {
                recreate();
            }

        }
    }
    /**
     * Fills the placeholders of the plan info string from AppPrefs and local fields, then shows it
     * as HTML; user-supplied values pass through htmlEncode so they appear as text rather than
     * markup.
     */
    public void getSubscriptionInfo()    {
        Log.d(TAG, "HEREY getSubscriptionInfo START");
        String msgText = getString(R.string.set_capp_autobackup_plan_info)
                .replace("{UserName}", TextUtils.htmlEncode(userName))
                .replace("{UserPlan}", TextUtils.htmlEncode(appPrefs.getBackupCloudSubscription() ));

        // Defaults to pending so a missing expiry time shows the pending text.
        boolean isCurrentlyPending = true;
        String currentWarning = "";

        if (appPrefs.getBackupExpiryTimeMillis() > 0) {
            Date expStartDate = new Date(appPrefs.getBackupExpiryTimeMillis());
            // Example: with expiry 1000 and now 2000, isCurrentlyPending is true; with a
            // subscription the date becomes the pending text, and without one the expired warning
            // appears next to the formatted expiry date.
            isCurrentlyPending = System.currentTimeMillis() > appPrefs.getBackupExpiryTimeMillis();
            if ((isCurrentlyPending) && (!appPrefs.getBackupHasSubscription()))  {
                currentWarning = getString(R.string.set_capp_autobackup_warning_expired);
            }
            if ((isCurrentlyPending) && (appPrefs.getBackupHasSubscription()))  {
                // We wait for the Subscription to be checked for another Period
                msgText = msgText.replace("{UserExpiredDate}", getString(R.string.set_capp_autobackup_expire_pending));
            } else {
                msgText = msgText.replace("{UserExpiredDate}", TextUtils.htmlEncode(DateFormat.getDateTimeInstance().format(expStartDate)));
            }
        }
        // Catches the case with no stored expiry time, where the placeholder is still untouched,
        // and shows the pending text.
        msgText = msgText.replace("{UserExpiredDate}", getString(R.string.set_capp_autobackup_expire_pending));
        msgText = msgText.replace("{UserWarning}", currentWarning );
        msgText = msgText.replace("{DeviceName}", TextUtils.htmlEncode(appPrefs.getBackupCloudDeviceName()));
        // Date of Device Information
        Long deviceDate = appPrefs.getBackupCloudDeviceDate();
        // A stored 0 means no date recorded, so the placeholder becomes empty rather than showing
        // the epoch.
        if (deviceDate == 0) {
            msgText = msgText.replace("{DeviceDate}", "");
        } else {
            Date date = new Date(deviceDate);
            msgText = msgText.replace("{DeviceDate}", TextUtils.htmlEncode(DateFormat.getDateTimeInstance().format(date)));
        }
        // Device status
        msgText = msgText.replace("{DeviceStatus}", TextUtils.htmlEncode(getString(isDeviceActive? R.string.generic_active : R.string.generic_inactive)));
        // Date of Complete Upload
        Long completeUpload = appPrefs.getBackupCompleteUpload();
        if (completeUpload == 0) {
            msgText = msgText.replace("{BackupCompleteDate}", "");
        } else {
            Date date = new Date(completeUpload);
            msgText = msgText.replace("{BackupCompleteDate}", TextUtils.htmlEncode(DateFormat.getDateTimeInstance().format(date)));
        }
        // Back-up Warning
        String backupMsg = "";
        int currBackupWarning = appPrefs.getBackupWarningType();
        // Looks up the warning text by the warning type as a decimal string, in the
        // backup_warning_list resource array split on "/" by cu.getPairArray.
        backupMsg = cu.getPairArray(getResources().getStringArray(R.array.backup_warning_list), "/").get(Integer.toString(currBackupWarning));
        // Before any complete upload, the not-applicable warning type shows no message.
        if ((completeUpload == 0) && (currBackupWarning == Constants.WARNING_NOAPPLY)) {
            backupMsg = "";
        }
        msgText = msgText.replace("{BackupWarning}", TextUtils.htmlEncode(backupMsg));
        // Date of Last Execution
        Long lastExecDate = appPrefs.getBackupLastExecution();
        if (lastExecDate == 0) {
            msgText = msgText.replace("{BackupLastExecution}", "");
        } else {
            Date date = new Date(lastExecDate);
            msgText = msgText.replace("{BackupLastExecution}", DateFormat.getDateTimeInstance().format(date));
        }
        // The frequency is inserted as a bare number; its unit comes from the surrounding resource
        // text.
        msgText = msgText.replace("{BackupFrequency}", Integer.toString( appPrefs.getBackupAutomaticFrequency()));
        // Backup Log Msg
        msgText = msgText.replace("{BackupLog}", TextUtils.htmlEncode(appPrefs.getBackupWarningMsg()));

        tvSubscriptionMsg.setText(Html.fromHtml(msgText));
    }

    /**
     * Writes the flag first, and reviewStatus runs only when the value actually changed, so
     * repeated calls with the same status do not redraw.
     */
    public void setHasSubscription(boolean status,  Purchase xPurchase)    {
        boolean previousStatus = appPrefs.getBackupHasSubscription() ;
        appPrefs.setBackupHasSubscription(status);
        if (status) {
            // Clears the next offer date once subscribed.
            appPrefs.setOfferNextDate(0L);
            // Reschedules the backup work when it is not scheduled yet
            if ( (! cu.isWorkScheduled(getApplicationContext(), "upload_work_coordinator_schedule" )) && (!appPrefs.getBackupCloudDevice().equals("")) ) {
                Log.d(TAG, "Re-activation : Scheduled Work for Backup");
                scheduleUploadWork();
            }
        };
        if (previousStatus != status) {
            reviewStatus();
        }
    }

    /**
     * Schedules the upload work through BackgroundModel and clears the stored backup warning popup
     * and the backup reminder, since automatic backups now take over.
     */
    public void scheduleUploadWork() {
        Log.d(TAG, "Activation of Schedule Upload Work");
        BackgroundModel backgroundModel = new BackgroundModel(getApplication());
        backgroundModel.scheduleUploadWork();
        appPrefs.setBackupWarningPopup("");
        appPrefs.setEnableBackupReminder(false);
    }

    /**
     * Records a new purchase locally and in Firestore, then blocks the screen with a progress
     * dialog while a worker thread waits for the order write to finish.
     */
    public void createCloudOrder(Purchase purchase) {
        Log.d(TAG, "HEREY createCloudOrder START");
        // Sets a provisional expiry ten minutes ahead (600000 ms); getCloudSubscription replaces
        // it once the cloud document has its own expiryTimeMillis.
        Long expiryTime = System.currentTimeMillis() + 600000L;
        appPrefs.setBackupExpiryTimeMillis(expiryTime);
        appPrefs.setBackupCloudUser(userId);
        appPrefs.setBackupCloudEmail(userEmail);
        appPrefs.setBackupCloudOrder(purchase.getOrderId());
        appPrefs.setBackupCloudSubscription(ITEM_SKU_SUBSCRIBE1);
        appPrefs.setBackupCloudStatus("Started");
        appPrefs.setBackupWarningType(0);
        appPrefs.setBackupWarningMsg("");

        // Runs before the order map is built, because it assigns the device id that the device_id
        // and device_name fields below read.
        createCloudDevice(userId, purchase.getOrderId());

        mFirestore = FirebaseFirestore.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("orderId", purchase.getOrderId());
        data.put("purchaseState", purchase.getPurchaseState());
        data.put("packageName", purchase.getPackageName());
        data.put("purchaseToken", purchase.getPurchaseToken());
        data.put("purchaseTime", purchase.getPurchaseTime());
        data.put("productIds", purchase.getSkus());
        // Stored as a string, matching how getCloudSubscription parses expiryTimeMillis from the
        // user document.
        data.put("expiryTimeMillis", String.valueOf(appPrefs.getBackupExpiryTimeMillis()));

        data.put("product_sku", ITEM_SKU_SUBSCRIBE1);
        data.put("owner_id", userId );
        data.put("device_id", appPrefs.getBackupCloudDevice());
        // Uses the last three characters of the device id; createCloudDevice has just stored a
        // UUID, so the id is long enough.
        data.put("device_name", getDeviceName() + " ID:" + appPrefs.getBackupCloudDevice().substring(appPrefs.getBackupCloudDevice().length() - 3));
        data.put("user_email", userEmail );
        data.put("user_name", userName );
        data.put("last_source", "Android App");

        isUserValid = true;
        wasRetrieved = false;
        appPrefs.setBackupCloudStatus("Started");
        mFirestore
                .collection("uOrders").document(purchase.getOrderId())
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Order successfully written!");
                        appPrefs.setBackupCloudStatus("Created");
                        wasRetrieved = true;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        appPrefs.setBackupCloudStatus("Error:" + e.getMessage() );
                        wasRetrieved = true;
                        Log.w(TAG, "Error writing document", e);
                    }
                });

        Log.d(TAG, "HEREY1 waitDownload Start");
        // The dialog cannot be cancelled, so the user waits until the thread below dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "Subscription process...", getString(R.string.working), true, false);
        new Thread(new Runnable() {
            public void run() {
                isUserValid = false;
                // Makes at most 31 calls to cu.sleep(1), stopping early once either write callback
                // sets wasRetrieved.
                for (int i=0; (i<=30 ) && (!wasRetrieved); i++) {
                    cu.sleep(1);
                }
                if ((wasRetrieved) && (appPrefs.getBackupCloudStatus().equals("Created"))) {
                    cu.sleep(3);
                    // Forces a status change so that setHasSubscription refreshes the view
                    Log.d(TAG, "HEREY setHasSubscription 6 - createCloudOrder -> CREATION");
                    // Forces the stored flag to false so setHasSubscription(true) sees a change
                    // and runs reviewStatus.
                    appPrefs.setBackupHasSubscription(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setHasSubscription(true, purchase);
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // isUserValid is true only if getCloudSubscription completed during the
                        // wait; otherwise the screen is recreated after a successful write, or the
                        // stored status, such as an error message, is shown.
                        if (! isUserValid) {
                            if (appPrefs.getBackupCloudStatus().equals("Created")) {
                                Log.d(TAG, "HEREY createCloudOrder : XSubscriptionAutobackup.this.recreate()");
                                recreate();
                            } else {
                                Log.d(TAG, "HEREY createCloudOrder : OK");
                                Toast.makeText(getApplicationContext(), appPrefs.getBackupCloudStatus(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Gives this installation a cloud device id on first use, schedules the backup work, and
     * writes the device record under the user's document.
     */
    public void createCloudDevice(String userId, String orderId) {
        Log.d(TAG, "HEREY createCloudDevice Step40");
        Long currentDate = System.currentTimeMillis();
        boolean isNewDevice = false;
        // An empty device id means no device yet: a random UUID is assigned and the local backup
        // progress fields are reset.
        if (appPrefs.getBackupCloudDevice().equals("")) {
            isNewDevice = true;
            isDeviceActive = true;
            appPrefs.setBackupCloudDevice(UUID.randomUUID().toString());
            appPrefs.setBackupCloudDeviceDate(currentDate);
            appPrefs.setBackupCurrentProcess("");
            appPrefs.setBackupLastExecution(0L);
            appPrefs.setBackupCurrentStatus("");
            appPrefs.setBackupLastUpload(0L);
            appPrefs.setBackupWarningType(0);
            appPrefs.setBackupWarningMsg("");
        }

        // Runs for new and existing devices alike; the scheduling call is left to BackgroundModel.
        scheduleUploadWork();

        // Example: a UUID ending in "a3f" gives a name ending in "  ID:A3F".
        String deviceName = getDeviceName() + "  ID:" + appPrefs.getBackupCloudDevice().substring(appPrefs.getBackupCloudDevice().length() - 3).toUpperCase();
        appPrefs.setBackupCloudDeviceName(deviceName);

        mFirestore = FirebaseFirestore.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("device_id", appPrefs.getBackupCloudDevice());
        data.put("user_id", userId );
        data.put("order_id", orderId);
        data.put("is_active", true);
        data.put("device_name", deviceName);
        // creation_date is sent only for a new device, so merging leaves the first creation date
        // in place.
        if (isNewDevice) {
            data.put("creation_date", currentDate);
        }
        data.put("last_modified_date", currentDate);

        mFirestore
                .collection("uBackups").document(userId)
                .collection("devices").document(appPrefs.getBackupCloudDevice())
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Device successfully written!");
                        // Redraws once the device record exists; getCloudSubscription will not
                        // create another device because the device id is now set.
                        XSubscriptionAutobackup.this.reviewStatus();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error writing device document", e);
                    }
                });
    }

    /**
     * Reads this device's record from the server only, then refreshes the plan text with its
     * active state and last upload time.
     */
    public void getLastBackupUpload(String userId, String deviceId)    {
        // Source can be CACHE, SERVER, or DEFAULT.
        Log.d(TAG, "HEREY1 getLastBackupUpload START");
        DocumentReference docRef = mFirestore.collection("uBackups").document(userId)
                .collection("devices").document(deviceId);
        Source source = Source.SERVER;
        wasRetrieved = false;

// Get the document, forcing the SDK to use the server
        docRef.get(source).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                wasRetrieved = true;
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // A missing is_active field counts as inactive.
                    isDeviceActive = document.getBoolean("is_active") == null ? false : document.getBoolean("is_active");
                    String lastUpload = document.getString("last_upload_reference") == null? "" : document.getString("last_upload_reference");
                    if ( ! lastUpload.equals("")) {
                        // last_upload_reference must hold decimal milliseconds, since
                        // Long.parseLong throws on anything else.
                        appPrefs.setBackupCompleteUpload(Long.parseLong(lastUpload));
                    }
                    XSubscriptionAutobackup.this.getSubscriptionInfo();
                } else {
                    Log.d(TAG, "Cached get failed: ", task.getException());
                }
            }
        });
    }

    /**
     * Reads the user's backup document from the server and copies its SKU, order and expiry into
     * AppPrefs when they differ, then refreshes the text and the last upload.
     */
    public void getCloudSubscription(String userId)    {
        // Source can be CACHE, SERVER, or DEFAULT.
        Log.d(TAG, "HEREY1 getCloudSubscription START userId : " + userId);
        DocumentReference docRef = mFirestore.collection("uBackups").document(userId);
        Source source = Source.SERVER;
        wasRetrieved2 = false;
        isUserValid = false;
// Get the document, forcing the SDK to use the server
        docRef.get(source).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                Log.d(TAG, "HEREY1 getCloudSubscription Wait InSide");
                // Set as soon as the read completes, even on failure; createCloudOrder's thread
                // checks this flag.
                isUserValid = true;
                if (task.isSuccessful()) {
                    boolean newChange = false;
                    DocumentSnapshot document = task.getResult();
                    String subscription =  document.getString("product_sku") == null? "" : document.getString("product_sku");
                    if ( ! subscription.equals("")) {
                        if (!appPrefs.getBackupCloudSubscription().equals(subscription)) {
                            appPrefs.setBackupCloudSubscription(subscription);
                            newChange = true;
                        }
                    }
                    String orderId =  document.getString("original_order_id") == null? "" : document.getString("original_order_id");
                    // A cloud order with no local device links this installation to that order by
                    // creating a device record.
                    if (( ! orderId.equals("")) && (appPrefs.getBackupCloudDevice().equals(""))) {
                        createCloudDevice(userId, orderId);
                        newChange = true;
                    }
                    String expiryTime = document.getString("expiryTimeMillis") == null? "" : document.getString("expiryTimeMillis");
                    if (!expiryTime.equals("")) {
                        Long newDate = Long.parseLong(expiryTime);
                        // Replaces the stored expiry when none is stored or when the cloud value
                        // differs; either way the text is rebuilt below.
                        if ((appPrefs.getBackupExpiryTimeMillis() == 0) || (!newDate.equals(appPrefs.getBackupExpiryTimeMillis()))) {
                            appPrefs.setBackupExpiryTimeMillis(newDate);
                            newChange = true;
                        }
                    }
                    // A user whose cloud document was read no longer needs the access button; its
                    // label is also switched for later use.
                    bSubscribeAccess.setVisibility(View.GONE);
                    bSubscribeAccess.setText(getString(R.string.set_capp_subscription_change_user));
                    if (newChange) {
                        getSubscriptionInfo();
                    }
                    if ( ! appPrefs.getBackupCloudDevice().equals("")) {
                        getLastBackupUpload(userId, appPrefs.getBackupCloudDevice());
                    }
                } else {
                    Log.d(TAG, "Cached get failed: ", task.getException());
                }
                wasRetrieved2 = true;
            }
        });
    }

    /**
     * Only ITEM_SKU_SUBSCRIBE1 is added, so queries and isValidSku cover that one SKU.
     */
    private void setSkusSubscription()   {
        skusSubscription.add(ITEM_SKU_SUBSCRIBE1);
    }

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "Acme X1" gives "Acme X1", while
     * model "Z9" gives "Acme Z9".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character and leaves the rest; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    public void goGoogleSubscription() {
        // Opens the Play Store subscriptions page for this app
        String skuCapp = getApplicationContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?" + "&package=" + skuCapp));
        startActivity(intent);
    }

    /**
     * Signs out of Firebase Auth only; userId and the stored cloud preferences keep their values
     * until loadCurrentUser runs again.
     */
    public void signOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }


}
