/*
 * Starts the app the way a device would and prints a text picture of its main screen.
 * startLauncher prepares WorkManager through TestHost, then resolves and builds the manifest's
 * launcher activity. awaitNextActivity polls the main looper until that activity forwards to
 * another screen. startMain checks that this screen is MainActivity and builds it from the
 * forwarded intent. describe reads the toolbar, menu, tabs, customer rows, any showing dialog and
 * the add button into a string, and start asserts two tabs.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric: `mvn -B -q test -Dtest=StartApp`. It does only the host's
 * part (the WorkManager startup provider, the launcher intent), lets the splash forward to the main
 * screen as on a device and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = startMain();
        String screen = describe(main);
        System.out.println(screen);
        // The screen is printed before this check, so the output appears even when the tab count
        // is wrong.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }

    /** The launcher activity of the manifest, started as the home screen would. */
    static Activity startLauncher() throws Exception {
        // Runs before the activity is built, the order the system uses when it creates startup
        // providers at process start.
        TestHost.startWorkManager();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // resolveActivity gives null when no activity matches MAIN plus LAUNCHER in this package,
        // and the message names that case.
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launcher);
        // Setting the class name makes the intent explicit, so the activity receives the same
        // intent a home screen would send.
        launch.setClassName(context, launcher.activityInfo.name);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the splash
        // begins its work here.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Waits, as the user does, until the launcher has started the next screen (the splash runs on a thread). */
    static Intent awaitNextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Running the main looper's pending tasks lets a startActivity that the splash thread
            // posted to the main thread actually happen.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The deadline is checked only after a poll, so a late start is still caught once; on
            // timeout the result is null and startMain's assertion reports it.
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
            // With the 10000 ms timeout from startMain, this allows at most about 500 polls.
            Thread.sleep(20);
        }
    }

    static MainActivity startMain() throws Exception {
        Activity launcher = startLauncher();
        Intent next = awaitNextActivity(launcher, 10000);
        assertNotNull("the start screen did not go on", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded intent is passed on, so any extras the splash set reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String describe(MainActivity main) {
        StringBuilder out = new StringBuilder("Main screen\n");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ActionBar bar = main.getSupportActionBar();
        // The toolbar title counts only when the DISPLAY_SHOW_TITLE bit is set; otherwise the bar
        // is described as showing the logo.
        boolean titleShown = (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        out.append("  Toolbar: ").append(titleShown ? toolbar.getTitle() : "app logo (no title)");
        Menu menu = shadowOf(main).getOptionsMenu();
        if (menu != null) {
            out.append(", menu:");
            for (int i = 0; i < menu.size(); i++) {
                // Items are joined as " A | B", with no separator before the first item.
                out.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
            }
        }
        TabLayout tabs = main.findViewById(R.id.tabs);
        out.append("\n  Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The selected tab is marked with a star, e.g. " [A*] [B]".
            out.append(" [").append(tab.getText()).append(tab.isSelected() ? "*" : "").append("]");
        }
        ListView list = main.findViewById(R.id.lvCustomerList);
        ListAdapter rows = list.getAdapter();
        // A missing adapter and an empty one are reported the same way, as no customers.
        if (rows == null || rows.isEmpty()) {
            boolean emptyShown = main.findViewById(R.id.ivNoData).getVisibility() == View.VISIBLE;
            out.append("\n  Customers: none").append(emptyShown ? " (empty-list picture shown)" : "");
        } else {
            out.append("\n  Customers:");
            for (int i = 0; i < rows.getCount(); i++) {
                // Passing null as the recycled view makes the adapter build a fresh row for each
                // position.
                View row = rows.getView(i, null, list);
                out.append("\n    ").append(((TextView) row.findViewById(R.id.tvName)).getText())
                        .append("  ").append(((TextView) row.findViewById(R.id.tvCreditBalance)).getText());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so it is listed only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  Dialog: ").append(shadowOf(dialog).getTitle());
        }
        View fab = main.findViewById(R.id.faeCustomerAdd);
        if (fab.getVisibility() == View.VISIBLE) {
            out.append("\n  Button: ").append(((TextView) fab).getText());
        }
        return out.toString();
    }
}
