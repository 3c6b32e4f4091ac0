/*
 * Exercises the Settings and BizInfo screens under Robolectric: the PIN dialog, preference
 * switches, CSV export and import, cleaning the data, WorkManager backup scheduling and restore
 * from cloud storage. Preferences are read through AppPrefs. Data is read through a fresh
 * DataSource that openData opens and the caller closes. Work that finishes on other threads is
 * awaited by helpers that idle the main looper, sleep 20 ms and give up after 1500 rounds, about
 * 30 seconds. The cloud restore tests first seed Storage and Firestore through uploadedBackup.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.zenvefen.cobradorapp.background.BackgroundModel;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FileGeneratorUtils;
import com.zenvefen.cobradorapp.bl.FileProviderUtils;
import com.zenvefen.cobradorapp.bl.MySQLiteHelper;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Profile;
import com.zenvefen.cobradorapp.bl.SearchCustomers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same preference store the screens read and write, created anew for each test.
     */
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        // WorkManager and the file provider are started before any screen, because the backup
        // options enqueue work and the share builds file URIs.
        TestHost.startWorkManager();
        TestHost.startFileProvider();
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pinIsSetWithQuestionAndAnswer() {
        // The checkbox is ticked first so the PIN fields take part in the accept.
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llPin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cbPinEnable).performClick();
        // The lock screen types digits only, so the PIN is set with digits only
        for (int id : new int[]{R.id.etPinPassword, R.id.etPinConfirm}) {
            assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    ((EditText) dialog.findViewById(id)).getInputType());
        }
        // Matching four-digit PIN and confirmation, with a question and an answer.
        fillPin(dialog, "4321", "4321", "First pet", "Rex");
        dialog.findViewById(R.id.bPinAccept).performClick();

        // A valid accept closes the dialog and stores all four values.
        assertFalse(dialog.isShowing());
        // What Initiation reads on the next start to ask for the PIN
        assertTrue(prefs.getPinEnable());
        assertEquals("4321", prefs.getPinPassword());
        assertEquals("First pet", prefs.getPinQuestion());
        assertEquals("Rex", prefs.getPinAnswer());
        // Settings recreated after the lock delay comes back as Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(Settings.class).setup()));
    }

    @Test
    public void pinEntriesThatDoNotFitAreRefusedWithTheirMessage() {
        // One dialog serves every case, because fillPin overwrites all four fields each round.
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llPin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cbPinEnable).performClick();

        // Cases in order: a PIN that is too short, a confirmation that differs, an empty question
        // and an empty answer. Each has its own message.
        String[][] cases = {
                {"12", "12", "Q", "A", settings.getString(R.string.set_pin_err_02)},
                {"1234", "1243", "Q", "A", settings.getString(R.string.set_pin_err_01)},
                {"1234", "1234", "", "A", settings.getString(R.string.set_pin_err_03)},
                {"1234", "1234", "Q", "", settings.getString(R.string.set_pin_err_04)},
        };
        for (String[] c : cases) {
            fillPin(dialog, c[0], c[1], c[2], c[3]);
            dialog.findViewById(R.id.bPinAccept).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // A refused entry keeps the dialog open.
            assertTrue(dialog.isShowing());
        }
        // After four refusals nothing is stored: the PIN stays disabled and empty.
        assertFalse(prefs.getPinEnable());
        assertEquals("", prefs.getPinPassword());
    }

    // MainActivity's currency prompt opens Settings with option "currency": BizInfo opens once only
    @Test
    public void currencyOptionOpensBizInfoOnce() {
        // The "currency" option is passed to Settings in the launch intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("option", "currency");
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, intent).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BizInfo.class.getName(), next.getComponent().getClassName());

        // The resume after the pause must not start BizInfo a second time, so no further started
        // activity is found.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void shareBackupWritesTheCsvAndStartsTheShare() throws Exception {
        // The default currency is set so the share goes straight to the export instead of asking
        // for it.
        prefs.setDefaultCurrency("USD");
        makeCustomerWithDebitAndNote("Ana Lopez", "Fridge", "Call on Friday");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // An activity that resolves SEND_MULTIPLE of text/csv, so the chooser has a target.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, mail);

        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llShare).performClick();
        // The export runs off the main thread, so the chooser is polled for.
        Intent chooser = waitForStarted(settings);

        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The chooser wraps one SEND_MULTIPLE whose first stream is cobradorapp.csv.
        assertEquals("cobradorapp.csv", streams.get(0).getLastPathSegment());
        String csv = new String(Files.readAllBytes(workFile("cobradorapp.csv").toPath()), StandardCharsets.UTF_8);
        // That one CSV holds the customer, the debit concept and the note concept.
        assertTrue(csv.contains("Ana Lopez"));
        assertTrue(csv.contains("Fridge"));
        assertTrue(csv.contains("Call on Friday"));

        // A full disk fails the export instead of reporting a cut-short backup as done.
        Files.createSymbolicLink(workFile("full.csv").toPath(), Paths.get("/dev/full"));
        // The link points the export at /dev/full, where every write fails for lack of space, so
        // exportData must return false.
        assertFalse(FileGeneratorUtils.exportData(app(), "Export", "full.csv", "WorkFolder"));
    }

    @Test
    public void backupAndRestoreAskForTheDefaultCurrencyFirst() {
        // No default currency is set in this test.
        Settings settings = Robolectric.setupActivity(Settings.class);
        for (int row : new int[]{R.id.llShare, R.id.llImportFrom}) {
            // The share row and the import row both ask for the currency first. Accepting opens
            // BizInfo.
            settings.findViewById(row).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.getString(R.string.set_currency_title), shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(BizInfo.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // Neither row went on to export, so no CSV was written.
        assertFalse(workFile("cobradorapp.csv").exists());
    }

    @Test
    public void restoreFromAnExportedFileBringsTheDataBack() throws Exception {
        // Exported straight through FileGeneratorUtils, then a second customer is added after the
        // backup.
        prefs.setDefaultCurrency("USD");
        makeCustomerWithDebitAndNote("Ana Lopez", "Fridge", "Call on Friday");
        assertTrue(FileGeneratorUtils.exportData(app(), "Export", "backup.csv", "WorkFolder"));
        makeCustomerWithDebitAndNote("Made after the backup", "Oven", "Visit");

        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llImportFrom).performClick();
        pickFile(settings, workFile("backup.csv"));
        // A file is picked, and the import asks before it replaces the current data.
        AlertDialog confirm = waitForAlert(settings.getString(R.string.set_clean_confirm_import));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(settings.getString(R.string.set_import_ok));

        DataSource ds = openData();
        ArrayList<Customer> customers = ds.getCustomersList();
        // The customer made after the backup is gone. Only Ana, her debit and her note are back.
        assertEquals(1, customers.size());
        assertEquals("Ana Lopez", customers.get(0).getName());
        assertEquals("Fridge", ds.getAllTransactions(customers.get(0), false, false).get(0).getConcept());
        assertEquals("Call on Friday", ds.getNotes("", "note._id", false).get(0).getConcept());
        ds.close();

        // A damaged copy: a transaction row with a bad amount leaves the rows after it restored,
        // and a customer row cut short by a bad number leaves the customer before it as it was.
        String backup = new String(Files.readAllBytes(workFile("backup.csv").toPath()), StandardCharsets.UTF_8);
        // Captures the field right after the last {Customer} tag in the backup. The backup holds
        // only Ana, so it is from her row, and it is reused in the appended rows.
        String id = backup.replaceAll("(?s).*\"\\{Customer\\}\",\"([^\"]*)\".*", "$1");
        File damaged = workFile("damaged.csv");
        // Appended rows: a transaction with "x" in its number fields, a note after it, and a
        // customer "Bea" with "x" in a number field.
        Files.write(damaged.toPath(), (backup
                + "\"{Transactions}\",\"9.0\",\"" + id + "\",\"2024-01-01\",\"\",\"Stove\",\"x\",\"x\"\n"
                + "\"{Notes}\",\"9.0\",\"\",\"" + id + "\",\"\",\"\",\"After the bad row\",\"N\",\"0\",\"\",\"A\",\"\",\"0\",\"\",\"\",\"\",\"\"\n"
                + "\"{Customer}\",\"9.0\",\"Bea\",\"\",\"\",\"\",\"\",\"\",\"x\"\n").getBytes(StandardCharsets.UTF_8));
        // The damaged file is reported as failed even though rows from it are written.
        assertFalse(FileProviderUtils.importData(app(), false, Uri.fromFile(damaged), "USD"));
        ds = openData();
        customers = ds.getCustomersList();
        // Afterwards there are two customers, both named Ana Lopez, and none named Bea.
        assertEquals(2, customers.size());
        assertEquals("Ana Lopez", customers.get(0).getName());
        assertEquals("Ana Lopez", customers.get(1).getName());
        // The lower-case phrase finds the note that followed the bad transaction row.
        assertEquals(1, ds.getNoteSearch("after the bad row", "", -1, false).size());
        ds.close();
    }

    @Test
    public void fileThatIsNotABackupIsRefused() throws Exception {
        prefs.setDefaultCurrency("USD");
        makeCustomerWithDebitAndNote("Ana Lopez", "Fridge", "Call on Friday");
        // A two-line text file that is not a backup.
        File notes = workFile("notes.txt");
        Files.write(notes.toPath(), "shopping,list\nmilk,2\n".getBytes(StandardCharsets.UTF_8));

        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llImportFrom).performClick();
        pickFile(settings, notes);
        // The first alert is dismissed so the second wait can match only the dialog raised by the
        // empty file.
        waitForAlert(settings.getString(R.string.wd_import_fail_file)).dismiss();
        // An empty file gets the same refusal.
        Files.write(notes.toPath(), new byte[0]);
        settings.findViewById(R.id.llImportFrom).performClick();
        pickFile(settings, notes);
        waitForAlert(settings.getString(R.string.wd_import_fail_file));

        DataSource ds = openData();
        // Both refusals leave the existing customer in place.
        assertEquals(1, ds.getCustomersList().size());
        ds.close();
    }

    @Test
    public void cleanDatabaseAfterConfirmation() {
        // A customer with a debit and a note, so there is data to remove.
        makeCustomerWithDebitAndNote("Ana Lopez", "Fridge", "Call on Friday");
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llClean).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.set_clean_confirm), shadowOf(confirm).getMessage().toString());
        // Only the positive button of the confirm dialog wipes the data.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(settings.getString(R.string.set_clean_ok), ShadowToast.getTextOfLatestToast());
        DataSource ds = openData();
        // Customers and notes are both emptied.
        assertEquals(0, ds.getCustomersList().size());
        assertEquals(0, ds.getNotes("", "note._id", true).size());
        ds.close();
    }

    @Test
    public void preferenceSwitchesAreStoredAndGovernTheSearch() {
        // Ana is active with reference INV-7. "Old client" has status X, which the hide-inactive
        // switch filters out.
        makeCustomer("Ana Lopez", "A", "INV-7");
        makeCustomer("Old client", "X", "");
        // The ReportPie tip is turned off so the tips switch below has something to re-enable.
        prefs.setTipsEnable("ReportPie", false);
        Settings settings = Robolectric.setupActivity(Settings.class);
        for (int id : new int[]{R.id.swHideInactive, R.id.swEnableSearchByReference, R.id.swWhatsAppBusiness, R.id.swInputTrans}) {
            // One click turns each switch on, so all four start off.
            settings.findViewById(id).performClick();
        }
        // Read by Smartshare (WhatsApp Business package) and AddDebit/Reschedule (date input)
        assertTrue(prefs.getEnableWhatsAppBusiness());
        assertTrue(prefs.getEnableInputTrans());

        // The customer search as SearchFragment runs it with the stored preferences
        DataSource ds = openData();
        // With hide-inactive on, only Ana is found.
        assertEquals("[Ana Lopez]", names(ds.getCustomersSearchNew("", "", null, null,
                prefs.getEnableSearchByReference(), prefs.getHideInactive(), prefs.getHideBlacklist(), -1)));
        // Reference search is now on, and the lower-case "inv-7" finds Ana by her reference.
        assertEquals("[Ana Lopez]", names(ds.getCustomersSearchNew("inv-7", "", null, null,
                prefs.getEnableSearchByReference(), prefs.getHideInactive(), prefs.getHideBlacklist(), -1)));

        // A second click turns hide-inactive off, and both customers are found again.
        settings.findViewById(R.id.swHideInactive).performClick();
        assertFalse(prefs.getHideInactive());
        assertEquals("[Ana Lopez, Old client]", names(ds.getCustomersSearchNew("", "", null, null,
                prefs.getEnableSearchByReference(), prefs.getHideInactive(), prefs.getHideBlacklist(), -1)));
        ds.close();

        // A tip turned off shows again once tips are re-enabled
        settings.findViewById(R.id.swTips).performClick();
        assertTrue(prefs.getIsTipEnable("ReportPie"));
        assertEquals(settings.getString(R.string.set_tips_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticBackupOptionsRunNowOnceAndChangeTheFrequency() throws Exception {
        // A device with a name, a last full upload one hour ago and a log line. These are what the
        // status text and the copied logs are built from.
        prefs.setBackupCloudDevice("dev-1");
        prefs.setBackupCloudDeviceName("Phone A");
        prefs.setBackupCompleteUpload(System.currentTimeMillis() - 3600000L);
        prefs.setBackupWarningType(90);
        prefs.setLogs("Upload-Logs", "upload step done", false);
        // Enqueues the unique "upload_work_coordinator_schedule" work. Its id is kept to show
        // later that the frequency change replaced it.
        new BackgroundModel(app()).scheduleUploadWork();
        UUID scheduled = works("upload_work_coordinator_schedule").get(0).getId();

        Settings settings = Robolectric.setupActivity(Settings.class);
        // A scheduled upload shows the automatic switch as on.
        assertTrue(((Switch) settings.findViewById(R.id.swBackupAutomatic)).isChecked());
        String status = ((TextView) settings.findViewById(R.id.tvAutoBackupUploadComm)).getText().toString();
        assertTrue(status, status.contains("Phone A") && status.contains("The backup failed"));

        settings.findViewById(R.id.bAutoBackupOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.llOptionExecute).performClick();
        // Run now enqueues one "upload_work_coordinator".
        UUID upload = works("upload_work_coordinator").get(0).getId();
        // A second press only shows the started label: there is still one work, with the same id.
        options.findViewById(R.id.llOptionExecute).performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.tvOptionExecuteStarted).getVisibility());
        assertEquals(1, works("upload_work_coordinator").size());
        assertEquals(upload, works("upload_work_coordinator").get(0).getId());

        options.findViewById(R.id.tvOptionFrequency).performClick();
        // Picking high frequency stores 1. The schedule work is replaced by a new enqueued one,
        // and the label reads "Every 1 hours".
        options.findViewById(R.id.rbFrequencyHigh).performClick();
        assertEquals(1, prefs.getBackupAutomaticFrequency());
        List<WorkInfo> rescheduled = works("upload_work_coordinator_schedule");
        assertEquals(1, rescheduled.size());
        assertFalse(scheduled.equals(rescheduled.get(0).getId()));
        assertEquals(WorkInfo.State.ENQUEUED, rescheduled.get(0).getState());
        assertEquals("Every 1 hours", ((TextView) options.findViewById(R.id.tvOptionFrequencyCurrent)).getText().toString());

        // A long press copies the logs, which begin with the device id, to the clipboard.
        settings.findViewById(R.id.llAutoBackupUpload).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String logs = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(logs, logs.startsWith("DeviceId :dev-1") && logs.contains("upload step done"));
    }

    @Test
    public void runNowIsHeldForTenMinutesAfterTheLastRun() throws Exception {
        // A device is set so the backup options are available.
        prefs.setBackupCloudDevice("dev-1");
        new BackgroundModel(app()).scheduleUploadWork();
        Settings settings = Robolectric.setupActivity(Settings.class);

        // Last run 9 minutes ago: the started label shows and run now enqueues nothing.
        prefs.setBackupLastExecution(System.currentTimeMillis() - 9 * 60000L);
        settings.findViewById(R.id.bAutoBackupOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, options.findViewById(R.id.tvOptionExecuteStarted).getVisibility());
        options.findViewById(R.id.llOptionExecute).performClick();
        assertTrue(works("upload_work_coordinator").isEmpty());
        options.dismiss();

        // Last run 11 minutes ago: the label is hidden again.
        prefs.setBackupLastExecution(System.currentTimeMillis() - 11 * 60000L);
        settings.findViewById(R.id.bAutoBackupOptions).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvOptionExecuteStarted).getVisibility());
    }

    @Test
    public void developerSectionOpensThePlanAndRunsAnUpload() throws Exception {
        // Without the marker question the developer section stays hidden.
        Settings plain = Robolectric.setupActivity(Settings.class);
        assertEquals(View.GONE, plain.findViewById(R.id.llDevHidden).getVisibility());

        // The PIN question "#DEV" is what makes the section visible on the next Settings.
        prefs.setPinQuestion("#DEV");
        Settings settings = Robolectric.setupActivity(Settings.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llDevHidden).getVisibility());
        settings.findViewById(R.id.tvDevCloudPlan).performClick();
        assertEquals(XSubscriptionAutobackup.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // tvDevTemp enqueues one "upload_work_coordinator".
        settings.findViewById(R.id.tvDevTemp).performClick();
        assertEquals(1, works("upload_work_coordinator").size());
    }

    @Test
    public void businessInfoIsSavedWithLogoAndBecomesTheDefaultCurrency() throws Exception {
        // With no default currency, BizInfo asks at once. USD here comes from the test runtime's
        // locale.
        BizInfo biz = Robolectric.setupActivity(BizInfo.class);
        // No default currency yet: the locale's one is proposed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("USD", ((TextView) biz.findViewById(R.id.tvBizCurrency)).getText().toString());
        ((EditText) biz.findViewById(R.id.etBizName)).setText("Lopez Credits");
        ((EditText) biz.findViewById(R.id.etBizAddress)).setText("5 Main St");
        ((EditText) biz.findViewById(R.id.etBizSlogan)).setText("Fair terms");

        biz.findViewById(R.id.bGallery).performClick();
        // The logo button starts an ACTION_PICK for a result. A 16x16 PNG is handed back as a file
        // URI.
        Intent gallery = shadowOf(biz).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(biz).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // Once a logo is set, the remove button shows.
        assertEquals(View.VISIBLE, biz.findViewById(R.id.bRemoveLogo).getVisibility());
        // Saving finishes the screen and stores name, address, slogan and currency. The currency
        // also becomes the default.
        shadowOf(biz).clickMenuItem(R.id.ai_save);

        assertTrue(biz.isFinishing());
        DataSource ds = openData();
        Profile profile = ds.getProfile();
        ds.close();
        assertEquals("Lopez Credits", profile.getEntity());
        assertEquals("5 Main St", profile.getAddress());
        assertEquals("Fair terms", profile.getSlogan());
        assertEquals("USD", profile.getCurrency());
        assertEquals("USD", prefs.getDefaultCurrency());
        // The logo is copied into the Images folder under the file name stored in the profile. The
        // same name is stored as the business logo preference.
        assertTrue(new File(new CustomUtilities().getAppPath(app(), "Images"), profile.getImage()).isFile());
        assertEquals(profile.getImage(), prefs.getBizLogo());
    }

    @Test
    public void removingTheLogoAndLeavingAsksToSave() throws Exception {
        // The profile is seeded with a currency and a logo name, and the file is copied into
        // Images, so BizInfo opens with a logo.
        prefs.setDefaultCurrency("USD");
        File logo = picture();
        DataSource ds = openData();
        Profile profile = ds.getProfile();
        profile.setCurrency("USD");
        profile.setImage(logo.getName());
        ds.updateProfile(profile);
        ds.close();
        Files.copy(logo.toPath(), new File(new CustomUtilities().getAppPath(app(), "Images"), logo.getName()).toPath());

        BizInfo biz = Robolectric.setupActivity(BizInfo.class);
        assertEquals(View.VISIBLE, biz.findViewById(R.id.bRemoveLogo).getVisibility());
        biz.findViewById(R.id.bRemoveLogo).performClick();
        assertEquals(View.GONE, biz.findViewById(R.id.bRemoveLogo).getVisibility());
        // Removing the logo counts as an edit, so back asks to save. Yes stores an empty image
        // name.
        biz.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(biz.getString(R.string.save_confirm_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(biz.isFinishing());
        ds = openData();
        assertEquals("", ds.getProfile().getImage());
        ds.close();

        // With nothing edited, back finishes at once without a dialog.
        BizInfo unchanged = Robolectric.setupActivity(BizInfo.class);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        // The storage refuses the write: the screen stays with the edits
        ActivityController<BizInfo> screen = Robolectric.buildActivity(BizInfo.class).setup();
        ((EditText) screen.get().findViewById(R.id.etBizName)).setText("Lopez Credits");
        // The trigger aborts every update of the profile table with "disk full".
        new MySQLiteHelper(app()).getWritableDatabase()
                .execSQL("CREATE TRIGGER full_disk BEFORE UPDATE ON profile BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        screen.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The database error is shown in a toast, the screen stays open and the typed name is
        // kept.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("General : disk full"));
        assertFalse(screen.get().isFinishing());
        assertEquals("Lopez Credits", ((EditText) screen.get().findViewById(R.id.etBizName)).getText().toString());

        // The screen recreated after the lock delay comes back as Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(screen));
    }

    @Test
    public void cameraLogoIsTakenWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        prefs.setDefaultCurrency("USD");
        // The camera's picture is handed to a BizInfo that was recreated while the camera was
        // open. The new instance must still take the logo.
        BizInfo biz = TestHost.cameraReturnsToRecreated(Robolectric.buildActivity(BizInfo.class).setup(), picture());
        assertEquals(View.VISIBLE, biz.findViewById(R.id.bRemoveLogo).getVisibility());
    }

    @Test
    @Config(shadows = TestHost.WaitingSleep.class)
    public void automaticBackupIsRestoredFromTheHistoryList() throws Exception {
        // The network is connected so the restore flow goes on to read the cloud data.
        TestHost.connectNetwork();
        prefs.setDefaultCurrency("USD");
        makeCustomerWithDebitAndNote("Ana Lopez", "Fridge", "Call on Friday");
        // A full backup of Ana is uploaded. The customer added afterwards must be gone once the
        // backup is restored.
        uploadedBackup(true);
        makeCustomer("Made after the backup", "A", "");

        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llAutoBackupRestore).performClick();
        ListView devices = waitForList(settings.getString(R.string.set_download_devices_title));
        // The device list has two rows: "Phone A: …" first, then the history option.
        assertEquals(2, devices.getCount());
        assertTrue(devices.getItemAtPosition(0).toString().startsWith("Phone A: "));
        assertEquals(settings.getString(R.string.set_download_option_history), devices.getItemAtPosition(1).toString());
        // Picking history lists the uploads. Row 0 is the one made by uploadedBackup.
        clickRow(devices, 1);
        clickRow(waitForList(settings.getString(R.string.set_download_history_title)), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.set_download_confirm_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The download runs off the main thread, so the finished alert is polled for.
        waitForAlert(settings.getString(R.string.set_download_finished_msg));

        DataSource ds = openData();
        ArrayList<Customer> customers = ds.getCustomersList();
        // Only Ana remains, with her Fridge debit.
        assertEquals("[Ana Lopez]", names(customers));
        assertEquals("Fridge", ds.getAllTransactions(customers.get(0), false, false).get(0).getConcept());
        ds.close();
    }

    @Test
    @Config(shadows = TestHost.WaitingSleep.class)
    public void restoreOfABackupMissingInStorageShowsTheError() throws Exception {
        TestHost.connectNetwork();
        prefs.setDefaultCurrency("USD");
        makeCustomer("Ana Lopez", "A", "");
        // The device and history documents exist but the CSV was never uploaded.
        uploadedBackup(false);

        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llAutoBackupRestore).performClick();
        // Row 0 is the device's latest backup, restored directly.
        clickRow(waitForList(settings.getString(R.string.set_download_devices_title)), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The {MessageError} placeholder is replaced by the storage error text.
        waitForAlert(settings.getString(R.string.set_download_error_msg)
                .replace("{MessageError}", "Object does not exist at location."));

        DataSource ds = openData();
        // The failed restore leaves the current data as it was.
        assertEquals("[Ana Lopez]", names(ds.getCustomersList()));
        ds.close();
    }

    @Test
    public void restoreWithoutADeviceOffersTheSubscription() {
        // No cloud device is stored in this test.
        Settings settings = Robolectric.setupActivity(Settings.class);
        settings.findViewById(R.id.llAutoBackupRestore).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.set_download_subscription_msg), shadowOf(offer).getMessage().toString());
        // Accepting the offer opens the subscription screen.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(XSubscriptionAutobackup.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * All four fields are written every time, so no value from an earlier case stays behind.
     */
    private static void fillPin(Dialog dialog, String pin, String confirm, String question, String answer) {
        ((EditText) dialog.findViewById(R.id.etPinPassword)).setText(pin);
        ((EditText) dialog.findViewById(R.id.etPinConfirm)).setText(confirm);
        ((EditText) dialog.findViewById(R.id.etPinQuestion)).setText(question);
        ((EditText) dialog.findViewById(R.id.etPinAnswer)).setText(answer);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call opens a new connection, which the caller must close.
     */
    private static DataSource openData() {
        DataSource ds = new DataSource(app());
        ds.open();
        return ds;
    }

    /**
     * The folder where exports and test files are written.
     */
    private static File workFile(String name) {
        return new File(new CustomUtilities().getAppPath(app(), "WorkFolder"), name);
    }

    /**
     * Opens and closes its own connection, so it can be called before or after a screen runs.
     */
    private static void makeCustomer(String name, String status, String reference) {
        DataSource ds = openData();
        Customer customer = new Customer();
        customer.setName(name);
        customer.setStatus(status);
        customer.setReference(reference);
        customer.setCurrency("USD");
        ds.createCustomer(app(), customer);
        ds.close();
    }

    private static String names(SearchCustomers found) {
        return names(found.getCustomers());
    }

    /**
     * ArrayList.toString gives the names in order, as in "[Ana Lopez, Old client]".
     */
    private static String names(List<Customer> customers) {
        ArrayList<String> names = new ArrayList<>();
        for (Customer customer : customers) {
            names.add(customer.getName());
        }
        return names.toString();
    }

    /**
     * Blocks on the future until WorkManager returns the infos for that unique name. The list is
     * empty if none were enqueued.
     */
    private static List<WorkInfo> works(String uniqueName) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
    }

    /** A small picture as the gallery hands it over. */
    private static File picture() throws Exception {
        // Always the same file in the cache folder, overwritten on each call.
        File file = new File(app().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A customer with a debit and a note, made through the data calls the customer and note screens use. */
    private static void makeCustomerWithDebitAndNote(String name, String debitConcept, String noteConcept) {
        CustomUtilities cu = new CustomUtilities();
        DataSource ds = openData();
        Customer customer = new Customer();
        customer.setName(name);
        customer.setStatus("A");
        customer.setCurrency("USD");
        // Created with today's scheduled date and payment method M.
        customer.setScheduledDate(cu.todayLongFormat());
        customer.setPaymentMethod("M");
        double id = ds.createCustomer(app(), customer);
        // The stored row is read back so the object passed to addDebit carries the new id. Then
        // the scheduled payment of 50 and the next date in 30 days are set on it.
        customer = ds.getCustomer(id);
        customer.setScheduledPayment(50);
        customer.setScheduledDate(cu.nextDateLongFormat(30));
        // A debit of 300 with the given concept, dated today.
        ds.addDebit(app(), customer, cu.todayLongFormat(), debitConcept, 300, 0, 50, cu.nextDateLongFormat(30), "", "");
        Note note = new Note();
        note.setCustomerId(id);
        note.setConcept(noteConcept);
        note.setType("N");
        // Status "A" and no alarm or images. The import and restore tests later find the note by
        // its concept.
        note.setStatus("A");
        ds.createNote(app(), note, "");
        ds.close();
    }

    /**
     * This device's backup as an upload leaves it (BackupUploadDataWorker): the CSV in Storage under
     * the user and device, and the device and history documents the server then writes.
     */
    private void uploadedBackup(boolean withFile) throws Exception {
        prefs.setBackupCloudUser("user-1");
        prefs.setBackupCloudDevice("dev-1");
        // One hour ago. It goes into the file name, the custom metadata and the history document's
        // id.
        long reference = System.currentTimeMillis() - 3600000L;
        String fileName = "capp_upload_v" + reference + ".csv";
        // Without the file only the documents are written, so the restore later fails in Storage.
        if (withFile) {
            assertTrue(FileGeneratorUtils.exportData(app(), "Export", fileName, "BackupsAutomatic"));
            File csv = new File(new CustomUtilities().getAppPath(app(), "BackupsAutomatic"), fileName);
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("text/csv")
                    .setCustomMetadata("capp-userid", "user-1")
                    .setCustomMetadata("capp-deviceid", "dev-1")
                    .setCustomMetadata("capp-action", "action-backup_csv")
                    .setCustomMetadata("capp-reference", Long.toString(reference))
                    .build();
            // Stored under files_backups, then the user, then devices, then the device, then data,
            // with the user, device, action and reference as custom metadata.
            FirebaseStorage.getInstance().getReference()
                    .child("files_backups/user-1/devices/dev-1/data/" + fileName).putFile(Uri.fromFile(csv), metadata);
        }
        Map<String, Object> document = new HashMap<>();
        document.put("device_id", "dev-1");
        document.put("device_name", "Phone A");
        document.put("file_name", fileName);
        document.put("last_upload_reference", Long.toString(reference));
        // The device document is what the device list shows. The history document, "dev-1-" plus
        // the reference, is what the history list shows.
        DocumentReference user = FirebaseFirestore.getInstance().collection("uBackups").document("user-1");
        user.collection("devices").document("dev-1").set(document, SetOptions.merge());
        user.collection("history").document("dev-1-" + reference).set(document, SetOptions.merge());
    }

    private static ListView waitForList(String title) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matched by title. String.valueOf turns a missing title into "null", so the
            // comparison never throws.
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                // The dialog's view is taken as the list whose rows the caller clicks.
                return (ListView) shadowOf(dialog).getView();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No list: " + title);
    }

    private static void clickRow(ListView list, int position) {
        // The row is built from the adapter and clicked with its own position. The idle lets the
        // next step start.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Hands the file back as the document picker's result. */
    private static void pickFile(Settings settings, File file) {
        // The import row must start ACTION_GET_CONTENT for a result. The file's URI is then
        // returned as that result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the main looper until the screen's worker thread has started the next activity. */
    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        // Returns null if nothing started within about 30 seconds. The caller then fails on the
        // null.
        Intent next = null;
        for (int i = 0; i < 1500 && next == null; i++) {
            idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        return next;
    }

    /**
     * Matched by message, and the dialog must still be showing.
     */
    private static AlertDialog waitForAlert(String message) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                return dialog;
            }
            Thread.sleep(20);
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // On timeout the error names the latest dialog's title, message and showing state.
        throw new AssertionError("No dialog: " + message + " / latest: " + (last == null ? null : shadowOf(last).getTitle() + " - " + shadowOf(last).getMessage() + " showing " + last.isShowing()));
    }

    private static void waitForToast(String text) throws InterruptedException {
        // The loop stops early once the latest toast matches. The assertion after it reports the
        // last toast if it never did.
        for (int i = 0; i < 1500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs everything posted to the main looper, including work the background threads handed
     * back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
