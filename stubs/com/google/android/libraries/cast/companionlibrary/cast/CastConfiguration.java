package com.google.android.libraries.cast.companionlibrary.cast;

/**
 * Stand-in for the cast companion library's CastConfiguration (not served here): the receiver
 * application id, whether cast notifications are enabled, and the activity a cast session opens.
 */
public class CastConfiguration {

    private final String applicationId;
    private final boolean notificationEnabled;
    private final Class<?> targetActivity;

    private CastConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.notificationEnabled = builder.notificationEnabled;
        this.targetActivity = builder.targetActivity;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public Class<?> getTargetActivity() {
        return targetActivity;
    }

    public static class Builder {
        private final String applicationId;
        private boolean notificationEnabled;
        private Class<?> targetActivity;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /** Enables the cast notification. */
        public Builder b() {
            notificationEnabled = true;
            return this;
        }

        /** Sets the activity a cast session opens. */
        public Builder a(Class<?> targetActivity) {
            this.targetActivity = targetActivity;
            return this;
        }

        /** Builds the configuration. */
        public CastConfiguration a() {
            return new CastConfiguration(this);
        }
    }
}
