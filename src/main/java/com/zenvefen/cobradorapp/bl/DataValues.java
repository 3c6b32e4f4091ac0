/*
 * Turns a stored option code into display text for a named category. Most categories look the code
 * up in a string-array resource whose entries have the form "code/text". "Customer Level" maps "1"
 * to "5" onto title strings. An unknown category, or a code with no entry, gives "".
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;

import com.zenvefen.cobradorapp.R;

public class DataValues {
    public static String getDescription(Context context, String code, String option){
        //------------------------------------------------------------------------------------------
        // Obtiene el resources arrays de acuerdo con el item (code) seleccionado
        //------------------------------------------------------------------------------------------
        Integer resourcesArray = code.equals("Payment Method") ? Integer.valueOf(R.array.ncust_method_arrays) :
                code.equals("Customer Status") ? Integer.valueOf(R.array.ncust_status_arrays) :
                        code.equals("Transaction Type") ? Integer.valueOf(R.array.ntran_type) : null;
        // Stays "" when the category is neither "Customer Level" nor one of the three
        // resource-backed ones.
        String returnValue = "";
        //------------------------------------------------------------------------------------------
        // Para el item Level debe hacer validacion especial
        //------------------------------------------------------------------------------------------
        if (code.equals("Customer Level")) {
            // Level codes outside "1" to "5" are returned unchanged.
            returnValue = option;
            returnValue = returnValue.equals("1") ? context.getString(R.string.l1_title) :
                    returnValue.equals("2") ? context.getString(R.string.l2_title) :
                            returnValue.equals("3") ? context.getString(R.string.l3_title) :
                                    returnValue.equals("4") ? context.getString(R.string.l4_title) :
                                            returnValue.equals("5") ? context.getString(R.string.l5_title) : option;
        }
        else if (resourcesArray != null) {
            //--------------------------------------------------------------------------------------
            // Para los demás items (code) obtiene el valor de acuerdo con la opcion seleccionada
            //--------------------------------------------------------------------------------------
            String[] items = context.getResources().getStringArray(resourcesArray);
            for (int index = 0; index < items.length; index++) {
                // Entries without a "/" give a single element and are skipped. "X/" also gives one
                // element, because split drops trailing empty strings.
                String[] itemSplit = items[index].split("/");
                if (itemSplit.length > 1){
                    // Example: option "X" and an entry "X/Text" give "Text".
                    if (itemSplit[0].equals(option)) returnValue = itemSplit[1];
                }
                // Stops at the first entry whose code matches and has text, so later duplicate
                // codes are ignored.
                if (!returnValue.equals("")) break;
            }
        }
        return returnValue;
    }
}
