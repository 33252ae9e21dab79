package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls made from the loaders' background threads. Every method returns the response
 * body as a UTF-8 string, or null when the request fails or the server answers with an error
 * status.
 */
public class HttpHelper {
    private static HttpHelper instance;

    private HttpHelper() {
    }

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * GET of a page; the referer header is sent only when one is given.
     */
    public String getResponse(String url, String referer) {
        return request(url, referer, false, null, null);
    }

    /**
     * GET of an AJAX/JSON endpoint, marked as XMLHttpRequest, with the page it belongs to as referer.
     */
    public String getAjax(String url, String referer) {
        return request(url, referer, true, null, null);
    }

    /**
     * POST of the single form field fieldName=value.
     */
    public String postFormField(String url, String value, String fieldName) {
        return request(url, null, false, null, fieldName + "=" + encode(value));
    }

    /**
     * POST of the player request of an episode: form fields id and ep, the page's CSRF token in the
     * X-CSRF-TOKEN header.
     */
    public String postPlayerRequest(String url, String csrfToken, String id, String ep, String referer) {
        return request(url, referer, true, csrfToken, "id=" + encode(id) + "&ep=" + encode(ep));
    }

    /**
     * POST of one page of a ranking: form fields cat and page, the CSRF token in the X-CSRF-TOKEN
     * header.
     */
    public String postRankingPage(String url, String token, String cat, String page, String referer) {
        return request(url, referer, true, token, "cat=" + encode(cat) + "&page=" + encode(page));
    }

    /**
     * GET of the sources of one episode from the endpoint key: key?id=id&ep=ep.
     */
    public String getSources(String key, String id, String ep) {
        return request(key + "?id=" + encode(id) + "&ep=" + encode(ep), null, false, null, null);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A GET when form is null, else a form POST.
     */
    private String request(String url, String referer, boolean ajax, String csrfToken, String form) {
        HttpURLConnection connection = null;
        try {
            // Callers append keywords unencoded; spaces are escaped as Android's own HTTP stack does.
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (ajax) {
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            }
            if (csrfToken != null) {
                connection.setRequestProperty("X-CSRF-TOKEN", csrfToken);
            }
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
