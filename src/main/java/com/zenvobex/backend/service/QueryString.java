package com.zenvobex.backend.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A URL query built pair by pair: "a=1&b=2", names and values URL-encoded in UTF-8 (a null value
 * gives an empty one).
 */
public class QueryString {
    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        add(name, value);
    }

    public void add(String name, String value) {
        if (query.length() > 0) query.append('&');
        query.append(encode(name)).append('=').append(encode(value));
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
