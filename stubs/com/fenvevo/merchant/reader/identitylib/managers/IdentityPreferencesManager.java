package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the card-reader SDK's stored settings: whether a permission may still be asked
 * for (true until the answer to a request says otherwise).
 */
public final class IdentityPreferencesManager {
  private static final String PREFS = "card_reader_identity";
  private static final String CAN_ASK = "can_ask_";
  private final SharedPreferences prefs;

  public IdentityPreferencesManager(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public Boolean canAskPermission(String permission) {
    return prefs.getBoolean(CAN_ASK + permission, true);
  }

  public void setCanAskPermission(String permission, Boolean canAsk) {
    prefs.edit().putBoolean(CAN_ASK + permission, Boolean.TRUE.equals(canAsk)).apply();
  }
}
