/*
 * Classifies a request URL by gateway: each check returns true only for a non-empty URL containing
 * that gateway's base or pre constant.
 */
package com.jd.retail.network.utils;

import android.text.TextUtils;

import com.jd.retail.network.Constants;

/**
 * 判断请求地址属于哪个网关
 */
public class NetUtils {
    /**
     * 是不是color
     */
    public static boolean isColorUrl(String url) {
        // Substring match anywhere in the URL; null or empty input returns false.
        if (!TextUtils.isEmpty(url) && (url.contains(Constants.BASE_URL_COLOR) || url.contains(Constants.BASE_URL_COLOR_PRE))){
            return true;
        }
        return false;
    }

    public static boolean isWorkBenchUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.contains(Constants.BASE_URL_WORK_BENCH) || url.contains(Constants.BASE_URL_WORK_BENCH_PRE))){
            return true;
        }
        return false;
    }

}
