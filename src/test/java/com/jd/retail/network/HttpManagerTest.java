package com.jd.retail.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jingdong.sdk.gatewaysign.GatewaySignatureHelper;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    interface Api {
        @GET("answer")
        Call<Map<String, Object>> call();

        @GET("answer")
        Observable<Answer> observable();

        @FormUrlEncoded
        @POST("answer")
        Call<Map<String, Object>> post(@Query("t") String t, @FieldMap Map<String, String> fields);
    }

    static class Answer {
        String name;
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"name\":\"answer\"}");
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        HttpManager.setOnRetrofitCreateListener(null);
        server.shutdown();
    }

    /** A service on a gateway host, whose name the caller's own client points at the server. */
    private Api gatewayService(String host) {
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(hostname -> Collections.singletonList(InetAddress.getByName(server.getHostName())))
                .build();
        HttpManager.setOnRetrofitCreateListener(baseUrl -> HttpManager.createRetrofitHelper(baseUrl, client));
        return HttpManager.createService(Api.class, "http://" + host + ":" + server.getPort() + "/");
    }

    /** The request left with the sign that GatewaySignatureHelper makes of its URL and body. */
    private static void assertSigned(RecordedRequest request, String body, String secretKey) {
        String url = "http://" + request.getHeader("Host") + request.getPath();
        String unsigned = url.substring(0, url.lastIndexOf("&sign="));
        assertEquals(GatewaySignatureHelper.signature(unsigned, body, secretKey), url);
    }

    @Test
    public void colorGatewaySignsEveryRequest() throws Exception {
        HttpManager.initColorGateway("colorApp", "colorKey", "android");
        gatewayService(Constants.BASE_URL_COLOR).call().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("colorApp", request.getRequestUrl().queryParameter("appid"));
        assertNotNull(request.getRequestUrl().queryParameter("t"));
        assertEquals("android", request.getRequestUrl().queryParameter("client"));
        assertEquals("close", request.getHeader("Connection"));
        assertSigned(request, null, "colorKey");
    }

    @Test
    public void colorKeepsTheCallersTAndSignsOnlyAFormFieldNamedBody() throws Exception {
        HttpManager.initColorGateway("colorApp", "colorKey", "");
        Api api = gatewayService(Constants.BASE_URL_COLOR_PRE);
        api.post("42", Collections.singletonMap("body", "{\"a\":1}")).execute();
        api.post("42", Collections.singletonMap("other", "{\"a\":1}")).execute();

        RecordedRequest withBody = server.takeRequest();
        assertEquals(Collections.singletonList("42"), withBody.getRequestUrl().queryParameterValues("t"));
        assertNull(withBody.getRequestUrl().queryParameter("client"));
        assertSigned(withBody, "{\"a\":1}", "colorKey");
        assertSigned(server.takeRequest(), null, "colorKey");
    }

    @Test
    public void workBenchGatewaySignsWithAppIdAndNoT() throws Exception {
        HttpManager.initWorkBenchGateway("benchApp", "benchKey", "android");
        gatewayService(Constants.BASE_URL_WORK_BENCH).call().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("benchApp", request.getRequestUrl().queryParameter("appId"));
        assertEquals("android", request.getRequestUrl().queryParameter("client"));
        assertNull(request.getRequestUrl().queryParameter("t"));
        assertSigned(request, null, "benchKey");
    }

    @Test
    public void serviceMethodsParseJsonIntoTheirDeclaredTypes() throws IOException {
        Api api = HttpManager.createService(Api.class, server.url("/").toString());

        assertEquals("answer", api.call().execute().body().get("name"));
        assertEquals("answer", api.observable().blockingFirst().name);
    }
}
