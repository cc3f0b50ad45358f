/*
 * Sends an HttpRequest by POST on a background thread, trying each URL from getUrls in order until
 * one answers with a 2xx code. On HTTP 200 it reads the body as UTF-8 text and stores it in the
 * request as parsed JSON. On the main thread, deliverResult turns any of three cases into
 * Callback.onError: accumulated errors, an "error" key in the JSON, or a missing response.
 * Otherwise it calls onSuccess. The connection field is shared between the host loop and the
 * finally block of performRequest, which disconnects whatever connection is held last.
 */
package app.util;

import app.log.Logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Для выполнения запроса через POST и стандартный HttpURLConnection.
 * Входные данные: HttpRequest, params - передаваемые данные через POST.
 * Запрос выполняется в фоновой нити. Получение данных возможно через JSON
 * структуру <code>HttpRequest.response</code> в главной нити
 */
public class HttpTask extends AsyncTask<HttpRequest, Void, HttpRequest> {
    Callback callback;
    /**
     * performRequest replaces this for every host tried, since getUrls always returns at least the
     * request url.
     */
    HttpURLConnection connection;

    /**
     * @param c   callback class for result handling
     * @param req connection
     */
    public HttpTask(Callback c, HttpURLConnection req) {
        callback = c;
        connection = req;
    }

    /**
     * Determine is there a network connection is available now
     *
     * @param context Context to check
     * @return Whether there are currently a network connection active
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network is reported as available, leaving the request
        // itself to fail.
        if (cm == null)
            return true;

        // From API 23 on, the active network must have internet access and be validated; older
        // versions only require the CONNECTED state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return cap != null && (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } else {
            //noinspection deprecation
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        }
    }

    private void reportError(String err) {
        if (callback != null) {
            callback.onError(err);
        }
    }

    /**
     * Logs and returns null on any failure, such as a malformed URL. Output stays off until send
     * enables it for a body.
     */
    public static HttpURLConnection openConnection(String host) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(host);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
        } catch (Exception e) {
            Logger.error(e, host);
        }
        return connection;
    }

    /**
     * Подготавливает данные и отсылает запрос. Ошибки записываются в запрос
     *
     * @param requests Содержит список параметров запроса
     * @return the first request with its response or errors
     */
    protected HttpRequest performRequest(HttpRequest... requests) {
        // Only the first request is processed and returned.
        final HttpRequest request = requests[0];

        int rc = -1;
        StringBuilder sb = new StringBuilder();
        try {
            // пытаемся подключится и отослать запрос
            for (String curHost : request.getUrls()) {
                connection = openConnection(curHost);
                if (connection != null) {
                    try {
                        // With neither params nor a file, no body is written and the POST goes out
                        // empty.
                        if (request.params != null || request.fileData != null)
                            request.send(connection);
                        rc = connection.getResponseCode();
                    } catch (IOException e) {
                        // A failed send or read of the status moves on to the next host, keeping
                        // the message.
                        request.errors.append(e.getMessage()).append("\n");
                        connection.disconnect();
                        rc = -1;
                        connection = null;
                        continue;
                    }
                    // A success clears errors left by earlier hosts so the check after the loop
                    // passes. For example, host one returns 503 and its error is appended; host
                    // two returns 200, the errors are cleared, and the loop breaks with that
                    // connection still open.
                    if (rc >= 200 && rc < 300) {
                        // успешное соединение
                        request.clearErrors();
                        break;
                    }
                    // A non-2xx answer is recorded and the next host is tried.
                    connection.disconnect();
                    connection = null;
                    request.errors.append(String.format("connection error to '%s': %d\n", curHost, rc));
                } else {
                    request.errors.append("Error opening connection: ").append(curHost).append("\n");
                    rc = -1;
                }

            }
            // no host answered: the response is left untouched
            if (request.errors.length() > 0)
                return request;
            // This is reached only after a 2xx break. A 204, for example, adds an error and no
            // body is read.
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                        in.available();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String line;
                        // readLine drops line breaks, so lines are joined without separators.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        // disconnect need AFTER stream reader completed
                    }
                    break;
                default:
                    request.errors.append(String.format("connection error: %d", rc));
                    break;
            }
        } catch (Exception e) {
            // A failure while reading still lets setResponse parse whatever text was collected.
            request.errors.append(e.getMessage());
            Logger.error(e, "reading from host");
        } finally {
            // Disconnect happens here, after the try-with-resources has closed the stream.
            if (connection != null)
                connection.disconnect();
        }
        // An empty body leaves the response null.
        request.setResponse(sb);
        return request;

    }

    @Override
    protected HttpRequest doInBackground(HttpRequest... params) {
        return performRequest(params);
    }

    /**
     * Method for complete request processing.
     *
     * @param result request with errors or not
     */
    protected void deliverResult(HttpRequest result) {
        // проверка результата
        String err = null;
        // Transport errors take priority over anything in the JSON.
        if (result.errors.length() > 0) {
            err = result.errors.toString();
        } else if (result.response != null) {
            // If getString throws JSONException, err stays null and the result falls through to
            // onSuccess.
            if (result.response.has("error")) {
                try {
                    err = result.response.getString("error");
                    Logger.info("json response: " + err);
                    result.errors.append(err);
                } catch (JSONException e) {
                    Logger.error(e, "parse post response");
                }
                if (err != null) {
                    reportError(err);
                    return;
                }
            }

            if (callback != null) {
                callback.onSuccess(result);
            }

            return;
        } else {
            // No errors and no response, for example a 200 with an empty body, is reported as "no
            // data!".
            err = "no data!";
        }
        reportError(err);
    }

    @Override
    protected void onPostExecute(HttpRequest result) {
        // AsyncTask runs this on the main thread, so the callbacks run there too.
        deliverResult(result);
    }

    public interface Callback {
        void onSuccess(HttpRequest r);

        void onError(String err);
    }


}
