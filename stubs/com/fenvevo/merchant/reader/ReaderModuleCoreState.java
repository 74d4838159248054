package com.fenvevo.merchant.reader;

import android.content.Context;

import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the card-reader SDK's registry of its parts: SumUpState.init fills it, and get
 * hands out the part of the asked type.
 */
public final class ReaderModuleCoreState {
  private static final ReaderModuleCoreState INSTANCE = new ReaderModuleCoreState();
  private final Map<Class<?>, Object> parts = new HashMap<>();

  private ReaderModuleCoreState() {
  }

  public static ReaderModuleCoreState Instance() {
    return INSTANCE;
  }

  public synchronized void init(Context context) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    parts.put(IdentityPreferencesManager.class, new IdentityPreferencesManager(app));
    parts.put(ReaderConfigurationModel.class, new ReaderConfigurationModel());
  }

  /** The registered part of the given type; IllegalStateException before SumUpState.init. */
  public synchronized <T> T get(Class<T> type) {
    Object part = parts.get(type);
    if (part == null) {
      throw new IllegalStateException("Card reader not initialised: " + type.getSimpleName());
    }
    return type.cast(part);
  }
}
