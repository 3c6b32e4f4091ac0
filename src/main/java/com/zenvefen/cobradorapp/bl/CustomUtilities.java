/*
 * Holds helpers with no instance state: stored date text is parsed and formatted, payment due
 * dates are computed from a method code and a day, and summary texts are built from those dates
 * and amounts, alongside wrappers for system services, notifications and WorkManager. Each method
 * builds its own Calendar or formatter, so calls do not share mutable state, and dates are read in
 * the device's default time zone unless UTC is named. convertToDate turns stored text into a
 * midnight Date, which getNextSchedule and daysBetween take as input, and getDateFormat and
 * getSummaryText render the results.
 */
package com.zenvefen.cobradorapp.bl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvefen.cobradorapp.Initiation;
import com.zenvefen.cobradorapp.MyApplication;
import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.background.workers.BackupDownloadDatabaseWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: stored dates, payment schedules, amounts, currencies, app folders, dialogs,
 * clipboard, WorkManager state and notifications.
 *
 * Stored dates are "yyyy-MM-dd" (picked dates) or the long form "yyyy-MM-dd HH:mm:ss" (defaults
 * and today); both are read at day resolution.
 */
public class CustomUtilities {
    private static final String TAG = "CustomUtilities";
    /**
     * The long stored form. Locale.US keeps ASCII digits so the text can be parsed again.
     */
    private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * A marker pattern that getDateFormat replaces with the device's default date style.
     */
    private static final String DATE_INSTANCE = "{DateInstance}";
    /**
     * Matches a year, month and day at the start, after optional spaces, with one- or two-digit
     * month and day. Text after them is ignored, so " 2024-3-7 10:00" gives 2024, 3 and 7.
     */
    private static final Pattern STORED_DATE = Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    /**
     * International dialing prefixes by ISO 3166 country code, "CODE/prefix".
     */
    private static final String[] PHONE_PREFIXES = {
            "AD/376", "AE/971", "AF/93", "AG/1", "AI/1", "AL/355", "AM/374", "AO/244", "AR/54", "AS/1",
            "AT/43", "AU/61", "AW/297", "AX/358", "AZ/994", "BA/387", "BB/1", "BD/880", "BE/32", "BF/226",
            "BG/359", "BH/973", "BI/257", "BJ/229", "BL/590", "BM/1", "BN/673", "BO/591", "BQ/599", "BR/55",
            "BS/1", "BT/975", "BW/267", "BY/375", "BZ/501", "CA/1", "CC/61", "CD/243", "CF/236", "CG/242",
            "CH/41", "CI/225", "CK/682", "CL/56", "CM/237", "CN/86", "CO/57", "CR/506", "CU/53", "CV/238",
            "CW/599", "CX/61", "CY/357", "CZ/420", "DE/49", "DJ/253", "DK/45", "DM/1", "DO/1", "DZ/213",
            "EC/593", "EE/372", "EG/20", "EH/212", "ER/291", "ES/34", "ET/251", "FI/358", "FJ/679", "FK/500",
            "FM/691", "FO/298", "FR/33", "GA/241", "GB/44", "GD/1", "GE/995", "GF/594", "GG/44", "GH/233",
            "GI/350", "GL/299", "GM/220", "GN/224", "GP/590", "GQ/240", "GR/30", "GT/502", "GU/1", "GW/245",
            "GY/592", "HK/852", "HN/504", "HR/385", "HT/509", "HU/36", "ID/62", "IE/353", "IL/972", "IM/44",
            "IN/91", "IO/246", "IQ/964", "IR/98", "IS/354", "IT/39", "JE/44", "JM/1", "JO/962", "JP/81",
            "KE/254", "KG/996", "KH/855", "KI/686", "KM/269", "KN/1", "KP/850", "KR/82", "KW/965", "KY/1",
            "KZ/7", "LA/856", "LB/961", "LC/1", "LI/423", "LK/94", "LR/231", "LS/266", "LT/370", "LU/352",
            "LV/371", "LY/218", "MA/212", "MC/377", "MD/373", "ME/382", "MF/590", "MG/261", "MH/692", "MK/389",
            "ML/223", "MM/95", "MN/976", "MO/853", "MP/1", "MQ/596", "MR/222", "MS/1", "MT/356", "MU/230",
            "MV/960", "MW/265", "MX/52", "MY/60", "MZ/258", "NA/264", "NC/687", "NE/227", "NF/672", "NG/234",
            "NI/505", "NL/31", "NO/47", "NP/977", "NR/674", "NU/683", "NZ/64", "OM/968", "PA/507", "PE/51",
            "PF/689", "PG/675", "PH/63", "PK/92", "PL/48", "PM/508", "PR/1", "PS/970", "PT/351", "PW/680",
            "PY/595", "QA/974", "RE/262", "RO/40", "RS/381", "RU/7", "RW/250", "SA/966", "SB/677", "SC/248",
            "SD/249", "SE/46", "SG/65", "SH/290", "SI/386", "SJ/47", "SK/421", "SL/232", "SM/378", "SN/221",
            "SO/252", "SR/597", "SS/211", "ST/239", "SV/503", "SX/1", "SY/963", "SZ/268", "TC/1", "TD/235",
            "TG/228", "TH/66", "TJ/992", "TK/690", "TL/670", "TM/993", "TN/216", "TO/676", "TR/90", "TT/1",
            "TV/688", "TW/886", "TZ/255", "UA/380", "UG/256", "US/1", "UY/598", "UZ/998", "VA/39", "VC/1",
            "VE/58", "VG/1", "VI/1", "VN/84", "VU/678", "WF/681", "WS/685", "XK/383", "YE/967", "YT/262",
            "ZA/27", "ZM/260", "ZW/263"
    };

