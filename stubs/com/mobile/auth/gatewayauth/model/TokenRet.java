package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Aliyun phone-number auth SDK, a carrier sign-in service that is not rebuilt
 * here: the code of a token result's JSON.
 */
public class TokenRet {
    private final String code;

    private TokenRet(String code) {
        this.code = code;
    }

    public static TokenRet fromJson(String json) throws JSONException {
        return new TokenRet(new JSONObject(json).optString("code"));
    }

    public String getCode() {
        return code;
    }
}
