/*
 * Holds one search criterion as a plain value object: a numeric id, a key, a name, a
 * where-statement string and an integer code, all set together by the constructor and changeable
 * one by one through the setters.
 */
package com.zenvefen.cobradorapp.bl;

/**
 * To handle search criteria
 */
public class FilterCriteria {
    CustomUtilities cu = new CustomUtilities();
    // Private
    private double id;
    private String key;
    private String name;
    private String statementWhere;
    private int criteriaCode;

    public FilterCriteria(
            double id,
            String key,
            String name,
            String statementWhere,
            int criteriaCode) {
        // Assign values
        this.id = id;
        this.key = key;
        this.name = name;
        this.statementWhere = statementWhere;
        this.criteriaCode = criteriaCode;
    }

    public double getId() {
        return id;
    }
    public void setId(double id) {
        this.id = id;
    }
    /**
     * A null key reads back as an empty string, so callers can compare or concatenate it without a
     * null check; the name and where-statement getters follow the same rule.
     */
    public String getKey() {
        return (key == null ? "" : key);
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getName() {
        return (name == null ? "" : name);
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getStatementWhere() {
        return (statementWhere == null ? "" : statementWhere);
    }
    public void setStatementWhere(String statementWhere) {
        this.statementWhere = statementWhere;
    }
    public int getCriteriaCode() {
        return criteriaCode;
    }
    public void setCriteriaCode(int criteriaCode) {
        this.criteriaCode = criteriaCode;
    }
}
