package com.zenvefen.cobradorapp.bl;

import java.util.ArrayList;

/**
 * Customers found by a search. The code is 0 when the last updated customer is among them and
 * 100 when it is not.
 */
public class SearchCustomers {

    private ArrayList<Customer> customers;
    private int codeResult;

    public SearchCustomers(ArrayList<Customer> customers, int codeResult) {
        this.customers = customers;
        this.codeResult = codeResult;
    }

    public ArrayList<Customer> getCustomers() {
        return customers;
    }

    public int getCodeResult() {
        return codeResult;
    }

}
