package com.zenvefen.cobradorapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvefen.cobradorapp.bl.AppPrefs;

/**
 * Hosts NotesFragment under this screen's toolbar and applies the same PIN-lock timing as Notes.
 */
public class NotesCustomer extends AppCompatActivity {

    private Toolbar tbMain;
    private MyApplication myApp;
    private AppPrefs appPrefs;
    private String TAG = "NotesCustomer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_customer);

        // On recreation the FragmentManager restores the fragment itself, so adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            NotesFragment fragment = new NotesFragment();
            fragmentTransaction.replace(R.id.fooFragment,fragment);
            fragmentTransaction.commit();
        }

        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    private void start(){
        setAppTheme();
        prepareObjects();
        showTips();
    }

    private void setAppTheme(){
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        getSupportActionBar().setLogo(R.drawable.ic_notes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects(){
        myApp = (MyApplication) getApplication();
        // Resets the lock timer so resuming right after creation does not lock.
        myApp.mLastPause = 0;
        appPrefs = new AppPrefs(this.getBaseContext());
    }

    private void showTips() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same lock rule as Notes. There is no datasource to reopen here.
        if (appPrefs.getPinEnable() && System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0){
            Intent i = new Intent(getApplicationContext(), Initiation.class);
            i.putExtra("LOCKED-ACTION",true);
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause time that the lock check measures from.
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // Items not handled here go on to the hosted fragment.
        return super.onOptionsItemSelected(item);
    }
}
