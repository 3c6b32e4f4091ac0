/*
 * Robolectric tests that drive the Smartshare screen and its SmartshareTemplate editor against a
 * real DataSource and AppPrefs, then check what the clicks produced. Each test seeds a customer
 * with addCustomer and opens Smartshare through open with a customer id and a mode. It clicks
 * views and then inspects started intents, dialogs, toasts, the clipboard, saved preferences and
 * written files. The editor is built from the request intent Smartshare started, and its result is
 * handed back with receiveResult. Two nested shadows replace WebView loading and printing and the
 * system PrintManager; they share static state that the PDF test clears first.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Profile;
import com.zenvefen.cobradorapp.bl.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartshareTest {
    /**
     * Built fresh by Robolectric for each test, so preferences and database rows never carry over
     * between tests.
     */
    private Application app;
    /**
     * Wraps the application's preferences so tests can check what the screens persisted, such as
     * last options, template ids and the clipboard-only flag.
     */
    private AppPrefs prefs;
    /**
     * Builds dates in the yyyy-MM-dd form the customer record stores, so expected due dates match
     * what the screen computes.
     */
    private final CustomUtilities cu = new CustomUtilities();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.startFileProvider();
        prefs = new AppPrefs(app);
    }

    @Test
    public void firstOpenSeedsTemplates_radioSelectsPerMode_editOpensEditor_previewShowsText() {
        // Mode 0 is the share mode. Opening the screen the first time seeds the template list that
        // later asserts count on.
        Smartshare screen = open(addCustomer("5551234", "ana@example.com"), 0);

        // Ten templates come from seeding on first open, and nothing else has been added yet.
        assertEquals(10, ((ListView) screen.findViewById(R.id.lvTemplates)).getAdapter().getCount());
        assertEquals("Balance", text(screen, R.id.tvSelection));

        row(screen, "Summary", R.id.rbTemplateName).performClick();
        // One radio click in share mode sets both remembered options: share to 3 and print to 6.
        assertEquals(3, prefs.getSmartshareLastOptionShare());
        assertEquals(6, prefs.getSmartshareLastOptionPrint());
        assertEquals("Summary", text(screen, R.id.tvSelection));

        row(screen, "Summary", R.id.flTemplateEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SmartshareTemplate.class.getName(), edit.intent.getComponent().getClassName());
        // The template id travels as a double extra, so it is read back with getDoubleExtra and
        // compared as 3.0.
        assertEquals(3.0, edit.intent.getDoubleExtra("template_id", 0), 0);
        assertEquals(0, edit.intent.getIntExtra("template_action", -1));
        assertEquals(210, edit.requestCode);

        row(screen, "Summary", R.id.flTemplateShow).performClick();
        // The preview is an alert dialog whose custom view is a WebView, and the rendered HTML is
        // read from the shadow's last load.
        WebView preview = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String html = shadowOf(preview).getLastLoadDataWithBaseURL().data;
        // Balance 80.00 is the 100.00 loan minus the 20.00 paid, and the date is formatted with
        // the default DateFormat, as dueText does.
        assertTrue(html, html.contains("Ana Lopez<br>Balance: $80.00<br>Next payment: $25.00 (Weekly) on " + dueText()));
        // 80.00 at 25.00 a payment gives three full payments plus a remainder of 5.00, so four
        // payments remain and the last one is 5.00.
        assertTrue(html, html.contains("Payments left: 4, the last one of $5.00"));
        assertTrue(html, html.contains("Acme Lending"));
        // The activity TestHost reports for a Smartshare rebuilt from the same intent must be
        // Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(Smartshare.class, screen.getIntent()).setup()));
    }

    @Test
    public void whatsAppSmsMailTextAndCopyCarryTheGeneratedMessage() {
        double customerId = addCustomer("5551234", "ana@example.com");
        // The country set here is what the WhatsApp number is prefixed from: "mx" turns 5551234
        // into 525551234 below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("mx");
        // Each install registers a resolvable activity, so the screen finds a handler for that
        // action and scheme or type.
        install("com.whatsapp", Intent.ACTION_VIEW, "https", null);
        install("com.example.mail", Intent.ACTION_SENDTO, "mailto", null);
        install("com.example.share", Intent.ACTION_SEND, null, "text/plain");
        Smartshare screen = open(customerId, 0);
        // The expected text of the default Balance template for the seeded customer and profile,
        // with the entity name on its own last line.
        String message = "Hello Ana Lopez, your balance is $80.00.\nAcme Lending";

        screen.findViewById(R.id.ivWhatsApp).performClick();
        Intent whatsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("525551234", whatsApp.getData().getQueryParameter("phone"));
        assertEquals(message, whatsApp.getData().getQueryParameter("text"));

        // No messaging app (a Wi-Fi tablet): nothing is started, where starting it would throw
        screen.findViewById(R.id.ivSMS).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Once an activity accepts sms: URIs, the same click does start one.
        install("com.example.sms", Intent.ACTION_VIEW, "sms", null);
        screen.findViewById(R.id.ivSMS).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("sms:5551234", sms.getDataString());
        assertEquals(message, sms.getStringExtra("sms_body"));

        screen.findViewById(R.id.ivGmail).performClick();
        // Mail goes through a chooser, and chosen unwraps the inner SENDTO intent.
        Intent mail = chosen(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ana@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Balance", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.ivShare).performClick();
        // The share button opens a dialog of formats, and the plain-text row leads to a chooser
        // carrying the message.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSharePlainText).performClick();
        assertEquals(message, chosen(screen).getStringExtra(Intent.EXTRA_TEXT));

        // Mode 1 is the print mode; its copy produces the print layout instead of the share
        // message.
        Smartshare print = open(customerId, 1);
        print.findViewById(R.id.ivCopy).performClick();
        String copied = clipboard();
        assertTrue(copied, copied.contains("Cuotas desde $10"));
        // The backslash in the address is kept as a literal character in the copied text.
        assertTrue(copied, copied.contains("Calle 5 \\ Local 2"));
        assertTrue(copied, copied.contains("Acme Lending\n"));
        assertTrue(copied, copied.contains("Customer: Ana Lopez\n"));
        // The debit line keeps its two spaces before the amount.
        assertTrue(copied, copied.contains("Loan,  100.00"));
        // No tag delimiter may survive, so every tag in the print layout was replaced.
        assertFalse(copied, copied.contains("#"));
        // In print mode, copying also finishes the screen.
        assertTrue(print.isFinishing());
    }

    @Test
    public void whatsAppBusinessWhenSet_onlyCopyLeavesTheTextOnTheClipboard_noMobileWarns_noMailHidesEmail() {
        // Both the regular and the Business packages are installed, so the package assertion below
        // shows which one the preference chose.
        install("com.whatsapp", Intent.ACTION_VIEW, "https", null);
        install("com.whatsapp.w4b", Intent.ACTION_VIEW, "https", null);
        prefs.setEnableWhatsAppBusiness(true);
        Smartshare screen = open(addCustomer("5551234", "ana@example.com"), 0);
        // Turning on the clipboard-only switch makes WhatsApp open with no text parameter, while
        // the message goes to the clipboard and a toast asks to paste it.
        screen.findViewById(R.id.swOnlyClipboard).performClick();
        screen.findViewById(R.id.ivWhatsApp).performClick();
        Intent whatsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", whatsApp.getPackage());
        assertNull(whatsApp.getData().getQueryParameter("text"));
        assertEquals("Hello Ana Lopez, your balance is $80.00.\nAcme Lending", clipboard());
        assertEquals("Paste the copied message \"Balance\"", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getSmartshareOnlyClipboard());

        // A customer with empty mobile and mail hides the mail button and turns WhatsApp into a
        // warning dialog that starts nothing.
        Smartshare noContact = open(addCustomer("", ""), 0);
        assertEquals(View.GONE, noContact.findViewById(R.id.ivGmail).getVisibility());
        noContact.findViewById(R.id.ivWhatsApp).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.balance_whatsapp_empty_title), shadowOf(warning).getTitle());
        assertNull(shadowOf(noContact).getNextStartedActivity());
    }

    @Test
    @Config(shadows = {LoadedWebView.class, RecordingPrintManager.class})
    public void pdfLetterIsOpened_pdfNarrowIsShared_printGoesToThePrintManager() throws IOException {
        // layouts is static and shared by every test that uses the shadow, so it is emptied before
        // indexes 0 and 1 are read below.
        LoadedWebView.layouts.clear();
        // One handler views content URIs and another accepts several PDFs in one send, so both PDF
        // flows have somewhere to go.
        install("com.example.pdf", Intent.ACTION_VIEW, "content", null);
        install("com.example.files", Intent.ACTION_SEND_MULTIPLE, null, "application/pdf");
        Smartshare screen = open(addCustomer("5551234", "ana@example.com"), 1);
        // The screen's PDFs are expected in this folder under the app's external files directory.
        File documents = new File(app.getExternalFilesDir(null), "CobradorApp/Documents");

        screen.findViewById(R.id.ivPDF).performClick();
        // PDF rendering goes through posted main-looper work, so the looper is run before the
        // started activity and the file are checked.
        idle();
        Intent view = shadowOf(screen).getNextStartedActivity();
        File[] pdfs = documents.listFiles();
        assertEquals(1, pdfs.length);
        // Only one file exists because the folder starts empty in a fresh test; its name follows
        // the cApp_Rep_ timestamped pattern.
        assertTrue(pdfs[0].getName(), pdfs[0].getName().matches("cApp_Rep_\\d\\d_\\d\\d_\\d{6}_\\d\\d_\\d\\d\\.pdf"));
        // LoadedWebView writes the raw HTML as the PDF bytes, so the customer line is visible as
        // plain text in the file.
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.UTF_8).contains("Customer: Ana Lopez"));
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, LoadedWebView.layouts.get(0).getMediaSize());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is exposed through the app's provider authority under external_files, never as
        // a file: URI.
        assertEquals(Uri.parse("content://com.zenvefen.cobradorapp.provider/external_files/CobradorApp/Documents/" + pdfs[0].getName()), view.getData());
        // Read permission is the only flag set on the viewing intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        screen.findViewById(R.id.ivShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llSharePDFNarrow).performClick();
        idle();
        Intent share = chosen(screen);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/pdf", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        assertTrue(new File(documents, streams.get(0).getLastPathSegment()).exists());
        // The second layout belongs to the narrow PDF and uses the small PRC_5 page, where the
        // first used US Letter.
        assertEquals(PrintAttributes.MediaSize.PRC_5, LoadedWebView.layouts.get(1).getMediaSize());

        screen.findViewById(R.id.ivPrint).performClick();
        idle();
        // RecordingPrintManager captured the job name, and the document name LoadedWebView was
        // last asked to make an adapter for.
        assertEquals("CobradorApp Document", RecordingPrintManager.jobName);
        assertEquals("DocumentSmartshare", RecordingPrintManager.documentName);
    }

    @Test
    public void newTemplateWithAnInsertedTagIsSavedListedAndSelected() {
        Smartshare screen = open(addCustomer("5551234", "ana@example.com"), 0);
        // The add button starts the editor for a result; that same request intent is then used to
        // build the editor.
        screen.findViewById(R.id.faeSmartshareAdd).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        SmartshareTemplate editor = Robolectric.buildActivity(SmartshareTemplate.class, request.intent).setup().get();

        ((EditText) editor.findViewById(R.id.etCustomName)).setText("Due soon");
        EditText body = editor.findViewById(R.id.etCustomTemplate);
        // type inserts at the cursor, so each call appends to what the body already holds.
        type(body, "Pay ");
        // Typing a lone # brings up a dialog listing the tags.
        type(body, "#");
        ListView tags = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(tags).populateItems();
        // Picking the third tag replaces the typed # with #AMOUNT# followed by a space.
        shadowOf(tags).performItemClick(2);
        assertEquals("Pay #AMOUNT# ", body.getText().toString());
        // A tag typed in lower case is stored upper-cased, as the saved body shows.
        type(body, "by #date#");
        editor.findViewById(R.id.bCustomAccept).performClick();

        // Saving a new template returns result code 20 and finishes the editor.
        assertEquals(20, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The new template takes id 11, the first after the ten seeded ones.
        Template saved = prefs.getSmartshareTemplate(11);
        assertEquals("Due soon", saved.getName());
        assertEquals("Pay #AMOUNT# by #DATE#", saved.getBody());
        // The editor's result is delivered to Smartshare by hand, as the framework would on
        // return.
        shadowOf(screen).receiveResult(request.intent, 20, shadowOf(editor).getResultIntent());
        assertEquals(11, ((ListView) screen.findViewById(R.id.lvTemplates)).getAdapter().getCount());
        assertEquals("Due soon", text(screen, R.id.tvSelection));
        // The new template becomes the selection and the remembered share option.
        assertEquals(11, prefs.getSmartshareLastOptionShare());
    }

    @Test
    public void editIsSaved_cloneIsSavedAsNew_deleteReturnsToTheFirstTemplate() {
        Smartshare screen = open(addCustomer("5551234", "ana@example.com"), 0);
        // The row is expanded first, and then its edit control is clicked.
        row(screen, "Payment reminder", R.id.flTemplateExpand).performClick();
        row(screen, "Payment reminder", R.id.flTemplateEdit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();

        SmartshareTemplate editor = Robolectric.buildActivity(SmartshareTemplate.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.etCustomName)).setText("Reminder");
        editor.findViewById(R.id.bCustomAccept).performClick();
        // Saving changes to an existing template returns 10, where a new template returned 20.
        assertEquals(10, shadowOf(editor).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 10, shadowOf(editor).getResultIntent());
        assertEquals("Reminder", text(screen, R.id.tvSelection));

        // Reusing the request intent builds a fresh editor on template 4, which now loads the
        // saved name "Reminder".
        SmartshareTemplate cloning = Robolectric.buildActivity(SmartshareTemplate.class, request.intent).setup().get();
        cloning.findViewById(R.id.bCustomClone).performClick();
        assertEquals("Copy of Reminder", ((EditText) cloning.findViewById(R.id.etCustomName)).getText().toString());
        cloning.findViewById(R.id.bCustomAccept).performClick();
        assertEquals(20, shadowOf(cloning).getResultCode());
        // The clone is stored under the next id, 11, with the same body, and the original keeps
        // its own name.
        assertEquals(prefs.getSmartshareTemplate(4).getBody(), prefs.getSmartshareTemplate(11).getBody());
        assertEquals("Reminder", prefs.getSmartshareTemplate(4).getName());

        // Cloning before saving copies the edits on screen
        SmartshareTemplate edited = Robolectric.buildActivity(SmartshareTemplate.class, request.intent).setup().get();
        ((EditText) edited.findViewById(R.id.etCustomName)).setText("Late fee");
        ((EditText) edited.findViewById(R.id.etCustomTemplate)).setText("Pay by Friday");
        edited.findViewById(R.id.bCustomClone).performClick();
        assertEquals("Copy of Late fee", ((EditText) edited.findViewById(R.id.etCustomName)).getText().toString());
        assertEquals("Pay by Friday", ((EditText) edited.findViewById(R.id.etCustomTemplate)).getText().toString());

        SmartshareTemplate deleting = Robolectric.buildActivity(SmartshareTemplate.class, request.intent).setup().get();
        // Removing asks for confirmation, and the positive button confirms it.
        deleting.findViewById(R.id.bCustomRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal completes through posted work, so the looper is run before the result is
        // read.
        idle();
        assertEquals(33, shadowOf(deleting).getResultCode());
        // Deleting only flags the template as deleted in the preferences.
        assertTrue(prefs.getSmartshareTemplate(4).getIsDeleted());
        shadowOf(screen).receiveResult(request.intent, 33, shadowOf(deleting).getResultIntent());
        assertEquals("None", text(screen, R.id.tvSelection));
        // Eleven templates are stored and one is flagged deleted, which leaves ten rows.
        assertEquals(10, ((ListView) screen.findViewById(R.id.lvTemplates)).getAdapter().getCount());
    }

    @Test
    public void emptyNameOrBodyIsRefused_fixedTemplateOpensReadOnlyAndPreviews() {
        double customerId = addCustomer("5551234", "ana@example.com");
        // This open seeds the templates; the editor below then finds template 2 and a last id of
        // 10.
        open(customerId, 0);
        // The editor is started directly from editorIntent rather than from a Smartshare click.
        SmartshareTemplate editor = Robolectric.buildActivity(SmartshareTemplate.class, editorIntent(customerId, 1, 0)).setup().get();
        ((EditText) editor.findViewById(R.id.etCustomName)).setText("Only a name");
        editor.findViewById(R.id.bCustomAccept).performClick();
        // A name with an empty body is refused with the custom error toast.
        assertEquals(app.getString(R.string.smartshare_custom_error), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.etCustomName)).setText("");
        ((EditText) editor.findViewById(R.id.etCustomTemplate)).setText("Only a body");
        // The toast is reset, so the next assertion cannot pass on the toast left by the first
        // refusal.
        ShadowToast.reset();
        editor.findViewById(R.id.bCustomAccept).performClick();
        assertEquals(app.getString(R.string.smartshare_custom_error), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The last id is still 10, so neither refused attempt stored a template.
        assertEquals(10, (int) prefs.getSmartshareLastId());

        // Template 2 is a seeded one: its body is locked, it can't be saved or removed, and it can
        // only be cloned or previewed.
        SmartshareTemplate fixed = Robolectric.buildActivity(SmartshareTemplate.class, editorIntent(customerId, 0, 2)).setup().get();
        assertEquals("Balance", ((EditText) fixed.findViewById(R.id.etCustomName)).getText().toString());
        assertFalse(fixed.findViewById(R.id.etCustomTemplate).isEnabled());
        assertEquals(View.GONE, fixed.findViewById(R.id.bCustomAccept).getVisibility());
        assertEquals(View.GONE, fixed.findViewById(R.id.bCustomRemove).getVisibility());
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.bCustomClone).getVisibility());
        fixed.findViewById(R.id.faePreview).performClick();
        WebView preview = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("Hello Ana Lopez, your balance is $80.00."));
    }

    /** A customer as the customer and debit screens make one: a 100.00 loan, 20.00 paid, 25.00 weekly from next week. */
    private double addCustomer(String mobile, String mail) {
        DataSource datasource = new DataSource(app);
        datasource.open();
        Profile profile = datasource.getProfile();
        profile.setEntity("Acme Lending");
        profile.setSlogan("Cuotas desde $10");
        profile.setAddress("Calle 5 \\ Local 2");
        datasource.updateProfile(profile);

        Customer customer = new Customer();
        customer.setName("Ana Lopez");
        customer.setMobile(mobile);
        customer.setMail(mail);
        customer.setCurrency("USD");
        customer.setStatus("A");
        // createCustomer returns the new row's id as a double, the same type the screens pass as
        // customer_id.
        double id = datasource.createCustomer(app, customer);

        String today = cu.getDateFormat(cu.today(), "yyyy-MM-dd");
        Calendar due = Calendar.getInstance();
        due.setTime(dueDate());
        // The customer is read back so its schedule is set on the stored record and not on the
        // object before insert.
        customer = datasource.getCustomer(id);
        customer.setScheduledDate(cu.getDateFormat(due.getTime(), "yyyy-MM-dd"));
        customer.setPaymentMethod("W");
        // The weekly payment day is the weekday of the due date, so the scheduled date falls on a
        // payment day.
        customer.setPaymentDay(due.get(Calendar.DAY_OF_WEEK));
        customer.setScheduledPayment(25);
        // Records the 100.00 loan with a 25.00 scheduled payment due on the scheduled date.
        datasource.addDebit(app, customer, today, "Loan", 100, 0, 25, customer.getScheduledDate(), "", "");
        // The customer is read again, so the payment applies to the record that already carries
        // the debit.
        datasource.addApply(app, datasource.getCustomer(id), today, "Cash", 20, "");
        datasource.close();
        return id;
    }

    /**
     * Returns a date seven days after today, passed through yyyy-MM-dd and back so it matches the
     * day stored as the scheduled date.
     */
    private java.util.Date dueDate() {
        Calendar due = Calendar.getInstance();
        due.setTime(cu.today());
        due.add(Calendar.DAY_OF_MONTH, 7);
        return cu.convertToDate(cu.getDateFormat(due.getTime(), "yyyy-MM-dd"));
    }

    private String dueText() {
        return DateFormat.getDateInstance().format(dueDate());
    }

    /**
     * Builds and runs the screen through its whole start-up, so seeding, layout and listeners are
     * ready before a test clicks.
     */
    private Smartshare open(double customerId, int mode) {
        Intent intent = new Intent(app, Smartshare.class).putExtra("customer_id", customerId).putExtra("mode", mode);
        return Robolectric.buildActivity(Smartshare.class, intent).setup().get();
    }

    /**
     * Carries the same extras Smartshare puts on its editor request, so the editor can be opened
     * without the screen.
     */
    private Intent editorIntent(double customerId, int action, double templateId) {
        return new Intent(app, SmartshareTemplate.class).putExtra("template_id", templateId)
                .putExtra("template_mode", 0).putExtra("template_action", action).putExtra("customer_id", customerId);
    }

    /** The view of that id in the list row of the template with that name. */
    private View row(Smartshare screen, String name, int viewId) {
        ListView list = screen.findViewById(R.id.lvTemplates);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((RadioButton) row.findViewById(R.id.rbTemplateName)).getText().toString().equals(name)) {
                return row.findViewById(viewId);
            }
        }
        throw new AssertionError("No row " + name);
    }

    /** Text typed at the cursor, as the keyboard commits it. */
    private static void type(EditText field, String text) {
        field.getText().insert(Math.max(field.getSelectionStart(), 0), text);
    }

    private static String text(Smartshare screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the started activity is a chooser and returns the intent wrapped inside it, failing
     * the test when it is not.
     */
    private Intent chosen(Smartshare screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Reads the first item of the primary clip; a test that copied nothing would fail here on a
     * null clip.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Runs every task posted to the main looper, such as the WebView and print callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An installed app with an activity that takes this action (and scheme or type). */
    private void install(String packageName, String action, String scheme, String type) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The checked MIME error is rethrown unchecked, so callers need no throws clause.
                throw new IllegalArgumentException(e);
            }
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A WebView that finishes loading the HTML it is given, as the system one does, and whose print
     * adapter writes that HTML into the output file, standing in for the browser engine's PDF renderer.
     */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Static and shared across tests: one entry for each layout pass, in order, read by index
         * in the PDF test.
         */
        static final List<PrintAttributes> layouts = new ArrayList<>();
        /**
         * Set when an adapter is created and read by RecordingPrintManager, linking a print job to
         * the document it printed.
         */
        static String lastDocumentName;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Fires the page-started and page-finished client callbacks before the data is
            // recorded, so code waiting for the load goes on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
            // Captures the HTML last loaded into this view when the adapter is made; later loads
            // don't change what it writes.
            final String html = getLastLoadDataWithBaseURL().data;
            lastDocumentName = documentName;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                    layouts.add(newAttributes);
                    // Reports one document named after the print job, and marks the layout as
                    // changed so a write follows.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                    try {
                        // Writes the HTML itself, UTF-8 encoded, in place of rendered PDF pages,
                        // then reports the requested pages as written.
                        new FileOutputStream(destination.getFileDescriptor()).write(html.getBytes(StandardCharsets.UTF_8));
                        callback.onWriteFinished(pages);
                    } catch (IOException e) {
                        // An I/O failure is passed to the callback as a failed write with its
                        // message.
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    /** The system print service: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static String documentName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = printJobName;
            documentName = LoadedWebView.lastDocumentName;
            return null;
        }
    }
}
