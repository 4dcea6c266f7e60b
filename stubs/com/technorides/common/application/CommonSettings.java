// Stand-in for the company's shared library (com.technorides.common): settings pointing at this machine's server stand-in.
package com.technorides.common.application;

public class CommonSettings {
    public static final String NAME = "esetaxi";

    public static class API {
        static final String host = System.getProperty("esetaxi.host", "127.0.0.1");
        public static final String HOST = "http://" + host + ":" + System.getProperty("esetaxi.http.port", "18080") + "/";
        public static final String HOST_SOCKET_HTTP = HOST + "socket/";
        public static final String HOST_SOCKET = "ws://" + host + ":" + System.getProperty("esetaxi.ws.port", "18081");
        public static final String CHECK_FOR_UPDATES_URL = HOST + "update";
    }
}
