package com.lanviza;

/**
 * How the feedback screen looks and where it goes: whether the tester sees the email field, and a
 * browser URL that, when set, is opened with the session's parameters instead of the in-app screen.
 */
public class FeedbackOptions {

    private final boolean emailFieldVisible;
    /**
     * Null means the in-app screen is used.
     */
    private final String browserUrl;

    /**
     * Copies the builder's values, so later changes to the builder leave a built instance as it
     * is.
     */
    private FeedbackOptions(Builder builder) {
        this.emailFieldVisible = builder.emailFieldVisible;
        this.browserUrl = builder.browserUrl;
    }

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    /**
     * Starts from the in-app screen with the email field shown.
     */
    public static class Builder {

        private boolean emailFieldVisible = true;
        private String browserUrl;

        public Builder setEmailFieldVisible(boolean visible) {
            this.emailFieldVisible = visible;
            return this;
        }

        public Builder setBrowserUrl(String url) {
            this.browserUrl = url;
            return this;
        }

        /**
         * Each call gives a new instance, so one builder can build several.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(this);
        }
    }
}
