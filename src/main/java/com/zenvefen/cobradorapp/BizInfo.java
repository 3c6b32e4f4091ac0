/*
 * Edits the business profile (name, address, slogan, currency and logo) in a screen backed by a
 * DataSource and AppPrefs. start() opens the database, binds the views, fills them from the stored
 * Profile, and offers the locale's currency when no default currency is stored. A camera shot or
 * gallery pick is downsampled and saved as a new PNG in the app's "Images" folder, and its file
 * name is held in bizImage until save() writes every field to the Profile, the preferences and the
 * database. Back and home compare the fields with the loaded Profile and ask before discarding.
 * onPause stamps myApp.mLastPause, and onResume uses that stamp to decide whether to send the user
 * to Initiation for the PIN lock.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.CustomUtilitiesImage;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Profile;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BizInfo extends AppCompatActivity {

  private static final String TAG = BizInfo.class.getSimpleName();
  EditText etBizName, etBizAddress, etBizSlogan;
  TextView tvBizCurrency;
  LinearLayout llBizCurrency;
  ShapeableImageView sivBizLogo;
  /**
   * bizImage is a bare file name inside the "Images" folder, or "" when there is no logo;
   * logoPicPath is the absolute path the camera app writes to.
   */
  String bizImage, logoPicPath;
  Profile profile;

  /**
   * initialCurrency is filled from preferences in setBizInfo.
   */
  String initialCurrency;
  CurrencyArrayAdapter adapterCurrency;
  ListView lvCurrencySearchList;
  EditText etCurrencySearch;
  ImageView ivCurrencyNoData, ivCurrencySearchClear;
  Button bCurrencySearchCancel;
  TextView tvCurrencyCodeCurrent;
  Dialog dialog;

  /**
   * These request codes tell onActivityResult which picker returned.
   */
  static final int REQUEST_TAKE_PHOTO = 20;
  static final int REQUEST_GALLERY = 30;
  Button bCamera, bGallery, bRemoveLogo;
  CustomUtilitiesImage cui = new CustomUtilitiesImage();

  private final CustomUtilities cu = new CustomUtilities();
  private MyApplication myApp;
  private DataSource datasource;
  private AppPrefs appPrefs;
  /**
   * locateCurrency is set by reviewDefaultCurrency and read later by its dialog's Yes button, so
   * it must outlive that method call.
   */
  String locateCurrency = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_biz_info);
    // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
    long lastPause = ((MyApplication) getApplication()).mLastPause;
    // prepareObjects inside start() resets mLastPause to 0. On a fresh launch that zero stays, and
    // onResume skips the lock because it requires a nonzero pause time.
    start();
    if (savedInstanceState != null) myApp.mLastPause = lastPause;
    // The camera may outlive this instance; its output path comes back from the saved state.
    if (savedInstanceState != null) logoPicPath = savedInstanceState.getString("logoPicPath");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The photo result can arrive in a recreated instance, which finds the camera file only
    // through this saved path.
    outState.putString("logoPicPath", logoPicPath);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    if (id == R.id.ai_save) {
      save();
    }
    //-> BACK-Button selected
    else if (id == android.R.id.home) {
      askForSave();
    }
    // Returning true marks every menu event as handled, including ids not matched above.
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onResume() {
    // onPause closes the DataSource, so each resume reopens it before anything else runs.
    if (!datasource.isOpen()) datasource.open();
    super.onResume();
    boolean pinRequired = false;
    boolean pinEnable = appPrefs.getPinEnable();
    if (pinEnable) {
      long diffMiliseg = System.currentTimeMillis() - myApp.mLastPause;
      // The lock fires only when PIN is enabled, a pause was recorded, and the gap exceeds
      // MAX_WAIT_LOCK; for example, a 10000 ms absence locks whenever MAX_WAIT_LOCK is below
      // 10000.
      if (diffMiliseg > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
        pinRequired = true;
      }
    }
    if (pinRequired) {
      Intent intent = new Intent(getApplicationContext(), Initiation.class);
      intent.putExtra("LOCKED-ACTION", true);
      startActivity(intent);
    }
  }

  @Override
  protected void onPause() {
    datasource.close();
    super.onPause();
    // The stamp is taken on every pause, including when the camera or gallery takes over, so a
    // long stay in those apps also triggers the lock.
    myApp.mLastPause = System.currentTimeMillis();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_biz_info, menu);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i(TAG, "onActivityResult() ");
    // Results are delivered before onResume, while the DataSource is still closed from onPause.
    if (!datasource.isOpen()) datasource.open();
    if (resultCode == RESULT_OK) {
      // A gallery pick returns a content Uri in data. A cancelled or failed pick (any result other
      // than RESULT_OK) leaves the current logo unchanged.
      if (requestCode == REQUEST_GALLERY && data != null) {
        try {
          Uri photoUri = data.getData();
          Bitmap imageBitmap = cui.handleSamplingAndRotationBitmap(this, photoUri);
          String fileNewName = getPhotoFileName();
          File sourceFile = new File(cu.getAppPath(this, "Images"), fileNewName);
          cui.saveBitmap(imageBitmap, sourceFile);
          setLogo(fileNewName);
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(this, "General : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      } else if (requestCode == REQUEST_TAKE_PHOTO) {
        try {
          // The Uri is rebuilt with the same provider authority as in dispatchTakePictureIntent.
          // The logo then refers to the newly written PNG, not to the camera's JPEG.
          Uri picUri = FileProvider.getUriForFile(this, "com.zenvefen.cobradorapp.provider", new File(logoPicPath));
          Bitmap imageBitmap = cui.handleSamplingAndRotationBitmap(this, picUri);
          String fileNewName = getPhotoFileName();
          File sourceFile = new File(cu.getAppPath(this, "Images"), fileNewName);
          cui.saveBitmap(imageBitmap, sourceFile);
          setLogo(fileNewName);
        } catch (Exception ex) {
          Toast.makeText(this, "General : " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The name has the form yyyyMMdd_HHmmss, then "_", a random UUID and ".png". The UUID keeps two
   * images saved in the same second distinct.
   */
  private String getPhotoFileName() {
    SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String ts = timeStamp.format(new Date());
    UUID uuid = UUID.randomUUID();
    return ts + "_" + uuid.toString() + ".png";
  }

  @Override
  public void onBackPressed() {
    Log.i(TAG, "onBackPressed() ");
    askForSave();
  }

  // ** PRIVATE
  private void start() {
    setAppTheme();
    prepareObjects();
    prepareListener();
    initLayout();
    setBizInfo();
    reviewDefaultCurrency();
  }

  private void setAppTheme() {
    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void prepareObjects() {
    myApp = (MyApplication) getApplication();
    myApp.mLastPause = 0;
    appPrefs = new AppPrefs(this);
    datasource = new DataSource(this);
    datasource.open();
  }

  private void initLayout() {
    etBizName = findViewById(R.id.etBizName);
    tvBizCurrency = findViewById(R.id.tvBizCurrency);
    etBizAddress = findViewById(R.id.etBizAddress);
    etBizSlogan = findViewById(R.id.etBizSlogan);
    sivBizLogo = findViewById(R.id.sivBizLogo);
    bCamera = findViewById(R.id.bCamera);
    bGallery = findViewById(R.id.bGallery);
    // The camera button, the gallery button and a tap on the logo image are the three ways to pick
    // a logo.
    bCamera.setOnClickListener(view -> dispatchTakePictureIntent());
    bGallery.setOnClickListener(view -> openGallery());
    bRemoveLogo = findViewById(R.id.bRemoveLogo);
    sivBizLogo.setOnClickListener(v -> openGallery());
    bRemoveLogo.setOnClickListener(v -> removeLogo());
    initCurrency();
  }

  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // If no camera app can handle the intent, nothing is launched and no message is shown. If the
    // file cannot be created, nothing is launched and the error is shown.
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
      } catch (IOException ex) {
        Toast.makeText(this, "General : " + ex.getMessage(), Toast.LENGTH_LONG).show();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        Uri photoURI = FileProvider.getUriForFile(this,
                "com.zenvefen.cobradorapp.provider",
                photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
      }
    }
  }

  /**
   * createTempFile inserts a unique number between prefix and suffix. As a side effect, this
   * method records the file's path in logoPicPath for the later result.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File image = File.createTempFile(imageFileName, ".jpg",
            new File(cu.getAppPath(this, "Images")));
    logoPicPath = image.getAbsolutePath();
    return image;
  }

  private void openGallery() {
    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(galleryIntent, REQUEST_GALLERY);
  }

  /**
   * An empty name clears the logo. A non-empty name is kept in bizImage even when the file is
   * missing; the image view then keeps whatever it showed.
   */
  private void setLogo(String imageFileName) {
    if (!imageFileName.equals("")) {
      File roundedImageFile = new File(cu.getAppPath(this, "Images"), imageFileName);
      if (roundedImageFile.exists()) sivBizLogo.setImageBitmap(BitmapFactory.decodeFile(roundedImageFile.getPath()));
      bizImage = imageFileName;
      bRemoveLogo.setVisibility(View.VISIBLE);
    } else {
      removeLogo();
    }
  }

  private void removeLogo() {
    // The empty string is the "no logo" marker that askForSave compares against
    // profile.getImage().
    bizImage = "";
    sivBizLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_empty));
    bRemoveLogo.setVisibility(View.GONE);
  }

  private void setBizInfo() {
    profile = datasource.getProfile();
    etBizName.setText(profile.getEntity());
    tvBizCurrency.setText(profile.getCurrency());
    etBizSlogan.setText(profile.getSlogan());
    etBizAddress.setText(profile.getAddress());
    initialCurrency = appPrefs.getDefaultCurrency();
    // The stored preference wins over the profile's currency on screen. If the profile holds EUR
    // and the preference holds USD, the field shows USD, and leaving the screen then asks to save
    // even without edits.
    if (!profile.getCurrency().equals(initialCurrency)) tvBizCurrency.setText(initialCurrency);
    setLogo(profile.getImage());
  }

  /**
   * Preferences are updated alongside the Profile so other screens read the new name, logo and
   * currency. Either failure path only shows a toast at the bottom and keeps the screen open; an
   * IllegalArgumentException's message is shown as is, and other exceptions get a "General : "
   * prefix.
   */
  private void save() {
    Toast toast;
    try {
      profile.setImage(bizImage);
      profile.setEntity(etBizName.getText().toString());
      profile.setCurrency(tvBizCurrency.getText().toString());
      profile.setAddress(etBizAddress.getText().toString());
      profile.setSlogan(etBizSlogan.getText().toString());
      appPrefs.setDefaultCurrency(tvBizCurrency.getText().toString());
      appPrefs.setBizName(etBizName.getText().toString());
      appPrefs.setBizLogo(bizImage);
      datasource.updateProfile(profile);
      // Update all records without a currency defined
      if (!tvBizCurrency.getText().equals("")) {
        int updatedCount = datasource.updateUndefinedCurrencies(tvBizCurrency.getText().toString());
        // The count is appended to the message; for example, 3 filled records shows the
        // set_currency_records text followed by "3".
        if (updatedCount > 0)
          Toast.makeText(getApplicationContext(), getString(R.string.set_currency_records) + updatedCount, Toast.LENGTH_LONG).show();
      }
      Toast.makeText(this, R.string.biz_saved, Toast.LENGTH_LONG).show();
      finishActivity();
    } catch (IllegalArgumentException e) {
      Log.i(TAG, "updateProfile:Exception");
      toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.BOTTOM, 0, 0);
      toast.show();
    } catch (Exception ex) {
      toast = Toast.makeText(this, "General : " + ex.getMessage(), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.BOTTOM, 0, 0);
      toast.show();
    }

  }

  private void askForSave() {
    Log.i(TAG, "askForSave() ");
    // All five fields must match the loaded Profile for the screen to close without a prompt; any
    // single difference, including a changed logo name, opens the dialog.
    if (profile.getEntity().equals(etBizName.getText().toString()) &&
            profile.getAddress().equals(etBizAddress.getText().toString()) &&
            profile.getSlogan().equals(etBizSlogan.getText().toString()) &&
            profile.getCurrency().equals(tvBizCurrency.getText().toString()) &&
            profile.getImage().equals(bizImage)) {
      finish();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(BizInfo.this);
      builder.setTitle(R.string.save_confirm_title);
      builder.setMessage(getString(R.string.save_confirm_msg));
      builder.setIcon(R.drawable.ic_question);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.option_yes, (dialogInterface, i) -> {
        // save() finishes only when the profile was stored, so a failed save keeps the edits.
        save();
      });
      // No discards the edits; the database and preferences stay as they were.
      builder.setNegativeButton(R.string.option_no, (dialogInterface, i) -> finish());
      builder.show();
    }
  }

  private void finishActivity() {
    finish();
  }

  private void initCurrency() {
    llBizCurrency = findViewById(R.id.llBizCurrency);
    tvBizCurrency = findViewById(R.id.tvBizCurrency);
    tvBizCurrency.setFocusableInTouchMode(true);

    // Moving focus onto the currency text opens the picker as a click would. The window-token
    // check limits this to a view already attached to a window.
    tvBizCurrency.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus && (tvBizCurrency.getWindowToken() != null)) {
        tvBizCurrency.performClick();
      }
    });
    llBizCurrency.setVisibility(View.VISIBLE);
    tvBizCurrency.setOnClickListener(view -> goSelectCurrency());
  }

  private void goSelectCurrency() {
    // A new dialog is built on each call, and the dialog view fields are reassigned to its
    // widgets.
    dialog = new Dialog(this);
    dialog.setContentView(R.layout.select_currency);
    dialog.setTitle(R.string.set_currency_title);
    dialog.setCancelable(true);
    tvCurrencyCodeCurrent = dialog.findViewById(R.id.tvCurrencyCodeCurrent);
    etCurrencySearch = dialog.findViewById(R.id.etCurrencySearch);
    ivCurrencySearchClear = dialog.findViewById(R.id.ivCurrencySearchClear);
    lvCurrencySearchList = dialog.findViewById(R.id.lvCurrencySearchList);
    bCurrencySearchCancel = dialog.findViewById(R.id.bCurrencySearchCancel);
    ivCurrencyNoData = dialog.findViewById(R.id.ivCurrencyNoData);

    tvCurrencyCodeCurrent.setText(appPrefs.getDefaultCurrency().equals("") ?
            getString(R.string.currency_undefined) : appPrefs.getDefaultCurrency());

    ivCurrencySearchClear.setOnClickListener(view -> showCurrencyList(""));

    // The code is read from the row's tvCurrencyCode view. Choosing only changes the on-screen
    // field; nothing is stored until save.
    lvCurrencySearchList.setOnItemClickListener((parent, view, position, id) -> {
      TextView tvCurrencyCode = view.findViewById(R.id.tvCurrencyCode);
      tvBizCurrency.setText(tvCurrencyCode.getText().toString());
      dialog.dismiss();
    });

    etCurrencySearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        showCurrencyList(editable.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence s, int i, int i1, int i2) {
      }
    });

    bCurrencySearchCancel.setOnClickListener(view -> dialog.dismiss());
    // This replaces the clear listener set earlier. Emptying the text makes the watcher call
    // showCurrencyList with an empty search, which lists all currencies.
    ivCurrencySearchClear.setOnClickListener(view -> etCurrencySearch.setText(""));
    dialog.show();
    // The text is set after the watcher is attached, so this line performs the first list load,
    // filtered by the current default currency.
    etCurrencySearch.setText(appPrefs.getDefaultCurrency());
  }

  /**
   * A new adapter is built for each search text, and the empty-state image replaces the list when
   * nothing matches.
   */
  private void showCurrencyList(String search) {
    ArrayList<Currency> currList = cu.getCurrenciesList(search);
    adapterCurrency = new CurrencyArrayAdapter(this, currList);
    lvCurrencySearchList.setAdapter(adapterCurrency);
    if (adapterCurrency.isEmpty()) {
      lvCurrencySearchList.setVisibility(View.GONE);
      ivCurrencyNoData.setVisibility(View.VISIBLE);
    } else {
      lvCurrencySearchList.setVisibility(View.VISIBLE);
      ivCurrencyNoData.setVisibility(View.GONE);
      // Select Currency
      if (appPrefs.getDefaultCurrency().equals("")) {
        // i tracks list positions, and the loop does not stop at a match, so the last matching
        // position is selected; for example, a locale currency at position 5 gives
        // setSelection(5).
        int i = 0;
        Currency localeCurrency;
        try {
          // Currency.getInstance throws for a locale without a country, and the US currency is
          // used in that case.
          localeCurrency = Currency.getInstance(Locale.getDefault());
        } catch (Exception ex) {
          localeCurrency = Currency.getInstance(Locale.US);
        }
        for (Currency currency : currList) {
          if (currency.getCurrencyCode().equals(localeCurrency.getCurrencyCode()))
            lvCurrencySearchList.setSelection(i);
          i++;
        }
      }
    }
  }

  private void reviewDefaultCurrency() {
    locateCurrency = "";
    Currency localeCurrency;
    String displayName = "";
    // The prompt appears only while no default currency is stored, and only if the locale's
    // currency is present in the full currency list.
    if (appPrefs.getDefaultCurrency().equals("")) {
      ArrayList<Currency> currList = cu.getCurrenciesList("");
      adapterCurrency = new CurrencyArrayAdapter(this, currList);
      if (!adapterCurrency.isEmpty()) {
        try {
          localeCurrency = Currency.getInstance(Locale.getDefault());
        } catch (Exception ignore) {
          localeCurrency = Currency.getInstance(Locale.US);
        }
        for (Currency c : currList) {
          if (c.getCurrencyCode().equals(localeCurrency.getCurrencyCode())) {
            locateCurrency = localeCurrency.getCurrencyCode();
            displayName = c.getDisplayName();
          }
        }
      }
      if (!locateCurrency.equals("")) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.default_currency_confirm_title);
        // The {Currency} placeholder becomes the code, " - " and the display name; for US that
        // would be "USD - US Dollar" in an English locale.
        String msg = this.getString(R.string.default_currency_confirm_msg).replace("{Currency}", locateCurrency + " - " + displayName);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setIcon(R.drawable.ic_question);
        // The dialog cannot be dismissed by back or an outside tap, so the user must pick Yes or
        // Other.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.option_yes, (dialog, which) -> {
          dialog.cancel();
          // Yes only fills the field; the choice is stored when the user saves.
          tvBizCurrency.setText(locateCurrency);
        });
        dialogBuilder.setNegativeButton(R.string.option_other, (dialog, which) -> {
          dialog.cancel();
          goSelectCurrency();
        });
        dialogBuilder.show();
      }
    }
  }

  private void prepareListener() {
  }

}
