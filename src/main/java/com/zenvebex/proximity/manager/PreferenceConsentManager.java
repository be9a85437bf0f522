/*
 * Decides whether proximity monitoring is allowed from consent values in the default shared
 * preferences. Explicit vendor and purpose overrides written by setVendorConsentGiven take
 * precedence over consent strings parsed under ConsentUtils keys. It listens for preference
 * changes and, while enabled, traces consent changes for two vendors and posts a runnable to the
 * main looper that notifies all registered listeners. enabled starts false: until
 * setEnabled(true), isSubjectToGDPR returns false, so monitoring is allowed and change events are
 * ignored.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenvebex.proximity.util.ConsentUtils;

import java.util.ArrayList;
import java.util.List;

final class PreferenceConsentManager implements SharedPreferences.OnSharedPreferenceChangeListener, ConsentManager {

    private final Context context;
    /**
     * Guarded by its own lock in add, remove and the notifier, and add rejects duplicates.
     */
    private final List<ConsentStatusListener> listeners = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, posted once per triggering key, so a single preference change can
     * notify listeners more than once.
     */
    private Runnable listenerNotifier = new Runnable() {
        @Override
        public void run() {
            synchronized (listeners) {
                for (ConsentStatusListener listener : listeners) {
                    listener.onConsentChange();
                }
            }
        }
    };

    private boolean enabled;


    PreferenceConsentManager(Context context) {
        // Keeps the application context, so the long-lived preference listener does not hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(this.context)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String getVendorConsents() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(ConsentUtils.PARSED_VENDORS, "");
    }

    private String getPurposeConsents() {
        // If the override key exists it wins, even when empty, and the parsed purposes string is
        // not consulted.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("com.zenvebex.proximity.consent.purposes")) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("com.zenvebex.proximity.consent.purposes", "");
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(ConsentUtils.PARSED_PURPOSES, "");
        }
    }

    @Override
    public boolean isSubjectToGDPR() {
        // When enabled, only CMPGDPREnabled counts as subject and any other known value counts as
        // not subject. A missing value, an unknown one or a read failure falls through to true.
        if (!enabled) return false;

        try {
            String subjectToGDPR = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(ConsentUtils.SUBJECT_TO_GDPR, ConsentUtils.CMPGDPRUnknown);
            if (ConsentUtils.CMPGDPREnabled.equals(subjectToGDPR)) return true;
            if (!ConsentUtils.CMPGDPRUnknown.equals(subjectToGDPR)) return false;
        } catch (Exception ignore) {}

        return true;
    }

    @Override
    public boolean isVendorConsentGiven(int vendorId) {
        // An override of 1 means given and 0 means refused. When the value is -1 (absent), the
        // parsed string is checked at position vendorId-1: vendorId 3 with "0010" gives true, and
        // with "00" gives false because the string is too short.
        int consent = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("com.zenvebex.proximity.consent.vendor." + vendorId, -1);
        if (consent != -1) return (consent == 1);

        String vendorConsents = getVendorConsents();
        return (vendorConsents.length() >= vendorId && vendorConsents.charAt(vendorId - 1) == '1');
    }

    @Override
    public void setVendorConsentGiven(int vendorId, boolean consent) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Also overwrites the shared purpose override with five granted or five refused, which
        // changes arePurposesGranted for every vendor.
        editor.putString("com.zenvebex.proximity.consent.purposes", (consent ? "11111" : "00000"));
        editor.putInt("com.zenvebex.proximity.consent.vendor." + vendorId, (consent ? 1 : 0));
        editor.apply();
    }

    private boolean arePurposesGranted() {
        String purposeConsents = getPurposeConsents();
        // The first five characters must all be '1'; a shorter string fails.
        return purposeConsents.startsWith("11111");
    }

    @Override
    public boolean isMonitoringAllowed() {
        // Allowed when not subject to GDPR; otherwise both the vendor consent and all five
        // purposes are required.
        return !isSubjectToGDPR() || (isVendorConsentGiven(ConsentUtils.Vendors.ZENVEBEX) && arePurposesGranted());
    }

    @Override
    public void addConsentStatusListener(ConsentStatusListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    public void removeConsentStatusListener(ConsentStatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!enabled) return;

        if (ConsentUtils.SUBJECT_TO_GDPR.equals(key)) {
            handler.post(listenerNotifier);
        }

        if (ConsentUtils.PARSED_PURPOSES.equals(key)) {
            handler.post(listenerNotifier);
        }

        // Vendor override changes are traced with the current values. A SIGNALS change is traced
        // but does not notify listeners.
        if (key != null && key.startsWith("com.zenvebex.proximity.consent.vendor.")) {
            if (key.equals("com.zenvebex.proximity.consent.vendor." + ConsentUtils.Vendors.SIGNALS)) {
                Factory.getTracesManager(context).traceConsentChange(ConsentUtils.Vendors.SIGNALS,
                        isVendorConsentGiven(ConsentUtils.Vendors.SIGNALS), getVendorConsents(), getPurposeConsents());
            }

            if (key.equals("com.zenvebex.proximity.consent.vendor." + ConsentUtils.Vendors.ZENVEBEX)) {
                Factory.getTracesManager(context).traceConsentChange(ConsentUtils.Vendors.ZENVEBEX,
                        isVendorConsentGiven(ConsentUtils.Vendors.ZENVEBEX), getVendorConsents(), getPurposeConsents());

                handler.post(listenerNotifier);
            }
        }

        // A change to the parsed vendor string traces both vendors and notifies listeners.
        if (ConsentUtils.PARSED_VENDORS.equals(key)) {
            Factory.getTracesManager(context).traceConsentChange(ConsentUtils.Vendors.ZENVEBEX,
                    isVendorConsentGiven(ConsentUtils.Vendors.ZENVEBEX), getVendorConsents(), getPurposeConsents());

            Factory.getTracesManager(context).traceConsentChange(ConsentUtils.Vendors.SIGNALS,
                    isVendorConsentGiven(ConsentUtils.Vendors.SIGNALS), getVendorConsents(), getPurposeConsents());

            handler.post(listenerNotifier);
        }
    }

}
