/*
 * Drives the start, PIN and main screens under Robolectric by building activities, clicking their
 * views and reading the intents, dialogs and toasts they leave behind. Tests share one Application
 * with the screens, so values written through AppPrefs and the DataSource opened in setUp are what
 * the activities read when they are built afterwards. Each test seeds preferences and data first,
 * then builds the screen. Helpers build MainActivity after marking the database ready, open the
 * filter popup, pick an item from a list dialog, type a PIN and click a menu item; main(), choose
 * and typePin idle the main looper so posted work finishes before the next assertion.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.PinSettings;
import com.zenvefen.cobradorapp.bl.Profile;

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
import java.util.Arrays;
import java.util.List;

/** Start, PIN lock, main menu, start-up dialogs, customer search and the filter popup. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * This is the same Application instance the activities get, so AppPrefs and the database seen
     * here are theirs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CustomUtilities cu = new CustomUtilities();
    private AppPrefs prefs;
    private DataSource db;

    @Before
    public void setUp() {
        prefs = new AppPrefs(app);
        db = new DataSource(app);
        // Opened before any screen is built so tests can seed customers and the profile; tearDown
        // closes it.
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void j1_startShowsTheVersionStoresFirstRunDataAndOpensMainWithBothTabs() throws Exception {
        Activity start = StartApp.startLauncher();
        // The launcher is expected to show the app name with version 3.20, the same version later
        // read back from prefs.
        assertEquals("CobradorApp v3.20", text(start, R.id.tvVersion));

        // Waits for the launcher to start its next screen, with a limit of 10000, and expects that
        // screen to be MainActivity.
        Intent next = StartApp.awaitNextActivity(start, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3.20", prefs.getAppVersion());
        assertTrue(prefs.getIsDBReady());
        // Only the first ten characters are compared, so the stored start date matches today
        // whatever the rest of the value holds.
        assertEquals(cu.todayLongFormat().substring(0, 10), prefs.getInitialAppDate().substring(0, 10));
        // The first start is expected to switch reference search on; tests that build MainActivity
        // directly skip that start and do not get this value from it.
        assertTrue(prefs.getEnableSearchByReference());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Customers", tabs.getTabAt(0).getText());
        assertEquals("Notes", tabs.getTabAt(1).getText());
    }

    @Test
    public void j1_anUnconfirmedDatabaseBlocksTheStart() throws Exception {
        Profile profile = db.getProfile();
        // Marking the stored profile as version 5 makes Initiation treat the database as
        // unconfirmed.
        profile.setDefaultReport("{database.version=5}");
        db.updateProfile(profile);

        Initiation start = Robolectric.buildActivity(Initiation.class).setup().get();
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.access_unconfirmed_title), shadowOf(blocked).getTitle());
        // The message is checked only by its #C03 prefix.
        assertTrue(shadowOf(blocked).getMessage().toString().startsWith("#C03"));

        // The positive button must finish Initiation and start nothing, so the app cannot be
        // entered.
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void j2_aWrongPinIsRefusedAndTheRightOneOpensMain() {
        // Turns the PIN lock on with PIN 1234 typed twice, the question First pet? and the answer
        // Rex.
        new PinSettings().populateForm(app, true, "1234", "1234", "First pet?", "Rex");
        Initiation start = Robolectric.buildActivity(Initiation.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.tlPIN).getVisibility());

        typePin(start, "9999");
        // A wrong PIN starts nothing and turns the PIN field's background to the redloft colour.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(ContextCompat.getColor(app, R.color.redloft),
                ((ColorDrawable) start.findViewById(R.id.etPinPassword).getBackground()).getColor());

        typePin(start, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j2_theForgotPinAnswerOpensMain() {
        new PinSettings().populateForm(app, true, "1234", "1234", "First pet?", "Rex");
        Initiation start = Robolectric.buildActivity(Initiation.class).setup().get();
        start.findViewById(R.id.bPinForgot).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("First pet?", ((TextView) question.findViewById(R.id.tvPinQuestion)).getText().toString());

        ((EditText) question.findViewById(R.id.etPinAnswer)).setText("Tom");
        // A wrong answer leaves the dialog open and starts nothing.
        question.findViewById(R.id.bPinAccept).performClick();
        assertNull(shadowOf(start).getNextStartedActivity());

        ((EditText) question.findViewById(R.id.etPinAnswer)).setText("rex");
        question.findViewById(R.id.bPinAccept).performClick();
        assertFalse(question.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j2_mainLocksOnlyAfterAPauseOverMaxWaitLock_andUnlockingReturnsToIt() {
        new PinSettings().populateForm(app, true, "1234", "1234", "First pet?", "Rex");
        // Set directly because this test builds MainActivity without passing through the start
        // screen.
        prefs.setIsDBReady(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        MyApplication myApp = (MyApplication) main.getApplication();

        controller.pause();
        // A pause one minute shorter than MAX_WAIT_LOCK, in milliseconds as
        // System.currentTimeMillis counts them, must not lock.
        myApp.mLastPause = System.currentTimeMillis() - myApp.MAX_WAIT_LOCK + 60000;
        controller.resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        controller.pause();
        // One second past MAX_WAIT_LOCK must start Initiation with the LOCKED-ACTION extra.
        myApp.mLastPause = System.currentTimeMillis() - myApp.MAX_WAIT_LOCK - 1000;
        controller.resume();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(Initiation.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.hasExtra("LOCKED-ACTION"));

        Initiation start = Robolectric.buildActivity(Initiation.class, lock).setup().get();
        // In lock mode the right PIN finishes Initiation instead of starting a new MainActivity,
        // returning the user to the one that was locked.
        typePin(start, "1234");
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(controller));
    }

    @Test
    public void j3_theMenuItemsOpenTheirScreens() {
        MainActivity main = main();
        // Each menu click must start its own screen, and Settings must get an empty option extra.
        assertEquals(CustomerDetail.class.getName(), menu(main, R.id.ai_customer_add).getComponent().getClassName());
        assertEquals(CustomerOrder.class.getName(), menu(main, R.id.ai_customer_order).getComponent().getClassName());
        assertEquals(BizInfo.class.getName(), menu(main, R.id.ai_biz).getComponent().getClassName());
        Intent settings = menu(main, R.id.ai_setting);
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals("", settings.getStringExtra("option"));
        assertEquals(ReportPie.class.getName(), menu(main, R.id.ai_reports).getComponent().getClassName());

        // Share App wraps an ACTION_SEND intent in a chooser, and its text must carry the app's
        // store id.
        Intent chooser = menu(main, R.id.ai_share_app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.zenvefen.cobradorapp"));
        // Sharing also raises the share counter to 1 and sets the next-recommendation value to
        // 185.
        assertEquals(1, prefs.getRecommendAppSharedCounter());
        assertEquals(185, prefs.getRecommendAppNext());
    }

    @Test
    public void j4_theStartUpDialogsComeOnePerCreationInTheirOrder() {
        // A start date eight days back and fifteen customers make the first creation show the
        // new-customer tip.
        prefs.setInitialAppDate(cu.nextDateLongFormat(-8));
        prefs.setCustomersCount(15);

        AlertDialog tip = dialogOfNewMain(null);
        assertEquals(app.getString(R.string.tips_title_new_customer), shadowOf(tip).getTitle());

        // Each later creation shows only the next dialog in line; with no default currency set,
        // the currency prompt comes second.
        AlertDialog currency = dialogOfNewMain(tip);
        assertEquals(app.getString(R.string.set_currency_title), shadowOf(currency).getTitle());

        // Setting a currency clears that step, so the third creation shows the backup reminder and
        // records today as the last reminder.
        prefs.setDefaultCurrency("USD");
        AlertDialog reminder = dialogOfNewMain(currency);
        assertEquals(app.getString(R.string.backup_reminder_initial_title), shadowOf(reminder).getTitle());
        assertEquals(cu.todayLongFormat().substring(0, 10), prefs.getLastBackupReminder().substring(0, 10));

        // A fourth creation shows no new dialog, so the latest one is still the reminder.
        assertSame(reminder, dialogOfNewMain(reminder));
    }

    @Test
    public void j4_theSubscriptionOfferComesFirstOnceDueAndOpensThePlan() {
        prefs.setCustomersCount(90);
        MainActivity main = main();
        // With ninety customers the first creation only schedules the offer for a future time
        // instead of showing it.
        assertTrue(prefs.getOfferNextDate() > System.currentTimeMillis());

        // Moving that time into the past makes the next creation show the offer, whose button
        // opens XSubscriptionAutobackup.
        prefs.setOfferNextDate(System.currentTimeMillis() - 1);
        main = main();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.tvSubscriptionMsg)).getText().length() > 0);
        offer.findViewById(R.id.bSubscribeInfo).performClick();
        assertEquals(XSubscriptionAutobackup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j4_twoBackPressesLeaveTheApp() throws Exception {
        Activity start = StartApp.startLauncher();
        Intent toMain = StartApp.awaitNextActivity(start, 10000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();

        // The first back press only warns with the search_exit toast and leaves MainActivity
        // running.
        main.onBackPressed();
        assertEquals(app.getString(R.string.search_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The second press finishes MainActivity with EXIT_APP, and handing that result back to
        // the launcher finishes the launcher too.
        assertEquals(MyApplication.EXIT_APP, shadowOf(main).getResultCode());
        shadowOf(start).receiveResult(toMain, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertTrue(start.isFinishing());
    }

    @Test
    public void j5_searchByNameAndReferenceHidesInactiveAndOpensTheCustomer() {
        // Carla has status X and is hidden once inactive customers are hidden; the other two have
        // status A.
        double ana = addCustomer("Ana Lopez", "R-100", "A", "", 0, 0);
        addCustomer("Bruno Diaz", "Z-7", "A", "", 0, 0);
        addCustomer("Carla Ruiz", "R-200", "X", "", 0, 0);
        prefs.setHideInactive(true);
        prefs.setEnableSearchByReference(true);
        MainActivity main = main();
        assertEquals(Arrays.asList("Ana Lopez", "Bruno Diaz"), names(main));

        // bru matches Bruno Diaz by name regardless of case; r- matches both references, but Carla
        // stays hidden.
        search(main, "bru");
        assertEquals(Arrays.asList("Bruno Diaz"), names(main));
        search(main, "r-");
        assertEquals(Arrays.asList("Ana Lopez"), names(main));

        ListView list = main.findViewById(R.id.lvCustomerList);
        // Clicking the first row opens CustomerBalance with that customer's id as a double extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerBalance.class.getName(), open.getComponent().getClassName());
        assertEquals(ana, open.getDoubleExtra("customer_id", -1), 0);
    }

    @Test
    public void j5_referenceSearchNeedsItsSetting_andTheInactiveFilterOverridesHiding() {
        addCustomer("Ana Lopez", "R-100", "A", "", 0, 0);
        addCustomer("Carla Ruiz", "R-200", "X", "", 0, 0);
        prefs.setHideInactive(true);
        prefs.setEnableFilter(true);
        MainActivity main = main();

        // Reference search is not switched on here, so r-100 matches no name and the list is
        // empty.
        search(main, "r-100");
        assertEquals(new ArrayList<String>(), names(main));

        search(main, "");
        // Choosing STX lists Carla even though inactive customers are hidden, so the criterion
        // takes precedence over the hiding setting.
        choose(main, R.id.tvSearchFilter, app.getString(R.string.filter_criteria_STX));
        assertEquals(Arrays.asList("Carla Ruiz"), names(main));
    }

    @Test
    public void j6_criterionDueDaysOrderAndGroupNarrowAndSortTheList_resetClearsThem() {
        // Balance and due offset per customer: Ana 100 one day past, Bruno 300 five days ahead,
        // Carla nothing and no date, Dora 200 twenty days past.
        addCustomer("Ana", "", "A", "North", 100, -1);
        addCustomer("Bruno", "", "A", "South", 300, 5);
        addCustomer("Carla", "", "A", "North", 0, 0);
        addCustomer("Dora", "", "A", "North", 200, -20);
        prefs.setEnableFilter(true);
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivFilter).getVisibility());

        choose(main, R.id.tvSearchFilter, app.getString(R.string.filter_criteria_WPB));
        // WPB leaves out Carla, the only customer with a zero balance.
        assertEquals(Arrays.asList("Ana", "Bruno", "Dora"), names(main));

        choose(main, R.id.tvSearchFilter, app.getString(R.string.filter_criteria_PC2));
        Dialog due = ShadowDialog.getLatestDialog();
        ((EditText) due.findViewById(R.id.etDueDayStart)).setText("-6");
        ((EditText) due.findViewById(R.id.etDueDayEnd)).setText("2");
        // Counting days past the scheduled date, Ana is at 1, Bruno at -5 and Dora at 20, so the
        // range -6 to 2 keeps Ana and Bruno; the start value is stored under its own preference
        // key.
        due.findViewById(R.id.bApply).performClick();
        assertEquals("-6", prefs.getSharedString("filter_criteria_parameter_PC2_start", ""));
        assertEquals(Arrays.asList("Ana", "Bruno"), names(main));

        choose(main, R.id.tvSearchOrder, app.getString(R.string.filter_order_by_BHL));
        // BHL puts Bruno's 300 before Ana's 100.
        assertEquals(Arrays.asList("Bruno", "Ana"), names(main));

        choose(main, R.id.tvSearchGroup, "North");
        // The group narrows the list the criterion already filtered, so of the North customers
        // only Ana remains.
        assertEquals(Arrays.asList("Ana"), names(main));

        // Reset lists all four again and empties the stored filter, order and group keys.
        popup(main).findViewById(R.id.bReset).performClick();
        assertEquals(Arrays.asList("Ana", "Bruno", "Carla", "Dora"), names(main));
        assertEquals("", prefs.getSearchFilterKey() + prefs.getSearchOrderKey() + prefs.getCustomerGroup());
    }

    @Test
    public void j6_clearingTheGroupInThePopupShowsEveryGroupAgain() {
        addCustomer("Ana", "", "A", "North", 0, 0);
        addCustomer("Bruno", "", "A", "South", 0, 0);
        prefs.setEnableFilter(true);
        // A group saved in prefs is applied as soon as MainActivity is built.
        prefs.setCustomerGroup("South");
        MainActivity main = main();
        assertEquals(Arrays.asList("Bruno"), names(main));

        // The cancel icon beside the group clears it, and both groups show again.
        popup(main).findViewById(R.id.ivSearchGroupCancel).performClick();
        assertEquals(Arrays.asList("Ana", "Bruno"), names(main));
    }

    @Test
    public void j6_dueDaysApplyStoresZeroForEmptyAndRaisesAnEndBelowTheStart() {
        prefs.setEnableFilter(true);
        MainActivity main = main();
        choose(main, R.id.tvSearchFilter, app.getString(R.string.filter_criteria_PC1));
        Dialog due = ShadowDialog.getLatestDialog();
        ((EditText) due.findViewById(R.id.etDueDayStart)).setText("4");
        ((EditText) due.findViewById(R.id.etDueDayEnd)).setText("1");
        ((EditText) due.findViewById(R.id.etDiscardDays)).setText("");
        // With start 4 and end 1, the end is expected to be stored as 4, raised to the start; the
        // empty discard field is stored as 0.
        due.findViewById(R.id.bApply).performClick();

        assertEquals("4", prefs.getSharedString("filter_criteria_parameter_PC1_end", ""));
        assertEquals("0", prefs.getSharedString("filter_criteria_parameter_PC1_discard_days", ""));
    }

    private MainActivity main() {
        // Marked ready before building, and the looper is idled so posted work has run before the
        // caller asserts.
        prefs.setIsDBReady(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private AlertDialog dialogOfNewMain(AlertDialog previous) {
        main();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is checked as showing only when it is new; if none appeared the previous one
        // comes back, which the last j4 step relies on.
        if (latest != previous) {
            assertTrue(latest.isShowing());
        }
        return latest;
    }

    private double addCustomer(String name, String reference, String status, String group, double balance, int dueInDays) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setReference(reference);
        customer.setStatus(status);
        customer.setGroup(group);
        customer.setCurrency("USD");
        customer.setCreditBalance(balance);
        // The scheduled payment equals the balance, and every customer pays by method M.
        customer.setScheduledPayment(balance);
        customer.setPaymentMethod("M");
        // A zero balance gets no scheduled date; otherwise dueInDays moves the date from today,
        // with a negative value meaning the past.
        customer.setScheduledDate(balance == 0 ? "" : cu.getDateFormat(cu.nextDateLongFormat(dueInDays), "yyyy-MM-dd"));
        return db.createCustomer(app, customer);
    }

    private static List<String> names(MainActivity main) {
        ListAdapter rows = ((ListView) main.findViewById(R.id.lvCustomerList)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is read as a Customer in the adapter's order, which is the order the
            // sorting tests compare.
            names.add(((Customer) rows.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Types into the search field with no looper idle afterwards; the tests read the list straight
     * after.
     */
    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.inputSearch)).setText(text);
    }

    private static Dialog popup(MainActivity main) {
        // Clicks the filter icon and returns the newest dialog, which the tests take to be the
        // popup.
        main.findViewById(R.id.ivFilter).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the filter popup, taps one of its rows and picks the item with that text. */
    private static void choose(MainActivity main, int row, String item) {
        popup(main).findViewById(row).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = new ArrayList<>();
        ListAdapter adapter = choice.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        // An item missing from the list fails with the list shown; otherwise the click goes to
        // that item's index.
        assertTrue(item + " not in " + items, items.contains(item));
        shadowOf(choice).clickOnItem(items.indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typePin(Initiation start, String pin) {
        ((EditText) start.findViewById(R.id.etPinPassword)).setText(pin);
        start.findViewById(R.id.bPinAccept).performClick();
        // Idled so anything the click posted to the main looper runs before the caller checks for
        // a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent menu(MainActivity main, int itemId) {
        // Returns the intent of the next started activity, or null when the item started none.
        shadowOf(main).clickMenuItem(itemId);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
