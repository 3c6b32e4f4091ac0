/*
 * Exercises DataSource against a real SQLite file under Robolectric. It saves customers, debits,
 * payments and notes through helpers that fill each object as the app's screens do. setUp opens a
 * DataSource for each test and tearDown closes it; the upgrade test closes it itself, rebuilds
 * files with older schemas and reopens it at the end so tearDown still has an open source to
 * close. The debit and payment helpers read the customer back first, so each call starts from what
 * the database holds after the previous one.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FilterCriteria;
import com.zenvefen.cobradorapp.bl.MySQLiteHelperOld;
import com.zenvefen.cobradorapp.bl.MySQLiteHelperOldVer5;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Scorecard;
import com.zenvefen.cobradorapp.bl.SearchCustomers;
import com.zenvefen.cobradorapp.bl.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The data rules the screens rest on, called through DataSource the way the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    private Context ctx;
    private DataSource ds;
    private final CustomUtilities cu = new CustomUtilities();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ds = new DataSource(ctx);
        ds.open();
    }

    @After
    public void tearDown() {
        ds.close();
    }

    /** A customer as CustomerDetail saves a new one. */
    private double newCustomer(String name, String group) {
        // Every text field gets an empty string rather than being left unset, and the payment day
        // comes from the same resource default the screen uses; Integer.parseInt throws if that
        // resource is not a whole number.
        Customer c = new Customer();
        c.setName(name);
        c.setAddress("");
        c.setMapLatitude("");
        c.setMapLongitude("");
        c.setMobile("");
        c.setMail("");
        c.setPaymentMethod(ctx.getString(R.string.ncust_method_default));
        c.setPaymentDay(Integer.parseInt(ctx.getString(R.string.ncust_day_default)));
        c.setStatus("A");
        c.setScheduledDate("");
        c.setRescheduledDate("");
        c.setLastTransaction("");
        c.setCurrency("USD");
        c.setGroup(group);
        // createCustomer returns the new id as a double, which the other helpers pass back to
        // getCustomer.
        return ds.createCustomer(ctx, c);
    }

    /** A debit as AddDebit saves it: the schedule is set on the customer and passed along. */
    private void debit(double id, String date, double amount, double prepayment, String method,
                       int day, double payment, String scheduledDate) {
        // The customer is reloaded so the schedule fields start from what is stored; the scheduled
        // date then reaches addDebit both on the customer and as its own argument.
        Customer c = ds.getCustomer(id);
        c.setScheduledDate(scheduledDate);
        c.setPaymentMethod(method);
        c.setPaymentDay(day);
        c.setScheduledPayment(payment);
        ds.addDebit(ctx, c, date, "Fridge", amount, prepayment, payment, scheduledDate, "", "");
    }

    /** A payment as Apply saves it: the next schedule is one step after the scheduled date. */
    private void pay(double id, String date, double amount) {
        Customer c = ds.getCustomer(id);
        // The stored scheduled date is rewritten as yyyy-MM-dd, turned into a Date and moved one
        // step by getNextSchedule with offset 1; the schedule test shows offset 0 returns the date
        // unchanged.
        ds.addApply(ctx, c, date, "Payment", amount, cu.getDateFormat(cu.getNextSchedule(c,
                cu.convertToDate(cu.getDateFormat(c.getScheduledDate(), "yyyy-MM-dd")), 1), "yyyy-MM-dd"));
    }

    /** A note as NoteDetail saves a new one; an empty alarm date means no alarm. */
    private Note newNote(double customerId, String concept, String alarmDate) {
        Note note = new Note();
        note.setNoteNumber("");
        note.setCustomerId(customerId);
        note.setAlarmDate(alarmDate);
        note.setConcept(concept);
        note.setType(Note.TYPE_NOTE);
        note.setAmount(0);
        note.setImages("");
        note.setStatus(Note.STATUS_OPEN);
        // createNote's return value becomes the note's id, so the same note can be passed to
        // deleteNote later.
        note.setId(ds.createNote(ctx, note, ""));
        return note;
    }

    private List<String> names(List<Customer> customers) {
        List<String> names = new ArrayList<>();
        for (Customer c : customers) names.add(c.getName());
        return names;
    }

    // --- Payment schedule ----------------------------------------------------------------------

    /** The payment day that createCustomer stores for each method gives that method's period. */
    @Test
    public void nextScheduleFollowsTheStoredPaymentDayOfEachMethod() {
        // Each row is method, scheduled date, expected next date: W adds 7 days, K adds 14, T goes
        // from the 5th to the 20th and from the 20th to the next month's 5th, M and Q move one and
        // three months and clamp to the month's last day (31 Jan to 29 Feb, 30 Nov to 28 Feb), D
        // adds one day.
        String[][] cases = {
                {"W", "2024-03-13", "2024-03-20"},
                {"K", "2024-03-13", "2024-03-27"},
                {"T", "2024-03-05", "2024-03-20"},
                {"T", "2024-03-20", "2024-04-05"},
                {"M", "2024-01-31", "2024-02-29"},
                {"Q", "2024-11-30", "2025-02-28"},
                {"D", "2024-03-13", "2024-03-14"}};
        for (String[] k : cases) {
            Customer c = new Customer();
            c.setName(k[0]);
            c.setPaymentMethod(k[0]);
            c.setScheduledDate(k[1]);
            c.setCurrency("USD");
            // The customer is read back so the payment day that createCustomer stored, which is
            // never set here, drives the schedule.
            Customer stored = ds.getCustomer(ds.createCustomer(ctx, c));
            // With offset 0 the scheduled date must come back as it is; the step forward is
            // checked through the stored next scheduled date.
            assertEquals(k[0], k[1], cu.getDateFormat(cu.getNextSchedule(stored, cu.convertToDate(k[1]), 0), "yyyy-MM-dd"));
            assertEquals(k[0], k[2], stored.getNextScheduledDate());
        }
    }

    // --- Search criteria ----------------------------------------------------------------------

    private FilterCriteria criteria(String key) {
        // A key missing from the list fails the test with an AssertionError carrying that key,
        // rather than a null failing later.
        for (FilterCriteria f : ds.getFilterCriteriaList(ctx)) if (f.getKey().equals(key)) return f;
        throw new AssertionError(key);
    }

    @Test
    public void pendingNotesCriterionLeavesOutDeletedNotes() {
        double kept = newCustomer("Bea", "");
        double dropped = newCustomer("Carla", "");
        // Both notes carry today's alarm, but only Carla's is deleted, so Bea is the one customer
        // either criterion may return.
        newNote(kept, "Call back", cu.todayLongFormat());
        ds.deleteNote(newNote(dropped, "Call back", cu.todayLongFormat()));

        for (String key : new String[]{"WPN", "WON"}) {
            // Every other search input is empty, null or false, with -1 as the last argument, so
            // only the criterion narrows the result.
            SearchCustomers result = ds.getCustomersSearchNew("", "", criteria(key), null, false, false, false, -1);
            assertEquals(key, List.of("Bea"), names(result.getCustomers()));
        }
    }

    // --- Cloud sync ----------------------------------------------------------------------------

    @Test
    public void pendingTransactionsAreListedForSync() {
        double id = newCustomer("Ana", "");
        // One debit and no payment leave exactly one transaction waiting for sync, and its concept
        // is the Fridge text the debit helper always uses.
        debit(id, cu.todayLongFormat(), 100, 0, "M", 1, 30, cu.nextDateLongFormat(10));
        List<Transaction> pending = ds.getSyncTransactions(ds.getCustomer(id));
        assertEquals(1, pending.size());
        assertEquals("Fridge", pending.get(0).getConcept());
    }

    // --- Scorecard ----------------------------------------------------------------------------

    @Test
    public void scorecardFigures() {
        String today = cu.todayLongFormat();
        double early = newCustomer("Ana", "");
        double late = newCustomer("Bea", "");
        double overpaid = newCustomer("Carla", "");
        // Ana owes 100 with 30 due in ten days, Bea owes 50 with all 50 due twenty days ago, and
        // Carla is charged 20.
        debit(early, today, 100, 0, "M", 1, 30, cu.nextDateLongFormat(10));
        debit(late, today, 50, 0, "M", 1, 50, cu.nextDateLongFormat(-20));
        debit(overpaid, today, 20, 0, "M", 1, 20, cu.nextDateLongFormat(10));
        // Carla pays 30 against 20, leaving a balance of -10, and is then stored with status B.
        pay(overpaid, today, 30);
        Customer blacklisted = ds.getCustomer(overpaid);
        blacklisted.setStatus("B");
        ds.updateCustomer(ctx, blacklisted);

        ArrayList<Scorecard> sc = ds.getScorecardList(true, "", "");
        Scorecard l1 = sc.get(ds.getScorecardId(sc, "L1"));
        Scorecard l5 = sc.get(ds.getScorecardId(sc, "L5"));
        assertEquals(1, l1.getRecords());
        assertEquals(30, l1.getAmount(), 0.001);
        // 37.5 is Ana's 30 as a percentage of the 80 in LT (30 plus Bea's 50); 50 is one record
        // out of the two behind that 80.
        assertEquals(37.5, l1.getAmountPct(), 0.001);
        assertEquals(50, l1.getRecordsPct(), 0.001);
        assertEquals(1, l5.getRecords());
        assertEquals(50, l5.getAmount(), 0.001);
        assertEquals(80, sc.get(ds.getScorecardId(sc, "LT")).getAmount(), 0.001);
        assertEquals(2, sc.get(ds.getScorecardId(sc, "LR")).getAmount(), 0.001);
        Scorecard total = sc.get(ds.getScorecardId(sc, "SC-T"));
        // The balances add up to 100 + 50 - 10 = 140 across three customers.
        assertEquals(140, total.getAmount(), 0.001);
        assertEquals(3, total.getRecords());
        Scorecard black = sc.get(ds.getScorecardId(sc, "SC-B"));
        // Only Carla has status B, so this entry holds just her -10.
        assertEquals(-10, black.getAmount(), 0.001);
        assertEquals(1, black.getRecords());
        Scorecard charges = sc.get(ds.getScorecardId(sc, "TR-D0-C"));
        // The charges add up to 100 + 50 + 20 = 170 over three debits, and the single payment of
        // 30 is counted apart.
        assertEquals(170, charges.getAmount(), 0.001);
        assertEquals(3, charges.getRecords());
        assertEquals(30, sc.get(ds.getScorecardId(sc, "TR-D0-P")).getAmount(), 0.001);
    }

    // --- Databases of older versions ------------------------------------------------------------

    @Test
    public void olderDatabasesAreUpgradedToTheCurrentSchema() {
        // Closed first so the database file can be deleted and recreated by each old helper.
        ds.close();
        for (SQLiteOpenHelper old : new SQLiteOpenHelper[]{new MySQLiteHelperOld(ctx), new MySQLiteHelperOldVer5(ctx)}) {
            // Each old helper starts with no file, so it creates its own version of the schema.
            ctx.deleteDatabase("dbForConAppV2.db");
            SQLiteDatabase db = old.getWritableDatabase();
            db.execSQL("INSERT INTO customers (name, payment_method, payment_day, credit_balance, status, scheduled_date)"
                    + " VALUES (?, 'M', 15, 50, 'A', '2024-03-15')", new Object[]{"Ana"});
            // The transaction points at customer 1, the first and only row just inserted into the
            // new customers table.
            db.execSQL("INSERT INTO transactions (customer_id, transaction_date, concept, end_balance, amount, transaction_type)"
                    + " VALUES (1, '2024-03-01', ?, 50, 50, 'D')", new Object[]{"Fridge"});
            old.close();

            // Opening a new DataSource on the old file runs the upgrade, after which the profile
            // is expected to record version 6 in its default report.
            ds = new DataSource(ctx);
            ds.open();
            String version = old.getClass().getSimpleName();
            assertNotNull(version, ds.getProfile());
            assertEquals(version, "{database.version=6}", ds.getProfile().getDefaultReport());
            Customer c = ds.getCustomersList().get(0);
            assertEquals(version, 50, c.getCreditBalance(), 0.001);
            assertEquals(version, 1, ds.getAllTransactions(c, true, false).size());
            newNote(c.getId(), "Bring the fridge", "");
            // The lowercase query is expected to find the note written as Bring the fridge, and
            // that note is the only hit.
            assertEquals(version, 1, ds.getNoteSearch("fridge", "", -1, false).size());
            ds.close();
        }
        // A step that fails (a version 5 file that already has a version 6 column) is rolled back
        // and keeps the old version, so it is not marked done.
        ctx.deleteDatabase("dbForConAppV2.db");
        SQLiteOpenHelper v5 = new MySQLiteHelperOldVer5(ctx);
        // Adding the image column by hand makes the version 6 step collide with a column that
        // already exists.
        v5.getWritableDatabase().execSQL("ALTER TABLE customers ADD COLUMN image TEXT");
        v5.close();
        assertThrows(SQLException.class, () -> new DataSource(ctx).open());
        // The file still reports version 5, so the next open tries that step again.
        assertEquals(5, v5.getReadableDatabase().getVersion());
        v5.close();
        ctx.deleteDatabase("dbForConAppV2.db");
        // The file is deleted and the last DataSource reopened so that tearDown closes a source on
        // a fresh database.
        ds.open();
    }
}
