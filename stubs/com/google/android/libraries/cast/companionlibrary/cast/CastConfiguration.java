package com.google.android.libraries.cast.companionlibrary.cast;

/**
 * Stand-in for the cast companion library's CastConfiguration (not served here): how the cast
 * manager is set up. With no cast device on this machine, nothing of it is used.
 */
public class CastConfiguration {

    private CastConfiguration() {
    }

    public static class Builder {

        /**
         * The application id is not kept, nor is anything set below.
         */
        public Builder(String applicationId) {
        }

        /** Enables the cast notification. */
        public Builder b() {
            return this;
        }

        /** Sets the activity a cast session opens. */
        public Builder a(Class<?> targetActivity) {
            return this;
        }

        /** Builds the configuration. */
        public CastConfiguration a() {
            return new CastConfiguration();
        }
    }
}
