/*
 * Small Android helpers that copy a Bundle into a Map, decide whether an email contact picker can
 * be offered, fetch a USB device from UsbManager, and open the dialer with the support number from
 * the shared ReaderModuleCoreState configuration. The methods share no state.
 */
package com.fenvevo.merchant.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Utilities inheriting/or providing specific OS integration
 */
public class OSUtils {

    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        // A null bundle gives an empty map, never null.
        final Map<String, Object> result = new HashMap<>();

        if (bundle == null) {
            return result;
        }

        for (String key : bundle.keySet()) {
            result.put(key, bundle.get(key));
        }

        return result;
    }

    /**
     * Returns boolean indicating whether device supports picking email addresses from contacts.
     *
     * @return true if there is an existing contacts activity on the system that can be started to
     * pick an email contact
     */
    public static boolean isContactPickerAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email
                .CONTENT_URI);

        // Needs an activity that resolves the email pick intent and a manufacturer string other
        // than exactly "Sony" or "HTC"; the comparison is case-sensitive.
        return context.getPackageManager().resolveActivity(intent, 0) != null &&
                !Build.MANUFACTURER.equals("Sony") && !Build.MANUFACTURER.equals("HTC");
    }

    public static UsbDevice retrieveConnectedUsbDevice(final Context context) {
        try {
            // Takes the first entry in the device map's iteration order, so with several devices
            // attached, which one comes back is not fixed.
            return ((UsbManager) context.getSystemService(Context.USB_SERVICE))
                    .getDeviceList()
                    .values()
                    .iterator()
                    .next();
        } catch (NoSuchElementException noSuchNFCDeviceFound) {
            // An empty device list ends here and yields null.
            return null;
        }
    }

    public static void startIntentDialSupportAction(final Activity activity) {
        ReaderConfigurationModel readerConfigurationModel = ReaderModuleCoreState.Instance().get
                (ReaderConfigurationModel.class);
        String phoneNumber = readerConfigurationModel.getSupportPhoneNumber();

        // ACTION_DIAL opens the dialer prefilled with the number without placing the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse(String.format("tel:%s", phoneNumber))));
    }
}