    //----------------------------------------------------------------------------------------------
    // Dates
    //----------------------------------------------------------------------------------------------

    public Date today() {
        return new Date();
    }

    public String todayLongFormat() {
        // Uses the device's time zone, unlike getDatetimeUTC.
        return getDateLongFormat(today());
    }

    /**
     * Today plus the given days, at the start of that day.
     */
    public String nextDateLongFormat(int days) {
        Calendar cal = Calendar.getInstance();
        // The time is cleared before adding, so calling with 1 at 15:30 on the 10th gives the 11th
        // at 00:00:00.
        clearTime(cal);
        cal.add(Calendar.DATE, days);
        return getDateLongFormat(cal.getTime());
    }

    public String getDateLongFormat(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(LONG_FORMAT, Locale.US).format(date);
    }

    /**
     * Creation stamp in UTC, the same form SQLite's CURRENT_TIMESTAMP gives.
     */
    public String getDatetimeUTC() {
        SimpleDateFormat format = new SimpleDateFormat(LONG_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Reads "yyyy-M-d" with or without a time part, at the start of that day. An empty or
     * unreadable text gives the start of today.
     */
    public Date convertToDate(String date) {
        // Starts at today's midnight. When the text matches, only the year, month and day are
        // replaced, so the time stays at 00:00.
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        Matcher matcher = STORED_DATE.matcher(date == null ? "" : date);
        if (matcher.find()) {
            // The month is reduced by one because Calendar months start at zero. The default
            // lenient Calendar rolls overflow forward, so "2024-13-40" becomes 9 February 2025.
            cal.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)));
        } else if (date != null && !date.trim().equals("")) {
            Log.w(TAG, "Unreadable date: " + date);
        }
        return cal.getTime();
    }

    public Date convertToDate(String date, String pattern) {
        // null gives today at midnight.
        if (date == null) return convertToDate("");
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing. Text that does not fit the pattern falls back to the stored-form
            // reading, which drops any time part.
            format.setLenient(false);
            return format.parse(date);
        } catch (ParseException e) {
            return convertToDate(date);
        }
    }

    /**
     * The pattern "{DateInstance}" gives the device's default date style; any other pattern is a
     * SimpleDateFormat pattern. An empty date gives "".
     */
    public String getDateFormat(String date, String pattern) {
        if (date == null || date.trim().equals("")) return "";
        // Text that does not start with a stored date is returned unchanged rather than shown as
        // today.
        if (!STORED_DATE.matcher(date).find()) return date;
        return getDateFormat(convertToDate(date), pattern);
    }

    public String getDateFormat(Date date, String pattern) {
        if (pattern.equals(DATE_INSTANCE)) {
            // Uses the default style and the device locale.
            return DateFormat.getDateInstance().format(date);
        }
        // Month names follow the device language; numeric patterns keep ASCII digits because
        // they are stored or parsed again.
        Locale locale = pattern.contains("MMM") ? Locale.getDefault() : Locale.US;
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        // Read in the device's time zone, as are getMonth and getDay.
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Zero-based, as Calendar.MONTH and the date picker use it.
     */
    public int getMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH);
    }

    public int getDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar days from one date to the other, ignoring the time of day: positive when "to" is
     * later. 23:00 yesterday to 06:10 today is 1.
     */
    public int daysBetween(Date from, Date to) {
        // Example: from 10 March at 23:00 to 11 March at 06:10, the epoch days differ by 1.
        return (int) (epochDay(to) - epochDay(from));
    }

    private long epochDay(Date date) {
        // Takes the local calendar date and rebuilds it at midnight UTC, so the division by a
        // whole day is exact and a daylight-saving shift of local midnight cannot change the
        // count.
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear resets every field, including the time, so only the date set below counts.
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86400000L;
    }

    private void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    //----------------------------------------------------------------------------------------------
    // Payment schedule
    //----------------------------------------------------------------------------------------------

    public Date getNextSchedule(Customer customer, Date fromDate, int steps) {
        // Delegates with the customer's stored method code and payment day.
        return getNextSchedule(customer.getPaymentMethod(), customer.getPaymentDay(), fromDate, steps);
    }

    /**
     * The first due date on or after fromDate (steps 0), or that many payments later.
     * paymentDay is the Calendar.DAY_OF_WEEK for "O", "W" and "K", the day of the month (30 for
     * the end of the month) for "M", "Q", "B" and "Y", and 1 to 15 for "T", which falls on that
     * day and fifteen days later in each month. "D" is every day.
     */
    public Date getNextSchedule(String paymentMethod, int paymentDay, Date fromDate, int steps) {
        Calendar from = Calendar.getInstance();
        from.setTime(fromDate);
        clearTime(from);
        // from stays at midnight as the lower bound while the clone cal moves.
        Calendar cal = (Calendar) from.clone();
        // A null method becomes "" and falls to the default case, one day per step.
        String method = paymentMethod == null ? "" : paymentMethod;

        switch (method) {
            case "O":
            case "W":
            case "K":
                // A day outside 1 to 7 leaves cal on fromDate. Example: from a Wednesday (4) to a
                // Monday (2) is (2 - 4 + 7) % 7 = 5 days ahead; the same weekday gives 0, so
                // fromDate itself is due.
                if (paymentDay >= Calendar.SUNDAY && paymentDay <= Calendar.SATURDAY) {
                    cal.add(Calendar.DATE, (paymentDay - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7);
                }
                // "K" steps are 14 days; "O" and "W" steps are 7.
                cal.add(Calendar.DATE, steps * (method.equals("K") ? 14 : 7));
                break;
            case "T":
                // A day outside 1 to 15 is taken from fromDate. Day 20 gives ((20 - 1) % 15) + 1 =
                // 5, so payments fall on the 5th and 20th.
                int halfDay = paymentDay >= 1 && paymentDay <= 15 ? paymentDay
                        : ((from.get(Calendar.DAY_OF_MONTH) - 1) % 15) + 1;
                int half = 0;
                cal.set(Calendar.DAY_OF_MONTH, 1);
                setHalfMonthDay(cal, halfDay, half);
                // Moves half a month at a time. Moves that are still before from cost no step, and
                // moves from a date on or after from use one step each. Example: halfDay 5, from
                // the 12th, steps 1. The 5th is before from, so cal moves to the 20th. The 20th is
                // not before from, so steps drops to 0 and cal moves to the 5th of next month.
                while (cal.before(from) || steps > 0) {
                    if (!cal.before(from)) steps--;
                    half = 1 - half;
                    if (half == 0) {
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        // The day is set to 1 before adding the month, so the 31st does not spill
                        // into the month after.
                        cal.add(Calendar.MONTH, 1);
                    }
                    setHalfMonthDay(cal, halfDay, half);
                }
                break;
            case "M":
            case "Q":
            case "B":
            case "Y":
                // A day below 1 is taken from fromDate.
                int monthDay = paymentDay >= 1 ? paymentDay : from.get(Calendar.DAY_OF_MONTH);
                int months = method.equals("M") ? 1 : method.equals("Q") ? 3 : method.equals("B") ? 6 : 12;
                // Sets the day in fromDate's month, clamped. If that date is already past, the
                // first due date moves to the next month. Example: day 15 from 20 March gives 15
                // April.
                setMonthDay(cal, monthDay);
                if (cal.before(from)) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, 1);
                    setMonthDay(cal, monthDay);
                }
                // The day is reset to 1 before adding steps times months, then clamped again.
                // Example: "M", day 15, from 20 March, steps 2 gives 15 April plus 2 months, which
                // is 15 June.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, steps * months);
                setMonthDay(cal, monthDay);
                break;
            default:
                // "D" and codes with no period of their own move one day per payment.
                cal.add(Calendar.DATE, steps);
                break;
        }
        return cal.getTime();
    }

    private void setMonthDay(Calendar cal, int monthDay) {
        // 30 or more always means the last day of the month, so 30 and 31 both give 29 February in
        // 2024 and 30 April. Smaller days are clamped to the month's length.
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, monthDay >= 30 ? lastDay : Math.min(monthDay, lastDay));
    }

    private void setHalfMonthDay(Calendar cal, int halfDay, int half) {
        // The second half is halfDay + 15, so halfDay 15 gives 30, which becomes the last day of
        // the month.
        setMonthDay(cal, half == 0 ? halfDay : halfDay + 15);
    }

    /**
     * Fills a tl_summary text. {Customer}, {Balance}, {Payment} (amounts with the currency
     * symbol), {Method}, {Payments} (the number of payments), {FirstDate}, {LastDate} and
     * {LastPayment} (the amount of the last payment). With highlightValues the values are bold.
     */
    public CharSequence getSummaryText(Context context, String customerName, double balance, double payment,
                                       String paymentMethod, int paymentDay, Date firstDate,
                                       boolean highlightValues, String currency, String template) {
        // Example: balance 1000 and payment 300 give ceil(3.33) = 4 payments, with a last payment
        // of 1000 - 900 = 100. A payment of zero or less counts as a single payment.
        int payments = payment > 0 ? (int) Math.ceil(balance / payment) : 1;
        // A balance of zero or less gives 0 from ceil, which is raised to 1.
        if (payments < 1) payments = 1;
        double lastPayment = balance - ((payments - 1) * payment);
        // Counts payments - 1 steps from the first due date on or after firstDate.
        Date lastDate = getNextSchedule(paymentMethod, paymentDay, firstDate, payments - 1);

        String[][] values = {
                {"{Customer}", customerName},
                {"{Balance}", getFormatAmountWithSymbol(balance, currency)},
                {"{Payment}", getFormatAmountWithSymbol(payment, currency)},
                {"{Method}", DataValues.getDescription(context, "Payment Method", paymentMethod)},
                {"{Payments}", Integer.toString(payments)},
                {"{FirstDate}", getDateFormat(firstDate, DATE_INSTANCE)},
                {"{LastDate}", getDateFormat(lastDate, DATE_INSTANCE)},
                {"{LastPayment}", getFormatAmountWithSymbol(lastPayment, currency)}
        };

        if (!highlightValues) {
            String text = template;
            // Replaces each placeholder in turn with its plain value.
            for (String[] value : values) text = text.replace(value[0], value[1]);
            return text;
        }
        // The template is escaped first so its own characters are not read as markup, and newlines
        // become <br>. The values are escaped too, so only the inserted <b> tags are markup.
        String html = TextUtils.htmlEncode(template).replace("\n", "<br>");
        for (String[] value : values) {
            html = html.replace(value[0], "<b>" + TextUtils.htmlEncode(value[1]) + "</b>");
        }
        // Uses FROM_HTML_MODE_LEGACY from Android N on; older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    //----------------------------------------------------------------------------------------------
    // Numbers, amounts and currencies
    //----------------------------------------------------------------------------------------------

    public Double convertToDouble(String value, double defaultValue) {
        // null or unparseable text gives defaultValue. Surrounding spaces are trimmed before
        // parsing.
        if (value == null) return defaultValue;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getFormatAmount(double amount) {
        return getFormatAmount(amount, 2);
    }

    public String getFormatAmount(double amount, int decimals) {
        // Grouping and the decimal separator follow the device locale, so 1234.5 shows as
        // "1,234.50" in a US locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount);
    }

    /**
     * The amount with the symbol of the ISO currency code. An empty, undefined ("---") or unknown
     * code gives the amount alone.
     */
    public String getFormatAmountWithSymbol(double amount, String currencyCode) {
        if (currencyCode == null) return getFormatAmount(amount);
        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            // Currency.getInstance rejects unknown codes such as "---", which gives the amount
            // alone.
            return getFormatAmount(amount);
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // setCurrency also sets the currency's usual number of decimals. The symbol position
        // follows the device locale.
        format.setCurrency(currency);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount);
    }

    /**
     * The available currencies whose code or name contains the filter, by code. An empty filter
     * gives all of them.
     */
    public ArrayList<Currency> getCurrenciesList(String filter) {
        // The filter is lowercased in the device locale and compared with the lowercased code and
        // localized name.
        String search = filter == null ? "" : filter.trim().toLowerCase(Locale.getDefault());
        ArrayList<Currency> currencies = new ArrayList<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (search.equals("")
                    || currency.getCurrencyCode().toLowerCase(Locale.getDefault()).contains(search)
                    || currency.getDisplayName().toLowerCase(Locale.getDefault()).contains(search)) {
                currencies.add(currency);
            }
        }
        Collections.sort(currencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency c1, Currency c2) {
                // Sorted by ISO code, whatever the display names are.
                return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
            }
        });
        return currencies;
    }

    /**
     * "KEY/Text" items as KEY to Text. Items without the separator are left out.
     */
    public HashMap<String, String> getPairArray(String[] items, String separator) {
        HashMap<String, String> pairs = new HashMap<>();
        for (String item : items) {
            int index = item.indexOf(separator);
            // Splits at the first separator, so "AR/54" with "/" gives AR mapped to 54. A later
            // item with the same key overwrites an earlier one.
            if (index >= 0) pairs.put(item.substring(0, index), item.substring(index + separator.length()));
        }
        return pairs;
    }

    /**
     * Dialing prefix, digits only, for an ISO country code in either case; "" when unknown.
     */
    public static String getPhoneCountry(String countryIso) {
        if (countryIso == null) return "";
        // The "/" in the key makes only a whole code match, and the first table entry that matches
        // is returned.
        String key = countryIso.trim().toUpperCase(Locale.US) + "/";
        for (String prefix : PHONE_PREFIXES) {
            if (prefix.startsWith(key)) return prefix.substring(key.length());
        }
        return "";
    }

    //----------------------------------------------------------------------------------------------
    // Files, contacts and system services
    //----------------------------------------------------------------------------------------------

    /**
     * The app's folder of that name, created when missing. It lies under the external files
     * folder, or under the internal one when no external storage is available.
     */
    public String getAppPath(Context context, String folder) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available.
        if (base == null) base = context.getFilesDir();
        File path = new File(base, MyApplication.APP_FOLDER + "/" + folder);
        // A failure is only logged. The path is returned anyway, so callers may get a folder that
        // does not exist.
        if (!path.exists() && !path.mkdirs()) {
            Log.e(TAG, "Folder can't be created: " + path.getAbsolutePath());
        }
        return path.getAbsolutePath();
    }

    /**
     * The photo of the contact with that phone number, or null. Needs READ_CONTACTS.
     */
    public static Bitmap retrieveContactPhoto(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().equals("")) return null;
        ContentResolver resolver = context.getContentResolver();
        // The number is encoded because it becomes a path segment of the lookup URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        long contactId = -1;
        Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) return null;
        try {
            // Only the first matching contact is used. contactId stays -1 when none matches.
            if (cursor.moveToFirst()) contactId = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        if (contactId < 0) return null;

        InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), true);
        if (photo == null) return null;
        try {
            // Gives null when the stream cannot be decoded as an image.
            return BitmapFactory.decodeStream(photo);
        } finally {
            try {
                photo.close();
            } catch (IOException e) {
                Log.w(TAG, "Contact photo not closed", e);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a fallback view is used so the call still goes through.
        if (view == null) view = new View(activity);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The app name is used as the clip label.
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        }
    }

    /**
     * Blocks the calling thread; never call it on the main thread.
     */
    public void sleep(int seconds) {
        // The long multiplication keeps a large number of seconds from overflowing int.
        SystemClock.sleep(seconds * 1000L);
    }

    //----------------------------------------------------------------------------------------------
    // Dialogs and notifications
    //----------------------------------------------------------------------------------------------

    public void warningDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_warning_message)
                .setCancelable(true)
                .setPositiveButton(R.string.tips_button_ok, null)
                .show();
    }

    /**
     * A tip: the title above a picture, closed with its OK button.
     */
    public void TipsDialogTemplate(Activity activity, String title, int imageResource, boolean cancelable) {
        // Inflated with no parent, so the layout's root parameters are not applied.
        View view = activity.getLayoutInflater().inflate(R.layout.tips_dialog_template, null);
        ((ImageView) view.findViewById(R.id.ivDialogImage)).setImageResource(imageResource);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(view)
                .setCancelable(cancelable)
                .create();
        view.findViewById(R.id.bDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts a notification that opens the app. The text is the collapsed line and bigText the
     * expanded detail; either may be empty.
     */
    public void sendNotification(Context context, int id, String title, String text, String bigText) {
        // Every notification from here uses the backup worker's channel. On Android O and later
        // the channel is created on each call, and creating an existing id only updates its name
        // and description.
        String channelId = BackupDownloadDatabaseWorker.CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.channel_description));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, Initiation.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces an earlier one with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        // Joins text and bigText with a newline, or uses whichever is not empty. A null text or
        // bigText throws NullPointerException.
        String detail = text.equals("") ? bigText : (bigText.equals("") ? text : text + "\n" + bigText);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_cobrador_app2)
                .setContentTitle(title)
                .setContentText(text.equals("") ? bigText : text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Posting with an id already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    //----------------------------------------------------------------------------------------------
    // WorkManager
    //----------------------------------------------------------------------------------------------

    /**
     * True while work of that unique name is enqueued, blocked or running; periodic work counts
     * between its runs.
     */
    public boolean isWorkScheduled(Context context, String uniqueWorkName) {
        for (WorkInfo workInfo : getWorkInfos(context, uniqueWorkName)) {
            WorkInfo.State state = workInfo.getState();
            // One active entry among all the work of that name is enough.
            if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                    || state == WorkInfo.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    /**
     * "" when no work of that unique name failed; otherwise the log the failed step returned, or
     * the state when it returned none.
     */
    public String getWorkScheduledFailed(Context context, String uniqueWorkName) {
        String message = "";
        for (WorkInfo workInfo : getWorkInfos(context, uniqueWorkName)) {
            if (workInfo.getState() != WorkInfo.State.FAILED) continue;
            Data output = workInfo.getOutputData();
            String log = output.getString(Constants.KEY_BACKUP_LOG);
            // The first failed entry with a non-empty log wins.
            if (log != null && !log.equals("")) return log;
            // Becomes "FAILED" when failed entries carry no log.
            message = workInfo.getState().name();
        }
        return message;
    }

    private List<WorkInfo> getWorkInfos(Context context, String uniqueWorkName) {
        try {
            // get() blocks the calling thread until WorkManager answers.
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get();
        } catch (ExecutionException | InterruptedException e) {
            // A failed query gives an empty list, so isWorkScheduled returns false and
            // getWorkScheduledFailed returns "".
            Log.e(TAG, "Work state not read: " + uniqueWorkName, e);
            return new ArrayList<>();
        }
    }
}
