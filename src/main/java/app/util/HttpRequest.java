package app.util;

import app.log.Logger;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Класс для хранения данных запроса на сервер и передачи из потока в поток
 */
public class HttpRequest {
    /**
     * Имя передаваемого файла, поле формы для него и его MIME-тип
     */
    String fileName, fileField, contentType;
    /**
     * Содержит отосланные на сервер данные
     */
    HashMap params;
    /**
     * A non-null fileData makes send use a multipart body.
     */
    byte[] fileData;
    ErrorType activity;
    /**
     * Содержит сообщения об ошибках
     */
    StringBuilder errors;
    /**
     * Содержит JSON ответ сервера
     */
    JSONObject response;
    String url;
    /**
     * Произвольные данные пользователя, которые могут быть восстановлены после завершения запроса
     */
    Object tag;
    /**
     * Alternative hosts; getUrls appends the request path to each.
     */
    private String[] urls;

    /**
     * @param action      Предполагаемый тип ошибки
     * @param params      Параметры POST запроса
     * @param fileField   Имя поля формы для файла
     * @param fileName    Имя передаваемого файла
     * @param contentType MIME-тип файла
     * @param fileData    Сам файл
     */
    public HttpRequest(String url, ErrorType action, HashMap params, String fileField,
                       String fileName, String contentType, byte[] fileData, Object tag) {
        // Common fields are set first; setting fileData then selects multipart in send.
        this(url, action, params, tag);
        this.fileName = fileName;
        this.fileField = fileField;
        this.contentType = contentType;
        this.fileData = fileData;
    }

    /**
     * @param action Предполагаемый тип ошибки
     * @param params Параметры POST запроса
     */
    public HttpRequest(String url, ErrorType action, HashMap params, Object tag) {
        this.url = url;
        errors = new StringBuilder();
        activity = action;
        this.params = params;
        this.tag = tag;
    }

    /**
     * Keys and values must be Strings, written in HashMap iteration order, which is not fixed. A
     * null or empty value writes the key alone; e.g. {a: "1", b: ""} gives "a=1&b", in either
     * order.
     */
    private static String encodeParams(HashMap params) throws UnsupportedEncodingException {
        StringBuilder res = new StringBuilder(params.size() * 4);
        boolean first = true;
        for (Object e : params.entrySet()) {
            Map.Entry me = (Map.Entry) e;
            if (!first) res.append("&");
            else
                first = false;

            res.append(URLEncoder.encode((String) me.getKey(), "UTF-8"));
            Object o = me.getValue();
            String v = (String) o;
            if (v != null && !"".equals(v)) {
                res.append("=")
                        .append(URLEncoder.encode(v, "UTF-8"));
            }
        }

        return res.toString();
    }

    public static HashMap defaultParams() {
        HashMap p = new HashMap<>();
        p.put("manufacturer", Build.MANUFACTURER);
        p.put("model", Build.MODEL);
        p.put("fingerprint", Build.FINGERPRINT);
        p.put("sdkId", Integer.toString(Build.VERSION.SDK_INT));
        p.put("appId", "com.example.reader");
        p.put("version", Integer.toString(177));
        p.put("versionName", "0.8.19");
        return p;
    }

    private static void writeBoundary(DataOutputStream write, String boundary) throws IOException {
        write.writeBytes("--" + boundary + "\r\n");
    }

    private static void writeData(DataOutputStream write, byte[] data) throws IOException {
        // The leading CRLF ends the header lines with an empty line; the trailing one precedes the
        // next boundary.
        write.writeBytes("\r\n");
        write.write(data);
        write.writeBytes("\r\n");
    }

    /**
     * Писать поле с заголовочным типом
     *
     * @param h           стрим
     * @param hName       имя поля
     * @param hValue      значение
     * @param isParameter => новая строка по окончанию
     * @throws IOException
     */
    private static void writeField(DataOutputStream h, String hName, String hValue, boolean isParameter) throws IOException {
        // Writes one header parameter such as ; name="x", with the value as UTF-8 bytes.
        h.writeBytes("; ");
        h.writeBytes(hName + "=\"");
        h.write(hValue.getBytes("UTF-8"));
        h.writeBytes("\"");
        if (isParameter)
            h.writeBytes("\r\n");
    }

