/*
 * Builds and caches Retrofit services for two signed gateways. Callers first store each gateway's
 * app id, secret key and client through the init methods, which write into RunVariable.
 * createService then checks those values for the gateway its base URL belongs to, and fetches or
 * creates one Retrofit per base URL in a shared concurrent map. Each default Retrofit gets an
 * OkHttpClient whose interceptors are chosen from the base URL: a Color or WorkBench signer, plus
 * a body-level logging interceptor when logging is on. An optional listener can supply custom
 * Retrofit instances, and an optional LogPrinter can take over log output.
 */
package com.jd.retail.network;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.jd.retail.network.common.ReleaseTree;
import retrofit2.converter.gson.GsonConverterFactory;
import com.jd.retail.network.interceptor.ColorInterceptor;
import com.jd.retail.network.interceptor.WorkBenchInterceptor;
import com.jd.retail.network.utils.NetUtils;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import timber.log.Timber;

public class HttpManager {

    // init.
    public static void initColorGateway(String colorAppId, String colorSecKey, String client) {
        // These values are stored globally, and ColorInterceptor reads them on every request, so
        // calling this again changes the signing of clients that are already built.
        RunVariable.sColorAppID = colorAppId;
        RunVariable.sColorSecretKey = colorSecKey;
        RunVariable.sColorClient = client;
    }

    public static void initWorkBenchGateway(String workBenchAppId, String workBenchSecKey, String client) {
        // Works like the Color setup but feeds WorkBenchInterceptor; createService rejects a
        // WorkBench base URL while the app id or secret key here is empty.
        RunVariable.sWorkBenchAppID = workBenchAppId;
        RunVariable.sWorkBenchSecretKey = workBenchSecKey;
        RunVariable.sWorkBenchClient = client;
    }

    // create retrofit.
    public static Retrofit createRetrofitHelper(String baseUrl) {
        // The client starts from a new OkHttpClient, so apart from the interceptors the base URL
        // selects it keeps OkHttp's defaults.
        OkHttpClient okHttpClient = createOKHttpHelper(baseUrl);
        return createRetrofit(baseUrl, okHttpClient);
    }

    public static Retrofit createRetrofitHelper(String baseUrl, OkHttpClient okHttpClient) {
        if (TextUtils.isEmpty(baseUrl) || okHttpClient == null) {
            throw new RuntimeException("createRetrofitHelper baseUrl or OkHttpClient is null.");
        }
        // The given client is left unchanged: the extra interceptors go on its newBuilder copy,
        // which keeps its own settings such as timeouts.
        OkHttpClient okHttpClientHelper = createOKHttpHelper(baseUrl, okHttpClient);
        return createRetrofit(baseUrl, okHttpClientHelper);
    }

    // create okHttpClient.
    public static OkHttpClient createOKHttpHelper(String baseUrl) {
        return createOKHttpHelper(baseUrl, new OkHttpClient());
    }

    public static OkHttpClient createOKHttpHelper(String baseUrl, OkHttpClient okHttpClient) {
        if (TextUtils.isEmpty(baseUrl) || okHttpClient == null) {
            throw new RuntimeException("createOKHttpHelper baseUrl or OkHttpClient is null.");
        }
        OkHttpClient.Builder okHttpClientBuilder = okHttpClient.newBuilder();

        // Interceptors run in the order they are added, so the signer runs before the logger and
        // the logged request already carries the gateway parameters and the sign.
        addColorInterceptorIfColor(okHttpClientBuilder, baseUrl);
        addWorkBenchInterceptorIfWorkBench(okHttpClientBuilder, baseUrl);
        okHttpClientBuilder = addLogInterceptorIfEnable(okHttpClientBuilder);
        return okHttpClientBuilder.build();
    }

    private static Retrofit createRetrofit(String baseUrl, OkHttpClient okHttpClient) {
        // Gson converts request and response bodies, and the RxJava3 adapter lets service methods
        // return reactive types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
        return retrofit;
    }

    private static void addColorInterceptorIfColor(OkHttpClient.Builder builder, String baseUrl) {
        if (builder == null) {
            Timber.e("addColorInterceptor , builder is null.");
            return;
        }
        if (NetUtils.isColorUrl(baseUrl)) {
            builder.addInterceptor(new ColorInterceptor());
        }
    }

    private static void addWorkBenchInterceptorIfWorkBench(OkHttpClient.Builder builder, String baseUrl) {
        if (builder == null) {
            Timber.e("addWorkBenchInterceptor , builder is null.");
            return;
        }
        if (NetUtils.isWorkBenchUrl(baseUrl)) {
            builder.addInterceptor(new WorkBenchInterceptor());
        }
    }

    /**
     * log interceptor.
     */
    private static volatile HttpLoggingInterceptor sHttpLoggingInterceptor;
    /**
     * When set, this printer receives every logged HTTP line instead of Timber; it is read at log
     * time, so setting it later also affects clients that are already built.
     */
    private static LogPrinter sLogPrinter;

