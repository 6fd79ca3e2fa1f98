/*
 * Signs each request for the WorkBench gateway with the values in RunVariable. It appends appId
 * and, when one is configured, client to the query, and decodes the URL for signing. It signs with
 * the decoded POST form field named body if there is one, or with no body otherwise. Unlike the
 * Color signer it adds no t timestamp and names the parameter appId. Only the suffix the helper
 * appends is joined to the encoded URL, and the request goes on with a Connection: close header.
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
 * 工作台网关
 */
public class WorkBenchInterceptor implements Interceptor {

    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request oldRequest = chain.request();
        HttpUrl httpUrl = oldRequest.url();
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();

        // all by get
        httpUrlBuilder.addQueryParameter("appId", RunVariable.sWorkBenchAppID);
        // if client not nul,add it, else ignore it. for work-b
        if (!TextUtils.isEmpty(RunVariable.sWorkBenchClient)) {
            httpUrlBuilder.addQueryParameter("client", RunVariable.sWorkBenchClient);
        }

        // now, url is not include "sign" parameter.
        String encodedUrl = httpUrlBuilder.build().url().toString();
        // decode parameter for signing; the encoded url is sent, with the sign appended to it.
        String url = URLDecoder.decode(encodedUrl, "UTF-8");

        // if has body by post
        String signedURL = url;
        // Only a form body is examined, so other body types are signed as if there were none; if
        // several fields are named body, the last signature is kept.
        if ("POST".equalsIgnoreCase(oldRequest.method())) {
            RequestBody oldBody = oldRequest.body();
            if (oldBody instanceof FormBody) {
                FormBody body = (FormBody) oldBody;
                for (int i = 0; i < body.size(); i++) {
                    if ("body".equalsIgnoreCase(body.encodedName(i))) {
                        String jsonBodyString = body.encodedValue(i);
                        jsonBodyString = URLDecoder.decode(jsonBodyString, "UTF-8");
                        signedURL = GatewaySignatureHelper.signature(url, jsonBodyString, RunVariable.sWorkBenchSecretKey);
                    }
                }
            }
        }

        // signedURL 和 url 一样，说明没有被签名,按无 body 签名。
        if (url.equals(signedURL)) {
            signedURL = GatewaySignatureHelper.signature(url, null, RunVariable.sWorkBenchSecretKey);
        }

        // The helper's result is cut after the decoded URL's length, so the code relies on it
        // starting with that URL; the encoded query, method and body are sent unchanged.
        Request newRequest = oldRequest.newBuilder()
                .addHeader("Connection","close")
                .method(oldRequest.method(), oldRequest.body())
                .url(encodedUrl + signedURL.substring(url.length()))
                .build();

        return chain.proceed(newRequest);
    }
}
