package com.jd.retail.network;

import static org.junit.Assert.assertEquals;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    interface Api {
        @GET("answer")
        Call<Map<String, Object>> call();

        @GET("answer")
        Observable<Answer> observable();
    }

    static class Answer {
        String name;
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void serviceMethodsParseJsonIntoTheirDeclaredTypes() throws IOException {
        server.enqueue(new MockResponse().setBody("{\"name\":\"call\"}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"rx\"}"));
        Api api = HttpManager.createService(Api.class, server.url("/").toString());

        assertEquals("call", api.call().execute().body().get("name"));
        assertEquals("rx", api.observable().blockingFirst().name);
    }
}
