package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the Aliyun phone-number auth SDK, a carrier sign-in service that is not rebuilt
 * here: receives the helper's log lines while logging is enabled.
 */
public interface PnsLoggerHandler {
    void info(String message);

    void warning(String message);

    void error(String message);

    void debug(String message);

    void verbose(String message);

    void monitor(String message);
}
