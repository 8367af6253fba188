/*
 * Sends HTTP requests to a JSON API and returns the response body as text. The many overloads only
 * fill in defaults (host SERVERURL, method GET, no params, no body, no files, no multipart), and
 * all of them end in the eight-argument requestService. That method builds the URL with
 * getRequestUrl and writes any body: raw contents, a URL-encoded form from makePostContent, or a
 * multipart form from sendMultipartContent. It then checks the status and reads the reply.
 * Everything is static, and SERVERURL is the only shared state.
 */
package com.galtetor.wikimind.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiRequestHandler {

    private static final int TIMEOUT_CONNECTION = 20000;    //TIMEOUT = 20 seconds
    private static final int TIMEOUT_READ = 120000;         //TIMEOUT = 120 seconds

    /**
     * Public and non-final, and read at call time, so changing it redirects every overload that
     * takes no host; getServerUrlPrefix reports the current value.
     */
    public static String SERVERURL = "http://api.server.example:8787";

    public static String requestService(String apiPath) throws IOException {
        return requestService(apiPath, "GET", null, null, null);
    }

    public static String requestService(String host, String apiPath) throws IOException {
        return requestService(host, apiPath, "GET", null, null, null);
    }

    public static String requestService(String apiPath, Map<String, Object> params) throws IOException {
        return requestService(apiPath, "GET", params, null, null);
    }

    public static String requestService(String host, String apiPath, Map<String, Object> params) throws IOException {
        return requestService(host, apiPath, "GET", params, null, null);
    }

    public static String requestServicePost(String apiPath, Map<String, Object> params) throws IOException {
        return requestService(apiPath, "POST", params, null, null);
    }

    public static String requestServiceGet(String apiPath, Map<String, Object> params) throws IOException {
        return requestService(apiPath, "GET", params, null, null);
    }

    public static String requestServicePost(String host, String apiPath, Map<String, Object> params) throws IOException {
        return requestService(host, apiPath, "POST", params, null, null);
    }

    public static String requestServicePost(String apiPath, Map<String, Object> params, String contents) throws IOException {
        return requestService(apiPath, "POST", params, null, contents);
    }


    public static String requestServicePost(String host, String apiPath, Map<String, Object> params, String contents) throws IOException {
        return requestService(host, apiPath, "POST", params, null, contents);
    }

    public static String requestService(String apiPath, String method, Map<String, Object> params, String paramStr, String contents) throws IOException {
        return requestService(apiPath, method, params, paramStr, contents, null);
    }

    public static String requestService(String host, String apiPath, String method, Map<String, Object> params, String paramStr, String contents) throws IOException {
        return requestService(host, apiPath, method, params, paramStr, contents, null);
    }

    public static String requestServicePost(String apiPath, Map<String, Object> params, String paramStr, String contents, Map<String, String> files) throws IOException {
        return requestService(apiPath, "POST", params, paramStr, contents, files);
    }

    public static String requestService(String apiPath, String method, Map<String, Object> params, String paramStr, String contents, Map<String, String> files) throws IOException {
        return requestService(apiPath, method, params, paramStr, contents, files, false);
    }

    /**
     * The hostless chain ends here and plugs in SERVERURL; for example, requestServicePost(path,
     * params) arrives as (SERVERURL, path, "POST", params, null, null, null, false).
     */
    public static String requestService(String apiPath, String method, Map<String, Object> params, String paramStr, String contents, Map<String, String> files, boolean useMultipart) throws IOException {
        return requestService(SERVERURL, apiPath, method, params, paramStr, contents, files, useMultipart);
    }

    public static String requestService(String host, String apiPath, String method, Map<String, Object> params, String paramStr, String contents, Map<String, String> files) throws IOException {
        return requestService(host, apiPath, method, params, paramStr, contents, files, false);
    }

    /**
     * Throws IOException on connection or stream errors and for any status other than 200, so even
     * 201 or 204 count as failure. Each reply line comes back followed by CRLF, so a two-line
     * reply "a", "b" returns "a\r\nb\r\n".
     */
    public static String requestService(String host, String apiPath, String method, Map<String, Object> params, String paramStr, String contents, Map<String, String> files, boolean useMultipart) throws IOException {
        StringBuffer resultBuf = new StringBuffer();
        // The URL is built before the connection opens; for GET and DELETE it already carries
        // params and paramStr.
        URL url = getRequestUrl(host, apiPath, method, params, paramStr);

        HttpURLConnection connection = null;

        // https hosts get an HttpsURLConnection with the platform's certificate checks
        if (host.startsWith("https://")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else if (host.startsWith("http://")) {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setConnectTimeout(TIMEOUT_CONNECTION);
        connection.setReadTimeout(TIMEOUT_READ);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json;charset=UTF-8");
        connection.setRequestProperty("User-Agent", "com.galtetor.wikimind/1.5.0");

        // GET and DELETE never send a body. For other methods a non-null contents is sent raw, and
        // params are then not sent at all, since only GET and DELETE put params in the URL.
        if (method.equals("GET") || method.equals("DELETE")) {
            connection.setDoOutput(false);
        } else {
            if (null == contents) {
                // Multipart is used when there are files or when the caller forces it, so a
                // multipart form may carry params only.
                if ((null != files && files.size() > 0) || useMultipart) {
                    sendMultipartContent(connection, files, params);
                } else if (null != params && params.size() > 0) {
                    String postContent = makePostContent(params);

                    connection.setDoOutput(true);
                    // The length is the byte count of the same UTF-8 encoding written below, so
                    // the header and body agree.
                    connection.setRequestProperty("Content-Length", Integer.toString(postContent.getBytes("utf-8").length));
                    OutputStream os = connection.getOutputStream();
                    os.write(postContent.getBytes("utf-8"));
                    os.flush();
                    os.close();
                } else {
                    connection.setDoOutput(false);
                }
            } else {
                // Raw contents go out with no Content-Type or Content-Length header set here.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(contents.getBytes("utf-8"));
                os.flush();
                os.close();
            }
        }

        // For requests with no body, this call is where the connection is actually made; the read
        // timeout bounds the wait.
        int response = connection.getResponseCode();

        if (response != 200) {
            throw new IOException("API response error : " + response);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String buf;
        while ((buf = in.readLine()) != null) {
            resultBuf.append(buf).append("\r\n");
        }
        in.close();

        return resultBuf.toString();
    }

    /**
     * Writes a multipart/form-data body: one text part per non-null param, then one part per file
     * with its name and a type guessed from the path, then the closing boundary. The boundary ends
     * with the current time in milliseconds, so it changes per call.
     */
    private static void sendMultipartContent(HttpURLConnection connection, Map<String, String> files, Map<String, Object> params) throws IOException {
        String boundary = "====================" + new Date().getTime();
        // Each delimiter starts with CRLF, which also ends the previous part's content.
        String delimiter = "\r\n--" + boundary + "\r\n";

        OutputStream os = null;
        PrintWriter writer = null;
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        os = connection.getOutputStream();
        // Text headers go through writer while file bytes go straight to os, so the writer is
        // flushed before every raw write to keep the two in order.
        writer = new PrintWriter(new OutputStreamWriter(os));

        if (null != params && params.size() > 0) {
            Iterator<String> paramKeys = params.keySet().iterator();
            while (paramKeys.hasNext()) {
                String key = paramKeys.next();
                Object value = params.get(key);
                if (null != value) {
                    writer.append(delimiter);
                    writer.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                            .append(value.toString());
                    writer.flush();
                }
            }
        }

        if (null != files && files.size() > 0) {
            Iterator<String> paramKeys = files.keySet().iterator();
            while (paramKeys.hasNext()) {
                String key = paramKeys.next();
                String filePath = files.get(key);

                File file = new File(filePath);

                writer.append(delimiter);
                writer.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"")
                        .append(file.getName()).append("\"\r\n");
                writer.append("Content-Type: ")
                        .append(URLConnection.guessContentTypeFromName(filePath)).append("\r\n");
                writer.append("\r\n");
                writer.flush();

                FileInputStream is = new FileInputStream(file);
                // Files are streamed in 40960-byte chunks, so no file is held in memory whole.
                byte[] buf = new byte[10240 * 4];
                int bytesRead = -1;
                while ((bytesRead = is.read(buf)) != -1) {
                    os.write(buf, 0, bytesRead);
                    os.flush();
                }
                os.flush();
                is.close();
            }
        }

        // The closing delimiter is the boundary wrapped in "--" on both sides, which ends the
        // form.
        writer.append("\r\n").append("--").append(boundary).append("--")
                .append("\r\n");
        writer.flush();

        writer.close();
        os.close();
    }

    /**
     * Every pair is prefixed by "&", including the first, and null values are skipped. Values are
     * URL-encoded but keys are not, so {a:"x y", b:null} gives "&a=x+y". Pair order follows the
     * map's iteration order.
     */
    private static String makePostContent(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer();
        Iterator<String> paramKeys = params.keySet().iterator();
        while (paramKeys.hasNext()) {
            String key = paramKeys.next();
            Object value = params.get(key);
            if (null != value) {
                buf.append("&").append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }

        return buf.toString();
    }

    /**
     * Only GET and DELETE get a query string. It always starts "?&", followed by the raw paramStr
     * and then each param URL-encoded. A List value repeats its key once per element, and null
     * values are skipped. For example, host H, path /n, paramStr "os=android" and params
     * {tag:["a","b c"]} give H/n?&os=android&tag=a&tag=b+c. paramStr is appended unencoded, so
     * callers must encode it themselves.
     */
    private static URL getRequestUrl(String host, String apiPath, String method, Map<String, Object> params, String paramStr) throws MalformedURLException, UnsupportedEncodingException {
        StringBuffer urlStr = new StringBuffer();
        urlStr.append(host).append(apiPath);

        if (method.equals("GET") || method.equals("DELETE")) {
            urlStr.append("?");

            if (null != paramStr && paramStr.length() > 0) {
                urlStr.append("&").append(paramStr);
            }

            if (null != params && params.size() > 0) {
                Iterator<String> paramKeys = params.keySet().iterator();
                while (paramKeys.hasNext()) {
                    String key = paramKeys.next();
                    Object value = params.get(key);
                    if (value instanceof List) {
                        // Elements pass through String.valueOf, so a null element is sent as the
                        // text "null".
                        List<String> listValues = (List<String>) value;
                        for (String s : listValues) {
                            urlStr.append("&").append(key).append("=").append(URLEncoder.encode(String.valueOf(s), "UTF-8"));
                        }
                    } else if (null != value) {
                        urlStr.append("&").append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
                    }
                }
            }
        }

        return new URL(urlStr.toString());
    }

    public static String getServerUrlPrefix() {
        return SERVERURL;
    }

    /**
     * Replaces the process-wide default socket factory for HttpsURLConnection, so it affects every
     * later HTTPS connection in the app, not just the ones made by this class.
     */
    private static void usePlatformTrustManager() throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[1];
        TrustManager tm = new PlatformTrustManager();
        trustAllCerts[0] = tm;
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc
                .getSocketFactory());
    }

    /**
     * The two check methods build a fresh platform trust manager on every call and pass the chain
     * to it, throwing CertificateException when it rejects the chain.
     */
    public static class PlatformTrustManager implements TrustManager, X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
            defaultTrustManager().checkServerTrusted(certs, authType);
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
            defaultTrustManager().checkClientTrusted(certs, authType);
        }

        // Certificate checks are handed to the platform's default trust store
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                // A null KeyStore selects the platform's default trust store. The first X509
                // manager found is used, and any setup failure is rethrown as
                // CertificateException, so callers see a single exception type.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }
    }
}
