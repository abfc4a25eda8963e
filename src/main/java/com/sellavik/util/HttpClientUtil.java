/*
 * Sends requests to WeChat through a fresh Apache HttpClient per call and returns bodies as
 * strings. doGet, doJsonPost and uploadFile build the request and pass it to execute, which turns
 * a non-200 status or an IOException into an ERROR_RESPONSE string; callers test the result with
 * is200. downloadFile is separate: it streams the body to disk and lets IOException reach the
 * caller. withoutSecret masks secret values in the URL that execute logs.
 */
package com.sellavik.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls to WeChat. Each returns the response body; a non-200 status or a failure gives a
 * string beginning with {@link #ERROR_RESPONSE}, never null.
 */
public class HttpClientUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

    public static final String ERROR_RESPONSE = "Error Response";

    public static String doGet(String url, String charset) {
        return execute(new HttpGet(url), charset);
    }

    public static String doJsonPost(String url, JSONObject json, String charset) {
        HttpPost post = new HttpPost(url);
        // The JSON goes out as the body with an application/json content type carrying the given
        // charset.
        post.setEntity(new StringEntity(json.toJSONString(), ContentType.create("application/json", charset)));
        return execute(post, charset);
    }

    /**
     * Posts the file as the multipart field {@code media}.
     */
    public static String uploadFile(String url, String filePath) {
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("media", new File(filePath)).build());
        return execute(post, "utf-8");
    }

    /**
     * Saves the body under dir with the name given in Content-disposition and returns the saved
     * path, or null when the answer is not a file.
     */
    public static String downloadFile(String url, String dir) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            Header disposition = response.getFirstHeader("Content-disposition");
            if (response.getStatusLine().getStatusCode() != 200 || disposition == null) {
                log.error("download {} answered {}", url, EntityUtils.toString(response.getEntity()));
                return null;
            }
            // Takes the name after filename=, with or without quotes, up to a quote or semicolon:
            // attachment; filename="a.jpg" gives a.jpg; without filename= the whole header value
            // is kept as the name.
            String fileName = disposition.getValue().replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1");
            // Only the last name element is used, so ../x/a.jpg is saved as dir/a.jpg.
            Path target = Paths.get(dir).resolve(Paths.get(fileName).getFileName().toString());
            // Creates dir if it does not exist yet; an existing file of the same name is replaced.
            Files.createDirectories(target.getParent());
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return target.toString();
        }
    }

    /**
     * The url with the value of its secret / app_secret parameter hidden, for logging.
     */
    static String withoutSecret(String url) {
        // Matches any parameter name ending in secret, so a.com?appid=x&secret=y&z=1 logs as
        // a.com?appid=x&secret=***&z=1.
        return url.replaceAll("secret=[^&]*", "secret=***");
    }

    public static boolean is200(String result) {
        // Any body not starting with the prefix counts, including a 200 body that reports an error
        // inside its JSON; null counts as failure.
        return result != null && !result.startsWith(ERROR_RESPONSE);
    }

    static String execute(HttpUriRequest request, String charset) {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A response without an entity reads as an empty body.
            String body = entity == null ? "" : EntityUtils.toString(entity, charset);
            if (status != 200) {
                // For example a 404 with body x gives Error Response 404: x.
                return ERROR_RESPONSE + " " + status + ": " + body;
            }
            return body;
        } catch (IOException e) {
            // The URL is logged with secrets masked; the returned string carries only the
            // exception message.
            log.error("{} {} failed", request.getMethod(), withoutSecret(request.getURI().toString()), e);
            return ERROR_RESPONSE + ": " + e.getMessage();
        }
    }
}
