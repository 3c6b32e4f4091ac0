/*
 * Holds one sort option: a numeric id, a key, a name, an array of extra column strings and an
 * order-by string. The constructor and the setter copy the column array, so later writes to the
 * caller's array do not reach this object, and a null array is stored as an empty one.
 */
package com.zenvefen.cobradorapp.bl;

import java.util.Arrays;

/**
 * To handle the sort options and data mapping with special fields
 */
public class FilterOrderBy {
    CustomUtilities cu = new CustomUtilities();
    // Private
    private double id;
    private String key;
    private String name;
    private String[] statementExtraColumns;
    private String statementOrderBy;

    public FilterOrderBy(
            double id,
            String key,
            String name,
            String[] statementExtraColumns,
            String statementOrderBy) {
        // Assign values
        this.id = id;
        this.key = key;
        this.name = name;
        this.statementExtraColumns = statementExtraColumns == null ? new String[0] : Arrays.copyOf(statementExtraColumns, statementExtraColumns.length);
        this.statementOrderBy = statementOrderBy;
    }

    public double getId() {
        return id;
    }
    public void setId(double id) {
        this.id = id;
    }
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
    /**
     * Returns the stored array itself rather than a copy, so writes into the result change this
     * object. It is never null, because both the constructor and the setter replace null with an
     * empty array.
     */
    public String[] getStatementExtraColumns() {
        return (statementExtraColumns == null ? new String[0] : statementExtraColumns);
    }
    public void setStatementExtraColumns(String[] statementExtraColumns) {
        this.statementExtraColumns = statementExtraColumns == null ? new String[0] : Arrays.copyOf(statementExtraColumns, statementExtraColumns.length);
    }
    /**
     * A null order-by string reads back as empty, as the key and name do.
     */
    public String getStatementOrderBy() {
        return (statementOrderBy == null ? "" : statementOrderBy);
    }
    public void setStatementOrderBy(String statementOrderBy) {
        this.statementOrderBy = statementOrderBy;
    }
}
