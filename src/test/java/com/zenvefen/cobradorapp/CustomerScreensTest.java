/*
 * Robolectric tests that drive the customer detail and customer order screens through their views,
 * menu items and dialogs, then check the outcome in the database through DataSource and in
 * AppPrefs. setUp builds fresh prefs and an open DataSource for each test, and tearDown closes it.
 * Helpers create stored customers, open a screen for a customer id, type into fields, press dialog
 * buttons and drag list rows. A nested content provider answers the contacts queries with a single
 * fixed contact, so the contact pick can fill the form.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FilterOrderBy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.imageio.ImageIO;

/** Customer detail (add, edit, contact, photo, location, delete) and customer order. */
@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {
    /**
     * The test application; the screens, prefs, data source and file paths all use this context.
     */
    private Application app;
    /**
     * Opened in setUp. The tests read back what the screens stored through it rather than through
     * the screens.
     */
    private DataSource datasource;
    /**
     * Tests that are not about choosing a currency set a default here before opening
     * CustomerDetail. The first test shows that when no default is set, a currency proposal dialog
     * appears on open.
     */
    private AppPrefs appPrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done before any screen is built in the test.
        TestHost.startFileProvider();
        appPrefs = new AppPrefs(app);
        datasource = new DataSource(app);
        // Must be open before createCustomer or any query below.
        datasource.open();
    }

    @After
    public void tearDown() {
        // Closes only when still open, so a data source that was already closed is not closed a
        // second time.
        if (datasource.isOpen()) datasource.close();
    }

    @Test
    public void addCustomerTakesTheProposedCurrencyAndOffersADebit() {
        // No default currency is set here, so building the screen shows the proposal dialog
        // checked next.
        CustomerDetail activity = Robolectric.buildActivity(CustomerDetail.class).setup().get();

        AlertDialog proposal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(proposal).getMessage().toString().contains("USD - US Dollar"));
        // Accepting writes the currency to three places: the screen's label, the default in prefs
        // and the profile row.
        click(proposal, AlertDialog.BUTTON_POSITIVE);
        assertEquals("USD", text(activity, R.id.tvCurrency));
        assertEquals("USD", appPrefs.getDefaultCurrency());
        assertEquals("USD", datasource.getProfile().getCurrency());

        type(activity, R.id.etCustName, "Ana Diaz");
        type(activity, R.id.etCustMobile, "555-0101");
        ((Spinner) activity.findViewById(R.id.spCustStatus)).setSelection(2);
        type(activity, R.id.atvGroupName, "North");
        shadowOf(activity).clickMenuItem(R.id.ai_save);

        Customer stored = datasource.getCustomersList("Ana Diaz").get(0);
        assertEquals("555-0101", stored.getMobile());
        assertEquals("X", stored.getStatus());
        assertEquals("North", stored.getGroup());
        assertEquals("USD", stored.getCurrency());
        assertEquals(app.getString(R.string.customer_added), ShadowToast.getTextOfLatestToast());

        // After a new customer is saved, a follow-up dialog offers next steps; llTransAdd picks
        // adding a debit.
        ShadowDialog.getLatestDialog().findViewById(R.id.llTransAdd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDebit.class.getName(), next.getComponent().getClassName());
        // The id travels as a double extra. A delta of 0 requires an exact match with the stored
        // id.
        assertEquals(stored.getId(), next.getDoubleExtra("customer_id", 0), 0);
        assertEquals("InitialBalance", next.getStringExtra("reference"));
    }

    @Test
    public void otherCurrencyIsPickedAsDefaultAndTheNoteChoiceOpensNoteDetail() {
        CustomerDetail activity = Robolectric.buildActivity(CustomerDetail.class).setup().get();
        // Declining the proposal opens the currency picker dialog instead.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.etCurrencySearch)).setText("EUR");
        ListView list = picker.findViewById(R.id.lvCurrencySearchList);
        // Even after the search text is entered, EUR's position in the adapter is looked up
        // instead of assumed to be 0.
        int euro = 0;
        while (!((Currency) list.getAdapter().getItem(euro)).getCurrencyCode().equals("EUR")) euro++;
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(euro, null, list), euro, euro);
        assertEquals("EUR", text(activity, R.id.tvCurrency));
        assertEquals("EUR", appPrefs.getDefaultCurrency());

        type(activity, R.id.etCustName, "Luis Mora");
        shadowOf(activity).clickMenuItem(R.id.ai_save);
        // The same follow-up dialog as in the first test; llNoteAdd leads to NoteDetail.
        ShadowDialog.getLatestDialog().findViewById(R.id.llNoteAdd).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(datasource.getCustomersList("Luis Mora").get(0).getId(), next.getDoubleExtra("customer_id", 0), 0);
    }

    @Test
    public void editIsStoredAndListedButAnEmptyNameIsRefused() {
        appPrefs.setDefaultCurrency("USD");
        Customer customer = createCustomer("Rosa Paz");
        CustomerDetail activity = open(CustomerDetail.class, customer.getId());
        assertEquals("Rosa Paz", text(activity, R.id.tvCustomerName));

        // An empty name must be refused. The toast carries err_cust_01 followed by a newline, the
        // stored name stays unchanged, and the screen stays open.
        type(activity, R.id.etCustName, "");
        shadowOf(activity).clickMenuItem(R.id.ai_save);
        assertEquals(app.getString(R.string.err_cust_01) + "\n", ShadowToast.getTextOfLatestToast());
        assertEquals("Rosa Paz", datasource.getCustomer(customer.getId()).getName());
        assertFalse(activity.isFinishing());

        type(activity, R.id.etCustName, "Rosa Paz Vega");
        // Going back with an unsaved change raises a confirmation. Its positive button saves the
        // change and finishes with RESULT_OK.
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The lower-case term "vega" finds "Rosa Paz Vega". The other arguments are left empty,
        // null, false or -1.
        List<Customer> listed = datasource.getCustomersSearchNew("vega", "", null, null, false, false, false, -1).getCustomers();
        assertEquals(1, listed.size());
        assertEquals(customer.getId(), listed.get(0).getId(), 0);

        ActivityController<CustomerDetail> again = Robolectric.buildActivity(CustomerDetail.class,
                new Intent(app, CustomerDetail.class).putExtra("customer_id", customer.getId())).setup();
        // A screen for the same customer, recreated after the lock delay, must route to
        // Initiation.
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(again));
    }

    @Test
    public void contactFillsTheCustomerAndAGalleryPhotoIsScaledSavedAndShown() throws Exception {
        appPrefs.setDefaultCurrency("USD");
        // Registers the nested provider under the contacts authority, so the screen's lookups of
        // the picked contact reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CustomerDetail activity = Robolectric.buildActivity(CustomerDetail.class).setup().get();

        // The first press only asks for READ_CONTACTS. After the grant, the result is delivered by
        // hand with request code 40, and only then is the pick intent started.
        activity.findViewById(R.id.bContact).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(40, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The returned URI ends in "/data/phones/7". The provider ignores the id and answers any
        // path under /data/phones/.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        assertEquals("Marta Ruiz", text(activity, R.id.etCustName));
        assertEquals("Marta Ruiz", text(activity, R.id.tvCustomerName));
        assertEquals("555-0199", text(activity, R.id.etCustMobile));
        assertEquals("marta@example.com", text(activity, R.id.etCustMail));

        File picture = new File(app.getCacheDir(), "picked.png");
        // A 2400 by 1600 image is saved, then checked as 600 wide and shown 400 high. That is a
        // quarter of each side, keeping the 3:2 ratio.
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "png", picture);
        activity.findViewById(R.id.bGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked image is written to the app's Images folder only on save, under the name then
        // stored on the customer.
        shadowOf(activity).clickMenuItem(R.id.ai_save);

        Customer stored = datasource.getCustomersList("Marta Ruiz").get(0);
        assertEquals("marta@example.com", stored.getMail());
        File saved = new File(new CustomUtilities().getAppPath(app, "Images"), stored.getImage());
        assertTrue(stored.getImage().endsWith(".png"));
        // The image is read back from the app path plus the stored file name.
        assertEquals(600, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.sivCustomerPic)).getDrawable()).getBitmap();
        assertEquals(400, shown.getHeight());
    }

    @Test
    public void cameraPictureIsTakenWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        appPrefs.setDefaultCurrency("USD");
        File picture = new File(app.getCacheDir(), "taken.png");
        // Portrait this time: 1600 by 2400 ends up 400 wide. With the gallery case, the longer
        // side ends at 600 both times.
        ImageIO.write(new BufferedImage(1600, 2400, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The helper gives back the screen instance that receives the camera result, and the rest
        // of the test uses that instance.
        CustomerDetail activity = TestHost.cameraReturnsToRecreated(Robolectric.buildActivity(CustomerDetail.class).setup(), picture);
        type(activity, R.id.etCustName, "Olga Paz");
        shadowOf(activity).clickMenuItem(R.id.ai_save);

        String image = datasource.getCustomersList("Olga Paz").get(0).getImage();
        assertTrue(image.endsWith(".png"));
        assertEquals(400, BitmapFactory.decodeFile(new File(new CustomUtilities().getAppPath(app, "Images"), image).getPath()).getWidth());
    }

    // A comma-decimal locale, where the coordinates must still be stored with dots.
    @Test
    @Config(qualifiers = "es-rES")
    public void currentLocationStoresLatLngAndMapsOpensIt() {
        // Runs under the es-rES qualifier set on this test.
        appPrefs.setDefaultCurrency("EUR");
        Customer customer = createCustomer("Pedro Gil");
        // Permission granted and GPS enabled before the screen opens, so the current-location
        // choice can request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CustomerDetail activity = open(CustomerDetail.class, customer.getId());

        activity.findViewById(R.id.flGeolocationShow).performClick();
        // Chooses the current location from the geolocation dialog; the fix simulated next is what
        // the screen receives.
        ShadowDialog.getLatestDialog().findViewById(R.id.llCurrentGeolocation).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.48061234);
        fix.setLongitude(-66.90361234);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed time are set to now, so the fix is current rather than dated at zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Runs the posted location callback before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates appear with a dot separator and seven decimals: 10.48061234 becomes
        // 10.4806123, even in this locale.
        assertEquals("10.4806123,-66.9036124", text(activity, R.id.etCustGeolocation));

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // With the maps package installed, the screen addresses its view intent to that package,
        // as the last assertion of this block shows.
        shadowOf(app.getPackageManager()).installPackage(maps);
        activity.findViewById(R.id.flGeolocationShow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llGoogleMaps).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=10.4806123,-66.9036124", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        // Saving stores latitude and longitude as separate strings in the same dotted form.
        shadowOf(activity).clickMenuItem(R.id.ai_save);
        Customer stored = datasource.getCustomer(customer.getId());
        assertEquals("10.4806123", stored.getMapLatitude());
        assertEquals("-66.9036124", stored.getMapLongitude());

        // With the coordinates cleared, the map query falls back to the address, percent-encoded:
        // space becomes %20, # becomes %23 and & becomes %26.
        type(activity, R.id.etCustGeolocation, "");
        type(activity, R.id.etCustAddress, "Calle 5 #12 & Av. 3");
        activity.findViewById(R.id.flGeolocationShow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llGoogleMaps).performClick();
        assertEquals("geo:0,0?q=Calle%205%20%2312%20%26%20Av.%203", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletingACustomerWithTransactionsAsksAndReturns200() {
        appPrefs.setDefaultCurrency("USD");
        Customer customer = createCustomer("Juan Soto");
        // One debit transaction is stored, so deleting this customer needs confirmation.
        datasource.addTransaction(app, customer.getId(), "2024-03-01", "Sale", 100, "N", "D", 25, "2024-03-08", "", "", false);
        CustomerDetail activity = open(CustomerDetail.class, customer.getId());

        shadowOf(activity).clickMenuItem(R.id.ai_cancel);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.debit_delete_msg), shadowOf(confirm).getMessage().toString());
        // Confirming ends with result code 200 and finishes. The customer row is kept but flagged
        // deleted, and its transactions no longer come back from the query.
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals(200, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(DataSource.TRUE, datasource.getCustomer(customer.getId()).getIsDeleted());
        assertTrue(datasource.getAllTransactions(customer, true, false).isEmpty());
    }

    @Test
    public void deletingWithoutTransactionsIsImmediateAndANewCustomerJustCloses() {
        appPrefs.setDefaultCurrency("USD");
        Customer customer = createCustomer("Eva Luna");
        CustomerDetail existing = open(CustomerDetail.class, customer.getId());
        shadowOf(existing).clickMenuItem(R.id.ai_cancel);
        // Without transactions, no confirmation dialog is raised and the delete happens at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(200, shadowOf(existing).getResultCode());
        // The flagged customer no longer appears in the plain customer list.
        assertTrue(datasource.getCustomersList().isEmpty());

        CustomerDetail fresh = Robolectric.buildActivity(CustomerDetail.class).setup().get();
        type(fresh, R.id.etCustName, "Not kept");
        // Cancelling a customer that was never saved just closes with RESULT_OK and stores
        // nothing.
        shadowOf(fresh).clickMenuItem(R.id.ai_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(fresh).getResultCode());
        assertTrue(datasource.getCustomersList().isEmpty());
    }

    @Test
    public void draggingACustomerStoresTheOrderTheSearchFollows() {
        appPrefs.setDefaultCurrency("USD");
        createCustomer("Alba");
        createCustomer("Beto");
        createCustomer("Ciro");
        CustomerOrder activity = Robolectric.buildActivity(CustomerOrder.class).setup().get();
        // The tips dialog shows on open. It must be dismissed through bDialogOk before the list
        // can be dragged, and it is disabled once the order is saved.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tips_title_customer_order), shadowOf(tip).getTitle().toString());
        tip.findViewById(R.id.bDialogOk).performClick();
        RecyclerView list = activity.findViewById(R.id.rvOrderList);

        // Moves Alba from the top to the last place, giving Beto, Ciro, Alba.
        drag(list, 0, 2);
        shadowOf(activity).clickMenuItem(R.id.ai_save);

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.customer_order_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(appPrefs.getIsTipEnable("CustomerOrder"));
        // Entry 2 of the filter list is the sort that follows the saved custom order; searching
        // with it returns the dragged order.
        FilterOrderBy bySort = datasource.getFilterOrderByList(app).get(2);
        List<String> names = new ArrayList<>();
        for (Customer c : datasource.getCustomersSearchNew("", "", null, bySort, false, false, false, -1).getCustomers()) {
            names.add(c.getName());
        }
        assertEquals(List.of("Beto", "Ciro", "Alba"), names);
        assertEquals(Initiation.class.getName(), TestHost.recreatedAfterLockDelay(Robolectric.buildActivity(CustomerOrder.class).setup()));
    }

    /** Long-presses the row, moves the finger down row by row to the target and lifts it. */
    private void drag(RecyclerView list, int from, int to) {
        // x is the row's horizontal centre and y its vertical centre in the list's coordinates,
        // since getTop is measured from the parent.
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second lets the long press fire before any move, which the drag
        // needs in order to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Quarter-row steps. From 0 to 2 that is 10 steps, reaching 2.5 rows below the start, so
        // the row goes past the target by half a row and the swap happens.
        for (int step = 1; step <= (to - from) * 4 + 2; step++) {
            float moved = y + step * row.getHeight() / 4f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, moved, 0));
            // Each step lets 50 ms of main-looper time pass so the list can react before the next
            // move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + (to - from) * row.getHeight(), 0));
        // Lets release animations and posted work finish before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs work posted by the button handler so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Customer createCustomer(String name) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setStatus("A");
        // Takes whatever default currency the test set beforehand.
        customer.setCurrency(appPrefs.getDefaultCurrency());
        // createCustomer returns the new id. The customer is then reread so callers hold the
        // stored values.
        customer.setId(datasource.createCustomer(app, customer));
        return datasource.getCustomer(customer.getId());
    }

    private <T extends Activity> T open(Class<T> type, double customerId) {
        // The id is sent as a double extra under "customer_id", the same key the screens put on
        // their own intents.
        Intent intent = new Intent(app, type).putExtra("customer_id", customerId);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Works for EditText fields too, since EditText is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One phone contact with an e-mail, as the contacts app's provider answers the queries. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // No setup is needed; returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Dispatches only on the path prefix. The id, selection and sort order are ignored,
            // except the email check below.
            String path = uri.getPath();
            if (path.startsWith("/data/phones/")) {
                // The columns follow the caller's projection, so values are placed in the order
                // the screen asked for.
                MatrixCursor cursor = new MatrixCursor(projection);
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    // Name, number and contact id "3" are filled in. Any other requested column is
                    // left null.
                    if (column.equals(ContactsContract.PhoneLookup.DISPLAY_NAME)) row.add("Marta Ruiz");
                    else if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) row.add("555-0199");
                    else if (column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) row.add("3");
                    else row.add(null);
                }
                cursor.addRow(row);
                return cursor;
            }
            // Emails are given only for contact id "3", the id returned with the phone row, as a
            // single DATA column.
            if (path.startsWith("/data/emails") && "3".equals(selectionArgs[0])) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                cursor.addRow(new Object[]{"marta@example.com"});
                return cursor;
            }
            // Any other query gets an empty cursor. A null projection gets an "_id" column because
            // MatrixCursor needs at least one column name.
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not stored; insert returns no URI, and delete and update below report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