    @Nullable
    private static OkHttpClient.Builder addLogInterceptorIfEnable(OkHttpClient.Builder builder) {
        if (builder == null) {
            Timber.e("addLogInterceptorIfEnable(),builder is null.");
            return null;
        }
        // The flag is checked only at build time: clients built before enableLog get no logger,
        // while the logger itself rechecks the flag on each message.
        if (RunVariable.sIsPrintLog) {
            // Double-checked creation makes all clients share a single interceptor, which is why
            // the field is volatile.
            if (sHttpLoggingInterceptor == null) {
                synchronized (RunVariable.sIsPrintLog) {
                    if (sHttpLoggingInterceptor == null) {
                        sHttpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                            @Override
                            public void log(String message) {
                                if (!RunVariable.sIsPrintLog) {
                                    return;
                                }
                                if (sLogPrinter != null) {
                                    sLogPrinter.log(message);
                                } else {
                                    Timber.tag(Constants.LOG_TAG).d(message);
                                }
                            }
                        });
                        // BODY level logs headers and the full request and response bodies.
                        sHttpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                    }
                }
            }
            builder.addInterceptor(sHttpLoggingInterceptor);
        }
        return builder;
    }

    /**
     * create ApiService
     *
     * @param service service
     * @param <T>     T,ApiService
     * @return ApiService
     */
    public static <T> T createService(Class<T> service, String baseUrl) {
        // Validation runs before the cache lookup, so missing gateway values throw on every call
        // even when a Retrofit is cached for that URL. Each check also logs the current values
        // through RunVariable.
        if (service == null) {
            throw new RuntimeException("createService:service 为空。");
        }
        if (TextUtils.isEmpty(baseUrl)) {
            throw new RuntimeException("createService:baseUrl 为空。");
        }
        if (NetUtils.isColorUrl(baseUrl)) {
            if (!RunVariable.checkColorParametersValid()) {
                throw new RuntimeException("createService:color 网关必填参数为空，详见log。");
            }
        }
        if (NetUtils.isWorkBenchUrl(baseUrl)) {
            if (!RunVariable.checkWorkBenchParametersValid()) {
                throw new RuntimeException("createService:WorkBench 网关必填参数为空，详见log。");
            }
        }
        return create(service, baseUrl);
    }

    private static <T> T create(Class<T> service, String baseUrl) {
        Retrofit retrofit = null;
        // Cached URLs take a lock-free path, and only a miss takes the map lock. The second
        // containsKey inside the lock stops two threads from creating and storing different
        // instances for the same URL.
        if (sRetrofitInstanceMap.containsKey(baseUrl)) {
            retrofit = sRetrofitInstanceMap.get(baseUrl);
        } else {
            synchronized (sRetrofitInstanceMap) {
                if (sRetrofitInstanceMap.containsKey(baseUrl)) {
                    retrofit = sRetrofitInstanceMap.get(baseUrl);
                } else {
                    // A listener result wins; if no listener is set or it returns null, the
                    // default createRetrofitHelper client is used. Either way the result is
                    // cached, so the listener runs once per base URL while that entry stays in the
                    // map.
                    if (sOnRetrofitCreateListener != null) {
                        Timber.i("实例化 Retrofit ,使用 OnRetrofitCreateListener,baseUrl:" + baseUrl);
                        retrofit = sOnRetrofitCreateListener.onCreate(baseUrl);
                    }
                    if (retrofit == null) {
                        // Retrofit 为空,将默认处理
                        Timber.w("实例化 Retrofit 失败，使用默认方式创建  retrofit for:" + baseUrl);
                        retrofit = createRetrofitHelper(baseUrl);
                    }
                    sRetrofitInstanceMap.put(baseUrl, retrofit);
                }
            }
        }
        // Services created for the same base URL share the cached Retrofit, and with it one
        // OkHttpClient and its interceptors.
        return retrofit.create(service);
    }


    /**
     * DebugTree prints every priority, while ReleaseTree passes only warnings and errors;
     * enableLog sets the flag before calling this, so from there the DebugTree branch is taken.
     */
    private static void initLog() {
        if (RunVariable.sIsPrintLog) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new ReleaseTree());
        }
    }

    //////////////////////////////
    /////////// public ///////////
    //////////////////////////////

    /**
     * enable log and plant the Timber tree.
     */
    public static void enableLog() {
        // This only switches logging on; clients that are already built do not gain a logging
        // interceptor.
        RunVariable.sIsPrintLog = true;
        initLog();
    }

    /**
     * Keyed by the exact base URL string, so URLs that differ only by a trailing slash get
     * separate Retrofit instances.
     */
    public static final ConcurrentHashMap<String, Retrofit> sRetrofitInstanceMap = new ConcurrentHashMap<>();

    /**
     * Read inside create under the map lock, so setting it affects only base URLs that are not
     * cached yet.
     */
    public static OnRetrofitCreateListener sOnRetrofitCreateListener;

    /**
     * 如果需要使用自己自定义的Retrofit实例请设置{@link OnRetrofitCreateListener}
     *
     * @param onRetrofitCreateListener OnRetrofitCreateListener
     */
    public static void setOnRetrofitCreateListener(OnRetrofitCreateListener onRetrofitCreateListener) {
        sOnRetrofitCreateListener = onRetrofitCreateListener;
    }

    /**
     * 创建 Retrofit 的回调。
     */
    public interface OnRetrofitCreateListener {
        /**
         * Returning null makes create fall back to the default builder.
         */
        Retrofit onCreate(String baseUrl);
    }

    /**
     * 从 Map 中获取 Retrofit 。
     *
     * @param baseUrl baseUrl
     * @return retrofit
     */
    @Nullable
    public static Retrofit getRetrofitByBaseUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        // This method only reads the cache and never creates an instance, so it returns null until
        // createService has run for that URL.
        return sRetrofitInstanceMap.containsKey(baseUrl) ? sRetrofitInstanceMap.get(baseUrl) : null;
    }

    /**
     * LogPrinter.
     */
    public interface LogPrinter {
        /**
         * Receives each line from the shared logging interceptor while logging is on.
         */
        void log(String message);
    }

    public static LogPrinter getLogPrinter() {
        return sLogPrinter;
    }

    public static void setLogPrinter(LogPrinter logPrinter) {
        HttpManager.sLogPrinter = logPrinter;
    }
}
