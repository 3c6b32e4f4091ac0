/*
 * Checks that the generated R class agrees with the resources the test runtime loads. It goes
 * through each nested type of R and each field in it, looks the resource up by the field's name,
 * and checks that the id matches and that the id's entry name maps back to the field. Names that
 * fail are tried again with '.' in place of '_', since dotted resource names appear with
 * underscores in R.
 */
package com.zenvefen.cobradorapp;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every field of the committed R names, at run time, the resource of that name (or none exists yet). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable is skipped because its fields include int arrays, which getInt cannot
            // read.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String byName = type.getSimpleName() + "/" + field.getName();
                int found = res.getIdentifier(field.getName(), type.getSimpleName(), "com.zenvefen.cobradorapp");
                if (found == 0) {
                    found = res.getIdentifier(field.getName().replace('_', '.'), type.getSimpleName(), "com.zenvefen.cobradorapp");
                }
                if (found != 0) {
                    assertEquals(byName, id, found);
                    assertEquals(byName, field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                    checked++;
                }
            }
        }
        // More than 100 checked fields guards against a pass in which no field was checked at all.
        assertEquals(true, checked > 100);
    }
}
