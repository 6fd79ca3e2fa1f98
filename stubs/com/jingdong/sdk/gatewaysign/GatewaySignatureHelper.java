package com.jingdong.sdk.gatewaysign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the gateway maker's signing SDK, which no registry serves; an app ships the real
 * SDK in its place. Appends "sign": the lowercase hex HMAC-SHA256, keyed with the secret key, of
 * the url's query parameters sorted by name and joined as name=value with '&', then the body.
 */
public class GatewaySignatureHelper {

    public static String signature(String url, String body, String secretKey) {
        if (secretKey == null || secretKey.isEmpty()) {
            return url;
        }
        int query = url.indexOf('?');
        List<String> params = new ArrayList<>();
        if (query >= 0 && query < url.length() - 1) {
            params.addAll(Arrays.asList(url.substring(query + 1).split("&")));
        }
        Collections.sort(params, Comparator.comparing(param -> param.split("=", 2)[0]));
        String content = String.join("&", params) + (body == null ? "" : body);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
            return url + (query < 0 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&") + "sign=" + sign;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
