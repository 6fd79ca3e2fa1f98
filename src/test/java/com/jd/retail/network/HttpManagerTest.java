/*
 * Robolectric tests of HttpManager's static setup against a MockWebServer that answers every
 * request with the same JSON object. Gateway tests point a gateway host name at the local server
 * through a caller's client with its own DNS. The retrofit-create listener makes HttpManager use
 * that client. The tests then read the query, headers and appended sign from the recorded request.
 * Each gateway test calls its init method before createService. The listener, log printer,
 * RunVariable.sIsPrintLog and Timber trees are static, so tearDown resets them after every test.
 */
package com.jd.retail.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jd.retail.network.interceptor.ColorInterceptor;

import com.jingdong.sdk.gatewaysign.GatewaySignatureHelper;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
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
import org.robolectric.shadows.ShadowLog;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    /**
     * All three methods hit the same "answer" path. The Call and Observable methods cover both
     * return types. The form POST carries a caller-chosen t and a field map for the body-signing
     * tests.
     */
    interface Api {
        @GET("answer")
        Call<Map<String, Object>> call();

        @GET("answer")
        Observable<Answer> observable();

        @FormUrlEncoded
        @POST("answer")
        Call<Map<String, Object>> post(@Query("t") String t, @FieldMap Map<String, String> fields);
    }

    /**
     * Receives the dispatcher's JSON through the Observable method; only name is read.
     */
    static class Answer {
        String name;
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        // A dispatcher, not enqueued responses, so tests that send two or three requests all get
        // an answer without queuing one per call.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"name\":\"answer\"}");
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Clearing the listener first keeps the next test's createService from reusing this test's
        // client.
        HttpManager.setOnRetrofitCreateListener(null);
        HttpManager.setLogPrinter(null);
        RunVariable.sIsPrintLog = false;
        Timber.uprootAll();
        server.shutdown();
    }

    /** A service on a gateway host, whose name the caller's own client points at the server. */
    private Api gatewayService(String host) {
        // Every host name resolves to the server's address. The URL and Host header therefore keep
        // the gateway host while the bytes reach the local server.
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(hostname -> Collections.singletonList(InetAddress.getByName(server.getHostName())))
                .build();
        // From here on, HttpManager builds each new Retrofit from this client through
        // createRetrofitHelper, which adds its own interceptors to a copy of the client (see
        // theCallersClientIsCopiedNotChanged).
        HttpManager.setOnRetrofitCreateListener(baseUrl -> HttpManager.createRetrofitHelper(baseUrl, client));
        // Plain http on the server's port, since MockWebServer serves neither https nor the
        // gateway's real port.
        return HttpManager.createService(Api.class, "http://" + host + ":" + server.getPort() + "/");
    }

    /** The request left with the sign that GatewaySignatureHelper makes of its decoded URL and body. */
    private static void assertSigned(RecordedRequest request, String body, String secretKey) throws IOException {
        // The recorded path holds only path and query, so scheme and Host (host:port here) are put
        // back to rebuild the URL that was signed.
        String url = "http://" + request.getHeader("Host") + request.getPath();
        // lastIndexOf takes the final "&sign=", so everything before it is the URL as it stood
        // before signing.
        int sign = url.lastIndexOf("&sign=");
        // The URL is decoded before signing is recomputed. For example, t "1&a=2+3 100%#4" travels
        // percent-encoded and must compare in its raw form.
        String unsigned = URLDecoder.decode(url.substring(0, sign), "UTF-8");
        // Passes only if the sign appended to the request equals the one signature() appends to
        // the decoded URL with this body and key.
        assertEquals(GatewaySignatureHelper.signature(unsigned, body, secretKey), unsigned + url.substring(sign));
    }

    @Test
    public void colorGatewaySignsEveryRequest() throws Exception {
        // Arguments are app id, secret key and client name; the client name shows up as the client
        // query parameter.
        HttpManager.initColorGateway("colorApp", "colorKey", "android");
        gatewayService(Constants.BASE_URL_COLOR).call().execute();

        RecordedRequest request = server.takeRequest();
        // The Color gateway uses lowercase "appid", adds a t of its own and asks for Connection:
        // close. A GET has no body, so the sign covers the URL alone.
        assertEquals("colorApp", request.getRequestUrl().queryParameter("appid"));
        assertNotNull(request.getRequestUrl().queryParameter("t"));
        assertEquals("android", request.getRequestUrl().queryParameter("client"));
        assertEquals("close", request.getHeader("Connection"));
        assertSigned(request, null, "colorKey");
    }

    @Test
    public void colorKeepsTheCallersTAndSignsOnlyAFormFieldNamedBody() throws Exception {
        // An empty client name is expected to leave out the client parameter entirely.
        HttpManager.initColorGateway("colorApp", "colorKey", "");
        Api api = gatewayService(Constants.BASE_URL_COLOR_PRE);
        api.post("42", Collections.singletonMap("body", "{\"a\":1}")).execute();
        // Only a form field named "body" is signed. The second request, whose field is "other",
        // must verify against a null body.
        api.post("42", Collections.singletonMap("other", "{\"a\":1}")).execute();

        RecordedRequest withBody = server.takeRequest();
        // The caller's t "42" arrives once, so the interceptor keeps it instead of adding a second
        // t.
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
        // WorkBench differs from Color: "appId" in camel case and no t at all.
        assertEquals("benchApp", request.getRequestUrl().queryParameter("appId"));
        assertEquals("android", request.getRequestUrl().queryParameter("client"));
        assertNull(request.getRequestUrl().queryParameter("t"));
        assertSigned(request, null, "benchKey");
    }

    @Test
    public void bothGatewaysSendEncodedQueryValuesAsGiven() throws Exception {
        HttpManager.initColorGateway("colorApp", "colorKey", "");
        HttpManager.initWorkBenchGateway("benchApp", "benchKey", "");
        // Holds '&', '+', space, '%' and '#', each of which would change the query if sent
        // unencoded.
        String t = "1&a=2+3 100%#4";
        gatewayService(Constants.BASE_URL_COLOR).post(t, Collections.singletonMap("body", "{}")).execute();
        gatewayService(Constants.BASE_URL_WORK_BENCH).post(t, Collections.singletonMap("body", "{}")).execute();

        // Requests arrive in send order, so the color request comes first and the bench request
        // second, matching the key order.
        for (String key : new String[] {"colorKey", "benchKey"}) {
            RecordedRequest request = server.takeRequest();
            assertEquals(Collections.singletonList(t), request.getRequestUrl().queryParameterValues("t"));
            assertSigned(request, "{}", key);
        }
    }

    @Test
    public void serviceMethodsParseJsonIntoTheirDeclaredTypes() throws IOException {
        // No listener is set, so HttpManager builds its own Retrofit for this local URL.
        Api api = HttpManager.createService(Api.class, server.url("/").toString());

        assertEquals("answer", api.call().execute().body().get("name"));
        assertEquals("answer", api.observable().blockingFirst().name);
    }

    @Test
    public void guardRailsThrow() {
        String url = server.url("/").toString();
        String color = "https://" + Constants.BASE_URL_COLOR + "/";
        OkHttpClient client = new OkHttpClient();
        assertThrows(RuntimeException.class, () -> HttpManager.createService(null, url));
        assertThrows(RuntimeException.class, () -> HttpManager.createService(Api.class, ""));
        // A null secret key is accepted at init; the throw is expected later, when a service for a
        // Color URL is created.
        HttpManager.initColorGateway("colorApp", null, "android");
        assertThrows(RuntimeException.class, () -> HttpManager.createService(Api.class, color));
        HttpManager.initWorkBenchGateway("", "benchKey", "android");
        assertThrows(RuntimeException.class,
                () -> HttpManager.createService(Api.class, "https://" + Constants.BASE_URL_WORK_BENCH + "/"));
        // createRetrofitHelper and createOKHttpHelper both reject an empty base URL and a null
        // client.
        assertThrows(RuntimeException.class, () -> HttpManager.createRetrofitHelper("", client));
        assertThrows(RuntimeException.class, () -> HttpManager.createRetrofitHelper(url, null));
        assertThrows(RuntimeException.class, () -> HttpManager.createOKHttpHelper("", client));
        assertThrows(RuntimeException.class, () -> HttpManager.createOKHttpHelper(url, null));
    }

    @Test
    public void oneRetrofitPerBaseUrlFromTheListenerOrTheDefaultBuild() {
        String own = server.url("/own/").toString();
        String fallback = server.url("/fallback/").toString();
        Retrofit ownRetrofit = new Retrofit.Builder().baseUrl(own).build();
        // A base URL never passed to createService, and an empty one, have no Retrofit yet.
        assertNull(HttpManager.getRetrofitByBaseUrl(own));
        assertNull(HttpManager.getRetrofitByBaseUrl(""));

        // For own the listener supplies a Retrofit; returning null for every other URL makes
        // HttpManager fall back to building one.
        HttpManager.setOnRetrofitCreateListener(baseUrl -> baseUrl.equals(own) ? ownRetrofit : null);
        HttpManager.createService(Api.class, own);
        HttpManager.createService(Api.class, fallback);
        Retrofit built = HttpManager.getRetrofitByBaseUrl(fallback);
        // A second createService for the same base URL must reuse the cached Retrofit, which
        // assertSame checks.
        HttpManager.createService(Api.class, fallback);

        assertSame(ownRetrofit, HttpManager.getRetrofitByBaseUrl(own));
        assertNotNull(built);
        assertSame(built, HttpManager.getRetrofitByBaseUrl(fallback));
    }

    @Test
    public void theCallersClientIsCopiedNotChanged() {
        Interceptor own = chain -> chain.proceed(chain.request());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(own).build();
        // A Color host with no init call: only the interceptor chain is inspected and no request
        // is sent.
        Retrofit retrofit = HttpManager.createRetrofitHelper("https://" + Constants.BASE_URL_COLOR + "/", client);

        // The Retrofit's call factory is the OkHttpClient that the helper built.
        List<Interceptor> copied = ((OkHttpClient) retrofit.callFactory()).interceptors();
        // The caller's client still holds only its own interceptor. The copy keeps it first and
        // then appends ColorInterceptor.
        assertEquals(Collections.singletonList(own), client.interceptors());
        assertSame(own, copied.get(0));
        assertTrue(copied.get(1) instanceof ColorInterceptor);
    }

    @Test
    public void theHttpLogGoesToThePrinterOrTimberUntilItIsSilenced() throws Exception {
        List<String> lines = new ArrayList<>();
        HttpManager.enableLog();
        HttpManager.setLogPrinter(lines::add);
        HttpManager.initColorGateway("colorApp", "colorKey", null);
        Api api = gatewayService(Constants.BASE_URL_COLOR);
        api.call().execute();
        // enableLog is expected to plant exactly one Timber tree.
        assertEquals(1, Timber.treeCount());
        // The printer receives the request line: no client parameter (null client name), with
        // appid, t and sign in that order.
        assertTrue(lines.get(0), lines.get(0).matches("--> GET http://api\\.m\\.jd\\.com:\\d+/answer\\?appid=colorApp&t=\\d+&sign=\\w+"));

        // With the printer cleared, the log goes to Timber and lands in ShadowLog under LOG_TAG.
        HttpManager.setLogPrinter(null);
        api.call().execute();
        assertTrue(ShadowLog.getLogsForTag(Constants.LOG_TAG).size() > 0);

        lines.clear();
        HttpManager.setLogPrinter(lines::add);
        // The same api goes silent once the flag is cleared, even with a printer set again, so the
        // flag is read on each call.
        RunVariable.sIsPrintLog = false;
        api.call().execute();
        assertEquals(Collections.emptyList(), lines);
    }
}
