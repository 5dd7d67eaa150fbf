package com.google.android.ump;

/** Stand-in for Google's consent service (not served here): the parameters of an info update. */
public class ConsentRequestParameters
{
    final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(Builder builder)
    {
        consentDebugSettings = builder.consentDebugSettings;
    }

    public static class Builder
    {
        private ConsentDebugSettings consentDebugSettings;

        /**
         * Ignores the flag, which the real builder keeps in the parameters.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge)
        {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings)
        {
            consentDebugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(this);
        }
    }
}
