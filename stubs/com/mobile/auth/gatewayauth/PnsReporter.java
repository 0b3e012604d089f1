package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the Aliyun phone-number auth SDK, a carrier sign-in service that is not rebuilt
 * here: hands the helper's log lines to the handler set last, while logging is enabled.
 */
public class PnsReporter {
    private boolean loggerEnabled;
    private PnsLoggerHandler loggerHandler;

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }

    public void setLoggerHandler(PnsLoggerHandler handler) {
        loggerHandler = handler;
    }

    void info(String message) {
        if (loggerEnabled && loggerHandler != null) {
            loggerHandler.info(message);
        }
    }

    void debug(String message) {
        if (loggerEnabled && loggerHandler != null) {
            loggerHandler.debug(message);
        }
    }
}
