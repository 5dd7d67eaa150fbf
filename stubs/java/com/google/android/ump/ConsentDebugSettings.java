package com.google.android.ump;

import android.content.Context;

/** Stand-in for Google's consent service (not served here): the test device settings of a request. */
public class ConsentDebugSettings
{
    public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
    public static final int DEBUG_GEOGRAPHY_EEA = 1;
    public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;

    final int debugGeography;

    private ConsentDebugSettings(Builder builder)
    {
        debugGeography = builder.debugGeography;
    }

    public static class Builder
    {
        private int debugGeography = DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context)
        {
        }

        public Builder setDebugGeography(int debugGeography)
        {
            this.debugGeography = debugGeography;
            return this;
        }

        /**
         * Ignores the id, whereas the real library applies debug geography only to devices added
         * here.
         */
        public Builder addTestDeviceHashedId(String hashedId)
        {
            return this;
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings(this);
        }
    }
}
