// Stand-in for the com.ivory utility library: HTTP GET/POST with Apache httpclient (honours the JVM proxy properties).
package com.ivory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebRequestMaker {
    // Plain http only: android-all's legacy org.apache.http.conn.ssl classes shadow httpclient's TLS socket factory.
    private static final HttpClient client = HttpClientBuilder.create().useSystemProperties()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();

    /** Params go URL-encoded in the query string. */
    public HttpResponse get(String url, Map<String, String> headers, Map<String, ?> params, String encoding) {
        List<NameValuePair> pairs = pairs(params);
        String query = URLEncodedUtils.format(pairs, charset(encoding));
        return execute(new HttpGet(pairs.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query), headers);
    }

    /** Params go form-encoded (application/x-www-form-urlencoded) in the body. */
    public HttpResponse post(String url, Map<String, String> headers, Map<String, ?> params, String encoding) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs(params), charset(encoding)));
        return execute(post, headers);
    }

    private static Charset charset(String encoding) {
        int i = encoding == null ? -1 : encoding.toLowerCase().indexOf("charset=");
        return Charset.forName(encoding == null ? "UTF-8" : i < 0 ? encoding.trim() : encoding.substring(i + 8).trim());
    }

    /** Null values are left out. */
    private static List<NameValuePair> pairs(Map<String, ?> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getValue() != null) pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
            }
        }
        return pairs;
    }

    private static HttpResponse execute(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) request.setHeader(h.getKey(), h.getValue());
        }
        try {
            HttpResponse response = client.execute(request);
            // Buffered, so the pooled connection is freed even when a caller leaves the body unread.
            if (response.getEntity() != null) response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } catch (IOException e) {
            throw new Exceptions.ServiceException(request.getMethod() + " " + request.getURI() + " failed", e);
        }
    }
}
