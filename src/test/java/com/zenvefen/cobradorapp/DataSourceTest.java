package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FilterCriteria;
import com.zenvefen.cobradorapp.bl.FilterOrderBy;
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
        return ds.createCustomer(ctx, c);
    }

    /** A debit as AddDebit saves it: the schedule is set on the customer and passed along. */
    private void debit(double id, String date, double amount, double prepayment, String method,
                       int day, double payment, String scheduledDate) {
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
        note.setId(ds.createNote(ctx, note, ""));
        return note;
    }

    private List<String> names(List<Customer> customers) {
        List<String> names = new ArrayList<>();
        for (Customer c : customers) names.add(c.getName());
        return names;
    }

    // --- Customers (J7, J10) ----------------------------------------------------------------

    @Test
    public void customerIsCreatedEditedAndDeleted() {
        double id = newCustomer("Ana Ruiz", "");
        Customer c = ds.getCustomer(id);
        assertEquals("Ana Ruiz", c.getName());
        assertEquals("M", c.getPaymentMethod());
        assertEquals("P", c.getCloudSync());

        c.setName("Ana Ruiz Paz");
        c.setGroup("Centro");
        ds.updateCustomer(ctx, c);
        assertEquals("Ana Ruiz Paz", ds.getCustomer(id).getName());
        assertEquals("Centro", ds.getCustomer(id).getGroup());

        ds.deleteCustomer(c);
        assertEquals(DataSource.TRUE, ds.getCustomer(id).getIsDeleted());
        assertTrue(ds.getCustomersList().isEmpty());
    }

    @Test
    public void customerWithoutNameIsRefused() {
        try {
            newCustomer(" ", "");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains(ctx.getString(R.string.err_cust_01)));
        }
        assertTrue(ds.getCustomersList("", "", "", 0, "", "", true).isEmpty());
    }

    // --- Debit, payment, reschedule (J12, J13, J14) ------------------------------------------

    @Test
    public void debitWithPrepaymentSetsBalanceScheduleAndTransactions() {
        double id = newCustomer("Ana", "");
        debit(id, "2024-03-01 10:00:00", 100, 40, "M", 15, 25, "2024-03-15");

        Customer c = ds.getCustomer(id);
        assertEquals(60, c.getCreditBalance(), 0.001);
        assertEquals(25, c.getScheduledPayment(), 0.001);
        assertEquals("2024-03-15", c.getScheduledDate());
        assertEquals(15, c.getPaymentDay());
        List<Transaction> list = ds.getAllTransactions(c, true, false);
        assertEquals(2, list.size());
        assertEquals("P", list.get(0).getType());
        assertEquals(-40, list.get(0).getAmount(), 0.001);
        assertEquals(60, list.get(0).getBalance(), 0.001);
        assertEquals(ctx.getString(R.string.tran_concept_prepayment) + "/Fridge", list.get(0).getConcept());
        assertEquals("D", list.get(1).getType());
        assertEquals(100, list.get(1).getBalance(), 0.001);
    }

    @Test
    public void debitWithoutPaymentAmountIsRefusedAndNothingIsStored() {
        double id = newCustomer("Ana", "");
        try {
            debit(id, "2024-03-01", 100, 0, "M", 15, 0, "2024-03-15");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains(ctx.getString(R.string.err_cust_04)));
        }
        Customer c = ds.getCustomer(id);
        assertEquals(0, c.getCreditBalance(), 0.001);
        assertTrue(ds.getAllTransactions(c, true, false).isEmpty());
    }

    @Test
    public void paymentLowersBalanceAndMovesScheduleOnePeriod() {
        double id = newCustomer("Ana", "");
        debit(id, "2024-03-01", 100, 0, "M", 15, 25, "2024-03-15");
        pay(id, "2024-03-15 09:00:00", 25);

        Customer c = ds.getCustomer(id);
        assertEquals(75, c.getCreditBalance(), 0.001);
        assertEquals("2024-04-15", c.getScheduledDate());
        assertEquals("2024-03-15 09:00:00", c.getLastTransaction());
        Transaction last = ds.getAllTransactions(c, true, false).get(0);
        assertEquals(-25, last.getAmount(), 0.001);
        assertEquals(75, last.getBalance(), 0.001);
    }

    @Test
    public void paymentDatedBeforeTheLastTransactionIsRefused() {
        double id = newCustomer("Ana", "");
        debit(id, "2024-03-10", 100, 0, "M", 15, 25, "2024-03-15");
        try {
            pay(id, "2024-03-09", 25);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(ctx.getString(R.string.err_tran_03) + "\n", e.getMessage());
        }
        assertEquals(100, ds.getCustomer(id).getCreditBalance(), 0.001);
    }

    @Test
    public void rescheduleKeepsScheduleAndMoveReplacesIt() {
        double id = newCustomer("Ana", "");
        debit(id, "2024-03-01", 100, 0, "W", 6, 20, "2024-03-15");

        ds.addNonPayment(ctx, ds.getCustomer(id), "2024-03-15", "Reschedule", true, "2024-03-18", DataSource.RESCHEDULE_OPTION);
        Customer c = ds.getCustomer(id);
        assertEquals("2024-03-15", c.getScheduledDate());
        assertEquals("2024-03-18", c.getRescheduledDate());
        assertEquals("2024-03-18", c.getCurrentScheduledDate());
        assertEquals(1, c.getQuantityHits());
        assertEquals(100, c.getCreditBalance(), 0.001);

        ds.addNonPayment(ctx, c, "2024-03-16", "Move", false, "2024-03-22 00:00:00", DataSource.MOVE_OPTION);
        c = ds.getCustomer(id);
        assertEquals("2024-03-22 00:00:00", c.getScheduledDate());
        assertEquals("", c.getRescheduledDate());
        List<Transaction> list = ds.getAllTransactions(c, true, false);
        assertEquals(3, list.size());
        assertEquals("N", list.get(0).getType());
        assertEquals(0, list.get(0).getAmount(), 0.001);
    }

    @Test
    public void schemaChangeWritesTheNewSchedule() {
        double id = newCustomer("Ana", "");
        debit(id, "2024-03-01", 100, 0, "W", 6, 20, "2024-03-15");

        Customer c = ds.getCustomer(id);
        c.setPaymentMethod("M");
        c.setPaymentDay(5);
        c.setScheduledPayment(50);
        c.setScheduledDate("2024-04-05");
        ds.addNonPayment(ctx, c, "2024-03-15", "Schema", false, "2024-04-05", DataSource.SCHEMA_OPTION);

        c = ds.getCustomer(id);
        assertEquals("M", c.getPaymentMethod());
        assertEquals(5, c.getPaymentDay());
        assertEquals(50, c.getScheduledPayment(), 0.001);
        assertEquals("2024-04-05", c.getScheduledDate());
        assertEquals("2024-05-05", c.getNextScheduledDate());
    }

    /** The payment day that createCustomer stores for each method gives that method's period. */
    @Test
    public void nextScheduleFollowsTheStoredPaymentDayOfEachMethod() {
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
            Customer stored = ds.getCustomer(ds.createCustomer(ctx, c));
            assertEquals(k[0], k[1], cu.getDateFormat(cu.getNextSchedule(stored, cu.convertToDate(k[1]), 0), "yyyy-MM-dd"));
            assertEquals(k[0], k[2], stored.getNextScheduledDate());
        }
    }

    // --- Search (J5, J6) ----------------------------------------------------------------------

    private FilterCriteria criteria(String key) {
        for (FilterCriteria f : ds.getFilterCriteriaList(ctx)) if (f.getKey().equals(key)) return f;
        throw new AssertionError(key);
    }

    private FilterOrderBy order(String key) {
        for (FilterOrderBy o : ds.getFilterOrderByList(ctx)) if (o.getKey().equals(key)) return o;
        throw new AssertionError(key);
    }

    @Test
    public void searchWithCriterionAndOrder() {
        double small = newCustomer("Bea", "");
        double big = newCustomer("Carla", "");
        newCustomer("Dora", "");
        debit(small, "2024-03-01", 30, 0, "M", 15, 10, "2024-03-15");
        debit(big, "2024-03-01", 90, 0, "M", 15, 10, "2024-03-15");

        SearchCustomers result = ds.getCustomersSearchNew("", "", criteria("WPB"), order("BHL"),
                false, false, false, small);
        assertEquals(List.of("Carla", "Bea"), names(result.getCustomers()));
        assertEquals(0, result.getCodeResult());

        result = ds.getCustomersSearchNew("a", "", null, order("CND"), false, false, false, -1);
        assertEquals(List.of("Dora", "Carla", "Bea"), names(result.getCustomers()));
        assertEquals(100, result.getCodeResult());
    }

    @Test
    public void pendingNotesCriterionLeavesOutDeletedNotes() {
        double kept = newCustomer("Bea", "");
        double dropped = newCustomer("Carla", "");
        newNote(kept, "Call back", cu.todayLongFormat());
        ds.deleteNote(newNote(dropped, "Call back", cu.todayLongFormat()));

        for (String key : new String[]{"WPN", "WON"}) {
            SearchCustomers result = ds.getCustomersSearchNew("", "", criteria(key), null, false, false, false, -1);
            assertEquals(key, List.of("Bea"), names(result.getCustomers()));
        }
    }

    // --- Notes (J16, J17, J18) ----------------------------------------------------------------

    @Test
    public void noteIsCreatedFoundAndCompleted() {
        double id = newCustomer("Ana", "");
        Note note = newNote(id, "Bring the fridge", "");
        assertTrue(note.getNoteNumber().matches("Y\\d{2}M\\d{2}-0001"));
        assertEquals(1, ds.getQtyOpenNotes(id));

        List<Note> found = ds.getNoteSearch("FRIDGE", "", -1, false);
        assertEquals(1, found.size());
        assertEquals("Ana", found.get(0).getCustomerName());

        note.setStatus(Note.STATUS_DONE);
        ds.updateNote(ctx, note);
        assertEquals(Note.STATUS_DONE, ds.getNote(note.getId()).getStatus());
        assertEquals(0, ds.getQtyOpenNotes(id));
    }

    @Test
    public void noteSearchByGroupIgnoresCase() {
        double id = newCustomer("Ana", "Centro");
        newNote(newCustomer("Bea", "Norte"), "Other", "");
        newNote(id, "Bring the fridge", "");

        List<Note> found = ds.getNoteSearch("", "Centro", -1, false);
        assertEquals(1, found.size());
        assertEquals("Ana", found.get(0).getCustomerName());
    }

    // --- Scorecard (J20) ----------------------------------------------------------------------

    @Test
    public void scorecardFigures() {
        String today = cu.todayLongFormat();
        double early = newCustomer("Ana", "");
        double late = newCustomer("Bea", "");
        double overpaid = newCustomer("Carla", "");
        debit(early, today, 100, 0, "M", 1, 30, cu.nextDateLongFormat(10));
        debit(late, today, 50, 0, "M", 1, 50, cu.nextDateLongFormat(-20));
        debit(overpaid, today, 20, 0, "M", 1, 20, cu.nextDateLongFormat(10));
        pay(overpaid, today, 30);
        Customer blacklisted = ds.getCustomer(overpaid);
        blacklisted.setStatus("B");
        ds.updateCustomer(ctx, blacklisted);

        ArrayList<Scorecard> sc = ds.getScorecardList(true, "", "");
        Scorecard l1 = sc.get(ds.getScorecardId(sc, "L1"));
        Scorecard l5 = sc.get(ds.getScorecardId(sc, "L5"));
        assertEquals(1, l1.getRecords());
        assertEquals(30, l1.getAmount(), 0.001);
        assertEquals(37.5, l1.getAmountPct(), 0.001);
        assertEquals(50, l1.getRecordsPct(), 0.001);
        assertEquals(1, l5.getRecords());
        assertEquals(50, l5.getAmount(), 0.001);
        assertEquals(80, sc.get(ds.getScorecardId(sc, "LT")).getAmount(), 0.001);
        assertEquals(2, sc.get(ds.getScorecardId(sc, "LR")).getAmount(), 0.001);
        Scorecard total = sc.get(ds.getScorecardId(sc, "SC-T"));
        assertEquals(140, total.getAmount(), 0.001);
        assertEquals(3, total.getRecords());
        Scorecard black = sc.get(ds.getScorecardId(sc, "SC-B"));
        assertEquals(-10, black.getAmount(), 0.001);
        assertEquals(1, black.getRecords());
        Scorecard charges = sc.get(ds.getScorecardId(sc, "TR-D0-C"));
        assertEquals(170, charges.getAmount(), 0.001);
        assertEquals(3, charges.getRecords());
        assertEquals(30, sc.get(ds.getScorecardId(sc, "TR-D0-P")).getAmount(), 0.001);
    }

    // --- Databases of older versions ------------------------------------------------------------

    @Test
    public void olderDatabasesAreUpgradedToTheCurrentSchema() {
        ds.close();
        for (SQLiteOpenHelper old : new SQLiteOpenHelper[]{new MySQLiteHelperOld(ctx), new MySQLiteHelperOldVer5(ctx)}) {
            ctx.deleteDatabase("dbForConAppV2.db");
            SQLiteDatabase db = old.getWritableDatabase();
            db.execSQL("INSERT INTO customers (name, payment_method, payment_day, credit_balance, status, scheduled_date)"
                    + " VALUES (?, 'M', 15, 50, 'A', '2024-03-15')", new Object[]{"Ana"});
            db.execSQL("INSERT INTO transactions (customer_id, transaction_date, concept, end_balance, amount, transaction_type)"
                    + " VALUES (1, '2024-03-01', ?, 50, 50, 'D')", new Object[]{"Fridge"});
            old.close();

            ds = new DataSource(ctx);
            ds.open();
            String version = old.getClass().getSimpleName();
            assertNotNull(version, ds.getProfile());
            assertEquals(version, "{database.version=6}", ds.getProfile().getDefaultReport());
            Customer c = ds.getCustomersList().get(0);
            assertEquals(version, 50, c.getCreditBalance(), 0.001);
            assertEquals(version, 1, ds.getAllTransactions(c, true, false).size());
            newNote(c.getId(), "Bring the fridge", "");
            assertEquals(version, 1, ds.getNoteSearch("fridge", "", -1, false).size());
            ds.close();
        }
        ds.open();
    }
}
