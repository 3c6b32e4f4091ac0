/*
 * Runs the app's main two-tab screen, customer search and notes, and decides which single reminder
 * or offer dialog to show when the screen is created. onCreate builds the toolbar, pager and tabs,
 * then runs showTips. showTips checks its conditions in a fixed order and stops at the first
 * dialog it shows, so at most one dialog appears per creation. Most scheduling state lives in
 * AppPrefs: next offer date, next recommend day, last backup reminder and the daily backup warning
 * marker. The pause time in MyApplication is shared with onResume, which reopens Initiation in
 * locked mode when a PIN is enabled and the app was away too long.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvefen.cobradorapp.background.BackgroundModel;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    ExtendedFloatingActionButton faeNotesCustomer, faeCustomerAdd;
    CustomUtilities cu = new CustomUtilities();

    private MyApplication myApp;
    private AppPrefs appPrefs;
    private String TAG="MainActivity";

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Time of the first back press in the double-press-to-exit sequence; 0 means no press is
     * pending.
     */
    long lastPress;
    private int[] tabIcons = {
            R.drawable.ic_tab_call,
            R.drawable.ic_tab_contacts
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
        // Keeps the floating buttons in step with the visible tab; onResume sets them again for
        // the page that is showing on return.
        viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                setFloatingActionButtons(position);
            }
        });

    }

    private void start(){
        setAppTheme();
        prepareObjects();
        showTips();
    }

    private void setAppTheme() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This change the image on the top bar
        getSupportActionBar().setLogo(R.drawable.ic_cobradorapp_top);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.performClick();
        faeNotesCustomer = (ExtendedFloatingActionButton) findViewById(R.id.faeNotesCustomer);
        faeCustomerAdd = (ExtendedFloatingActionButton) findViewById(R.id.faeCustomerAdd);
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        // With mLastPause at 0 the lock check in onResume does not fire, so a fresh start never
        // asks for the PIN straight away.
        myApp.mLastPause = 0L;
        appPrefs = new AppPrefs(getBaseContext());
    }

    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
    }


    /**
     * Keeps fragments and titles in two parallel lists filled only through addFrag, so one
     * position indexes both; adding to one list without the other would break getPageTitle.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

         @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Tab order matters: position 0 is the search fragment and 1 the notes fragment, which
     * setFloatingActionButtons relies on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new SearchFragment(), getString(R.string.tab_customers));
        adapter.addFrag(new NotesFragment(), getString(R.string.tab_notes));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Locks only when the PIN is on, a pause was recorded (non-zero) and more than
        // MAX_WAIT_LOCK milliseconds have passed since it.
        if(appPrefs.getPinEnable()) {
            long time = System.currentTimeMillis();
            if (time - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause!=0) {
                // call initiation with the pin screen
                Intent i = new Intent(getApplicationContext(), Initiation.class);
                i.putExtra("LOCKED-ACTION", true);
                startActivity(i);
            }
        }

        // Clearing lastPress means a back press after returning must be repeated before the app
        // exits.
        lastPress = 0;
        setFloatingActionButtons( viewPager.getCurrentItem() );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by onResume on the next return to measure how long the screen was away.
        myApp.mLastPause = System.currentTimeMillis();
        lastPress = 0;
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // A press more than 5000 ms after the last one only warns and starts a new window.
        // Example: press at 10000 stores 10000; a press at 13000 gives 3000, not over 5000, so the
        // app exits. A press at 16000 instead would warn again.
        if (currentTime - lastPress > 5000) {
            Toast.makeText(getBaseContext(), getString(R.string.search_exit), Toast.LENGTH_SHORT).show();
            lastPress = currentTime;
            Log.i(TAG, "currentTime=" + currentTime + " ,lastPress = " + lastPress + " ( " + (currentTime - lastPress) + ")");
        }
        else {
            Log.i(TAG, "Exit currentTime=" + currentTime + " ,lastPress = " + lastPress + " ( " + (currentTime - lastPress) + ")");
            lastPress=0;
            exitApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched ids fall through and the method still returns true, so every item counts as
        // handled here.
        switch (item.getItemId()) {
            case R.id.ai_customer_add:
                goCustomerAdd();
                break;
            case R.id.ai_customer_order:
                goCustomerOrder();
                break;
            case R.id.ai_biz:
                goBizInfo();
                break;
            case R.id.ai_setting:
                goSetting("");
                break;
            case R.id.ai_reports:
                goReports();
                break;
            case R.id.ai_share_app:
                goShareApp();
                break;

            case android.R.id.home:
                exitApp();
                break;
        }
        return true;
    }

/////////////////////////// BUTTONS ACTIONS /////////////////

    public void setFloatingActionButtons(int page) {
        // Page 0 (search) shows the add-customer button; any other page shows the notes button.
        // The click listener is set again on every call, replacing the earlier one.
        if (page == 0) { // Search page
            faeNotesCustomer.hide();
            faeCustomerAdd.show();
        }
        else { // Notes
            faeNotesCustomer.show();
            faeCustomerAdd.hide();
        }
        faeCustomerAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCustomerAdd();
            }
        });
    }

    public void exitApp() {
        Intent intent = new Intent();
        // Hands the EXIT_APP result code to the activity that started this one for a result, if
        // any, before closing.
        setResult(MyApplication.EXIT_APP, intent);
        finish();
    }

    private String getCustomerGroup() {
        return appPrefs.getCustomerGroup();
    }

    /**
     * Started for a result with CUSTOMER_DETAIL_CODE; this class does not override
     * onActivityResult, so the result is not read here.
     */
    private void goCustomerAdd() {
        Intent i = new Intent(this, CustomerDetail.class);
        startActivityForResult(i, MyApplication.CUSTOMER_DETAIL_CODE);
    }


    private void goReports() {
        Intent i = new Intent(this, ReportPie.class);
        startActivityForResult(i, MyApplication.REPORTS_CODE);
    }

    private void goCustomerOrder() {
        Intent i = new Intent(this, CustomerOrder.class);
        startActivity(i);
    }

    private void goSetting(String option) {
        Intent i = new Intent(this, Settings.class);
        i.putExtra("option", option);
        startActivityForResult(i, MyApplication.SETTING_CODE);
    }

    private void goBizInfo() {
        Intent i = new Intent(this, BizInfo.class);
        startActivity(i);
    }

    private void goSubAutobackup() {
        Intent i = new Intent(this, XSubscriptionAutobackup.class);
        startActivity(i);
    }

    /**
     * This is  counted as recommendation when the user click on this
     */
    private void goShareApp() {
        // Opens the system share chooser with the app name as subject and a recommend text. If
        // startActivity throws, the catch ends the method quietly and the counter and next date
        // stay unchanged.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareBody = getString(R.string.recommend_body) + " \n\n";
            // The store listing address is built from this app's package name at run time.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.recommend_choose)));
            // Counts an opened chooser, not a finished share, and pushes the next recommend prompt
            // RECOMMEND_LATER_DAYS_LONG days past today's usage day.
            appPrefs.setRecommendAppSharedCounter(appPrefs.getRecommendAppSharedCounter() + 1);
            appPrefs.setRecommendAppNext(usagesDays() + MyApplication.RECOMMEND_LATER_DAYS_LONG);
        } catch (Exception ex) {
        }
    }

    /**
     * Days from the stored first-use date to today, or 0 when no first-use date is stored.
     */
    private int usagesDays() {
        int nDays = 0;
        if(!appPrefs.getInitialAppDate().equals("")) {
            nDays = cu.daysBetween(cu.convertToDate(appPrefs.getInitialAppDate()), cu.today());
        }
        return nDays;
    }

    private boolean reviewOffer() {

        boolean offerPopup = false;

        // Only users without a backup subscription and with at least 90 customers take part in the
        // offer.
        if(!appPrefs.getBackupHasSubscription() && appPrefs.getCustomersCount()>=90) {
            // The first time a user qualifies, the offer is put off for 14 days instead of
            // appearing at once.
            if(appPrefs.getOfferNextDate()==0) {
                appPrefs.setOfferNextDate( System.currentTimeMillis()+(1000* 60 * 60 * 24 * 14)); // 14 days
            }
            // Once due, the popup shows, and the next line moves the due date 7 days forward. The
            // popup then repeats weekly while the user still qualifies.
            if( appPrefs.getOfferNextDate()<=System.currentTimeMillis() ) {
                offerPopup = true;
            }
        }

        if(offerPopup) {
            appPrefs.setOfferNextDate( System.currentTimeMillis()+(1000* 60 * 60 * 24 * 7)); // 7 days
            final Dialog dialogOffer = new Dialog(this);
            dialogOffer.setContentView(R.layout.popup_xsubscription_offer);
            dialogOffer.setCancelable(false);
            Button bClose = (Button) dialogOffer.findViewById(R.id.bClose);
            Button bSubscribeInfo = (Button) dialogOffer.findViewById(R.id.bSubscribeInfo);
            TextView tvSubscriptionMsg = (TextView) dialogOffer.findViewById(R.id.tvSubscriptionMsg);
            Random random = new Random();
            // nextInt(3) yields 0, 1 or 2, picking one of three message strings with equal chance.
            int iMsg = random.nextInt(3);
            int resId =
                        iMsg==0? R.string.set_capp_subscription_info1:
                        iMsg==1? R.string.set_capp_subscription_info2:
                                 R.string.set_capp_subscription_info3;
            tvSubscriptionMsg.setText(resId);
            bClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogOffer.dismiss();
                }
            });
            bSubscribeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogOffer.dismiss();
                    openAutoBackupPlan();
                }
            });
            dialogOffer.show();
        }

        return offerPopup;
    }

    private void openAutoBackupPlan() {
        Intent i = new Intent(this, XSubscriptionAutobackup.class);
        startActivity(i);
    }


    /**
     * Order of checks: subscription offer, new-customer tip, first-use date, auto backup warning,
     * currency prompt, then recommend or backup reminder. Each shown dialog ends the method.
     */
    private void showTips(){
        
        if(reviewOffer()) {
            return;
        }

        // The tip shows once, because its flag is switched off straight after.
        if ( appPrefs.getIsTipEnable("NewCustomer.v2")) {
            cu.TipsDialogTemplate(MainActivity.this, getString(R.string.tips_title_new_customer), R.drawable.tips_new_customer, true);
            appPrefs.setTipsEnable("NewCustomer.v2", false);
            return;
        }

        // Without a first-use date no later prompt is shown.
        int nDays = 0;
        if(!appPrefs.getInitialAppDate().equals("")) {
            nDays = usagesDays();
        }
        else {
            // EXIT - Too early for show tips
            return;
        }

        if(reviewAutobackup()) {
            // EXIT for warning message step 1
            return;
        }

        // After a week of use with no default currency, the prompt appears on every creation until
        // a currency is set.
        if( nDays>7 && appPrefs.getDefaultCurrency().equals("")) {
            dialogCurrency();
            return;
        }

        // critical users executions for setRecommendAppNext
        if(appPrefs.getRecommendAppNext()==0){
            // Sets the first recommend day once. With 50 days of use it lands between 50 and 86;
            // with 37 days or fewer it is day 37.
            Random random = new Random();
            int randdays;
            if(nDays>37) {
                randdays = nDays + random.nextInt(37);
            }
            else {
                randdays = 37;
            }
            appPrefs.setRecommendAppNext(randdays);
        }

        // Recommend needs both the scheduled day reached and at least 15 customers. The backup
        // branch runs only when that fails, and its condition reads as (count at least
        // REMINDER_CUSTOMERS_COUNT and reminder enabled) or count at least
        // REMINDER_CUSTOMERS_COUNT_HIGH.
        if( nDays>=appPrefs.getRecommendAppNext() && appPrefs.getCustomersCount()>=15) {
            // Please help by Recommending us
            dialogRecommendUs();
        }
        else if(appPrefs.getCustomersCount()>=MyApplication.REMINDER_CUSTOMERS_COUNT && appPrefs.getEnableBackupReminder() || appPrefs.getCustomersCount()>=MyApplication.REMINDER_CUSTOMERS_COUNT_HIGH) {
            // Backup Reminder (multiple reminder days)

            if( !appPrefs.getLastBackup().equals("") ) {
                // nDays is reused: with a recorded backup it becomes days since that backup;
                // otherwise it stays days since first use.
                nDays = cu.daysBetween(cu.convertToDate(appPrefs.getLastBackup()), cu.today());
            }

            // An empty last-reminder date means no reminder has been shown yet; the first one uses
            // the first-time texts and cannot be removed.
            if (appPrefs.getLastBackupReminder().equals("")) { // First time
                if (nDays >= MyApplication.REMINDER_DAYS) {
                    appPrefs.setLastBackupReminder(cu.todayLongFormat());
                    dialogBackupReminder(true, false);
                }
            } else {
                // Later reminders are spaced by days since the last reminder, not since the last
                // backup.
                int lastReminder = cu.daysBetween(cu.convertToDate(appPrefs.getLastBackupReminder()),cu.today());
                if( lastReminder >= MyApplication.REMINDER_DAYS) {
                    appPrefs.setLastBackupReminder(cu.todayLongFormat());
                    // Remove is offered only below REMINDER_CUSTOMERS_COUNT_HIGH customers; at or
                    // above it the reminder returns regardless of the enable flag.
                    dialogBackupReminder(false,appPrefs.getCustomersCount()>=MyApplication.REMINDER_CUSTOMERS_COUNT_HIGH?false:true);
                }
            }
        }

    }

    /**
     * Returns true only when it showed the warning dialog; every other path returns false so
     * showTips carries on.
     */
    private boolean reviewAutobackup(){

        boolean ready = false;
        String today = DateFormat.getDateInstance().format(new java.util.Date(System.currentTimeMillis()));
        // Runs only with a known expiry time, at most once per formatted calendar date, and never
        // after the user chose to remove the warning.
        if(appPrefs.getBackupExpiryTimeMillis()!=0 && !appPrefs.getBackupWarningPopup().equals(today) && !appPrefs.getBackupWarningPopup().equals("TURNOFF")) {
            // The date is stored before any dialog is built, so even runs that show nothing use up
            // today's check.
            appPrefs.setBackupWarningPopup(today);

            BackgroundModel bgModel = new BackgroundModel(getApplication());
            if (cu.isWorkScheduled(getApplicationContext(), "upload_work_coordinator_schedule")) {
                // User do not renew, so after 10 days we can cancel
                if (System.currentTimeMillis() > appPrefs.getBackupExpiryTimeMillis() + (1000 * 60 * 60 * 24 * 10)) {
                    // Ten days past expiry with upload work still scheduled, the scheduled upload
                    // is cancelled and the manual backup reminder is switched back on.
                    bgModel.cancelScheduleUploadWork();
                    appPrefs.setEnableBackupReminder(true);
                }
            }

            Long backupCompleteUpload = appPrefs.getBackupCompleteUpload();
            // With no complete upload recorded there is nothing to compare, so no warning is
            // shown.
            if(backupCompleteUpload==0) {
                return ready;
            }
            // warn when the last complete upload is older than 2 days
            if (System.currentTimeMillis() > backupCompleteUpload + (1000 * 60 * 60 * 24 * 2)) {
                // Warns when the last complete upload is more than two days old; the message
                // placeholders get the upload date, the warning type with its description, and its
                // suggested action.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String setSubMsg = getString(R.string.set_capp_autobackup_warning_message);
                if(backupCompleteUpload==0){
                    setSubMsg = setSubMsg.replace("{BackupCompleteDate}","");
                }
                else {
                    java.util.Date defaultBackupDate = new java.util.Date(backupCompleteUpload);
                    setSubMsg = setSubMsg.replace("{BackupCompleteDate}", DateFormat.getDateTimeInstance().format(defaultBackupDate));
                }
                // Both string arrays hold key/description pairs split on "/", keyed by the warning
                // type as text.
                HashMap aBackupListDesc = cu.getPairArray(getResources().getStringArray(R.array.backup_warning_list), "/");
                setSubMsg = setSubMsg.replace("{WarningMessage}", appPrefs.getBackupWarningType()+ " / " + (String) aBackupListDesc.get(Integer.toString(appPrefs.getBackupWarningType())));
                aBackupListDesc = cu.getPairArray(getResources().getStringArray(R.array.backup_warning_action_list), "/");
                setSubMsg = setSubMsg.replace("{WarningAction}", (CharSequence) aBackupListDesc.get(Integer.toString(appPrefs.getBackupWarningType())));
                builder.setTitle(R.string.set_capp_autobackup_warning_title);
                builder.setMessage(setSubMsg);
                builder.setIcon(R.drawable.ic_backup_reminder);
                builder.setCancelable(true);
                // Removal is offered only when no upload work is scheduled.
                if (!cu.isWorkScheduled(getApplicationContext(), "upload_work_coordinator_schedule")) {
                    builder.setNegativeButton(R.string.backup_reminder_action_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The marker never equals a formatted date, so the check above skips
                            // this warning from then on.
                            appPrefs.setBackupWarningPopup("TURNOFF");
                            dialog.cancel();
                            return;
                        }
                    });
                }
                builder.setPositiveButton(R.string.set_capp_autobackup_go_subscription, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        goSubAutobackup();
                    }
                });
                builder.show();
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Cannot be cancelled; OK opens Settings with the "currency" option. Closing Settings without
     * a currency brings the prompt back next time.
     */
    private void dialogCurrency(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_currency_title);
        builder.setMessage(getString(R.string.currency_message));
        builder.setIcon(R.drawable.ic_setting_currency);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.tips_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goSetting("currency");
            }
        });
        builder.show();
    }

    /**
     * Picks one of three messages at random. Yes goes through goShareApp, which pushes the next
     * prompt by the long delay; Later pushes it by the short one.
     */
    private void dialogRecommendUs(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recommend_title);
        Random random = new Random();
        int i = random.nextInt(3);
        String msgrandom = "";
        switch (i) {
            case 0: msgrandom = getString(R.string.recommend_msg1); break;
            case 1: msgrandom = getString(R.string.recommend_msg2); break;
            case 2: msgrandom = getString(R.string.recommend_msg3); break;
        }
        builder.setMessage(msgrandom);
        builder.setIcon(R.drawable.ic_cobradorapp_top);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goShareApp();
            }
        });
        builder.setNegativeButton(R.string.option_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                appPrefs.setRecommendAppNext(usagesDays() + MyApplication.RECOMMEND_LATER_DAYS_SHORT); // one month + one week
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
    to show intial message (first time) or default.
     */
    private void dialogBackupReminder(boolean firstTime, boolean removable){
        // firstTime picks the initial title and message; removable adds a button that turns the
        // reminder preference off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(firstTime ?
                R.string.backup_reminder_initial_title :
                R.string.backup_reminder_title);
        builder.setMessage(firstTime ?
                R.string.backup_reminder_initial_msg :
                R.string.backup_reminder_msg);
        builder.setIcon(R.drawable.ic_backup_reminder);
        builder.setCancelable(false);
        // Turning the preference off stops reminders only below REMINDER_CUSTOMERS_COUNT_HIGH
        // customers, since showTips ignores the flag above that count.
        if(removable){
            builder.setNegativeButton(R.string.backup_reminder_action_remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    appPrefs.setEnableBackupReminder(false);
                    dialog.cancel();
                }
            });
        }
        builder.setPositiveButton(R.string.backup_reminder_action_done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

}
