/*
 * Holds one customer's record as plain fields with getters and setters, and derives collection
 * values from them. getPendingAmount caps the balance at the scheduled payment. getDueDays
 * measures days from the current scheduled date, where a rescheduled date takes precedence.
 * getAlert turns those into a level from 1 to 5 with colour resources, and getRiskResult packs
 * level, hits, due days and amounts into one dash-separated string. Most String getters map null
 * to "", which callers such as the notifications worker rely on for equals checks.
 */
package com.zenvefen.cobradorapp.bl;

import com.zenvefen.cobradorapp.R;

import java.util.Date;

public class Customer {
    CustomUtilities cu = new CustomUtilities();
    public static final String CURRENCY_UNDEFINED = "---";
    public static final int SCHEDULE_OFFSET_DAYS = 3;
    private double id;
    private String name;
    private String address;
    private String mapLatitude;
    private String mapLongitude;
    private String mobile;
    private String mail;
    private double creditBalance;
    private String paymentMethod;
    private int paymentDay;
    private double scheduledPayment;
    private int quantityHits;
    private String status;
    private String createdDate;
    private String scheduledDate;
    private String rescheduledDate;
    private String lastTransaction;
    private String currency;
    private String group;
    private int sortNumber;
    private String image;
    private String reference;
    private int isDeleted;
    private String cloudUid;
    private String cloudLastModifiedDate;
    private String cloudCompany;
    private String cloudSync;

    @Override
    public String toString() {
        return this.name;
    }
    public double getId() {
        return this.id;
    }
    public void setId(double id) {
        this.id = id;
    }

