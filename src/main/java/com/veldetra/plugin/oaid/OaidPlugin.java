/*
 * Cordova plugin answering two actions, getOaid and getAndroidId, each with a single JSON result
 * for the JavaScript callback. getOaid admits one request at a time: it sets isGettingOaid, stores
 * the callback, and hands off to a pool thread running getOaidWithRetry. That method sleeps,
 * queries DeviceIdentifier.getOAID, recurses while the value is empty, and finally reports through
 * sendSuccessResult or sendErrorResult. The retry chain calls resetGettingFlag on its success,
 * interruption and exception paths, clearing both the flag and the stored callback so the next
 * request can start. getAndroidId runs on the calling thread and reads the platform ANDROID_ID
 * setting directly.
 */
package com.veldetra.plugin.oaid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OaidPlugin extends CordovaPlugin {
    private static final String TAG = "OaidPlugin";
    /**
     * Callback of the request in flight; set in getOaid and nulled by resetGettingFlag, and while
     * null the send helpers silently do nothing.
     */
    private volatile CallbackContext oaidCallbackContext;
    /**
     * Set inside synchronized getOaid and cleared in synchronized resetGettingFlag; volatile so
     * the pool thread and later calls see the current value.
     */
    private volatile boolean isGettingOaid = false;
    
    // 重试配置（OPPO设备使用更多重试次数和更长延迟）
    private static final int MAX_RETRY_COUNT = 2; // 最大重试次数（普通设备）
    /**
     * Retries are counted on top of the first call, so getOAID runs at most 3 times normally and 4
     * times on isOppo devices.
     */
    private static final int OPPO_MAX_RETRY_COUNT = 3; // OPPO设备最大重试次数
    private static final int RETRY_DELAY_MS = 1000; // 重试间隔（毫秒）
    private static final int OPPO_RETRY_DELAY_MS = 1200; // OPPO设备重试间隔（毫秒）
    /**
     * Worst-case sleeping before a final answer: 500 + 2×1000 = 2500 ms normally, and 800 + 3×1200
     * = 4400 ms on isOppo devices.
     */
    private static final int FIRST_CALL_DELAY_MS = 500; // 首次调用前延迟（让系统服务完成初始化）
    private static final int OPPO_FIRST_CALL_DELAY_MS = 800; // OPPO设备首次调用前延迟
    private static final int OAID_TIMEOUT_MS = 8000; // OAID获取超时时间（毫秒）

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("getOaid".equals(action)) {
            getOaid(callbackContext);
            return true;
        }
        
        if ("getAndroidId".equals(action)) {
            getAndroidId(callbackContext);
            return true;
        }
        // Returning false for any other action lets Cordova report it as unknown.
        return false;
    }

    /**
     * 获取OAID（带重试机制和并发控制）
     */
    private synchronized void getOaid(CallbackContext callbackContext) {
        // 检查是否正在获取中，避免重复获取
        if (isGettingOaid) {
            // 拒绝本次请求，不影响正在进行的获取
            try {
                // A second request while one is running is rejected at once with its own error;
                // the running request's stored callback is left untouched.
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("message", "OAID获取正在进行中，请稍后重试");
                callbackContext.error(errorResult);
            } catch (JSONException e) {
                callbackContext.error("OAID获取正在进行中，请稍后重试");
            }
            return;
        }
        
        isGettingOaid = true;
        this.oaidCallbackContext = callbackContext;
        
        // 在后台线程中执行，避免阻塞主线程
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Starting at retryCount 0 makes the first attempt wait firstCallDelay rather than
                // retryDelay.
                getOaidWithRetry(0);
            }
        });
    }
    
    /**
     * 带重试机制的OAID获取方法
     * OAID为空时重试，OPPO设备使用更多重试次数和更长的延迟
     * @param retryCount 当前重试次数
     */
    private void getOaidWithRetry(int retryCount) {
        try {
            // 检测是否是OPPO设备
            Context applicationContext = cordova.getActivity().getApplicationContext();
            // A substring match on the lowercased manufacturer, so either name anywhere in it
            // selects the longer isOppo timings and higher retry count.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            boolean isOppo = manufacturer.contains("oppo") || manufacturer.contains("oneplus");
            
            // OPPO设备需要更多重试次数和更长的延迟
            int maxRetry = isOppo ? OPPO_MAX_RETRY_COUNT : MAX_RETRY_COUNT;
            int retryDelay = isOppo ? OPPO_RETRY_DELAY_MS : RETRY_DELAY_MS;
            int firstCallDelay = isOppo ? OPPO_FIRST_CALL_DELAY_MS : FIRST_CALL_DELAY_MS;
            
            // 首次调用前添加延迟，让系统服务完成初始化
            if (retryCount == 0) {
                Log.d(TAG, "首次获取OAID，等待 " + firstCallDelay + "ms 让系统服务完成初始化" + 
                      (isOppo ? "（OPPO设备特殊配置）" : ""));
                try {
                    Thread.sleep(firstCallDelay);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that Thread.sleep cleared, then reports and
                    // releases the flag so later getOaid calls are not refused forever.
                    Thread.currentThread().interrupt();
                    sendErrorResult("获取OAID被中断");
                    resetGettingFlag();
                    return;
                }
            } else {
                // 重试前添加延迟
                Log.d(TAG, "第 " + retryCount + " 次重试获取OAID，等待 " + retryDelay + "ms" +
                      (isOppo ? "（OPPO设备特殊配置）" : ""));
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    sendErrorResult("获取OAID被中断");
                    resetGettingFlag();
                    return;
                }
            }
            
            String oaid = DeviceIdentifier.getOAID(applicationContext);
            
            // OAID为空且未达到最大重试次数时继续重试
            if ((oaid == null || oaid.isEmpty()) && retryCount < maxRetry) {
                Log.d(TAG, "获取OAID为空（重试次数: " + retryCount + "/" + maxRetry + "），将进行重试");
                getOaidWithRetry(retryCount + 1);
                return;
            }
            
            // OAID获取完成或达到最大重试次数，返回结果
            try {
                // 构建返回结果
                JSONObject result = new JSONObject();
                
                // 处理 null 值，确保所有字段都有默认值
                if (oaid == null) {
                    // When retries run out, an empty or null OAID is still reported as success,
                    // with support false and value, oaid and oaidMd5 all empty strings.
                    oaid = "";
                }
                
                // 计算OAID的MD5（转大写，32位）
                String oaidMd5 = "";
                if (!oaid.isEmpty()) {
                    oaidMd5 = calculateMD5(oaid);
                }
                
                // 构建返回结果
                result.put("success", true);
                result.put("type", "oaid");
                result.put("value", oaid);
                result.put("oaid", oaid);
                result.put("oaidMd5", oaidMd5.toUpperCase()); // 转大写
                
                // 支持情况：OAID不为空则支持，为空则不支持
                result.put("support", !oaid.isEmpty());
                
                if (retryCount > 0) {
                    Log.d(TAG, "重试 " + retryCount + " 次后获取OAID成功: " + oaid);
                } else {
                    Log.d(TAG, "首次获取OAID成功: " + oaid);
                }
                sendSuccessResult(result);
                // The result is sent before the flag is cleared, because resetGettingFlag also
                // nulls oaidCallbackContext and a send after it would be skipped.
                resetGettingFlag();
            } catch (JSONException e) {
                Log.e(TAG, "构建返回结果失败", e);
                // Exception text reaches JavaScript only when isDebugMode reports a debuggable
                // app; otherwise only the fixed message is sent.
                sendErrorResult(isDebugMode() ? "构建返回结果失败: " + e.getMessage() : "构建返回结果失败");
                resetGettingFlag();
            }
        } catch (Exception e) {
            Log.e(TAG, "获取OAID异常", e);
            String errorMsg = "获取OAID异常";
            sendErrorResult(isDebugMode() ? errorMsg + ": " + e.getMessage() : errorMsg);
            resetGettingFlag();
        }
    }
    
    /**
     * 重置获取状态标志
     */
    private synchronized void resetGettingFlag() {
        isGettingOaid = false;
        oaidCallbackContext = null;
    }
    
    /**
     * 判断是否为调试模式
     */
    private boolean isDebugMode() {
        try {
            // Reads FLAG_DEBUGGABLE from the application info, and any exception while getting it
            // counts as not debuggable.
            return (cordova.getActivity().getApplicationContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 计算字符串的MD5哈希值
     * @param input 输入字符串
     * @return MD5哈希值（32位十六进制字符串，大写）
     */
    private String calculateMD5(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashing explicit UTF-8 bytes fixes the encoding instead of depending on the platform
            // default charset.
            byte[] hashBytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            
            // 将字节数组转换为十六进制字符串
            StringBuilder sb = new StringBuilder(32);
            for (byte b : hashBytes) {
                // b & 0xff turns the signed byte into 0–255 and %02x zero-pads it, so each of the
                // 16 digest bytes gives two hex digits (byte -1 becomes ff), 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().toUpperCase(); // 转大写
        } catch (Exception e) {
            Log.e(TAG, "计算MD5失败", e);
            return "";
        }
    }
    
    /**
     * 发送成功结果
     */
    private void sendSuccessResult(JSONObject result) {
        if (oaidCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            // Keep-callback false closes the JavaScript callback after this one result.
            pluginResult.setKeepCallback(false); // 只回调一次，避免重复调用
            oaidCallbackContext.sendPluginResult(pluginResult);
        }
    }
    
    /**
     * 发送错误结果（使用字符串消息）
     */
    private void sendErrorResult(String message) {
        if (oaidCallbackContext != null) {
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("message", message != null ? message : "未知错误");
                
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorResult);
                pluginResult.setKeepCallback(false); // 只回调一次，避免重复调用
                oaidCallbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                Log.e(TAG, "构建错误结果失败", e);
                if (oaidCallbackContext != null) {
                    // Fallback when the JSON error object cannot be built: a plain string error is
                    // sent instead.
                    oaidCallbackContext.error(message != null ? message : "未知错误");
                }
            }
        }
    }
    
    /**
     * 发送错误结果（使用JSONObject）
     */
    private void sendErrorResult(JSONObject errorResult) {
        if (oaidCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorResult);
            pluginResult.setKeepCallback(false); // 只回调一次，避免重复调用
            oaidCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * 获取Android ID
     * 使用Settings.Secure.ANDROID_ID方式获取设备唯一标识
     */
    private void getAndroidId(CallbackContext callbackContext) {
        try {
            Context applicationContext = cordova.getActivity().getApplicationContext();
            
            // 使用Settings.Secure.ANDROID_ID获取Android ID
            String androidId = Settings.Secure.getString(
                applicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            
            // 无效时返回空字符串
            if (androidId == null || androidId.isEmpty() || androidId.length() != 16) {
                // Anything not exactly 16 characters long, including null and empty, is treated as
                // invalid and replaced by an empty string.
                Log.w(TAG, "获取到的Android ID无效: " + androidId);
                androidId = "";
            } else {
                Log.d(TAG, "成功获取Android ID: " + androidId);
            }
            
            // 构建返回结果
            JSONObject result = new JSONObject();
            // An invalid ID still yields success with an empty android_id; only a thrown exception
            // reaches the error branch below.
            result.put("success", true);
            result.put("android_id", androidId != null ? androidId : "");
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
            
        } catch (Exception e) {
            Log.e(TAG, "获取Android ID异常", e);
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                // Unlike the OAID path, the exception message is included regardless of debug
                // mode.
                errorResult.put("message", "获取Android ID失败: " + (e.getMessage() != null ? e.getMessage() : "未知错误"));
                
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorResult);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException jsonEx) {
                Log.e(TAG, "构建错误结果失败", jsonEx);
                callbackContext.error("获取Android ID失败");
            }
        }
    }
}
