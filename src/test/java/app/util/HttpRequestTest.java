/*
 * Checks how HttpRequest builds its host list and how HttpTask walks it. setUrls keeps the request
 * URL first and appends each extra host with the request's path. A request name that is not a URL
 * is kept as it is, and the hosts are added unchanged. The HttpTask tests run the background work
 * on the test thread, then idle the main looper so the callback runs. Each stops the ServerStandIn
 * before reading what it recorded.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Test
    public void hostsTakeThePathOfTheRequestUrl() {
        HttpRequest r = new HttpRequest("http://a.org/v1/get", HttpRequest.ErrorType.LogError, null, null)
                .setUrls(new String[]{"http://b.org", "http://c.org/"});
        assertArrayEquals(new String[]{"http://a.org/v1/get", "http://b.org/v1/get", "http://c.org/v1/get"}, r.getUrls());
        r = new HttpRequest("SfrReader.getLicense", HttpRequest.ErrorType.LogError, null, null)
                .setUrls(new String[]{"http://b.org"});
        assertArrayEquals(new String[]{"SfrReader.getLicense", "http://b.org"}, r.getUrls());
    }

    @Test
    public void formReachesTheFirstHostThatAnswersAndItsRefusalIsAnError() throws Exception {
        ServerStandIn server = new ServerStandIn();
        int closed;
        // Binding port 0 takes a free port and closing the socket frees it again. The first URL
        // then points at a port nobody listens on, so its connection is refused and the task moves
        // on to the server's URL.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        HashMap<String, String> params = new HashMap<>();
        // Cyrillic letters, "&", "=", "+" and an empty value must all reach the server unchanged,
        // so the form encoding is checked both ways.
        params.put("name", "Анна & Co=1 +");
        params.put("nonfc", "");
        HttpRequest r = new HttpRequest("http://127.0.0.1:" + closed + "/lic", HttpRequest.ErrorType.LogError, params, null)
                .setUrls(new String[]{server.url()});
        String[] result = new String[1];
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new HttpTask(new HttpTask.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                result[0] = "success";
            }

            @Override
            public void onError(String err) {
                result[0] = err;
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
        // With the executor overridden the request has already run, and idling delivers the posted
        // result to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        // A single recorded request means the refused host left no trace and the task stopped at
        // the first host that answered.
        assertEquals(1, server.requests.size());
        assertEquals(params, server.requests.get(0));
        // The server's refusal reaches onError as the error text rather than counting as success.
        assertEquals("no licence", result[0]);
    }

    @Test
    public void fileWithoutFormFieldsIsSentAsItsOwnPart() throws Exception {
        ServerStandIn server = new ServerStandIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null callback is accepted, and this request carries no form map but a field name, file
        // name, content type and bytes.
        new HttpTask(null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpRequest(server.url(),
                HttpRequest.ErrorType.LogError, null, "log", "log.txt", "text/plain", "data".getBytes(), null));
        server.stop();
        // The stand-in reads a form, so the multipart body arrives as one odd field.
        assertTrue(server.requests.get(0).toString().contains("filename=\"log.txt\"\r\nContent-Type: text/plain\r\n\r\ndata\r\n"));
    }
}
