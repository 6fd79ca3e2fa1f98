package com.jd.retail.network.example;

import com.jd.retail.network.Constants;
import com.jd.retail.network.HttpManager;
import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import io.reactivex.rxjava3.core.Observable;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The README example: what an app does, run against the gateway stand-in from stubs/.
 */
public class Example {

    interface GatewayApi {
        @GET("goods")
        Observable<Map<String, Object>> goods(@Query("page") int page);

        @FormUrlEncoded
        @POST("order")
        Call<Map<String, Object>> order(@Field("body") String body);
    }

    public static void main(String[] args) throws Exception {
        HttpServer gateway = GatewayServer.start(0);
        HttpManager.initColorGateway("example-color-app", "example-color-key", "android");
        HttpManager.initWorkBenchGateway("example-bench-app", "example-bench-key", "android");
        // The app's own client answers every host name with loopback, so no call leaves this machine.
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(hostname -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .build();
        HttpManager.setOnRetrofitCreateListener(baseUrl -> HttpManager.createRetrofitHelper(baseUrl, client));

        for (String host : new String[]{Constants.BASE_URL_COLOR, Constants.BASE_URL_WORK_BENCH}) {
            String baseUrl = "http://" + host + ":" + gateway.getAddress().getPort() + "/";
            GatewayApi api = HttpManager.createService(GatewayApi.class, baseUrl);
            System.out.println(host + " GET:  " + api.goods(1).blockingFirst());
            System.out.println(host + " POST: " + api.order("{\"sku\":\"100\"}").execute().body());
        }
        gateway.stop(0);
        // The Observable calls ran on the client's dispatcher, which the copies share.
        client.dispatcher().executorService().shutdown();
    }
}
