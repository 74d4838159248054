/*
 * Checks DatabaseHelper on a fresh install and on an upgrade from an older version, using the
 * database BaseMgr already holds open.
 */
package au.com.alrirex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.alrirex.dao.BaseMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.util.AppDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    @Config(qualifiers = "sv-rSE")
    public void freshInstallCreatesSchemaAndSeedsCountryTaxAndPaymentMethods() {
        SQLiteDatabase db = BaseMgr.database;
        assertEquals(DatabaseHelper.getDatabaseVersion(), db.getVersion());
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table; containsAll lets other tables exist beyond the named
        // ones.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.containsAll(Arrays.asList("CUSTOMER", "STYLIST", "BOOKING", "SERVICE_MENU",
                "SERVICE_MENU_MASTER", "PAYMENT", "GOODS_SALE", "GIFT_VOUCHER", "TAX_RATE_2", "DAY_OFF",
                "PET", "PET_VACCINATION", "ONLINE_BOOKING", "LOYALTY_REWARD")));

        assertEquals(25d, AppDataCache.getPrimaryAccount().getRate(), 0);
        List<Integer> methodIds = new ArrayList<>();
        for (PaymentMethod m : PaymentMethodMgr.listAll()) {
            methodIds.add(m.getId());
        }
        // The seeded payment methods must come back with exactly these ids, in this order.
        assertEquals(Arrays.asList(10, 11, 12, 13, 14), methodIds);
    }

    @Test
    public void olderDatabaseUpgradesEvenWithTablesAlreadyPresent() {
        SQLiteDatabase old = BaseMgr.database;
        // The older file lacks LOYALTY_REWARD but has an EXPENSE row with NET and GST set.
        old.execSQL("DROP TABLE LOYALTY_REWARD");
        old.execSQL("INSERT INTO EXPENSE (NET, GST) VALUES (100, 10)");
        // Version 94 makes the next open run the upgrade from 94, while later tables such as
        // PET_VACCINATION are already present.
        old.setVersion(94); // PET_VACCINATION (v95) is already there, as in a restored file
        // The shared connection is closed, so the new helper opens the file itself and runs the
        // upgrade.
        BaseMgr.close();

        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(DatabaseHelper.getDatabaseVersion(), db.getVersion());
        Cursor c = db.rawQuery("SELECT PRICE, TAX_RATE FROM EXPENSE", null);
        c.moveToFirst();
        // The upgrade is expected to fill PRICE with NET plus GST: 100 + 10 = 110.
        assertEquals(110d, c.getDouble(0), 0.001);
        assertEquals(10d, c.getDouble(1), 0.001);
        c.close();
        c = db.rawQuery("SELECT count(*) FROM LOYALTY_REWARD", null);
        // The count query succeeds only if the upgrade recreated LOYALTY_REWARD.
        assertTrue(c.moveToFirst());
        c.close();
        db.close();
    }
}