    /**
     * writeBytes keeps only the low byte of each char, so header names and values must be ASCII.
     */
    private static void writeHeader(DataOutputStream write, String header, String content) throws IOException {
        write.writeBytes(header);
        write.writeBytes(": ");
        write.writeBytes(content);
    }

    private void writeForm(HttpURLConnection con) throws IOException {
        if (params == null)
            return;
        if (!con.getDoOutput())
            con.setDoOutput(true);
        OutputStream os = con.getOutputStream();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        out.write(encodeParams(params));
        out.flush();
        out.close();
        os.close();
    }

    /**
     * e.g. params {a: "1"} write --B CRLF, Content-Disposition: form-data; name="a" CRLF CRLF 1
     * CRLF, then the file part. Null params write the file part alone. Every value must be a
     * non-null String.
     */
    private void writeMultipart(DataOutputStream writer, String boundary) throws IOException {
        if (params != null) for (Object e : params.entrySet()) {
            Map.Entry me = (Map.Entry) e;
            writeBoundary(writer, boundary);
            writeHeader(writer, "Content-Disposition", "form-data");
            writeField(writer, "name", (String) me.getKey(), true);
            // параметры пишутся без типа
            writeData(writer, ((String) me.getValue()).getBytes("UTF-8"));
        }
        // параметры закончились, пишем файл
        writeBoundary(writer, boundary);
        // пишем заголовок первой строки
        writeHeader(writer, "Content-Disposition", "form-data");
        // name and filename share one header line; only filename ends it.
        writeField(writer, "name", fileField, false);
        writeField(writer, "filename", fileName, true);
        // The Content-Type line is written only when a type is given.
        if (!TextUtils.isEmpty(contentType)) {
            writeHeader(writer, "Content-Type", contentType);
            writer.writeBytes("\r\n");
        }
        // пишем данные
        writeData(writer, fileData);
        // The closing boundary carries a trailing -- to end the body.
        writer.writeBytes("--" + boundary + "--\r\n");
    }

    private void sendForm(HttpURLConnection con) throws IOException {
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", "utf-8");
        writeForm(con);
    }

    private void sendMultipart(HttpURLConnection con) throws IOException {
        // Fixed boundary, so parameter and file data must not contain this string.
        String boundary = "----WebKitFormBoundarybn1vG3F5r4aArlJl";
        con.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
        // With neither params nor a file only the header is set and no body is written.
        if (params == null && fileData == null)
            return;
        if (!con.getDoOutput())
            con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        writeMultipart(wr, boundary);
        wr.flush();
        wr.close();
    }

    public void clearErrors() {
        errors = new StringBuilder();
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * @return available URLs for sending via POST: the first is the request url,
     * the rest are the alternative hosts with the path of the request url
     */
    public String[] getUrls() {
        int x = urls != null ? urls.length : 0;
        String[] res = new String[x + 1];
        res[0] = url;
        int tail = url.indexOf("//");
        if (tail >= 0) {
            tail = url.indexOf("/", tail + 2);
        }
        if (urls != null)
            for (int i = 0; i < urls.length; i++)
                res[i + 1] = urls[i] + (tail > 0 ? url.substring(urls[i].endsWith("/") ? tail + 1 : tail) : "");

        return res;
    }


    /**
     * Отправляет данные запроса в HttpURLConnection: файл multipart-формой,
     * если он задан, иначе параметры обычной формой
     *
     * @throws IOException
     */
    public void send(HttpURLConnection con) throws IOException {
        // Output is enabled before the body format is chosen.
        con.setDoOutput(true);
        if (fileData == null) {
            sendForm(con);
        } else {
            sendMultipart(con);
        }
    }

    public HttpRequest setUrls(String[] urls) {
        this.urls = urls;
        return this;
    }

    /**
     * Разбирает ответ сервера как JSON
     *
     * @param response текст ответа
     */
    public void setResponse(StringBuilder response) {
        // Cleared first, so an empty body or a failed parse leaves null; only a parse failure adds
        // to errors.
        this.response = null;
        if (response.length() == 0)
            return;
        try {
            this.response = new JSONObject(response.toString());
        } catch (Exception e) {
            errors.append(e.getMessage());
            Logger.exception(e, "setResponse decode: '%s'", response.toString());

        }
    }

    /**
     * Тип действий в <code>Activity</code> ошибке
     */
    public enum ErrorType {
        /**
         * Вывод сообщение об ошибки в логе
         */
        LogError
    }


}
