package com.zenvefen.cobradorapp.bl;

/**
 * To override default description of fields that has many languages
 */
public class ListDescription {
    int id;
    String value;
    String text;

    public ListDescription(int id, String value) {
        this.id = id;
        // Format: VALUE/TEXT; without a slash the whole string is the text
        String[] values = value.split("/");
        this.value = values.length > 1 ? values[0] : null;
        this.text = values.length > 1 ? values[1] : value;
    }

    // Override so the adapter will know which value to display
    @Override
    public String toString() {
        return text;
    }
    public int getId() {
        return id;
    }
    public String getValue() {
        return value;
    }
}
