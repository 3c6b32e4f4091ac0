/*
 * Fills a text template with one customer's data and returns either plain text or a complete HTML
 * page for a web view. getText loads the customer through a DataSource and keeps both in fields.
 * parseTemplate then rewrites the body in a fixed order: line alignment markers, customer photo,
 * customer and payment tags, schedule tags, transaction reports, business profile tags, date tags
 * and finally the HTML wrapper. Every stage swaps #TAG# markers with String.replaceAll, so
 * inserted values pass through regex replacement rules. Any exception inside parseTemplate becomes
 * an error text that names the stage reached, instead of being thrown.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.util.Log;

import com.zenvefen.cobradorapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for generate text based on the template
 * 1. Replace vars for main values
 * 2. Transactions and labels
 * 3. Profile and labels
 */
public class TemplateGenerate {
    /**
     * Shared helper used for amount and date formatting, today's date, the app image folder and
     * clipboard access.
     */
    CustomUtilities cu = new CustomUtilities();
    /**
     * Log tag for the line-formatting trace in parseTemplate.
     */
    private String TAG = "templateGenerate";
    /**
     * Set by each getText call and read by nearly every stage of parseTemplate, so parsing must
     * only run after getText has loaded it.
     */
    private Customer customer;
    /**
     * Set by the six-argument getText; parseTemplate queries it for transactions and the profile,
     * so it has to stay open until parsing ends.
     */
    private DataSource datasource;

    /**
     * This function returns the string with the template
     */
    public String getText(Context context, double customerId, Template template, boolean webViewFormat, boolean copyToClipboard) {
        DataSource datasource;
        String strText;
        // Opens a DataSource owned by this call and closes it once the text is built; the overload
        // below lets a caller reuse one it already has open.
        datasource = new DataSource(context);
        datasource.open();

        strText = getText(context, customerId, template, webViewFormat, copyToClipboard, datasource);

        datasource.close();

        return strText;
    }

    /**
     * The caller owns the DataSource passed here and must have opened it; this method never closes
     * it.
     */
    public String getText(Context context, double customerId, Template template, boolean webViewFormat, boolean copyToClipboard, DataSource datasource) {
        this.datasource = datasource;
        // Loaded before parsing because parseTemplate reads the customer field in almost every
        // stage.
        customer = datasource.getCustomer(customerId);

        String strText = parseTemplate(context, template.getTitle(), template.getBody(), webViewFormat);
        // Empty text, which comes from an empty body, is never copied. In web-view mode the result
        // is HTML, so the template is parsed again in plain-text mode and that version goes to the
        // clipboard; this repeats every stage, including the database reads.
        if (copyToClipboard && !strText.equals("")) {
            if (webViewFormat)
                cu.copyToClipboard(context, parseTemplate(context, template.getTitle(), template.getBody(), false));
            else
                cu.copyToClipboard(context, strText);
        }
        return strText;
    }