    /**
     * Like most String getters here, a null name comes back as "". createdDate and the cloud
     * fields are returned as stored and can be null.
     */
    public String getName() {
        return this.name == null ? "" : this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return this.address == null ? "" : this.address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public String getMapLatitude() {
        return this.mapLatitude == null ? "" : this.mapLatitude;
    }
    public void setMapLatitude(String mapLatitude) {
        this.mapLatitude = mapLatitude;
    }

    public String getMapLongitude() {
        return this.mapLongitude == null ? "" : this.mapLongitude;
    }
    public void setMapLongitude(String mapLongitude) {
        this.mapLongitude = mapLongitude;
    }

    public String getMobile() {
        return this.mobile == null ? "" : this.mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMail() {
        return this.mail == null ? "" : this.mail;
    }
    public void setMail(String mail) {
        this.mail = mail;
    }

    public double getCreditBalance() {
        return this.creditBalance;
    }
    public void setCreditBalance(double creditBalance) {
        this.creditBalance = creditBalance;
    }

    public String getPaymentMethod() {
        return this.paymentMethod == null ? "" : this.paymentMethod;
    }
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public int getPaymentDay() {
        return this.paymentDay;
    }
    public void setPaymentDay(int paymentDay) {
        this.paymentDay = paymentDay;
    }

    public double getScheduledPayment() {
        return this.scheduledPayment;
    }
    public void setScheduledPayment(double scheduledPayment) {
        this.scheduledPayment = scheduledPayment;
    }

    public int getQuantityHits() {
        return this.quantityHits;
    }
    public void setQuantityHits(int quantityHits) {
        this.quantityHits = quantityHits;
    }

    public String getStatus() {
        return this.status == null ? "" : this.status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Because of this fallback the getter never returns null. A customer without a stored date
     * still appears scheduled SCHEDULE_OFFSET_DAYS ahead, so getCurrentScheduledDate and
     * getDueDays see a date.
     */
    public String getScheduledDate() {
//        *** Si el scheduledDate es null devuelve la fecha actual + número de días
        if (this.scheduledDate == null) {
            return cu.nextDateLongFormat(SCHEDULE_OFFSET_DAYS);
        }
        return this.scheduledDate;
    }
    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    /**
     * Unlike the other getters, this one writes "" back into the field when it is null.
     */
    public String getRescheduledDate() {
        if (this.rescheduledDate == null) {
            this.rescheduledDate = "";
        }
        return this.rescheduledDate;
    }
    public void setRescheduledDate(String rescheduledDate) {
        this.rescheduledDate = rescheduledDate;
    }

    public String getLastTransaction() {
        return this.lastTransaction == null ? "" : this.lastTransaction;
    }
    public void setLastTransaction(String lastTransaction) {
        this.lastTransaction = lastTransaction;
    }

    public String getCurrency() {
        return this.currency == null ? "" : this.currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getGroup() {
        return this.group == null ? "" : this.group;
    }
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Reads and writes the sortNumber field.
     */
    public int getSort() {
        return this.sortNumber;
    }
    public void setSort(int sortNumber) {
        this.sortNumber = sortNumber;
    }

    public String getImage() {
        return this.image == null ? "" : this.image;
    }
    public void setImage(String image) {
        this.image = image;
    }

    public String getReference() {
        return this.reference == null ? "" : this.reference;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCreatedDate() {
        return this.createdDate;
    }
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getIsDeleted() {
        return this.isDeleted;
    }
    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCloudUid() {
        return this.cloudUid;
    }
    public void setCloudUid(String cloudUid) {
        this.cloudUid = cloudUid;
    }

    public String getCloudLastModifiedDate() {
        return this.cloudLastModifiedDate;
    }
    public void setCloudLastModifiedDate(String cloudLastModifiedDate) {
        this.cloudLastModifiedDate = cloudLastModifiedDate;
    }

    public String getCloudCompany() {
        return this.cloudCompany;
    }
    public void setCloudCompany(String cloudCompany) {
        this.cloudCompany = cloudCompany;
    }

    public String getCloudSync() {
        return this.cloudSync;
    }
    public void setCloudSync(String cloudSync) {
        this.cloudSync = cloudSync;
    }

    //----------------------------------------------------------------------------------------------
    public double getPendingAmount() {
        // A negative balance gives 0. Otherwise the result is the smaller of balance and scheduled
        // payment. Example: balance 150 and payment 100 give 100; balance 40 gives 40; balance -10
        // gives 0.
        return (getCreditBalance() < 0) ? 0 :
                (getCreditBalance() < getScheduledPayment() ? getCreditBalance() : getScheduledPayment());
    }
    public int getDueDays() {
        // -999 marks "no date or nothing pending". It lands in the lowest alert band and fails the
        // worker's ==0 and >0 tests.
        if (getCurrentScheduledDate().equals("") || !(getPendingAmount() > 0)) return -999;
        return cu.daysBetween(cu.convertToDate(getCurrentScheduledDate()), cu.today());
    }

    public String getCurrentScheduledDate() {
        // A non-empty rescheduled date overrides the scheduled date. "" is returned only when the
        // scheduled date was set to "".
        if (!getRescheduledDate().equals("")) return getRescheduledDate();
        if (!getScheduledDate().equals("")) return getScheduledDate();
        return "";
    }
    public String getNextScheduledDate() {
        String nextScheduledDate = "";
        // Built from the stored scheduled date and payment settings, ignoring any rescheduled
        // date. The result is empty when the scheduled date is "".
        if (!getScheduledDate().isEmpty()) {
            Date next = cu.getNextSchedule(getPaymentMethod(), getPaymentDay(), cu.convertToDate(getScheduledDate()), 1);
            nextScheduledDate = cu.getDateFormat(next, "yyyy-MM-dd");
        }
        return nextScheduledDate;
    }

    /**
     * Result of getAlert: level 1 to 5, the due days it was based on, and two colour resource ids.
     */
    public static class alert {
        public int level;
        public int dueDays;
        public int color;
        public int colorloft;
    }
    public alert getAlert() {
        alert returnValue = new alert();
        // Bands by due days: up to -5 is level 1 (white), -4 to -1 is level 2 (green), 0 to 4 is
        // level 3 (yellow), 5 to 10 is level 4 (orange), above 10 is level 5 (red).
        int[] dueDayRange = {-5, -1, 4, 10};
        returnValue.level = 1;
        returnValue.dueDays = dueDayRange[0];
        returnValue.color = R.color.white;
        returnValue.colorloft = R.color.whiteloft;
        // With nothing pending, the defaults stand: level 1, white, and dueDays -5 rather than a
        // computed value.
        if (!(getPendingAmount() > 0)) return returnValue;
        returnValue.dueDays = getDueDays();

        if(returnValue.dueDays <= dueDayRange[0]) {
            returnValue.level = 1;
            returnValue.color = R.color.white;
            returnValue.colorloft = R.color.whiteloft;
            return returnValue;
        }
        if(returnValue.dueDays <= dueDayRange[1]) {
            returnValue.level = 2;
            returnValue.color = R.color.green;
            returnValue.colorloft = R.color.greenloft;
            return returnValue;
        }
        if(returnValue.dueDays <= dueDayRange[2]) {
            returnValue.level = 3;
            returnValue.color = R.color.yellow;
            returnValue.colorloft = R.color.yellowloft;
            return returnValue;
        }
        // Example: 7 due days passes the first three bands and stops here as level 4, orange.
        if(returnValue.dueDays <= dueDayRange[3]) {
            returnValue.level = 4;
            returnValue.color = R.color.orange;
            returnValue.colorloft = R.color.orangeloft;
            return returnValue;
        }
        if(returnValue.dueDays > dueDayRange[3]) {
            returnValue.level = 5;
            returnValue.color = R.color.red;
            returnValue.colorloft = R.color.redloft;
            return returnValue;
        }
        return returnValue;
    }
    public String getRiskResult(){
        String returnValue = "";
        returnValue += Integer.toString(getAlert().level) + "-";
        // Left-pads with zeros by cutting as many characters as the number has digits. Hits 12
        // gives "000012".substring(2) = "0012". The width stays 4 only for values of up to 4
        // characters.
        returnValue += ("0000" + Integer.toString(getQuantityHits()))
                .substring(Integer.toString(getQuantityHits()).length()) + "-";
        // The minus sign counts as a character. -3 gives "0000-3", and the -999 sentinel gives
        // "00-999", both 6 wide.
        returnValue += ("000000" + Integer.toString(getDueDays()))
                .substring(Integer.toString(getDueDays()).length()) + "-";
        // Amounts get 15 leading spaces, but are not cut to a fixed width.
        returnValue += "               " + cu.getFormatAmount(getPendingAmount()) + "-";
        returnValue += "               " + cu.getFormatAmount(getCreditBalance());
        return returnValue;
    }
}
