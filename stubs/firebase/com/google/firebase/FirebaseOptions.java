/* Stand-in for the push host's app configuration: App.discover builds it; the stand-in needs none of its values. */
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {}

    public static final class Builder {
        public Builder setApiKey(String value) { return this; }
        public Builder setApplicationId(String value) { return this; }
        public Builder setGcmSenderId(String value) { return this; }
        public Builder setProjectId(String value) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(); }
    }
}
