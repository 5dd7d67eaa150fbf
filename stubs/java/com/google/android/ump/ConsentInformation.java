package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's consent service (not served here): the app's consent state. */
public interface ConsentInformation
{
    final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus()
        {
        }
    }

    enum PrivacyOptionsRequirementStatus
    {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    /**
     * Unlike the real interface, this one has no canRequestAds or isConsentFormAvailable.
     */
    int getConsentStatus();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    void reset();

    interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
