package com.fenvevo.merchant.reader.api;

import android.content.Context;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;

/** Stand-in for the card-reader SDK's start-up: sets up its parts for this app. */
public final class SumUpState {
  private SumUpState() {
  }

  public static void init(Context context) {
    ReaderModuleCoreState.Instance().init(context);
  }
}
