/*
 * Robolectric tests for the app's cloud features: the daily notifications worker, the alarm-based
 * reminder components, the automatic backup upload chain and the autobackup subscription screen.
 * Tests seed customers and notes through DataSource and write server-side Firestore documents with
 * the static helpers. They then trigger BackgroundModel work or drive XSubscriptionAutobackup, and
 * read back notifications, WorkInfo states, AppPrefs values and files under the app's files
 * directory. Work runs on the WorkManager started in setUp, and tests wait for it by unique work
 * name through TestHost. Upload tests call prepareUpload before runUpload, so a signed-in user, a
 * device id, a server expiry and a customer photo all exist before the chain is enqueued.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.zenvefen.cobradorapp.background.BackgroundModel;
import com.zenvefen.cobradorapp.background.workers.BackupUploadDataWorker;
import com.zenvefen.cobradorapp.background.workers.BackupUploadImagesWorker;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.WaitingSleep.class)
public class CloudTest {

    /**
     * Firebase user id set by signIn; it is also the uBackups document id and the folder name the
     * upload tests look for under the local storage directory.
     */
    private static final String UID = "uid-1";
    /**
     * Device id stored in AppPrefs; it appears in the devices subcollection path and in the path
     * where the uploaded CSV is expected.
     */
    private static final String DEVICE = "device-0001";
    /**
     * Product id written into every signed purchase and expected on the subscribed screen as the
     * plan name.
     */
    private static final String SKU = "sub.v2.autobackup";

    private Application app;
    private AppPrefs appPrefs;
    /**
     * Used for the date strings given to customers and notes, for the app folders, and for the
     * amount format the notifications are checked against.
     */
    private final CustomUtilities cu = new CustomUtilities();

    @Before
    public void setUp() {
        // Each test gets fresh prefs on the Robolectric application and a started WorkManager, so
        // the work that BackgroundModel enqueues can run and be awaited.
        app = RuntimeEnvironment.getApplication();
        appPrefs = new AppPrefs(app);
        TestHost.startWorkManager();
    }

    // Notifications ------------------------------------------------------------------------------------

    @Test
    public void notificationsWorkerPostsDueCustomersAndNotes() throws Exception {
        // The "Ana" customer is due today and "Bruno" five days overdue, both with status "A".
        // "Carla" is due today but has status "X", and the test expects her left out, which gives
        // the text "1 due today, 1 overdue".
        double ana = addCustomer("Ana", "A", cu.nextDateLongFormat(0), "");
        double bruno = addCustomer("Bruno", "A", cu.nextDateLongFormat(-5), "");
        addCustomer("Carla", "X", cu.nextDateLongFormat(0), "");
        // One note due today and one two days past, which matches the expected "1 notes for today,
        // 1 overdue".
        addNote(ana, "Call back", cu.nextDateLongFormat(0));
        addNote(bruno, "Visit", cu.nextDateLongFormat(-2));

        new BackgroundModel(app).notificationsWork();
        // Waits up to 10 seconds for the unique work to finish, so that notifications are posted
        // before they are read.
        TestHost.awaitUniqueWork("notification_work", 10000);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The customer summary is expected under notification id 2 and the notes summary under id
        // 1.
        Notification customers = shadowOf(manager).getNotification(2);
        assertEquals("Customers to collect", customers.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 due today, 1 overdue", customers.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String customerLines = customers.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The expected amount is 50, the scheduled payment that addCustomer gives any customer
        // with a date, formatted by the same helper.
        assertTrue(customerLines.contains(" - Ana   " + cu.getFormatAmount(50)));
        assertFalse(customerLines.contains("Carla"));
        Notification notes = shadowOf(manager).getNotification(1);
        assertEquals("1 notes for today, 1 overdue", notes.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notes.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(" - Ana : Call back"));
    }

    @Test
    public void notificationsWorkerRunsOncePerDay() throws Exception {
        addCustomer("Ana", "A", cu.nextDateLongFormat(0), "");
        // Recording a run at the current time means the worker started next is expected to cancel
        // itself on the same day.
        appPrefs.setNotificationsLastExecution(System.currentTimeMillis());

        new BackgroundModel(app).notificationsWork();
        List<WorkInfo> work = TestHost.awaitUniqueWork("notification_work", 10000);

        // A cancelled run reports its reason through the KEY_BACKGROUND_LOG output and posts no
        // notifications.
        assertEquals("Notifications Execution Canceled", work.get(0).getOutputData().getString("KEY_BACKGROUND_LOG"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    // Older alarm-based reminders ---------------------------------------------------------------------

    @Test
    public void olderAlarmPathOnlyLogsFromApi26AndItsComponentsAreDeclared() throws Exception {
        PackageManager pm = app.getPackageManager();
        // MATCH_DISABLED_COMPONENTS lets the lookups find the receivers and services even when
        // they are disabled, so the checks only need them declared.
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, NotificationsReceiver.class), flags));
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, NotificationsBootReceiver.class), flags));
        assertNotNull(pm.getServiceInfo(new ComponentName(app, NotificationsScheduling.class), flags));
        assertNotNull(pm.getServiceInfo(new ComponentName(app, NotificationsService.class), flags));

        // The broadcast is delivered straight to the receiver, and the test then expects that no
        // service was started in response.
        new NotificationsReceiver().onReceive(app, new Intent(app, NotificationsReceiver.class));

        assertNull(shadowOf(app).getNextStartedService());
    }

    // Automatic backup upload -------------------------------------------------------------------------

    @Test
    public void uploadChainStoresCsvAndImagesAndRecordsTheUpload() throws Exception {
        // The server expiry is set one day ahead; 86400000 ms is one day.
        prepareUpload(System.currentTimeMillis() + 86400000L);

        List<WorkInfo> chain = runUpload();

        // Every work in the chain must succeed; the chain's text is the failure message, so it
        // shows which work did not.
        for (WorkInfo info : chain) {
            assertEquals(chain.toString(), WorkInfo.State.SUCCEEDED, info.getState());
        }
        // The upload reference is expected to equal the last execution time, and it also names the
        // file capp_upload_v<reference>.csv in the device's data folder.
        long reference = appPrefs.getBackupLastUpload();
        assertEquals(appPrefs.getBackupLastExecution().longValue(), reference);
        // Uploaded objects are looked for under firebase-storage in the files directory, in a
        // folder per user.
        File storage = new File(app.getFilesDir(), "firebase-storage/files_backups/" + UID);
        assertTrue(new File(storage, "devices/" + DEVICE + "/data/capp_upload_v" + reference + ".csv").isFile());
        // The customer's photo ana.png is expected to be stored as up_ana.png in the user's image
        // folder.
        assertTrue(new File(storage, "image/up_ana.png").isFile());
    }

    @Test
    public void uploadIsRefusedAfterTheExpiryAndItsGrace() throws Exception {
        // The expiry is three days in the past, so the whole chain is expected to fail.
        prepareUpload(System.currentTimeMillis() - 3 * 86400000L);

        List<WorkInfo> chain = runUpload();

        for (WorkInfo info : chain) {
            assertEquals(WorkInfo.State.FAILED, info.getState());
        }
        // A refused upload is expected to record warning type 100, leave the last upload at 0 and
        // create nothing under the storage root.
        assertEquals(100, appPrefs.getBackupWarningType());
        assertEquals(0L, appPrefs.getBackupLastUpload().longValue());
        assertFalse(new File(app.getFilesDir(), "firebase-storage/files_backups").exists());
    }

    @Test
    public void uploadStillUnansweredWhenTheWaitEndsFailsAndKeepsThePreviousFile() throws Exception {
        prepareUpload(System.currentTimeMillis() + 86400000L);
        // The previous upload is one hour old and the current reference comes one minute after it,
        // so the two file names differ and both files can exist side by side.
        long previous = System.currentTimeMillis() - 3600000L;
        long reference = previous + 60000L;
        // Both CSVs go in the BackupsAutomatic folder; the older one is registered below as the
        // last complete upload.
        File folder = new File(cu.getAppPath(app, "BackupsAutomatic"));
        File previousFile = new File(folder, "capp_upload_v" + previous + ".csv");
        File currentFile = new File(folder, "capp_upload_v" + reference + ".csv");
        try (FileOutputStream out = new FileOutputStream(previousFile)) {
            out.write("old".getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(currentFile)) {
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        appPrefs.setBackupCompleteUpload(previous);
        appPrefs.setBackupLastUpload(previous);
        // The worker reads a FileProvider content URI and the reference from the input keys
        // KEY_BACKUP_FILE_URI and KEY_BACKUP_FILE_REFERENCE.
        Uri uri = FileProvider.getUriForFile(app, "com.zenvefen.cobradorapp.provider", currentFile);
        Data input = new Data.Builder().putString("KEY_BACKUP_FILE_URI", uri.toString())
                .putLong("KEY_BACKUP_FILE_REFERENCE", reference).build();

        // Run on this thread, which holds the main looper: the upload's answer comes after the wait ends.
        ListenableWorker.Result result = new BackupUploadDataWorker(app, new WorkerParameters(UUID.randomUUID(), input,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, null, null, null)).doWork();

        // The worker is expected to fail, leave the last upload at the previous value and keep the
        // previous file on disk.
        assertTrue(result.toString(), result instanceof ListenableWorker.Result.Failure);
        assertEquals(previous, appPrefs.getBackupLastUpload().longValue());
        assertTrue(previousFile.isFile());
    }

    @Test
    public void templateAndImageWhoseUploadFailsStayPendingForTheNextRun() throws Exception {
        prepareUpload(System.currentTimeMillis() + 86400000L);
        // The template starts with cloud sync "P". The test expects it to stay "P" after the
        // failed run and to become "U" after the successful one.
        double templateId = new DataSource(app).createTemplate(app,
                new Template(0, "Visit", "Visit", "See you soon", true, false, "tpl-1", 1L, "P"));
        // The store's file cannot be replaced, so the template commit fails.
        File storeTemp = new File(app.getFilesDir(), "firebase-firestore.dat.tmp");
        // mkdirs returns true only if the directory is new; it is removed again before the second
        // run.
        assertTrue(storeTemp.mkdirs());

        for (WorkInfo info : runUpload()) {
            // Only the images worker's state is checked in this first run, and it is expected to
            // fail.
            if (info.getTags().contains(BackupUploadImagesWorker.class.getName())) {
                assertEquals(WorkInfo.State.FAILED, info.getState());
            }
        }
        assertEquals("P", appPrefs.getSmartshareTemplate(templateId).getCloudSync());

        // Deleting the directory lets the template commit go through on the next run.
        assertTrue(storeTemp.delete());
        // A file where Storage keeps the images, so the photo's upload fails.
        File imageFolder = new File(app.getFilesDir(), "firebase-storage/files_backups/" + UID + "/image");
        // The user's storage folder must already exist from the first run, so that createNewFile
        // can put a plain file at the path of the image folder.
        assertTrue(imageFolder.getParentFile().isDirectory());
        assertTrue(imageFolder.createNewFile());

        List<WorkInfo> chain = runUpload();

        // Every work is expected to succeed even though the photo upload fails. After that the
        // template is "U", the customer still refers to ana.png and the local image is kept.
        for (WorkInfo info : chain) {
            assertEquals(chain.toString(), WorkInfo.State.SUCCEEDED, info.getState());
        }
        assertEquals("U", appPrefs.getSmartshareTemplate(templateId).getCloudSync());
        DataSource dataSource = new DataSource(app);
        dataSource.open();
        assertEquals("ana.png", dataSource.getCustomersList().get(0).getImage());
        dataSource.close();
        assertTrue(new File(cu.getAppPath(app, "Images"), "ana.png").isFile());
    }

    // Subscription screen -----------------------------------------------------------------------------

    @Test
    public void signedOutScreenShowsThePlanAndSignInStoresTheCloudUser() {
        // With no signed-in user, the screen shows the plan text from resources and a Subscribe
        // button.
        XSubscriptionAutobackup activity = Robolectric.buildActivity(XSubscriptionAutobackup.class).setup().get();
        assertEquals(app.getString(R.string.set_capp_autobackup_plan_comm), text(activity, R.id.tvSubscriptionMsg));
        assertEquals("Subscribe", text(activity, R.id.bSubscribe));

        // The access button is expected to start SignInActivity for a result; the captured intent
        // is reused to build the sign-in screen and to return its result.
        activity.findViewById(R.id.bSubscribeAccess).performClick();

        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // The sign-in form is the first child of the content view: email at child 0, name at child
        // 1, submit at child 2.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ana@example.com");
        ((EditText) form.getChildAt(1)).setText("Ana");
        form.getChildAt(2).performClick();
        // Passing the sign-in result code back to the subscription screen is what should store the
        // user id and email in AppPrefs, without a subscription.
        shadowOf(activity).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);

        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), appPrefs.getBackupCloudUser());
        assertEquals("ana@example.com", appPrefs.getBackupCloudEmail());
        assertFalse(appPrefs.getBackupHasSubscription());
        // A freshly built subscription screen, recreated after the lock delay, is expected to hand
        // over to Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(XSubscriptionAutobackup.class).setup()));
    }

    @Test
    public void purchaseIsRefusedWithoutBillingOrWithAnUnverifiedSignature() throws Exception {
        signIn();
        XSubscriptionAutobackup activity = Robolectric.buildActivity(XSubscriptionAutobackup.class).setup().get();

        // The test expects a toast that begins with the BILLING_UNAVAILABLE response code.
        activity.findViewById(R.id.bSubscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                "Error BillingResponseCode :" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));

        // The purchase is reported as OK, but it is signed with a key made in the test. It must be
        // refused with a toast, no subscription flag and no uOrders document.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(signedPurchase("GPA.1")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error : invalid Purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(appPrefs.getBackupHasSubscription());
        assertNull(serverDocument("uOrders/GPA.1").getString("orderId"));
    }

    @Test
    public void subscribedScreenShowsUserPlanExpiryDeviceAndLastBackup() {
        signIn();
        // Expiry 20 days ahead and last backup one hour ago; both are expected on screen in the
        // default date-time format.
        long expiry = System.currentTimeMillis() + 20 * 86400000L;
        long lastBackup = System.currentTimeMillis() - 3600000L;
        appPrefs.setBackupHasSubscription(true);
        appPrefs.setBackupCloudDevice(DEVICE);
        appPrefs.setBackupCloudDeviceName("Pixel ID:001");
        // The expiry and the upload reference are stored as strings of milliseconds; is_active is
        // a boolean.
        writeServer("uBackups/" + UID, map("product_sku", SKU, "original_order_id", "GPA.1",
                "expiryTimeMillis", String.valueOf(expiry)));
        writeServer("uBackups/" + UID + "/devices/" + DEVICE, map("is_active", true,
                "last_upload_reference", String.valueOf(lastBackup)));

        XSubscriptionAutobackup activity = Robolectric.buildActivity(XSubscriptionAutobackup.class).setup().get();
        // Idling lets the Firestore reads finish and fill the message before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        String shown = text(activity, R.id.tvSubscriptionMsg);
        assertTrue(shown, shown.contains("User: Ana"));
        assertTrue(shown, shown.contains("Plan: " + SKU));
        assertTrue(shown, shown.contains(DateFormat.getDateTimeInstance().format(new Date(expiry))));
        assertTrue(shown, shown.contains("Device: Pixel ID:001"));
        assertTrue(shown, shown.contains("(Active)"));
        assertTrue(shown, shown.contains(DateFormat.getDateTimeInstance().format(new Date(lastBackup))));
        assertTrue(shown, shown.contains("every 4 hours"));
        // A subscribed user is expected to see Manage subscription, with the access button hidden.
        assertEquals("Manage subscription", text(activity, R.id.bSubscribe));
        assertEquals(View.GONE, activity.findViewById(R.id.bSubscribeAccess).getVisibility());
    }

    @Test
    public void createdCloudOrderShowsTheSubscriptionOnTheScreen() throws Exception {
        signIn();
        XSubscriptionAutobackup activity = Robolectric.buildActivity(XSubscriptionAutobackup.class).setup().get();

        // createCloudOrder is called directly rather than through onPurchasesUpdated, and it shows
        // a progress dialog while it works.
        activity.createCloudOrder(signedPurchase("GPA.2"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper on
        // each pass so the order's callbacks can close the dialog.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertFalse(progress.isShowing());
        assertTrue(appPrefs.getBackupHasSubscription());
        assertEquals("Manage subscription", text(activity, R.id.bSubscribe));
        // The new order document is expected to name UID as owner, and the current device to be
        // marked active.
        assertEquals(UID, serverDocument("uOrders/GPA.2").getString("owner_id"));
        assertTrue(serverDocument("uBackups/" + UID + "/devices/" + appPrefs.getBackupCloudDevice()).getBoolean("is_active"));
    }

    // Helpers -----------------------------------------------------------------------------------------

    private void signIn() {
        // Sets the Firebase current user and the matching AppPrefs user and email, the same values
        // the sign-in test expects the screen to store.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(UID, "ana@example.com", "Ana"));
        appPrefs.setBackupCloudUser(UID);
        appPrefs.setBackupCloudEmail("ana@example.com");
    }

    /** A signed-in user with a registered device, a customer photo and the expiry the server holds. */
    private void prepareUpload(long expiry) throws Exception {
        TestHost.connectNetwork();
        TestHost.startFileProvider();
        signIn();
        appPrefs.setBackupCloudDevice(DEVICE);
        // Only the expiry is written, and merge keeps any other fields of the document.
        writeServer("uBackups/" + UID, map("expiryTimeMillis", String.valueOf(expiry)));
        // The customer has no scheduled date, so addCustomer gives zero balance and payment; its
        // photo is written as three bytes in the Images folder.
        addCustomer("Ana", "A", "", "ana.png");
        try (FileOutputStream out = new FileOutputStream(new File(cu.getAppPath(app, "Images"), "ana.png"))) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** "Upload now" as Settings runs it; the coordinator then enqueues the chain. */
    private List<WorkInfo> runUpload() throws Exception {
        // Waits for the coordinator first and then for the chain it enqueues, allowing up to 20
        // seconds for the chain.
        new BackgroundModel(app).uploadWork();
        TestHost.awaitUniqueWork("upload_work_coordinator", 10000);
        return TestHost.awaitUniqueWork("upload_work", 20000);
    }

    /** A subscription purchase signed with a key made here; the app's key is not this one. */
    private static Purchase signedPurchase(String orderId) throws Exception {
        // The JSON is built by hand with the order id, the package, the SKU and a token derived
        // from the order id.
        String json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.zenvefen.cobradorapp\",\"productId\":\""
                + SKU + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        // A fresh RSA key pair is made on each call; the signature is SHA1withRSA over the UTF-8
        // bytes, Base64-encoded with NO_WRAP.
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private double addCustomer(String name, String status, String scheduledDate, String image) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setAddress("");
        customer.setMapLatitude("");
        customer.setMapLongitude("");
        customer.setMobile("");
        customer.setMail("");
        // Without a scheduled date the customer gets zero balance and payment; with one, balance
        // 100 and payment 50.
        customer.setCreditBalance(scheduledDate.equals("") ? 0 : 100);
        customer.setScheduledPayment(scheduledDate.equals("") ? 0 : 50);
        customer.setPaymentMethod("M");
        customer.setPaymentDay(1);
        customer.setStatus(status);
        customer.setScheduledDate(scheduledDate);
        customer.setRescheduledDate("");
        customer.setLastTransaction("");
        customer.setCurrency("USD");
        customer.setGroup("");
        customer.setImage(image);
        customer.setReference("");
        // Each helper opens and closes its own DataSource around a single write.
        DataSource dataSource = new DataSource(app);
        dataSource.open();
        // The id comes back as a double, and addNote uses it as the note's customer id.
        double id = dataSource.createCustomer(app, customer);
        dataSource.close();
        return id;
    }

    private void addNote(double customerId, String concept, String alarmDate) {
        Note note = new Note();
        note.setNoteNumber("");
        note.setCustomerId(customerId);
        note.setAlarmDate(alarmDate);
        note.setConcept(concept);
        note.setType("N");
        note.setImages("");
        note.setStatus("O");
        DataSource dataSource = new DataSource(app);
        dataSource.open();
        dataSource.createNote(app, note, "");
        dataSource.close();
    }

    /**
     * Arguments alternate key then value, and every key must be a String. An odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static DocumentReference document(String path) {
        // Segments alternate collection and document. For example,
        // "uBackups/uid-1/devices/device-0001" gives collection uBackups, document uid-1,
        // collection devices, document device-0001. An odd count fails on the missing document id.
        String[] parts = path.split("/");
        DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            document = document.collection(parts[i]).document(parts[i + 1]);
        }
        return document;
    }

    /** Writes fields as the server side would, with test code alone. */
    private static void writeServer(String path, Map<String, Object> fields) {
        // Merge makes repeated writes to one document add fields instead of replacing the ones
        // already there.
        document(path).set(fields, SetOptions.merge());
    }

    private static DocumentSnapshot serverDocument(String path) {
        // Source.SERVER skips the local cache. getResult is read right away, so it needs the task
        // to be complete already, or Tasks throws IllegalStateException.
        return document(path).get(Source.SERVER).getResult();
    }

    private static String text(Activity activity, int id) {
        // Buttons are TextViews too, so this reads button labels as well.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
