/*
 * Holds the log tag used for HTTP logging and the host names of the two signed gateways, in
 * production and pre-release forms.
 */
package com.jd.retail.network;

public class Constants {

    public static final String LOG_TAG = "HttpManager";

    public static final String BASE_URL_COLOR = "api.m.jd.com";
    public static final String BASE_URL_WORK_BENCH = "work-b.jd.com";
    public static final String BASE_URL_COLOR_PRE = "beta-api.m.jd.com";
    public static final String BASE_URL_WORK_BENCH_PRE = "work-b.jd.com";

}
