/*
 * Sends GET and form POST requests to UCC and hands them to HttpClientUtil.execute, so they share
 * its one-client-per-call handling, logging and error strings.
 */
package com.sellavik.util;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP calls to UCC, with the same return rules as {@link HttpClientUtil}.
 */
public class HttpClientUccUtil {

    public static String doGet(String url, Map<String, String> params, String charset) {
        try {
            URIBuilder builder = new URIBuilder(url);
            // Each entry becomes a URL-encoded query parameter; params must not be null, and an
            // empty map adds none.
            params.forEach(builder::addParameter);
            return HttpClientUtil.execute(new HttpGet(builder.build()), charset);
        } catch (URISyntaxException e) {
            // A malformed url gives an error string instead of an exception, so is200 reports it
            // as a failure.
            return HttpClientUtil.ERROR_RESPONSE + ": " + e.getMessage();
        }
    }

    public static String doGet(String url, Map<String, String> params) {
        return doGet(url, params, "utf-8");
    }

    /**
     * Posts the params as a form with the given headers.
     */
    public static String doPostH(String url, Map<String, String> params, String charset, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        // setHeader replaces any earlier header of the same name; headers and params must not be
        // null.
        headers.forEach(post::setHeader);
        List<NameValuePair> pairs = new ArrayList<>();
        params.forEach((key, value) -> pairs.add(new BasicNameValuePair(key, value)));
        post.setEntity(new UrlEncodedFormEntity(pairs, Charset.forName(charset)));
        return HttpClientUtil.execute(post, charset);
    }
}
