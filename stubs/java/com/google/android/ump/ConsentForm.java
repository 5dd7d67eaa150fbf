package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's consent service (not served here): a loaded consent form. */
public interface ConsentForm
{
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener
    {
        /** formError is null when the player answered the form. */
        void onConsentFormDismissed(FormError formError);
    }
}