    /**
     * This function is responsible for replace every var by its value with some formatting
     */
    private String parseTemplate(Context context, String strTitle, String strText, boolean webViewFormat) {
        // Names the stage being run so the catch block can report where an exception happened; it
        // is updated before each stage.
        String strStep = null;

        // An empty body yields "" even in web-view mode, with no HTML wrapper or title, and
        // getText relies on that to skip the clipboard.
        if (strText.equals(""))
            return "";

        try {
            Pattern regex;
            Matcher regexMatcher;
            int intLines = 0;

            strStep = "Format Line Section";

            // 1) Format Left, Center and Right Section by Line
            if (webViewFormat) {
                // In web view every carriage return and every line feed becomes <br>, so a "\r\n"
                // pair gives two breaks; the line split below then works on <br> alone.
                strText = strText.replaceAll("\r", "<br>");
                strText = strText.replaceAll("\n", "<br>");
                if (strText.contains("#CENTER#") || strText.contains("#LEFT#") || strText.contains("#RIGHT#")) {
                    // The lazy pattern takes the text up to each <br>, and one extra <br> is
                    // appended so the last line, which has no trailing break, also matches.
                    // Example: "#CENTER#Hi<br>Bye" yields the lines "#CENTER#Hi" and "Bye".
                    regex = Pattern.compile("(.*?)<br>");
                    regexMatcher = regex.matcher(strText + "<br>");
                    if (regex != null) {
                        String tmpText = "";

                        while (regexMatcher.find()) {
                            intLines++;
                            String tmpLine = regexMatcher.group().replaceAll("<br>", "");
                            Log.i(TAG, "#Line Before {" + intLines + "}  Text : " + tmpLine);
                            // One marker decides the alignment, checked in the order center,
                            // right, left, so a line holding both #RIGHT# and #LEFT# is
                            // right-aligned. A div already starts a new line, so only unmarked
                            // lines get their <br> back. Example: the lines "#CENTER#Hi" and "Bye"
                            // become <div class="rowCenter">#CENTER#Hi</div>Bye<br>, and the
                            // marker itself is erased further down.
                            if (tmpLine.contains("#CENTER#")) {
                                tmpLine = "<div class=\"rowCenter\">" + tmpLine + "</div>";
                            } else if (tmpLine.contains("#RIGHT#")) {
                                tmpLine = "<div class=\"rowRight\">" + tmpLine + "</div>";
                            } else if (tmpLine.contains("#LEFT#")) {
                                tmpLine = "<div class=\"rowLeft\">" + tmpLine + "</div>";
                            } else
                                tmpLine = tmpLine + "<br>";
                            Log.i(TAG, "#Line After {" + intLines + "}  Text : " + tmpLine);
                            // tmpText collects the rebuilt lines in order and replaces strText
                            // only after the loop has finished.
                            tmpText = tmpText + tmpLine;
                            strStep = "Format Line Section";
                        }
                        if (intLines > 0)
                            strText = tmpText;
                    }
                }
            }
            strStep = "Format Line Section";
            // The markers are removed in both modes: plain text keeps the line but loses the
            // marker, and in web view the markers have already been turned into div classes.
            strText = strText.replaceAll("#CENTER#", "");
            strText = strText.replaceAll("#RIGHT#", "");
            strText = strText.replaceAll("#LEFT#", "");

            strStep = "Customer Photo";
            if (strText.contains("#CUST-PHOTO#") && (webViewFormat && !customer.getImage().equals(""))) {
                String uri = new File(cu.getAppPath(context, "Images"), customer.getImage()).getAbsolutePath();
                uri = "file://" + uri;
                strText = strText.replaceAll("#CUST-PHOTO#", "<img src=\"" + uri + "\"  xheight=\"60\">");
            } else
                strText = strText.replaceAll("#CUST-PHOTO#", "");

            strStep = "Customer Total Labels";
            // The whole customer group is skipped unless at least one of its tags is present.
            if (strText.contains("#NAME#") || strText.contains("#BALANCE#") || strText.contains("#AMOUNT#") ||
                    strText.contains("#PAY-METHOD#") || strText.contains("#DATE#") ||
                    strText.contains("#CUST-MOBILE#") || strText.contains("#CUST-EMAIL#") || strText.contains("#CUST-CURRENCY#") ||
                    strText.contains("#CUST-STATUS#") || strText.contains("#CUST-ADDRESS#") || strText.contains("#CUST-GROUP#") ||
                    strText.contains("#CUST-REFERENCE#") || strText.contains("#CUST-WARNINGS#")) {
                Date nextPaymentDate;
                // replaceAll treats $ and \ in the replacement specially, so typed values are quoted
                // and amounts, which may hold a "$", are escaped first.
                strText = strText.replaceAll("#NAME#", Matcher.quoteReplacement(customer.getName()))
                        .replaceAll("#CUST-MOBILE#", Matcher.quoteReplacement(customer.getMobile()))
                        .replaceAll("#CUST-EMAIL#", Matcher.quoteReplacement(customer.getMail()))
                        .replaceAll("#CUST-CURRENCY#", customer.getCurrency())
                        .replaceAll("#CUST-STATUS#", DataValues.getDescription(context, "Customer Status", customer.getStatus()))
                        .replaceAll("#CUST-ADDRESS#", Matcher.quoteReplacement(customer.getAddress()))
                        .replaceAll("#CUST-GROUP#", Matcher.quoteReplacement(customer.getGroup()))
                        .replaceAll("#CUST-REFERENCE#", Matcher.quoteReplacement(customer.getReference()))
                        .replaceAll("#CUST-WARNINGS#", Integer.toString(customer.getQuantityHits()))
                        .replaceAll("#BALANCE#", cu.getFormatAmountWithSymbol(customer.getCreditBalance(), customer.getCurrency()).replace("$", "\\$"))
                        .replaceAll("#AMOUNT#", cu.getFormatAmountWithSymbol(customer.getScheduledPayment(), customer.getCurrency()).replace("$", "\\$"))
                        .replaceAll("#PAY-METHOD#", DataValues.getDescription(context, "Payment Method", customer.getPaymentMethod()));
                // An empty scheduled date falls back to today, so #DATE# always receives a date.
                if (customer.getScheduledDate().isEmpty())
                    nextPaymentDate = cu.today();
                else
                    nextPaymentDate = cu.convertToDate(customer.getScheduledDate());
                // Format the payment date
                strText = strText.replaceAll("#DATE#", cu.getDateFormat(nextPaymentDate, "{DateInstance}"));
            }

            strStep = "Customer Schedule Labels";
            if (strText.contains("#INTERVALS#") || strText.contains("#LAST-DAY#") || strText.contains("#LAST-PAY#")) {
                // Both values must be positive, which also keeps the division below from dividing
                // by zero. Otherwise these three tags are left in the text as written.
                if (customer.getCreditBalance() > 0 && customer.getScheduledPayment() > 0) {
                    // Formula ceil(Balance/Scheduled Payment) to get number of Intervals
                    int intIntervals = (int) (Math.ceil(customer.getCreditBalance() / customer.getScheduledPayment()));
                    // Calculate the last payment = Balance - ( Intervals - 1 ) * Scheduled Payment
                    double dblLastPayment = customer.getCreditBalance() - ((intIntervals - 1) * customer.getScheduledPayment());
                    // With a balance of 250 and a payment of 100, the lines above give 3 intervals
                    // and a last payment of 50. The last date starts from the scheduled date, or
                    // today when that is empty, and moves forward intervals - 1 = 2 steps through
                    // getNextSchedule, using the customer's payment method and payment day.
                    Date lastPaymentDate;
                    if (customer.getScheduledDate().isEmpty())
                        lastPaymentDate = cu.today();
                    else
                        lastPaymentDate = cu.convertToDate(customer.getScheduledDate());
                    lastPaymentDate = cu.getNextSchedule(customer.getPaymentMethod(), customer.getPaymentDay(), lastPaymentDate, intIntervals - 1);
                    // Format the payment date
                    String strLastDate = cu.getDateFormat(lastPaymentDate, "{DateInstance}");
                    strText = strText.replaceAll("#INTERVALS#", Integer.toString(intIntervals))
                            .replaceAll("#LAST-DAY#", strLastDate)
                            .replaceAll("#LAST-PAY#", cu.getFormatAmountWithSymbol(dblLastPayment, customer.getCurrency()).replace("$", "\\$"));
                }
            }

            // The whole transaction block runs only if at least one transaction tag is present;
            // strStep is set inside it.
            if (strText.contains("#TR-LAST#") || strText.contains("#TR-CURRENT#") || strText.contains("#TR-PREVIOUS#") || strText.contains("#TR-TICKET#") || strText.contains("#TR-TICKET-BALANCE#") || strText.contains("#TR-6-MONTHS#") || strText.contains("#TR-12-MONTHS#") || strText.contains("#TR-HISTORY#") ) {
                strStep = "Transactions Labels";
                ArrayList<Transaction> transactions;
                Calendar transactionDate, fromDate, todayDate, currentDate, previousDate, sixMonthsDate, twelveMonthsDate, historyDate;
                double dblPeriodTotal = 0;
                double dblCurrentTotal = 0;
                double dblPreviousTotal = 0;
                double dblLastTotal = 0;
                double dblSixTotal = 0;
                double dblTwelveTotal = 0;
                double dblHistoryTotal = 0;
                // strTRTicketBalance needs no initial value because both branches below assign it.
                String strTRCurrent = "", strTRPrevious = "", strTRTicket = "", strTRTicketBalance, strTRLast = "", strTRHistory = "", strTR6Months = "", strTR12Months = "", strFilter, strHeader;
                double dblPeriodBalance = 0;
                double dblPeriodEndBalance = 0;
                // boolPeriod turns true on the first ticket row, so only that row sets the ticket
                // start balance.
                boolean boolPeriod = false;
                // Holds how many calendar months lie between the current month and a transaction's
                // month.
                Integer diffMonths;
                // Get Transactions for a period and format for Tickets
                // Today date
                todayDate = Calendar.getInstance();
                todayDate.setTime(cu.today());
                todayDate.set(Calendar.HOUR_OF_DAY, 0);
                todayDate.set(Calendar.MINUTE, 0);
                todayDate.set(Calendar.SECOND, 0);
                todayDate.set(Calendar.MILLISECOND, 0);
                // Current Date - First Day of the Month
                currentDate = Calendar.getInstance();
                currentDate.setTime(todayDate.getTime());
                currentDate.add(Calendar.MONTH, 0);
                currentDate.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
                // Previous Date - First Day of the Month - 1
                previousDate = Calendar.getInstance();
                previousDate.setTime(todayDate.getTime());
                previousDate.add(Calendar.MONTH, -1);
                previousDate.set(Calendar.DAY_OF_MONTH, previousDate.getActualMinimum(Calendar.DAY_OF_MONTH));
                // Six Months ago
                sixMonthsDate = Calendar.getInstance();
                sixMonthsDate.setTime(todayDate.getTime());
                sixMonthsDate.add(Calendar.MONTH, -6);
                sixMonthsDate.set(Calendar.DAY_OF_MONTH, sixMonthsDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                // Twelve Months ago
                twelveMonthsDate = Calendar.getInstance();
                twelveMonthsDate.setTime(todayDate.getTime());
                twelveMonthsDate.add(Calendar.MONTH, -12);
                twelveMonthsDate.set(Calendar.DAY_OF_MONTH, twelveMonthsDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                // One hundred twenty Months ago
                historyDate = Calendar.getInstance();
                historyDate.setTime(todayDate.getTime());
                historyDate.add(Calendar.MONTH, -120);
                historyDate.set(Calendar.DAY_OF_MONTH, historyDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                // Only one query is run, so it starts at the widest window any tag in the template
                // needs: 120 months for history, then 12, then 6, else one month back, always
                // moved to the first day of that month. Example: on 15 March with only
                // #TR-6-MONTHS# present, transactions from 1 September of the previous year are
                // loaded.
                fromDate = Calendar.getInstance();
                fromDate.setTime(todayDate.getTime());
                if (strText.contains("#TR-HISTORY#"))
                    fromDate.add(Calendar.MONTH, -120);
                else if (strText.contains("#TR-12-MONTHS#"))
                    fromDate.add(Calendar.MONTH, -12);
                else if (strText.contains("#TR-6-MONTHS#"))
                    fromDate.add(Calendar.MONTH, -6);
                else
                    fromDate.add(Calendar.MONTH, -1);
                fromDate.set(Calendar.DAY_OF_MONTH, previousDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                // The filter is SQL text built from the customer id and the start date in the long
                // date format. Rows are ordered by date and then _id, and the ticket start balance
                // below depends on that order.
                strFilter = "customer_id = " + customer.getId() + " and transaction_date >= '" + cu.getDateLongFormat(fromDate.getTime()) + "' ";
                Log.i(TAG, "#HERE  QUERY :   customer_id = " + customer.getId() + " and transaction_date >= '" + cu.getDateLongFormat(previousDate.getTime()) + "' ");
                transactions = datasource.getAllTransactions(strFilter, "transaction_date, _id", false);
                transactionDate = Calendar.getInstance();
                // Months are counted as year*12 + month from a yyyyMM string, so differences cross
                // year ends correctly. Example: March 2024 gives 2024*12+3 = 24291 and a December
                // 2023 transaction gives 24288, a difference of 3.
                Integer intCurrentMonth = Integer.parseInt(cu.getDateFormat(currentDate.getTime(), "yyyyMM").substring(0, 4)) * 12 + Integer.parseInt(cu.getDateFormat(currentDate.getTime(), "yyyyMM").substring(4));
                Log.i(TAG, "#HEREX intCurrentMonth : " + intCurrentMonth);
                // Rows are visited in the order the query returned them, and every section appends
                // them in that same order.
                for (int i = 0; i < transactions.size(); i++) {
                    Log.i(TAG, "#HERE : i: " + i + " , date: " + transactions.get(i).getDate() + " , Amount: " + transactions.get(i).getAmount());
                    transactionDate.setTime(cu.convertToDate(transactions.get(i).getDate()));
                    diffMonths = intCurrentMonth - (Integer.parseInt(cu.getDateFormat(transactionDate.getTime(), "yyyyMM").substring(0, 4)) * 12 + Integer.parseInt(cu.getDateFormat(transactionDate.getTime(), "yyyyMM").substring(4)));
                    String strTmp;
                    // Concepts are quoted for $ and \ because each row ends up inside a replaceAll
                    // replacement.
                    if (webViewFormat)
                        strTmp = "<tr><td>" + transactions.get(i).getDate() + "</td><td>" + Matcher.quoteReplacement(transactions.get(i).getConcept()) + "</td><td>" + cu.getFormatAmount(transactions.get(i).getAmount(), 2) + "</td></tr>";
                    else
                        strTmp = transactions.get(i).getDate() + ",  " + Matcher.quoteReplacement(transactions.get(i).getConcept()) + ",  " + cu.getFormatAmount(transactions.get(i).getAmount(), 2) + "\n";
                    // Ticket rows are those dated today or later. The opening balance comes from
                    // the first such row, as its balance minus its amount; for example, amount 30
                    // with balance 130 gives a start of 100. The closing balance is the balance of
                    // the last such row.
                    if ((transactionDate.equals(todayDate) || transactionDate.after(todayDate))) {
                        strTRTicket = strTRTicket + strTmp;
                        dblPeriodTotal = dblPeriodTotal + transactions.get(i).getAmount();
                        if (!boolPeriod)
                            dblPeriodBalance = transactions.get(i).getBalance() - transactions.get(i).getAmount();
                        dblPeriodEndBalance = transactions.get(i).getBalance();
                        boolPeriod = true;
                    }
                    Log.i(TAG, "#HEREX : trDate: " + cu.getDateFormat(transactionDate.getTime(), "MMM-yyyy"));
                    Log.i(TAG, "#HEREX : currentDate: " + cu.getDateFormat(currentDate.getTime(), "MMM-yyyy"));
                    Log.i(TAG, "#HEREX : diffMonths : " + diffMonths);
                    Log.i(TAG, "#HERE : previousDate: " + cu.getDateFormat(previousDate.getTime(), "MMM-yyyy"));
                    // One transaction can land in several sections. With diffMonths 3 it counts
                    // toward the 6-month, 12-month and history sections but not toward current,
                    // previous or last. Current is this month, previous is last month, and last
                    // covers both.
                    if (diffMonths == 0){
                        strTRCurrent = strTRCurrent + strTmp;
                        dblCurrentTotal = dblCurrentTotal + transactions.get(i).getAmount();
                    }
                    if (diffMonths == 1){
                        strTRPrevious = strTRPrevious + strTmp;
                        dblPreviousTotal = dblPreviousTotal + transactions.get(i).getAmount();
                    }
                    if (diffMonths <=1){
                        strTRLast = strTRLast + strTmp;
                        dblLastTotal = dblLastTotal + transactions.get(i).getAmount();
                    }
                    if (diffMonths <=6){
                        strTR6Months = strTR6Months + strTmp;
                        dblSixTotal = dblSixTotal + transactions.get(i).getAmount();
                    }
                    if (diffMonths <=12){
                        strTR12Months = strTR12Months + strTmp;
                        dblTwelveTotal = dblTwelveTotal + transactions.get(i).getAmount();
                    }
                    if (diffMonths <=120){
                        strTRHistory = strTRHistory + strTmp;
                        dblHistoryTotal = dblHistoryTotal + transactions.get(i).getAmount();
                    }
                }
                // Start balances are the current credit balance minus the transactions of each period
                double dblLast = customer.getCreditBalance() - dblLastTotal;
                double dblCurrent = customer.getCreditBalance() - dblCurrentTotal;
                // The previous month ends at its own start plus its own total. Example: a credit
                // balance of 500, with 120 over both months and 70 of it last month, gives a
                // two-month start of 380 and a previous-month end of 450.
                double dbLastEnd = dblLast + dblPreviousTotal;
                double dbSixStart = customer.getCreditBalance() - dblSixTotal;
                double dbTwelveStart = customer.getCreditBalance() - dblTwelveTotal;
                double dbHistoryStart = customer.getCreditBalance() - dblHistoryTotal;
                // Every section is built the same way: a period line, start balance, transaction
                // total and end balance, followed by the column header and the rows. Current and
                // the wider sections end at the customer's credit balance, while the previous
                // month ends at dbLastEnd. Plain text separates the columns with commas; the HTML
                // branch puts the rows in a table.
                if (!webViewFormat) {
                    strHeader = "\n" + context.getString(R.string.report_tr_date) + ",  " + context.getString(R.string.report_tr_concept) + ",  " + context.getString(R.string.report_tr_amount) + "\n";
                    strTRTicketBalance = context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dblPeriodBalance, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblPeriodTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(dblPeriodEndBalance, 2) + "\n" + strHeader + strTRTicket;
                    strTRPrevious = context.getString(R.string.report_tr_period) + " : " + cu.getDateFormat(previousDate.getTime(), "MMM-yyyy") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dblLast, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblPreviousTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(dbLastEnd, 2) + "\n" + strHeader + strTRPrevious;
                    strTRCurrent = context.getString(R.string.report_tr_period) + " : " + cu.getDateFormat(currentDate.getTime(), "MMM-yyyy") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dblCurrent, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblCurrentTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(customer.getCreditBalance(), 2) + "\n" + strHeader + strTRCurrent;
                    strTRLast = context.getString(R.string.report_tr_period) + " : " + cu.getDateFormat(previousDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dblLast, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblLastTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(customer.getCreditBalance(), 2) + "\n" + strHeader + strTRLast;
                    strTR6Months = context.getString(R.string.report_tr_period) + " : " + cu.getDateFormat(sixMonthsDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dbSixStart, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblSixTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(customer.getCreditBalance(), 2) + "\n" + strHeader + strTR6Months;
                    strTR12Months = context.getString(R.string.report_tr_period) + " : " + cu.getDateFormat(twelveMonthsDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dbTwelveStart, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblTwelveTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(customer.getCreditBalance(), 2) + "\n" + strHeader + strTR12Months;
                    strTRHistory = context.getString(R.string.report_tr_period) + " : " + context.getString(R.string.report_tr_period_history) + " , " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "\n" + context.getString(R.string.report_tr_start_balance) + " : " + cu.getFormatAmount(dbHistoryStart, 2) + "\n" + context.getString(R.string.report_tr_transactions) + " : " + cu.getFormatAmount(dblHistoryTotal, 2) + "\n" + context.getString(R.string.report_tr_end_balance) + " : " + cu.getFormatAmount(customer.getCreditBalance(), 2) + "\n" + strHeader + strTRHistory;
                    // The plain ticket puts the header before its rows and a total after them; the
                    // balance variant instead opens with the ticket period's start, total and end
                    // balances.
                    strTRTicket = strHeader + strTRTicket + context.getString(R.string.report_tr_total) + " : " + cu.getFormatAmount(dblPeriodTotal, 2) + "\n";
                } else {
                    // Same layout as the plain branch, with values in bold and rows inside a table
                    // that the page styles border and stretch to full width.
                    strHeader = "<tr><th>" + context.getString(R.string.report_tr_date) + "</th><th>" + context.getString(R.string.report_tr_concept) + "</th><th>" + context.getString(R.string.report_tr_amount) + "</th></tr>";
                    strTRTicketBalance = context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dblPeriodBalance, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblPeriodTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(dblPeriodEndBalance, 2) + "</b><br><table>" + strHeader + strTRTicket + "</table>";
                    strTRPrevious = context.getString(R.string.report_tr_period) + " : <b>" + cu.getDateFormat(previousDate.getTime(), "MMM-yyyy") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dblLast, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblPreviousTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(dbLastEnd, 2) + "</b><br><table>" + strHeader + strTRPrevious + "</table>";
                    strTRCurrent = context.getString(R.string.report_tr_period) + " : <b>" + cu.getDateFormat(currentDate.getTime(), "MMM-yyyy") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dblCurrent, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblCurrentTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(customer.getCreditBalance(), 2) + "</b><br><table>" + strHeader + strTRCurrent + "</table>";
                    strTRLast = context.getString(R.string.report_tr_period) + " : <b>" + cu.getDateFormat(previousDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dblLast, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblLastTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(customer.getCreditBalance(), 2) + "</b><br><table>" + strHeader + strTRLast + "</table>";
                    strTR6Months = context.getString(R.string.report_tr_period) + " : <b>" + cu.getDateFormat(sixMonthsDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dbSixStart, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblSixTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(customer.getCreditBalance(), 2) + "</b><br><table>" + strHeader + strTR6Months + "</table>";
                    strTR12Months = context.getString(R.string.report_tr_period) + " : <b>" + cu.getDateFormat(twelveMonthsDate.getTime(), "{DateInstance}") + " " + context.getString(R.string.report_tr_period_to) + " " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dbTwelveStart, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblTwelveTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(customer.getCreditBalance(), 2) + "</b><br><table>" + strHeader + strTR12Months + "</table>";
                    strTRHistory = context.getString(R.string.report_tr_period) + " : <b> " + context.getString(R.string.report_tr_period_history) + " , " + cu.getDateFormat(todayDate.getTime(), "{DateInstance}") + "</b><br>" + context.getString(R.string.report_tr_start_balance) + " : <b>" + cu.getFormatAmount(dbHistoryStart, 2) + "</b><br>" + context.getString(R.string.report_tr_transactions) + " : <b>" + cu.getFormatAmount(dblHistoryTotal, 2) + "</b><br>" + context.getString(R.string.report_tr_end_balance) + " : <b>" + cu.getFormatAmount(customer.getCreditBalance(), 2) + "</b><br><table>" + strHeader + strTRHistory + "</table>";
                    strTRTicket = "<table>" + strHeader + strTRTicket + "<tr><td></td><td>" + context.getString(R.string.report_tr_total) + "</td><td><b>" + cu.getFormatAmount(dblPeriodTotal, 2) + "</b></td></tr></table>";
                }
                // Every section was built whether or not its own tag appears. These calls insert
                // the sections as replacement strings, which is why each row's concept was quoted
                // earlier. #TR-TICKET# cannot match inside #TR-TICKET-BALANCE# because the
                // character after TICKET differs.
                strText = strText.replaceAll("#TR-HISTORY#", strTRHistory);
                strText = strText.replaceAll("#TR-12-MONTHS#", strTR12Months);
                strText = strText.replaceAll("#TR-6-MONTHS#", strTR6Months);
                strText = strText.replaceAll("#TR-LAST#", strTRLast);
                strText = strText.replaceAll("#TR-CURRENT#", strTRCurrent);
                strText = strText.replaceAll("#TR-PREVIOUS#", strTRPrevious);
                strText = strText.replaceAll("#TR-TICKET#", strTRTicket);
                strText = strText.replaceAll("#TR-TICKET-BALANCE#", strTRTicketBalance);
            }

            if (strText.contains("#BIZ-NAME#") || strText.contains("#BIZ-ADDRESS#") || strText.contains("#BIZ-SLOGAN#") || strText.contains("#BIZ-LOGO#")) {
                strStep = "Profile Labels";
                // The profile is read only when at least one business tag is present.
                Profile profile = datasource.getProfile();
                strText = strText.replaceAll("#BIZ-NAME#", Matcher.quoteReplacement(profile.getEntity()));
                // In web view, newlines in the address and the slogan become <br>, because HTML
                // does not show raw line breaks.
                if (!webViewFormat)
                    strText = strText.replaceAll("#BIZ-ADDRESS#", Matcher.quoteReplacement(profile.getAddress()));
                else
                    strText = strText.replaceAll("#BIZ-ADDRESS#", Matcher.quoteReplacement(profile.getAddress().replaceAll("\n", "<br>")));
                if (!webViewFormat)
                    strText = strText.replaceAll("#BIZ-SLOGAN#", Matcher.quoteReplacement(profile.getSlogan()));
                else
                    strText = strText.replaceAll("#BIZ-SLOGAN#", Matcher.quoteReplacement(profile.getSlogan().replaceAll("\n", "<br>")));
                // The logo appears only in web view and only when the profile has an image name;
                // otherwise the tag is erased.
                if (webViewFormat) {
                    if (!profile.getImage().equals("")) {
                        String uri = new File(cu.getAppPath(context, "Images"), profile.getImage()).getAbsolutePath();
                        uri = "file://" + uri;
                        strText = strText.replaceAll("#BIZ-LOGO#", "<img src=\"" + uri + "\"  height=\"60\">");
                    } else
                        strText = strText.replaceAll("#BIZ-LOGO#", "");
                } else
                    strText = strText.replaceAll("#BIZ-LOGO#", "");
            }
            if (strText.contains("#TODAY#") || strText.contains("#TODAY-TIME#")) {
                strStep = "Date/Time Labels";
                // #TODAY# gives the date alone and #TODAY-TIME# adds hours and minutes; the tag
                // names differ, so neither replacement touches the other.
                strText = strText.replaceAll("#TODAY#", cu.getDateFormat(cu.today(), "{DateInstance}"))
                        .replaceAll("#TODAY-TIME#", cu.getDateFormat(cu.today(), "dd-MMM-yyyy HH:mm"));
            }

            // Wraps the text in a full page whose style rules define the rowCenter, rowLeft and
            // rowRight classes used by the line step and size images to 60 by 60 pixels. The title
            // appears only in this mode, as a centred heading, and only when it is not empty.
            if (webViewFormat) {
                strStep = "Web View Format";
                strText = "<html><head><style>img { object-fit:cover; width:60px; height:60px; } table, td, th { border: 1px solid #ddd; text-align: left;} table { border-collapse: collapse; width: 100%; } th, td { padding: 5px;}  .rowCenter { text-align: center; } .rowLeft { text-align: left; } .rowRight { text-align: right; } </style></head><body>" + (strTitle.equals("") ? "" : ("<h3 class=\"rowCenter\">" + strTitle + "</h3>")) + "<p>" + strText + "</p></body></html>";
            }
            return strText;
        } catch (Exception e) {
            // The error output keeps the page wrapper in web view and adds the stage name, the
            // exception message and the text as far as it had been rewritten.
            if (webViewFormat)
                strText = "<html><head><style>img { object-fit:cover; width:60px; height:60px; } table, td, th { border: 1px solid #ddd; text-align: left;} table { border-collapse: collapse; width: 100%; } th, td { padding: 5px;}  .rowCenter { text-align: center; } .rowLeft { text-align: left; } .rowRight { text-align: right; } </style></head><body>" + (strTitle.equals("") ? "" : ("<h3 class=\"rowCenter\">" + strTitle + "</h3>")) + "<p>Error : " + strStep + "<br>Description : " + e.getMessage() + "<br><br>" + strText + "</p></body></html>";
            else
                strText = "Error : " + strStep + "\nDescription : " + e.getMessage() + "\n\n" + strText;

            // The error text is returned like any normal result, so getText also copies it to the
            // clipboard when asked.
            return strText;
        }
    }
}
