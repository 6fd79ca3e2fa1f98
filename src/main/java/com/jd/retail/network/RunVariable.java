/*
 * Holds global gateway settings as mutable static fields: the app id, secret key and client for
 * each gateway, plus the logging flag. HttpManager's init methods write the gateway values, and
 * the interceptors read them on each request. The two check methods log the current values with
 * the secret key masked, and report whether both the secret key and app id are non-empty; client
 * is optional.
 */
package com.jd.retail.network;

import android.text.TextUtils;

import timber.log.Timber;

/**
 * 运行时变量。
 */
public class RunVariable {
    /**
     * 保存网关需要的参数，网关sig签名需要它。
     */
    public static String sColorSecretKey;
    public static String sColorAppID;
    public static String sColorClient;

    public static String sWorkBenchSecretKey;
    public static String sWorkBenchAppID;
    public static String sWorkBenchClient;

    /**
     * 校验参数的有效性，color参数时使用。
     */
    public static boolean checkColorParametersValid() {
        printColorInfo();
        // Client is left out of the check because the interceptors add it only when it is
        // non-empty.
        return !TextUtils.isEmpty(sColorSecretKey) && !TextUtils.isEmpty(sColorAppID);
    }

    /**
     * Only whether the key is empty is logged, never its value; the app id and client are printed
     * as they are.
     */
    private static void printColorInfo() {
        // the secret key is masked in the log.
        String colorInfoString = "Color 参数,ColorSecretKey:"
                + (TextUtils.isEmpty(sColorSecretKey) ? "null" : "***")
                + ",ColorAppID:" + (TextUtils.isEmpty(sColorAppID) ? "null" : sColorAppID)
                + ",ColorClient:" + (TextUtils.isEmpty(sColorClient) ? "null" : sColorClient);
        Timber.i(colorInfoString);

    }

    public static boolean checkWorkBenchParametersValid() {
        printWorkBenchInfo();
        return !TextUtils.isEmpty(sWorkBenchSecretKey) && !TextUtils.isEmpty(sWorkBenchAppID);
    }

    private static void printWorkBenchInfo() {
        // the secret key is masked in the log.
        String workBenchInfoString = "WorkBench 参数,WorkBenchSecretKey:"
                + (TextUtils.isEmpty(sWorkBenchSecretKey) ? "null" : "***")
                + ",WorkBenchAppID:" + (TextUtils.isEmpty(sWorkBenchAppID) ? "null" : sWorkBenchAppID)
                + ",WorkBenchClient:" + (TextUtils.isEmpty(sWorkBenchClient) ? "null" : sWorkBenchClient);
        Timber.i(workBenchInfoString);

    }

    // log
    public static volatile Boolean sIsPrintLog = false;

}
