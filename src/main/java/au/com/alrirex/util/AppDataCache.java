/*
 * Caches service menu items, active stylist records (exposed as payment types) and tax rates with
 * their service and goods defaults. The static initializer fills everything once via loadAll, and
 * each load method can be called again to refresh its part. The getters return the cached lists
 * and objects themselves, except getItems, which copies. Because loading happens during class
 * initialisation, the first access to the class runs the database queries.
 */
package au.com.alrirex.util;

import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.model.TaxRate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AppDataCache {

    private static List<TaxRate> accountList;
    /**
     * A LinkedHashMap keeps the order listAll returned, and getItems hands that order back.
     */
    private static LinkedHashMap<Integer, ServiceMenu> itemsById;
    private static List<KennelSchedule> paymentTypes;

    private static TaxRate primaryAccount, secondaryAccount;

    static {
        loadAll();
    }

    // items
    public static void loadItems() {
        List<ServiceMenu> list = ServiceMenuMasterMgr.listAll();
        itemsById = new LinkedHashMap<>();
        for (ServiceMenu item : list) {
            itemsById.put(item.getId(), item);
        }
    }

    // stylist
    public static void loadPaymentTypes() {
        paymentTypes = StylistMgr.findAllActive();
    }

    // account list (tax rate)
    public static void loadAccounts() {
        // If several rates carry a default flag, the last one in list order wins. If none does,
        // the previous default is kept rather than cleared.
        accountList = TaxRateMgr.findAll(true);
        for (TaxRate account : accountList) {
            if (account.isServiceDefault()) {
                primaryAccount = account;
            }
            if (account.isGoodsDefault()) {
                secondaryAccount = account;
            }
        }
    }

    public static void loadAll() {
        loadItems();
        loadPaymentTypes();
        loadAccounts();
    }

    public static TaxRate getSecondaryAccount() {
        return secondaryAccount;
    }

    public static TaxRate getPrimaryAccount() {
        return primaryAccount;
    }

    public static ServiceMenu getItem(Integer itemId) {
        ServiceMenu item = itemsById.get(itemId);
        // On a cache miss the item is read from the database, but the result is not added to the
        // map.
        if (item == null) {
            return ServiceMenuMasterMgr.findById(itemId);
        } else {
            return item;
        }
    }

    public static List<ServiceMenu> getItems() {
        // A new list is built each call, so callers can change it without touching the map; the
        // items themselves are shared.
        return new ArrayList<>(itemsById.values());
    }

    public static List<KennelSchedule> getPaymentTypes() {
        return paymentTypes;
    }

    public static List<TaxRate> getAccountList() {
        return accountList;
    }
}
