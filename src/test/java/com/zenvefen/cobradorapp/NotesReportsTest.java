/*
 * Drives the notes screens, the risk pie and the scorecard through Robolectric against the app's
 * real database. Rows are seeded with the private helpers customer, debtor and note. The tests
 * then read back either the views or the stored rows through the same DataSource. Screens are
 * started with intents that carry "customer_id" and, for one existing note, "note_id". Dialog
 * buttons are pressed through click, which idles the main looper so posted work runs before the
 * next assertion. Several tests end by checking that a screen recreated after the lock delay comes
 * back as Initiation.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.charting.PieChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The notes lists, a note's life, the risk pie and the scorecard, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class NotesReportsTest {
    /**
     * The Robolectric application. It is the context for the database, the preferences and the
     * string resources the assertions compare against.
     */
    private Context app;
    /**
     * Opened before each test and closed after it. The seed helpers write through it and the
     * assertions read through it, so rows a screen stores are seen here.
     */
    private DataSource ds;
    /**
     * Supplies today's and future dates in the long format the transactions take, and the path of
     * the app's work folder.
     */
    private final CustomUtilities cu = new CustomUtilities();

    /**
     * The preference flag is set and the file provider started before any screen is built. The
     * scorecard's share step hands its CSV files out as URIs.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.startFileProvider();
        new AppPrefs(app).setIsDBReady(true);
        ds = new DataSource(app);
        ds.open();
    }

    @After
    public void tearDown() {
        // Closing here means each test's setUp opens its own connection.
        ds.close();
    }

    @Test
    public void notesListsShowOpenFirstSearchAndOneCustomersNotes() {
        double ana = customer("Ana Lopez", "");
        double bruno = customer("Bruno Diaz", "");
        double carla = customer("Carla Ruiz", "");
        note(ana, "N", "Visit done", 0, "D");
        note(ana, "N", "Call back", 0, "O");
        Note order = note(bruno, "O", "Deliver boxes", 50, "O");

        NotesCustomer tab = Robolectric.buildActivity(NotesCustomer.class).setup().get();
        ListView list = tab.findViewById(R.id.lvNotesList);
        // Three notes in all. "Visit done" was created first but sits at position 2, so open notes
        // come before done ones.
        assertEquals(3, list.getCount());
        assertEquals("Visit done", rowText(list, 2, R.id.tvNoteConcept));
        EditText search = tab.findViewById(R.id.etNoteSearch);
        // The filter runs as the text changes. Lower-case "bruno" finds the customer "Bruno Diaz",
        // so names match without regard to case.
        search.setText("bruno");
        assertEquals("Deliver boxes", onlyRow(list, R.id.tvNoteConcept));
        // Upper-case "VISIT" finds the concept "Visit done", and the row shown belongs to Ana.
        search.setText("VISIT");
        assertEquals("Ana Lopez", onlyRow(list, R.id.tvCustomerName));
        // The number searched for is the one createNote wrote back onto the Note object. An empty
        // number would match all three rows and make onlyRow fail.
        search.setText(order.getNoteNumber());
        assertEquals("Deliver boxes", onlyRow(list, R.id.tvNoteConcept));

        // Opened for Ana alone: the header carries her name and only her two notes are listed.
        Notes notes = Robolectric.buildActivity(Notes.class, forCustomer(Notes.class, ana)).setup().get();
        assertEquals("Ana Lopez", ((TextView) notes.findViewById(R.id.tvCustomerName)).getText().toString());
        list = notes.findViewById(R.id.lvNotesList);
        assertEquals(2, list.getCount());
        assertEquals("Ana Lopez", rowText(list, 1, R.id.tvCustomerName));
        // Ana already has notes, so no dialog offering a new one appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The notes tab for one customer, back from a note (paused and resumed)
        ActivityController<NotesCustomer> own = Robolectric.buildActivity(NotesCustomer.class, forCustomer(NotesCustomer.class, ana)).setup();
        // A pause and resume stand in for coming back from a note. The name and the two rows must
        // still be there after the reload.
        own.pause().resume();
        assertEquals("Ana Lopez", ((TextView) own.get().findViewById(R.id.tvCustomerName)).getText().toString());
        assertEquals(2, ((ListView) own.get().findViewById(R.id.lvNotesList)).getCount());

        // Carla has no notes, so the screen opens with the offer to create one.
        notes = Robolectric.buildActivity(Notes.class, forCustomer(Notes.class, carla)).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.note_create_msg), shadowOf(offer).getMessage().toString());
        click(offer, DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer starts NoteDetail with her id and without "note_id", which is how a
        // new note is asked for.
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(NoteDetail.class.getName(), open.getComponent().getClassName());
        // A delta of 0 compares the double ids exactly.
        assertEquals(carla, open.getDoubleExtra("customer_id", 0), 0);
        assertFalse(open.hasExtra("note_id"));
        // Both the paused tab and a fresh Notes screen are expected to come back as Initiation
        // once the lock delay has passed.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(own));
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(Notes.class, forCustomer(Notes.class, ana)).setup()));
    }

    // The group picked on the Notes tab narrows the list (stored as the app's customer group).
    @Test
    public void pickedGroupNarrowsTheNotesList() {
        // Two customers in two groups, each with one open note.
        note(customer("Ana Lopez", "Zone A"), "N", "Call back", 0, "O");
        note(customer("Bruno Diaz", "Zone B"), "N", "Deliver boxes", 0, "O");

        NotesCustomer tab = Robolectric.buildActivity(NotesCustomer.class).setup().get();
        tab.findViewById(R.id.tvCustomerGroup).performClick();
        // Two groups give two rows. Row 0 turns out to be "Zone A", as the stored preference below
        // shows.
        ListView groups = ShadowDialog.getLatestDialog().findViewById(R.id.lvCustomerGroupList);
        assertEquals(2, groups.getCount());
        // A null view is passed, so the click handler works from the position alone.
        groups.performItemClick(null, 0, 0);

        // Only Ana's note, in Zone A, is left in the list.
        ListView list = tab.findViewById(R.id.lvNotesList);
        assertEquals("Call back", onlyRow(list, R.id.tvNoteConcept));
        assertEquals("Zone A", new AppPrefs(app).getCustomerGroup());
    }

    @Test
    public void newNoteOfEachTypeWithAlarmForAPickedCustomer() {
        double ana = customer("Ana Lopez", "");
        NotesCustomer tab = Robolectric.buildActivity(NotesCustomer.class).setup().get();
        tab.findViewById(R.id.faeNotesCustomer).performClick();
        ListView customers = ShadowDialog.getLatestDialog().findViewById(R.id.lvCustomerSearchList);
        // Ana is the only customer, so row 0 is her. A real row view is built for the click.
        customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(NoteDetail.class.getName(), open.getComponent().getClassName());

        // The rows line up with types "N", "O" and "P" and with amounts "", "150" and "80.5". They
        // are checked below in the same order.
        int[] rows = {R.id.llNoteOption, R.id.llOrderOption, R.id.llProspectOption};
        String[] amounts = {"", "150", "80.5"};
        for (int i = 0; i < rows.length; i++) {
            NoteDetail detail = Robolectric.buildActivity(NoteDetail.class, open).setup().get();
            detail.findViewById(rows[i]).performClick();
            ((EditText) detail.findViewById(R.id.etNoteConcept)).setText("Concept " + i);
            ((EditText) detail.findViewById(R.id.etNoteAmount)).setText(amounts[i]);
            detail.findViewById(R.id.tvNoteAlarmDate).performClick();
            // The main looper is idled so the date DialogFragment has been added before it is
            // looked up by its tag "Date Picker".
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) detail.getSupportFragmentManager()
                    .findFragmentByTag("Date Picker")).getDialog();
            // DatePicker months start at 0, so 0 means January. Day 15 + i gives the alarm dates
            // 2030-01-15, -16 and -17 checked below.
            picker.updateDate(2030, 0, 15 + i);
            click(picker, DialogInterface.BUTTON_POSITIVE);
            // A valid save closes the screen, so isFinishing turns true.
            shadowOf(detail).clickMenuItem(R.id.ai_save);
            assertTrue(detail.isFinishing());
        }

        // Ordering by note._id returns the notes in creation order, so index i matches the loop
        // above.
        List<Note> stored = ds.getNotes("", "note._id", false);
        assertEquals(3, stored.size());
        String[] types = {"N", "O", "P"};
        double[] values = {0, 150, 80.5};
        for (int i = 0; i < 3; i++) {
            Note note = stored.get(i);
            assertEquals(ana, note.getCustomerId(), 0);
            assertEquals(types[i], note.getType());
            // An empty amount for the plain note is stored as 0. "80.5" is stored as 80.5, hence
            // the small delta.
            assertEquals(values[i], note.getAmount(), 0.001);
            // "2030-01-1" + (5 + i) builds days 15 to 17. This works only while i stays below 5.
            assertEquals("2030-01-1" + (5 + i), note.getAlarmDate());
            assertEquals("O", note.getStatus());
            // Numbers count up per note created: the first ends in "-0001", the third in "-0003".
            assertTrue(note.getNoteNumber().endsWith("-000" + (i + 1)));
        }
    }

    // An empty concept is refused and nothing is stored.
    @Test
    public void emptyConceptIsRefusedWithItsMessage() {
        // Ana exists, so only the empty concept can cause the refusal.
        double ana = customer("Ana Lopez", "");
        NoteDetail detail = Robolectric.buildActivity(NoteDetail.class, forCustomer(NoteDetail.class, ana)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.ai_save);

        // The toast is two string resources joined in this order.
        assertEquals(app.getString(R.string.err_note_00) + app.getString(R.string.err_note_02),
                ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can fill in the concept.
        assertFalse(detail.isFinishing());
        assertEquals(0, ds.getNotes("", "", true).size());
        // A fresh NoteDetail recreated after the lock delay comes back as Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(NoteDetail.class, forCustomer(NoteDetail.class, ana)).setup()));
    }

    @Test
    public void editCompleteThenReadOnlyAndDelete() {
        // Two open notes: "Call back" goes through edit, done and read-only, and "Old idea" is
        // cancelled.
        double ana = customer("Ana Lopez", "");
        Note call = note(ana, "N", "Call back", 0, "O");
        Note idea = note(ana, "N", "Old idea", 0, "O");

        NoteDetail detail = openNote(call);
        // An open note shows the save action in the toolbar.
        assertNotNull(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ai_save));
        ((EditText) detail.findViewById(R.id.etNoteConcept)).setText("Call back on Monday");
        shadowOf(detail).clickMenuItem(R.id.ai_save);
        // Saving an existing note reports an update rather than a creation, and the new concept is
        // stored under the same id.
        assertEquals(app.getString(R.string.note_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Call back on Monday", ds.getNote(call.getId()).getConcept());

        detail = openNote(call);
        // A plain note is completed directly, with no confirm dialog, unlike the order in the next
        // test.
        detail.findViewById(R.id.faeNoteDone).performClick();
        assertEquals(app.getString(R.string.note_done), ShadowToast.getTextOfLatestToast());
        assertEquals("D", ds.getNote(call.getId()).getStatus());

        detail = openNote(call);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivNoteDone).getVisibility());
        // A null key listener means the concept field takes no typed input once the note is done.
        assertNull(((EditText) detail.findViewById(R.id.etNoteConcept)).getKeyListener());
        // The done note's toolbar has no actions at all.
        assertEquals(0, ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().size());

        detail = openNote(idea);
        shadowOf(detail).clickMenuItem(R.id.ai_cancel);
        // The cancel action ends the screen with result code 210. Afterwards only one of Ana's two
        // notes remains.
        assertEquals(210, shadowOf(detail).getResultCode());
        assertEquals(1, ds.getNoteSearch("", "", ana, false).size());
    }

    // Completing an order offers its debit, which opens AddDebit with the note's amount and reference.
    @Test
    public void doneOrderNoteOpensAddDebitWithItsAmountAndReference() {
        // An order note of 150 for Ana, still open.
        double ana = customer("Ana Lopez", "");
        Note order = note(ana, "O", "Two boxes", 150, "O");

        // A refused amount keeps the edits: back still asks to save
        NoteDetail refused = openNote(order);
        ((EditText) refused.findViewById(R.id.etNoteConcept)).setText("Three boxes");
        ((EditText) refused.findViewById(R.id.etNoteAmount)).setText(".");
        shadowOf(refused).clickMenuItem(R.id.ai_save);
        // Because the edits were never stored, back does not finish the screen and asks to save
        // instead.
        refused.onBackPressed();
        assertFalse(refused.isFinishing());
        assertEquals(app.getString(R.string.save_confirm_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        NoteDetail detail = openNote(order);
        // Completing an order asks first. The positive button leads on to the debit.
        detail.findViewById(R.id.faeNoteDone).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent debit = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddDebit.class.getName(), debit.getComponent().getClassName());
        assertEquals(ana, debit.getDoubleExtra("customer_id", 0), 0);
        // The order's 150 is handed to AddDebit as the debit amount.
        assertEquals(150, debit.getDoubleExtra("amount", 0), 0);
        // The reference is the label, then the note number, then a newline and the concept.
        assertEquals(app.getString(R.string.note_debit_label) + order.getNoteNumber() + "\nTwo boxes",
                debit.getStringExtra("reference"));
        assertEquals(order.getNoteNumber(), debit.getStringExtra("reference_note_number"));
        // The note is already marked done in the database when AddDebit opens.
        assertEquals("D", ds.getNote(order.getId()).getStatus());
    }

    @Test
    public void pieShowsFiveRiskLevelsAndListsEachLevelsCustomers() {
        String[] names = {"Fine", "Soon", "Today", "Late", "Very late"};
        int[] dueInDays = {10, 2, 0, -7, -20};
        double[] ids = new double[5];
        for (int i = 0; i < 5; i++) {
            // Each debtor gets a single sale with its own due date.
            ids[i] = debtor(names[i], "USD", 100, dueInDays[i]);
        }

        ActivityController<ReportPie> screen = Robolectric.buildActivity(ReportPie.class).setup();
        ReportPie pie = screen.get();
        PieChart chart = pie.findViewById(R.id.Pie);
        ListView list = pie.findViewById(R.id.lvCustomerList);
        int[] titles = {R.string.l1_title, R.string.l2_title, R.string.l3_title, R.string.l4_title, R.string.l5_title};
        for (int i = 0; i < 5; i++) {
            // Picking slice i also refills the list below with that level's customers, one per
            // level here.
            chart.setCurrentItem(i);
            // The label is the first text the chart draws: the level's title, a space, then the
            // share.
            assertEquals(app.getString(titles[i]) + " 20%", pieLabel(chart));
            assertEquals(names[i], onlyRow(list, R.id.tvName));
        }

        // The loop left slice 4 selected, so row 0 is "Very late". The intent therefore carries
        // ids[4].
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent balance = shadowOf(pie).getNextStartedActivity();
        assertEquals(CustomerBalance.class.getName(), balance.getComponent().getClassName());
        assertEquals(ids[4], balance.getDoubleExtra("customer_id", 0), 0);

        // The pie screen recreated after the lock delay comes back as Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(screen));
    }

    @Test
    public void scorecardShowsTotalsForTheChosenCurrencyAndSharesItsData() throws Exception {
        // Ana owes 70 due today. The -30 payment below leaves her at 40, the level 3 amount.
        double ana = debtor("Ana Lopez", "USD", 70, 0);
        ds.addTransaction(app, ana, cu.todayLongFormat(), "Payment", -30, "N", "P", 0, "", "", "", false);
        // Bruno's 300 is 20 days overdue. With Ana's 40 the USD total is 340, and 300/340 = 88.2%
        // shows as "88".
        debtor("Bruno Diaz", "USD", 300, -20);
        // Carla's 500 is in EUR and due in 10 days, so it appears only once EUR is picked.
        debtor("Carla Ruiz", "EUR", 500, 10);
        new AppPrefs(app).setDefaultCurrency("USD");

        ReportScorecard card = Robolectric.buildActivity(ReportScorecard.class).setup().get();
        assertEquals("USD", text(card, R.id.tvCurrency));
        assertEquals("40.00", text(card, R.id.tvl3Amount));
        assertEquals("300.00", text(card, R.id.tvl5Amount));
        assertEquals("88", text(card, R.id.tvl5AmountPct));
        // Bruno is one of the two USD customers, so level 5 holds 50% of the records.
        assertEquals("50", text(card, R.id.tvl5RecsPct));
        assertEquals("$340.00", text(card, R.id.tvSummaryTotal));
        // Today's USD charges are 70 + 300 = 370, and today's payments are Ana's 30.
        assertEquals("370.00", text(card, R.id.tvPeriodD0Charges));
        assertEquals("30.00", text(card, R.id.tvPeriodD0Payments));

        card.findViewById(R.id.tvCurrency).performClick();
        ListView currencies = ShadowDialog.getLatestDialog().findViewById(R.id.lvCurrencySearchList);
        // Row 1 of the currency list is EUR, as the next check shows.
        currencies.performItemClick(currencies.getAdapter().getView(1, null, currencies), 1, 1);
        assertEquals("EUR", text(card, R.id.tvCurrency));
        // In EUR only Carla counts: 500 in level 1, nothing in level 5, and 500 charged today.
        assertEquals("500.00", text(card, R.id.tvl1Amount));
        assertEquals("0.00", text(card, R.id.tvl5Amount));
        assertEquals("€500.00", text(card, R.id.tvSummaryTotal));
        assertEquals("500.00", text(card, R.id.tvPeriodD0Charges));

        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        // An activity is registered for SEND_MULTIPLE of text/csv so the share has a target to
        // offer in the chooser.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/csv");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        card.findViewById(R.id.llShareData).performClick();
        Intent chooser = null;
        // The CSVs are written off the main thread. The loop idles and polls for the chooser up to
        // 100 times, 100 ms apart, about 10 seconds in all.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(card).getNextStartedActivity();
        }

        File work = new File(cu.getAppPath(app, "WorkFolder"));
        // Both CSVs are in the work folder and not empty.
        assertTrue(new File(work, "customers.csv").length() > 0);
        assertTrue(new File(work, "transactions.csv").length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("text/csv", share.getType());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The chooser wraps one SEND_MULTIPLE intent whose streams are customers.csv first, then
        // transactions.csv.
        assertEquals("customers.csv", files.get(0).getLastPathSegment());
        assertEquals("transactions.csv", files.get(1).getLastPathSegment());
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(ReportScorecard.class).setup()));
    }

    /**
     * An active USD customer with no scheduled date and no debt. The new id comes back as a
     * double.
     */
    private double customer(String name, String group) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setGroup(group);
        customer.setCurrency("USD");
        customer.setStatus("A");
        customer.setScheduledDate("");
        return ds.createCustomer(app, customer);
    }

    /** A customer who owes the amount, all of it due in the given number of days (negative: overdue). */
    private double debtor(String name, String currency, double amount, int dueInDays) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setCurrency(currency);
        customer.setStatus("A");
        customer.setScheduledDate("");
        double id = ds.createCustomer(app, customer);
        // A single sale whose balance equals the amount. Only the first ten characters of the
        // long-format date are kept as the due date.
        ds.addTransaction(app, id, cu.todayLongFormat(), "Sale", amount, "N", "D", amount,
                cu.nextDateLongFormat(dueInDays).substring(0, 10), "", "", false);
        return id;
    }

    /**
     * The number is left empty for createNote to fill. The returned id is set on the same object,
     * so openNote can pass it as "note_id".
     */
    private Note note(double customerId, String type, String concept, double amount, String status) {
        Note note = new Note();
        note.setNoteNumber("");
        note.setCustomerId(customerId);
        note.setAlarmDate("");
        note.setConcept(concept);
        note.setType(type);
        note.setAmount(amount);
        note.setImages("");
        note.setStatus(status);
        note.setId(ds.createNote(app, note, ""));
        return note;
    }

    /**
     * Carries the customer id as a double extra, as the screens read it.
     */
    private Intent forCustomer(Class<?> screen, double customerId) {
        return new Intent(app, screen).putExtra("customer_id", customerId);
    }

    /**
     * The main looper is idled after setup so work the screen posted while loading the note has
     * run before the caller looks at the views.
     */
    private NoteDetail openNote(Note note) {
        Intent intent = forCustomer(NoteDetail.class, note.getCustomerId()).putExtra("note_id", note.getId());
        NoteDetail detail = Robolectric.buildActivity(NoteDetail.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /**
     * Idles after the press so the listener's posted work, such as a dismissal or a started
     * activity, is done before the caller checks.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The row is built fresh from the adapter rather than taken from the on-screen children, so it
     * works without any layout pass.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless exactly one row is listed, then reads that row.
     */
    private static String onlyRow(ListView list, int id) {
        assertEquals(1, list.getCount());
        return rowText(list, 0, id);
    }

    /**
     * Draws the chart on a plain canvas and takes the first text the shadow canvas recorded. This
     * depends on the label being drawn first.
     */
    private static String pieLabel(PieChart chart) {
        Canvas canvas = new Canvas();
        chart.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }
}
