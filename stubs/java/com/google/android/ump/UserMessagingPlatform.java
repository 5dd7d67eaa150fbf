package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google's consent service (not served here). An info update decides from the
 * request's debug geography: in the EEA consent is required until the form has been answered, then
 * obtained, and privacy options are required; anywhere else neither is required. Test device ids
 * and the under-age tag change nothing here. Answers come on the main thread. A shown form puts up
 * a dialog with "Consent" and "Do not consent"; the answer is stored in the app's default
 * SharedPreferences under the IAB TCF and consent mode keys, and consent becomes obtained.
 */
public final class UserMessagingPlatform
{
    private static final String TC_STRING = "IABTCF_TCString";
    private static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    private static final String CONSENT_MODE = "UMP_consentModeValues";
    private static final String CONSENT_STATUS = "UMP_standInConsentStatus";
    private static final String PRIVACY_OPTIONS_STATUS = "UMP_standInPrivacyOptionsStatus";
    private static final int PURPOSES = 11;

    private UserMessagingPlatform()
    {
    }

    public static ConsentInformation getConsentInformation(Context context)
    {
        return new StoredConsentInformation(preferences(context));
    }

    /**
     * Always succeeds with a local dialog form and never calls onFailure, whereas the real library
     * loads the form remotely and can report a FormError.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure)
    {
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(new DialogConsentForm()));
    }

    public interface OnConsentFormLoadSuccessListener
    {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener
    {
        void onConsentFormLoadFailure(FormError formError);
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences preferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static final class StoredConsentInformation implements ConsentInformation
    {
        private final SharedPreferences preferences;

        StoredConsentInformation(SharedPreferences preferences)
        {
            this.preferences = preferences;
        }

        @Override
        public int getConsentStatus()
        {
            return preferences.getInt(CONSENT_STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
        {
            return PrivacyOptionsRequirementStatus.values()[preferences.getInt(PRIVACY_OPTIONS_STATUS, 0)];
        }

        /**
         * Never fails and sends no request. A missing or disabled debug geography counts as
         * outside the EEA here, while the real service goes by the device's actual location and
         * can call onFailure.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
        {
            ConsentDebugSettings debugSettings = params.consentDebugSettings;
            boolean eea = debugSettings != null
                    && debugSettings.debugGeography == ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA;
            new Handler(Looper.getMainLooper()).post(() -> {
                int status = !eea ? ConsentStatus.NOT_REQUIRED
                        : preferences.contains(TC_STRING) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                PrivacyOptionsRequirementStatus privacyOptions = eea
                        ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                preferences.edit()
                        .putInt(CONSENT_STATUS, status)
                        .putInt(PRIVACY_OPTIONS_STATUS, privacyOptions.ordinal())
                        .apply();
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public void reset()
        {
            preferences.edit()
                    .remove(CONSENT_STATUS)
                    .remove(PRIVACY_OPTIONS_STATUS)
                    .remove(TC_STRING)
                    .remove(PURPOSE_CONSENTS)
                    .remove(CONSENT_MODE)
                    .apply();
        }
    }

    /** A form can be shown once. */
    private static final class DialogConsentForm implements ConsentForm
    {
        private boolean shown;

        @Override
        public void show(Activity activity, OnConsentFormDismissedListener listener)
        {
            if (shown)
            {
                listener.onConsentFormDismissed(new FormError(1, "The consent form has already been shown."));
                return;
            }
            shown = true;
            SharedPreferences preferences = preferences(activity);
            // Shows a plain AlertDialog, where the real library shows its own web-based form.
            new AlertDialog.Builder(activity)
                    .setTitle("Your privacy")
                    .setMessage("May this app and its partners use your data for ads and analytics?")
                    .setCancelable(false)
                    .setPositiveButton("Consent", (dialog, which) -> answer(preferences, true))
                    .setNegativeButton("Do not consent", (dialog, which) -> answer(preferences, false))
                    .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                    .show();
        }

        private static void answer(SharedPreferences preferences, boolean consent)
        {
            // The TC string here only Base64-wraps the purpose digits, unlike the real library,
            // which stores an encoded IAB TCF consent string.
            String purposes = (consent ? "1" : "0").repeat(PURPOSES);
            String tcString = Base64.encodeToString(("purposes:" + purposes).getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit()
                    .putString(PURPOSE_CONSENTS, purposes)
                    .putString(CONSENT_MODE, (consent ? "1" : "2").repeat(4))
                    .putString(TC_STRING, tcString)
                    .putInt(CONSENT_STATUS, ConsentInformation.ConsentStatus.OBTAINED)
                    .apply();
        }
    }
}
