package com.zenvefen.cobradorapp.bl;

/**
 * Smart Share message template. Templates are kept in preferences (AppPrefs), not in SQLite.
 * String getters return "" for null.
 */
public class Template {

    private double id;
    private String name;
    private String title;
    private String body;
    private boolean enableEdit;
    private boolean isDeleted;
    private String cloudUid;
    private long lastModifiedDate;
    private String cloudSync;

    public Template(double id, String name, String title, String body, boolean enableEdit, boolean isDeleted, String cloudUid, long lastModifiedDate, String cloudSync) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.body = body;
        this.enableEdit = enableEdit;
        this.isDeleted = isDeleted;
        this.cloudUid = cloudUid;
        this.lastModifiedDate = lastModifiedDate;
        this.cloudSync = cloudSync;
    }

    public double getId() {
        return id;
    }
    public void setId(double id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body == null ? "" : body;
    }
    public void setBody(String body) {
        this.body = body;
    }

    public boolean getEnableEdit() {
        return enableEdit;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCloudUid() {
        return cloudUid == null ? "" : cloudUid;
    }
    public void setCloudUid(String cloudUid) {
        this.cloudUid = cloudUid;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }
    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getCloudSync() {
        return cloudSync == null ? "" : cloudSync;
    }
    public void setCloudSync(String cloudSync) {
        this.cloudSync = cloudSync;
    }

}
