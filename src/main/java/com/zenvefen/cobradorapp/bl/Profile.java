package com.zenvefen.cobradorapp.bl;

/**
 * Business profile, the single row of table profile. String getters return "" for null.
 */
public class Profile {

    private double id;
    private String mail;
    private String defaultReport;
    private String entity;
    private String currency;
    private String preferences;
    private String image;
    private String address;
    private String slogan;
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

    public String getMail() {
        return mail == null ? "" : mail;
    }
    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getDefaultReport() {
        return defaultReport == null ? "" : defaultReport;
    }
    public void setDefaultReport(String defaultReport) {
        this.defaultReport = defaultReport;
    }

    public String getEntity() {
        return entity == null ? "" : entity;
    }
    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getCurrency() {
        return currency == null ? "" : currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPreferences() {
        return preferences == null ? "" : preferences;
    }
    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    public String getImage() {
        return image == null ? "" : image;
    }
    public void setImage(String image) {
        this.image = image;
    }

    public String getAddress() {
        return address == null ? "" : address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public String getSlogan() {
        return slogan == null ? "" : slogan;
    }
    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public String getCreatedDate() {
        return createdDate == null ? "" : createdDate;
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
        return cloudUid == null ? "" : cloudUid;
    }
    public void setCloudUid(String cloudUid) {
        this.cloudUid = cloudUid;
    }

    public String getCloudLastModifiedDate() {
        return cloudLastModifiedDate == null ? "" : cloudLastModifiedDate;
    }
    public void setCloudLastModifiedDate(String cloudLastModifiedDate) {
        this.cloudLastModifiedDate = cloudLastModifiedDate;
    }

    public String getCloudCompany() {
        return cloudCompany == null ? "" : cloudCompany;
    }
    public void setCloudCompany(String cloudCompany) {
        this.cloudCompany = cloudCompany;
    }

    public String getCloudSync() {
        return cloudSync == null ? "" : cloudSync;
    }
    public void setCloudSync(String cloudSync) {
        this.cloudSync = cloudSync;
    }

}
