/*
 * Robolectric tests of the customer account screens: CustomerBalance, and the AddDebit, Apply and
 * Reschedule screens it starts. Each test creates a customer through the shared DataSource and
 * builds screens from an intent that carries "customer_id". It then drives views, date pickers and
 * the save menu item, and checks the stored customer, its transactions and the refreshed balance
 * screen. When a child screen comes from the balance screen, the test pauses the balance screen
 * first. Later, returnTo delivers RESULT_OK for the captured request and resumes it. Amounts are
 * in euros and schedule dates are in 2040.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.ListDescription;
import com.zenvefen.cobradorapp.bl.Transaction;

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

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The customer's account: the balance screen, a debit, a payment and a
 * reschedule, move or schema change, each reached from the balance screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerAccountTest {
    /**
     * The Robolectric application, cast to the app's own Application class.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final CustomUtilities cu = new CustomUtilities();
    /**
     * Opened before and closed after every test; the customer helpers and all database assertions
     * go through this one instance.
     */
    private DataSource db;

    @Before
    public void openDatabase() {
        db = new DataSource(app);
        db.open();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void balanceShowsAccountCancelsLastTransactionAndStartsCallWhatsAppMap() {
        // owing leaves a balance of 300. The payment of 100 applied today lowers it to 200 and
        // moves the next date to Feb 15, 2040.
        Customer customer = owing(newCustomer("5551234", "12 Main St", "19.4326", "-99.1332"));
        db.addApply(app, customer, cu.todayLongFormat(), "Payment", 100, "2040-02-15");
        ActivityController<CustomerBalance> screen = Robolectric.buildActivity(CustomerBalance.class, forCustomer(customer)).setup();
        CustomerBalance balance = screen.get();

        assertEquals("Ana Ruiz", text(balance, R.id.tvBalanceCustomerNameLabel));
        assertEquals("€200.00", text(balance, R.id.tvBalanceAmount));
        assertEquals("€100.00", text(balance, R.id.tvBalancePaymentAmount));
        assertEquals("Feb 15, 2040", text(balance, R.id.tvBalanceCurrentSchedule));
        ListView transactions = balance.findViewById(R.id.lvBalanceDetail);
        // The two rows are the payment and the debit; only row 0, the payment, shows a cancel
        // icon.
        assertEquals(2, transactions.getCount());
        assertEquals(View.VISIBLE, row(transactions, 0).findViewById(R.id.ivCancelTrans).getVisibility());
        assertEquals(View.GONE, row(transactions, 1).findViewById(R.id.ivCancelTrans).getVisibility());

        // Confirming the cancel reverses the payment: 200 + 100 = 300, and one row is left.
        transactions.performItemClick(row(transactions, 0), 0, 0);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, db.getCustomer(customer.getId()).getCreditBalance(), 0.001);
        assertEquals("€300.00", text(balance, R.id.tvBalanceAmount));
        assertEquals(1, transactions.getCount());

        // The call button is expected to open the dialer on the customer's mobile.
        balance.findViewById(R.id.llCallIcon).performClick();
        Intent call = shadowOf(balance).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        // The chat intent is registered as resolvable, so the chat button can start it; the
        // started intent must match its package and URL.
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=15551234"))
                .setPackage("com.whatsapp");
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.Conversation";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(chat, whatsApp);
        balance.findViewById(R.id.llWhatsappIcon).performClick();
        Intent started = shadowOf(balance).getNextStartedActivity();
        assertEquals("com.whatsapp", started.getPackage());
        assertEquals(chat.getDataString(), started.getDataString());

        // Once the maps package is installed, the map button targets it with a geo query of
        // latitude,longitude.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        balance.findViewById(R.id.llMapIcon).performClick();
        started = shadowOf(balance).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals("geo:0,0?q=19.4326,-99.1332", started.getDataString());

        // With no coordinates the address is used instead, percent-encoded into the query: space
        // as %20, # as %23 and & as %26.
        Customer byAddress = newCustomer("", "Calle 5 #12 & Av. 3", "", "");
        CustomerBalance other = Robolectric.buildActivity(CustomerBalance.class, forCustomer(byAddress)).setup().get();
        other.findViewById(R.id.llMapIcon).performClick();
        assertEquals("geo:0,0?q=Calle%205%20%2312%20%26%20Av.%203", shadowOf(other).getNextStartedActivity().getDataString());

        // A balance screen recreated after the lock delay is expected to hand over to Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(screen));
    }

    @Test
    public void balanceWithoutMobileAddressOrAppsShowsTipsAndMessages() {
        Customer customer = newCustomer("", "", "", "");
        CustomerBalance balance = Robolectric.buildActivity(CustomerBalance.class, forCustomer(customer)).setup().get();

        // An empty mobile shows a tip. Its negative button turns off the MobileEmpty tip, and the
        // dialer still opens with a bare "tel:".
        balance.findViewById(R.id.llCallIcon).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.balance_mobile_empty_title), shadowOf(tip).getTitle().toString());
        clickButton(tip, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new AppPrefs(app).getIsTipEnable("MobileEmpty"));
        assertEquals("tel:", shadowOf(balance).getNextStartedActivity().getDataString());

        // No chat package is registered in this test, so the button only shows a toast.
        balance.findViewById(R.id.llWhatsappIcon).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());

        // An empty address shows a tip; its positive button ends in a toast asking to install
        // maps, since no maps package is installed here.
        balance.findViewById(R.id.llMapIcon).performClick();
        tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.balance_address_empty_title), shadowOf(tip).getTitle().toString());
        clickButton(tip, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.balance_install_google_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debitWithPrepaymentAndSchemaSetsBalanceScheduleAndSummary() {
        Customer customer = newCustomer("5551234", "", "", "");
        ActivityController<CustomerBalance> balanceScreen =
                Robolectric.buildActivity(CustomerBalance.class, forCustomer(customer)).setup();
        balanceScreen.get().findViewById(R.id.ivBalanceAdd).performClick();
        Intent request = shadowOf(balanceScreen.get()).getNextStartedActivity();
        // Paused so that returnTo can later resume it, as when AddDebit finishes on top of it.
        balanceScreen.pause();
        AddDebit debit = Robolectric.buildActivity(AddDebit.class, request).setup().get();

        type(debit, R.id.etDebitConcept, "TV");
        type(debit, R.id.etDebitAmount, "1000");
        // 1000 minus a prepayment of 200 leaves 800 to finance.
        type(debit, R.id.etPrepaymentAmount, "200");
        assertEquals("€800.00", text(debit, R.id.tvTotal));
        ((Spinner) debit.findViewById(R.id.spPaymentMethod)).setSelection(2);
        // Idling lets the spinner's selection take effect; position 2 is saved as method "W"
        // (Weekly).
        idle();
        type(debit, R.id.etPaymentAmount, "100");
        debit.findViewById(R.id.tvScheduledDate).performClick();
        // pickDate takes 1-based months, so (2040, 3, 5) is Mar 5, 2040, a Monday, stored below as
        // payment day MONDAY.
        pickDate(debit, 2040, 3, 5);

        View intervals = debit.findViewById(R.id.ivIntervals);
        // The intervals icon is visible once method, amount and date are set.
        assertEquals(View.VISIBLE, intervals.getVisibility());
        intervals.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.etIntervalQuantity)).setText("4");
        // For 4 payments the integer option offers 800 / 4 = 200. Choosing it writes 200.0 into
        // the payment field, and the summary lists the weekly dates Mar 5, 12, 19 and 26.
        RadioButton integer = popup.findViewById(R.id.rbIntervalInteger);
        assertEquals("€200.00", integer.getText().toString());
        integer.performClick();
        assertEquals("200.0", text(debit, R.id.etPaymentAmount));
        assertEquals("At €200.00 per payment (Weekly), Ana Ruiz pays off €800.00 in 4 payments, from Mar 5, 2040 "
                + "to Mar 26, 2040. The last payment is €200.00.", text(debit, R.id.tvSummaryReport));

        save(debit);
        assertSaved(debit);
        Customer saved = db.getCustomer(customer.getId());
        assertEquals(800, saved.getCreditBalance(), 0.001);
        assertEquals("W", saved.getPaymentMethod());
        assertEquals(Calendar.MONDAY, saved.getPaymentDay());
        assertEquals(200, saved.getScheduledPayment(), 0.001);
        assertEquals("2040-03-05", saved.getScheduledDate());
        // The first row is the prepayment, stored as -200 with concept "Prepayment/TV"; the second
        // is the debit of 1000.
        ArrayList<Transaction> rows = db.getAllTransactions(saved, true, false);
        assertEquals("Prepayment/TV", rows.get(0).getConcept());
        assertEquals(-200, rows.get(0).getAmount(), 0.001);
        assertEquals("TV", rows.get(1).getConcept());
        assertEquals(1000, rows.get(1).getAmount(), 0.001);

        // After the result comes back, the balance screen shows balance 800, payment 200 and next
        // date Mar 5.
        CustomerBalance balance = returnTo(balanceScreen, request);
        assertEquals("€800.00", text(balance, R.id.tvBalanceAmount));
        assertEquals("€200.00", text(balance, R.id.tvBalancePaymentAmount));
        assertEquals("Mar 5, 2040", text(balance, R.id.tvBalanceCurrentSchedule));
    }

    @Test
    public void debitWithoutPaymentAmountIsRefusedAndCashSaleLeavesNoBalance() {
        Customer customer = newCustomer("5551234", "", "", "");
        // Built directly from the customer intent retargeted to AddDebit, with no balance screen
        // behind it.
        AddDebit debit = Robolectric.buildActivity(AddDebit.class, forCustomer(customer).setClass(app, AddDebit.class))
                .setup().get();
        type(debit, R.id.etDebitConcept, "Radio");
        type(debit, R.id.etDebitAmount, "500");

        // With no payment amount, save shows the err_cust_04 warning, keeps the screen open and
        // stores no transaction.
        save(debit);
        assertWarning(R.string.wd_add_debit, R.string.err_cust_04);
        assertFalse(debit.isFinishing());
        assertEquals(0, db.getAllTransactions(customer, true, false).size());

        // The cash option copies the whole 500 into the prepayment, relabels it, hides the schema
        // section and sets the total to 0.
        debit.findViewById(R.id.llCashOption).performClick();
        assertEquals("500", text(debit, R.id.etPrepaymentAmount));
        assertEquals(app.getString(R.string.debit_prepayment_cash_label), text(debit, R.id.tvPrepaymentLabel));
        assertEquals(View.INVISIBLE, debit.findViewById(R.id.llSchemaSection).getVisibility());
        assertEquals("€0.00", text(debit, R.id.tvTotal));
        // Saving now leaves a zero balance and one transaction with concept "Cash payment/Radio".
        save(debit);
        assertSaved(debit);
        assertEquals(0, db.getCustomer(customer.getId()).getCreditBalance(), 0.001);
        assertEquals("Cash payment/Radio", db.getAllTransactions(customer, true, false).get(0).getConcept());

        // A new AddDebit screen recreated after the lock delay is expected to hand over to
        // Initiation.
        ActivityController<AddDebit> next = Robolectric.buildActivity(AddDebit.class,
                forCustomer(customer).setClass(app, AddDebit.class)).setup();
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(next));
    }

    @Test
    public void paymentLowersBalanceAndMovesNextDate() {
        // Starts at balance 300 with 100 due monthly on the 15th.
        Customer customer = owing(newCustomer("5551234", "", "", ""));
        ActivityController<CustomerBalance> balanceScreen =
                Robolectric.buildActivity(CustomerBalance.class, forCustomer(customer)).setup();
        balanceScreen.get().findViewById(R.id.ivBalanceApply).performClick();
        Intent request = shadowOf(balanceScreen.get()).getNextStartedActivity();
        balanceScreen.pause();
        Apply apply = Robolectric.buildActivity(Apply.class, request).setup().get();

        assertEquals("€300.00", text(apply, R.id.tvBalanceAmount));
        // Apply opens with the scheduled payment of 100 already in the amount field.
        assertEquals("100.0", text(apply, R.id.etApplyAmount));
        // 300 minus 120 leaves 180, shown in the total and the summary.
        type(apply, R.id.etApplyAmount, "120");
        assertEquals("€180.00", text(apply, R.id.tvTotal));
        assertTrue(text(apply, R.id.tvSummaryReport).startsWith("After this payment Ana Ruiz owes €180.00."));

        save(apply);
        assertSaved(apply);
        Customer saved = db.getCustomer(customer.getId());
        assertEquals(180, saved.getCreditBalance(), 0.001);
        // The next date moves one month, from 2040-01-15 to 2040-02-15.
        assertEquals("2040-02-15", saved.getScheduledDate());
        Transaction payment = db.getAllTransactions(saved, true, false).get(0);
        // The payment is stored as a negative amount with concept "Payment".
        assertEquals(-120, payment.getAmount(), 0.001);
        assertEquals("Payment", payment.getConcept());

        CustomerBalance balance = returnTo(balanceScreen, request);
        assertEquals("€180.00", text(balance, R.id.tvBalanceAmount));
        assertEquals("Feb 15, 2040", text(balance, R.id.tvBalanceCurrentSchedule));
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(Apply.class, request).setup()));
    }

    @Test
    public void paymentDatedBeforeLastTransactionIsRefused() {
        // This setting makes the transaction date row visible, so the payment can be back-dated.
        new AppPrefs(app).setEnableInputTrans(true);
        Customer customer = owing(newCustomer("5551234", "", "", ""));
        Apply apply = Robolectric.buildActivity(Apply.class, forCustomer(customer).setClass(app, Apply.class))
                .setup().get();
        // Yesterday is earlier than the debit that owing records today.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        assertEquals(View.VISIBLE, apply.findViewById(R.id.llTransDate).getVisibility());
        apply.findViewById(R.id.tvTransDate).performClick();
        // Calendar months are 0-based and pickDate takes 1-based months, hence the +1.
        pickDate(apply, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
                yesterday.get(Calendar.DAY_OF_MONTH));
        save(apply);

        // Save is refused with err_tran_03, the screen stays open and the balance stays 300.
        assertWarning(R.string.wd_apply, R.string.err_tran_03);
        assertFalse(apply.isFinishing());
        assertEquals(300, db.getCustomer(customer.getId()).getCreditBalance(), 0.001);
    }

    @Test
    public void rescheduleMoveAndSchemaChangeAreStoredAndShown() {
        Customer customer = owing(newCustomer("5551234", "", "", ""));
        ActivityController<CustomerBalance> balanceScreen =
                Robolectric.buildActivity(CustomerBalance.class, forCustomer(customer)).setup();
        balanceScreen.get().findViewById(R.id.llRescheduleIcon).performClick();
        Intent request = shadowOf(balanceScreen.get()).getNextStartedActivity();
        balanceScreen.pause();

        // Reschedule to a new date, with a non-payment note counted as a missed payment
        Reschedule reschedule = Robolectric.buildActivity(Reschedule.class, request).setup().get();
        // Shows the pending scheduled payment of 100 and the current date of Jan 15, 2040.
        assertEquals("€100.00", text(reschedule, R.id.tvPending));
        assertEquals("Jan 15, 2040", text(reschedule, R.id.tvCurrentScheduledDate));
        reschedule.findViewById(R.id.tvRescheduledDate).performClick();
        pickDate(reschedule, 2040, 1, 20);
        type(reschedule, R.id.etRescheduleConcept, "Not at home");
        // Ticking cbAddWarning is expected to count this note as one missed payment in
        // QuantityHits.
        reschedule.findViewById(R.id.cbAddWarning).performClick();
        save(reschedule);
        assertSaved(reschedule);
        Customer saved = db.getCustomer(customer.getId());
        // The scheduled date stays Jan 15; the new date goes to the rescheduled field, which the
        // balance screen then shows.
        assertEquals("2040-01-15", saved.getScheduledDate());
        assertEquals("2040-01-20", saved.getRescheduledDate());
        assertEquals(1, saved.getQuantityHits());
        CustomerBalance balance = returnTo(balanceScreen, request);
        assertEquals("Jan 20, 2040", text(balance, R.id.tvBalanceCurrentSchedule));
        assertEquals(View.VISIBLE, balance.findViewById(R.id.tvBalanceSchedule).getVisibility());
        // The newest row is the note, with its concept, its reschedule date and a visible warning
        // icon.
        View note = row(balance.findViewById(R.id.lvBalanceDetail), 0);
        assertEquals("Not at home", ((TextView) note.findViewById(R.id.tvTransactionConcept)).getText().toString());
        assertEquals("Jan 20, 2040", ((TextView) note.findViewById(R.id.tvReschedule)).getText().toString());
        assertEquals(View.VISIBLE, note.findViewById(R.id.ivWarning).getVisibility());

        // Move to the second of the next payment dates: the reschedule is cleared
        balanceScreen.pause();
        // Since a reschedule now exists, its section is expected to be visible.
        reschedule = Robolectric.buildActivity(Reschedule.class, request).setup().get();
        assertEquals(View.VISIBLE, reschedule.findViewById(R.id.llCurrentReschedule).getVisibility());
        reschedule.findViewById(R.id.rbMove).performClick();
        idle();
        Spinner moveDates = reschedule.findViewById(R.id.spMoveDate);
        // Selects the second date offered for a move; its value is read back from the
        // ListDescription item to check against.
        moveDates.setSelection(1);
        idle();
        String moveDate = ((ListDescription) moveDates.getItemAtPosition(1)).getValue();
        save(reschedule);
        assertSaved(reschedule);
        saved = db.getCustomer(customer.getId());
        // Only the first ten characters of the stored date, the yyyy-MM-dd part, are compared.
        assertEquals(moveDate, saved.getScheduledDate().substring(0, 10));
        // Moving clears the earlier reschedule.
        assertEquals("", saved.getRescheduledDate());
        balance = returnTo(balanceScreen, request);
        // The balance screen is expected to show the move date in the "{DateInstance}" format.
        assertEquals(cu.getDateFormat(moveDate, "{DateInstance}"), text(balance, R.id.tvBalanceCurrentSchedule));

        // Change the schema to 50 a week from 5 March 2040
        balanceScreen.pause();
        reschedule = Robolectric.buildActivity(Reschedule.class, request).setup().get();
        reschedule.findViewById(R.id.rbSchema).performClick();
        idle();
        ((Spinner) reschedule.findViewById(R.id.spPaymentMethod)).setSelection(2);
        // Position 2 of the method spinner is saved as "W", as in the debit test.
        idle();
        type(reschedule, R.id.etPaymentAmount, "50");
        reschedule.findViewById(R.id.tvScheduledDate).performClick();
        // Mar 5, 2040 is a Monday, stored as payment day MONDAY.
        pickDate(reschedule, 2040, 3, 5);
        assertTrue(text(reschedule, R.id.tvSummaryReport).startsWith("At €50.00 per payment (Weekly)"));
        save(reschedule);
        assertSaved(reschedule);
        saved = db.getCustomer(customer.getId());
        // The schema change replaces method, day, payment and scheduled date together.
        assertEquals("W", saved.getPaymentMethod());
        assertEquals(Calendar.MONDAY, saved.getPaymentDay());
        assertEquals(50, saved.getScheduledPayment(), 0.001);
        assertEquals("2040-03-05", saved.getScheduledDate());
        balance = returnTo(balanceScreen, request);
        assertEquals("€50.00", text(balance, R.id.tvBalancePaymentAmount));
        assertEquals("Mar 5, 2040", text(balance, R.id.tvBalanceCurrentSchedule));
        // A Reschedule screen recreated after the lock delay is expected to hand over to
        // Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(Reschedule.class, request).setup()));
    }

    @Test
    public void schemaChangeWithUnreadableOrZeroAmountIsRefused() {
        Customer customer = owing(newCustomer("5551234", "", "", ""));
        Reschedule reschedule = Robolectric.buildActivity(Reschedule.class,
                forCustomer(customer).setClass(app, Reschedule.class)).setup().get();
        reschedule.findViewById(R.id.rbSchema).performClick();
        idle();

        // "." is the first key of ".5"
        type(reschedule, R.id.etPaymentAmount, ".");
        // A lone "." cannot be read as an amount, so the summary shows the empty text. Saving
        // still brings up a dialog titled wd_rescheduled.
        assertEquals(app.getString(R.string.tl_summary_empty), text(reschedule, R.id.tvSummaryReport));
        save(reschedule);
        assertEquals(app.getString(R.string.wd_rescheduled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // "0" can be read, but it is refused with err_cust_04.
        type(reschedule, R.id.etPaymentAmount, "0");
        save(reschedule);
        assertWarning(R.string.wd_rescheduled, R.string.err_cust_04);
        assertFalse(reschedule.isFinishing());
        // Only the debit from owing is stored, and the scheduled payment stays 100.
        assertEquals(1, db.getAllTransactions(customer, true, false).size());
        assertEquals(100, db.getCustomer(customer.getId()).getScheduledPayment(), 0.001);
    }

    // A customer as CustomerDetail creates one
    private Customer newCustomer(String mobile, String address, String latitude, String longitude) {
        Customer customer = new Customer();
        customer.setName("Ana Ruiz");
        customer.setAddress(address);
        customer.setMapLatitude(latitude);
        customer.setMapLongitude(longitude);
        customer.setMobile(mobile);
        customer.setMail("");
        customer.setCreditBalance(0);
        customer.setPaymentMethod(app.getString(R.string.ncust_method_default));
        // The default day comes from a string resource parsed with Integer.parseInt, so that
        // resource must hold a number.
        customer.setPaymentDay(Integer.parseInt(app.getString(R.string.ncust_day_default)));
        customer.setScheduledPayment(0);
        customer.setQuantityHits(0);
        customer.setStatus("A");
        customer.setScheduledDate("");
        customer.setRescheduledDate("");
        customer.setLastTransaction("");
        customer.setCurrency("EUR");
        customer.setGroup("");
        customer.setSort(0);
        // The new id is stored on the object so that forCustomer and the database lookups find
        // this row.
        customer.setId(db.createCustomer(app, customer));
        return customer;
    }

    // A debit of 300 paid at 100 a month on the 15th from 15 January 2040, as AddDebit saves it
    private Customer owing(Customer customer) {
        customer.setPaymentMethod("M");
        customer.setPaymentDay(15);
        customer.setScheduledPayment(100);
        customer.setScheduledDate("2040-01-15");
        // Arguments: today's date, concept "TV", amount 300, prepayment 0, payment 100 and the
        // first date, 2040-01-15.
        db.addDebit(app, customer, cu.todayLongFormat(), "TV", 300, 0, 100, "2040-01-15", "", "");
        // Reloaded so the returned object carries the balance the debit stored.
        return db.getCustomer(customer.getId());
    }

    private Intent forCustomer(Customer customer) {
        // Other screens reuse this intent through setClass, keeping the "customer_id" extra.
        return new Intent(app, CustomerBalance.class).putExtra("customer_id", customer.getId());
    }

    private CustomerBalance returnTo(ActivityController<CustomerBalance> balanceScreen, Intent request) {
        // Delivers RESULT_OK for the captured request, then resumes and idles so the balance
        // screen reloads before it is read.
        shadowOf(balanceScreen.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
        balanceScreen.resume();
        idle();
        return balanceScreen.get();
    }

    private static void save(AppCompatActivity activity) {
        // Saves through the action menu item, then idles so the resulting dialog or finish takes
        // effect.
        shadowOf(activity).clickMenuItem(R.id.ai_save);
        idle();
    }

    private static void assertSaved(Activity activity) {
        // A save counts only if the screen is finishing with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private void assertWarning(int title, int message) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(title), shadowOf(warning).getTitle().toString());
        // The message only has to contain the resource text, so extra wording in the dialog is
        // allowed.
        assertTrue(shadowOf(warning).getMessage().toString().contains(app.getString(message)));
    }

    private static void pickDate(AppCompatActivity activity, int year, int month, int day) {
        idle();
        // The picker is found by its fragment tag "Date Picker". DatePickerDialog months are
        // 0-based, hence month - 1.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Date Picker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so any work the button posts runs before the checks.
        idle();
    }

    private static View row(ListView list, int position) {
        idle();
        // getChildAt counts from the first visible row, so the position is shifted; idling first
        // lets the list lay out its rows.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idles after typing so any work posted by the text change, such as totals and summaries,
        // runs before the checks.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
