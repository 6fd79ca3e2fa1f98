/*
 * Checks TimeoutInterceptor, which turns three request headers into the chain's connect, read and
 * write timeouts in milliseconds. A second interceptor records what the chain carries, and
 * MockWebServer shows which headers left the client.
 */
package com.jd.retail.network.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeoutInterceptorTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void headersSetTheChainsTimeoutsAndNeverReachTheServer() throws Exception {
        List<Integer> timeouts = new ArrayList<>();
        // Order matters: the recording interceptor runs after TimeoutInterceptor, so it sees the
        // timeouts the headers set, not the client defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TimeoutInterceptor())
                .addInterceptor(chain -> {
                    timeouts.addAll(Arrays.asList(chain.connectTimeoutMillis(), chain.readTimeoutMillis(),
                            chain.writeTimeoutMillis()));
                    return chain.proceed(chain.request());
                })
                .build();
        // Only the first call gets a queued response; the second is expected to fail before any
        // answer is needed.
        server.enqueue(new MockResponse());
        Request request = new Request.Builder().url(server.url("/"))
                .header(TimeoutInterceptor.CONNECT_TIMEOUT, "1000")
                .header(TimeoutInterceptor.READ_TIMEOUT, "2000")
                .header(TimeoutInterceptor.WRITE_TIMEOUT, "3000")
                .build();
        // Closing the response releases its connection.
        client.newCall(request).execute().close();

        // The header values arrive unchanged, e.g. "1000" becomes a connect timeout of 1000 ms.
        assertEquals(Arrays.asList(1000, 2000, 3000), timeouts);
        RecordedRequest recorded = server.takeRequest();
        // The interceptor strips all three headers before the request goes out.
        assertNull(recorded.getHeader(TimeoutInterceptor.CONNECT_TIMEOUT));
        assertNull(recorded.getHeader(TimeoutInterceptor.READ_TIMEOUT));
        assertNull(recorded.getHeader(TimeoutInterceptor.WRITE_TIMEOUT));
        // newBuilder keeps the other two headers and replaces only the read timeout with "5s",
        // which is not a plain integer.
        Request notANumber = request.newBuilder().header(TimeoutInterceptor.READ_TIMEOUT, "5s").build();
        // The parse failure surfaces from execute as a NumberFormatException, not as an
        // IOException.
        assertThrows(NumberFormatException.class, () -> client.newCall(notANumber).execute());
    }
}
