package com.zenvefen.cobradorapp.bl;

/**
 * One cell of the scorecard report, found by its key (L1..L5, LT, LR, SC-T, SC-B, TR-...).
 */
public class Scorecard {

    private String key;
    private String title;
    private double amount;
    private double amountPct;
    private int records;
    private double recordsPct;

    public Scorecard(String key, String title, String description, double amount, double amountPct, int records, double recordsPct) {
        this.key = key;
        this.title = title;
        this.amount = amount;
        this.amountPct = amountPct;
        this.records = records;
        this.recordsPct = recordsPct;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public double getAmount() {
        return amount;
    }
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountPct() {
        return amountPct;
    }
    public void setAmountPct(double amountPct) {
        this.amountPct = amountPct;
    }

    public int getRecords() {
        return records;
    }
    public void setRecords(int records) {
        this.records = records;
    }

    public double getRecordsPct() {
        return recordsPct;
    }
    public void setRecordsPct(double recordsPct) {
        this.recordsPct = recordsPct;
    }

}
