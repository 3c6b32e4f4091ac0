/*
 * Holds one note row, with its customer's name, currency and cloud fields, and works out how
 * urgent it is. Most string getters turn null into "", so callers and getAlert can compare with
 * equals directly, while createdDate and the cloud getters return the stored value as is.
 * getDueDays measures the alarm date against today through CustomUtilities, and getAlert maps that
 * count and the status onto an alert level and a label.
 */
package com.zenvefen.cobradorapp.bl;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class Note {

    /**
     * Status codes; getAlert treats only "D" as finished and every other value, including "", as
     * still pending.
     */
    public static final String STATUS_OPEN = "O";
    public static final String STATUS_DONE = "D";

    /**
     * Type codes. "N" matches the notes.type column default; TYPE_ORDER and STATUS_OPEN are both
     * "O" but belong to different fields.
     */
    public static final String TYPE_NOTE = "N";
    public static final String TYPE_ORDER = "O";
    public static final String TYPE_PROSPECT = "P";

    /**
     * Both ids are kept as double although their table columns are INTEGER.
     */
    private double id;
    private double customerId;
    private String customerName;
    private String customerCurrency;
    private String customerCloudUid;
    private String noteNumber;
    private String creation;
    private String type;
    private String concept;
    private String alarmDate;
    private String images;
    private double amount;
    private String status;
    private String createdDate;
    private int isDeleted;
    private String cloudUid;
    private String cloudLastModifiedDate;
    private String cloudCompany;
    private String cloudSync;

    /**
     * Each Note has its own CustomUtilities, which only getDueDays uses.
     */
    CustomUtilities cu = new CustomUtilities();

    public double getId() {
        return id;
    }
    public void setId(double id) {
        this.id = id;
    }

    public double getCustomerId() {
        return customerId;
    }
    public void setCustomerId(double customerId) {
        this.customerId = customerId;
    }

    /**
     * Null turns into "", so getters like this one never return null.
     */
    public String getCustomerName() {
        return customerName==null? "" : customerName;
    }
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerCurrency() {
        return customerCurrency==null? "" : customerCurrency;
    }
    public void setCustomerCurrency(String customerCurrency) {
        this.customerCurrency = customerCurrency;
    }

    public String getCustomerCloudUid() {
        return customerCloudUid==null? "" : customerCloudUid;
    }
    public void setCustomerCloudUid(String customerCloudUid) {
        this.customerCloudUid = customerCloudUid;
    }

    public String getNoteNumber() {
        return noteNumber==null? "" : noteNumber;
    }
    public void setNoteNumber(String noteNumber) {
        this.noteNumber = noteNumber;
    }

    public String getCreation() {
        return creation==null? "" : creation;
    }
    public void setCreation(String creation) {
        this.creation = creation;
    }

    public String getAlarmDate() {
        return alarmDate == null ? "" : alarmDate;
    }
    public void setAlarmDate(String alarmDate) {
        this.alarmDate = alarmDate;
    }

    public String getConcept() {
        return concept==null? "" : concept;
    }
    public void setConcept(String concept) {
        this.concept = concept;
    }

    public String getType() {
        return type==null? "" : type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getImages() {
        return images==null? "" : images;
    }
    public void setImages(String images) {
        this.images = images;
    }

    public String getStatus() {
        return status==null? "" : status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * From here on the getters return null as stored, with no "" substitution.
     */
    public String getCreatedDate() {
        return createdDate;
    }
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getIsDeleted() {
        return isDeleted;
    }
    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCloudUid() {
        return cloudUid;
    }
    public void setCloudUid(String cloudUid) {
        this.cloudUid = cloudUid;
    }

    public String getCloudLastModifiedDate() {
        return cloudLastModifiedDate;
    }
    public void setCloudLastModifiedDate(String cloudLastModifiedDate) {
        this.cloudLastModifiedDate = cloudLastModifiedDate;
    }

    public String getCloudCompany() {
        return cloudCompany;
    }
    public void setCloudCompany(String cloudCompany) {
        this.cloudCompany = cloudCompany;
    }

    public String getCloudSync() {
        return cloudSync;
    }
    public void setCloudSync(String cloudSync) {
        this.cloudSync = cloudSync;
    }

    /**
     * -999 is a sentinel for "no alarm date", and getAlert maps it to level 0 with label "...".
     * Otherwise the alarm date is passed to daysBetween first and today second.
     */
    public int getDueDays() {
        if(getAlarmDate().equals("")) return -999;
        return cu.daysBetween(cu.convertToDate(getAlarmDate()), cu.today());
    }

    public alert getAlert() {
        alert al = new alert();
        // Each upper bound is inclusive, so dueDays up to -999 is level 0, -998..-5 is level 1,
        // -4..-1 is level 2, 0 is level 3, and above 0 is level 4.
        int[] dueDayRange = {-999, -5, -1, 0};   // due-day thresholds for alert levels 0..3

        al.level = 0;
        al.dueDays = getDueDays();
        // Positive counts get a "+" sign, so 3 becomes "+3", while -2 stays "-2" and 0 stays "0".
        al.label = String.format("%s%s", (al.dueDays > 0 ? "+" : ""), Integer.toString(al.dueDays));

        // A done note gets level -1 and an empty label whatever its date. For an open note,
        // dueDays -10 gives level 1, -3 gives level 2, 0 gives level 3 and 2 gives level 4.
        if (getStatus().equals(STATUS_DONE)) {
            al.level = -1;
            al.label = "";
        } else if (al.dueDays <= dueDayRange[0]) {
            al.level = 0;
            al.label = "...";
        } else if (al.dueDays <= dueDayRange[1]) {
            al.level = 1;
        } else if (al.dueDays <= dueDayRange[2]) {
            al.level = 2;
        } else if (al.dueDays <= dueDayRange[3]) {
            al.level = 3;
        } else if (al.dueDays > dueDayRange[3]) {
            al.level = 4;
        }

        return al;
    }

    /**
     * Plain result holder returned by getAlert, with public fields set directly.
     */
    public static class alert {

        public int level;
        public int dueDays;
        public String label;

    }

}
