/*
 * Signs each request for the Color gateway before it is sent. It adds appid, a millisecond t
 * timestamp when the request lacks one, and the client when one is configured, then makes a
 * decoded copy of the URL for signing. A POST form field named body is decoded and passed to
 * GatewaySignatureHelper together with the secret key from RunVariable; otherwise the URL is
 * signed without a body. The suffix the helper appends is joined to the still-encoded URL, and the
 * request goes on with a Connection: close header.
 */
package com.jd.retail.network.interceptor;

import android.text.TextUtils;

import com.jd.retail.network.RunVariable;
import com.jingdong.sdk.gatewaysign.GatewaySignatureHelper;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Color 网关签名
 */
public class ColorInterceptor implements Interceptor {

    private final String COLOR_T = "t";

    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request oldRequest = chain.request();
        HttpUrl httpUrl = oldRequest.url();
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();

        // all by get
        httpUrlBuilder.addQueryParameter("appid", RunVariable.sColorAppID);
        // default t=[time's millis]
        if (TextUtils.isEmpty(httpUrl.queryParameter(COLOR_T))) {
            // The check reads the original URL, so a t set by the caller is kept and signed, and
            // no second t is added.
            httpUrlBuilder.addQueryParameter(COLOR_T, String.valueOf(System.currentTimeMillis()));
        }
        // if client not nul,add it, else ignore it. for [beta-]api.m.jd.com
        if (!TextUtils.isEmpty(RunVariable.sColorClient)) {
            httpUrlBuilder.addQueryParameter("client", RunVariable.sColorClient);
        }

        // now, url is not include "sign" parameter.
        String encodedUrl = httpUrlBuilder.build().url().toString();
        // decode parameter for signing; the encoded url is sent, with the sign appended to it.
        String url = URLDecoder.decode(encodedUrl, "UTF-8");

        // if has body by post
        String signedURL = url;
        // Only a form body is examined, so JSON or other bodies are signed as if there were none.
        // If several fields are named body, the last one's signature is kept.
        if ("POST".equalsIgnoreCase(oldRequest.method())) {
            RequestBody oldBody = oldRequest.body();
            if (oldBody instanceof FormBody) {
                FormBody body = (FormBody) oldBody;
                for (int i = 0; i < body.size(); i++) {
                    if ("body".equalsIgnoreCase(body.encodedName(i))) {
                        String jsonBodyString = body.encodedValue(i);
                        jsonBodyString = URLDecoder.decode(jsonBodyString, "UTF-8");
                        signedURL = GatewaySignatureHelper.signature(url, jsonBodyString, RunVariable.sColorSecretKey);
                    }
                }
            }
        }

        // signedURL 和 url 一样，说明没有被签名,按无 body 签名。
        if (url.equals(signedURL)) {
            signedURL = GatewaySignatureHelper.signature(url, null, RunVariable.sColorSecretKey);
        }

        // Only the part after the decoded URL is taken from the signed string, so the code relies
        // on the helper returning url followed by its added parameters. The request keeps its
        // encoded query, method and body.
        Request newRequest = oldRequest.newBuilder()
                .addHeader("Connection","close")
                .method(oldRequest.method(), oldRequest.body())
                .url(encodedUrl + signedURL.substring(url.length()))
                .build();

        return chain.proceed(newRequest);
    }
}
