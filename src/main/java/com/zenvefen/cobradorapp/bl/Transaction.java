package com.zenvefen.cobradorapp.bl;

/**
 * Transaction record. Most String getters return "" for null, but createdDate and the cloud fields
 * return null as stored.
 */
public class Transaction {

    private double id;
    private double customerId;
    private String date;
    private String creation;
    private String concept;
    private double balance;
    private double amount;
    private String hit;
    private String type;
    private String reschedulePayment;
    private String noteNumber;
    private String createdDate;
    private int isDeleted;
    private String cloudUid;
    private String cloudLastModifiedDate;
    private String cloudCompany;
    private String cloudSync;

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

    public String getDate() {
        return date == null ? "" : date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    public String getCreation() {
        return creation == null ? "" : creation;
    }
    public void setCreation(String creation) {
        this.creation = creation;
    }

    public String getConcept() {
        return concept == null ? "" : concept;
    }
    public void setConcept(String concept) {
        this.concept = concept;
    }

    public double getBalance() {
        return balance;
    }
    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getAmount() {
        return amount;
    }
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getHit() {
        return hit == null ? "" : hit;
    }
    public void setHit(String hit) {
        this.hit = hit;
    }

    public String getType() {
        return type == null ? "" : type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getReschedulePayment() {
        return reschedulePayment == null ? "" : reschedulePayment;
    }
    public void setReschedulePayment(String reschedulePayment) {
        this.reschedulePayment = reschedulePayment;
    }

    public String getNoteNumber() {
        return noteNumber == null ? "" : noteNumber;
    }
    public void setNoteNumber(String noteNumber) {
        this.noteNumber = noteNumber;
    }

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

}
