/*
 * Lets a single request override OkHttp's connect, read and write timeouts through three private
 * headers whose values are milliseconds. Each header that is present and non-empty is parsed and
 * applied to the chain for this call only. It is then removed, so it does not reach the server.
 * The resulting timeouts are logged when logging is on. HttpManager does not add this interceptor,
 * so it runs only on a client that installs it.
 */
package com.jd.retail.network.interceptor;

import android.text.TextUtils;

import com.jd.retail.network.RunVariable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class TimeoutInterceptor implements Interceptor
{
    public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT_MILLISECONDS";
    public static final String READ_TIMEOUT = "READ_TIMEOUT_MILLISECONDS";
    public static final String WRITE_TIMEOUT = "WRITE_TIMEOUT_MILLISECONDS";

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        String connectTimeout = request.header(CONNECT_TIMEOUT);
        String readTimeout = request.header(READ_TIMEOUT);
        String writeTimeout = request.header(WRITE_TIMEOUT);
        if (!TextUtils.isEmpty(connectTimeout))
        {
            // For example, a CONNECT_TIMEOUT_MILLISECONDS header of 5000 gives a 5 s connect
            // timeout for this call. Integer.valueOf throws on a non-numeric value such as 5s, and
            // OkHttp treats 0 as no timeout and rejects timeout changes made from a network
            // interceptor.
            chain = chain.withConnectTimeout(Integer.valueOf(connectTimeout), TimeUnit.MILLISECONDS);
            // The header is removed from the rebuilt request only; the request the chain holds
            // still has it.
            builder.removeHeader(CONNECT_TIMEOUT);
        }

        if (!TextUtils.isEmpty(readTimeout))
        {
            chain = chain.withReadTimeout(Integer.valueOf(readTimeout), TimeUnit.MILLISECONDS);
            builder.removeHeader(READ_TIMEOUT);
        }

        if (!TextUtils.isEmpty(writeTimeout))
        {
            chain = chain.withWriteTimeout(Integer.valueOf(writeTimeout), TimeUnit.MILLISECONDS);
            builder.removeHeader(WRITE_TIMEOUT);
        }

        // Logged after the overrides, so the values shown are the ones this call will use.
        if (RunVariable.sIsPrintLog) {
            Timber.d("=====Timeout=====\n" +
                            "connectTimeout:%dms\nreadTimeout:%dms\nwriteTimeout:%dms\n" +
                            "=====Timeout end=====\n"
                    , chain.connectTimeoutMillis(), chain.readTimeoutMillis(), chain.writeTimeoutMillis());
        }

        // Proceeds on the possibly replaced chain, because proceeding on the original chain would
        // drop the overrides.
        return chain.proceed(builder.build());
    }
}
