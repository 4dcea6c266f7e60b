/*
 * Sends one plain-text POST body to a payment endpoint on a background thread and turns the reply
 * into a JSONObject. The AsyncTask lifecycle drives the listener: onPreExecute calls onExecute,
 * doInBackground performs the request, and onPostExecute calls onFailed when no object was built
 * and onResult otherwise. On HTTP 200 the object holds the first value of each response header,
 * keyed by header name. Any other status yields {"message":"error"}. The endpoint comes from a
 * system property with a built-in default, and PayFragment reads the driver and mode constants to
 * build the request body.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetPayService extends AsyncTask<String, Void, JSONObject> {
    // Constants NetPay
    public static final String API_NET_PAY = System.getProperty("esetaxi.netpay.url", "https://suite.netpay.com.mx/acquirerprd");

    public static final String MODE_DEVELOPMENT = "P";
    public static final String STORE_USER_NAME = "CustomerRegistration";

    public static final String STORE_PASSWORD = "YOUR_STORE_PASSWORD";
    public static final String STORE_REGISTRATION_ID = "YOUR_STORE_REGISTRATION_ID";

    // Driver Credentials
    public static final String DRIVER_STORE_ID = "YOUR_DRIVER_STORE_ID";
    public static final String DRIVER_PASSWORD = "YOUR_DRIVER_PASSWORD";
    public static final String DRIVER_USER_NAME = "POS";

    /**
     * The connection is kept in a field so the finally block can disconnect it on any path; as
     * with any AsyncTask, an instance can be executed only once.
     */
    private HttpURLConnection connection;
    private OnNetPayServiceListener listener;

    /**
     * The listener may be null; every callback checks it first.
     */
    public NetPayService(OnNetPayServiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onExecute();
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        URL object;
        JSONObject jsonObject = null;
        try {
            object = new URL(NetPayService.API_NET_PAY);
            // Only the first argument is used, and it must already be the fully encoded body, so
            // execute needs at least one string.
            String dataString = params[0];
            byte[] postData = dataString.getBytes("UTF-8");

            connection = (HttpURLConnection) object.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Content-Length", Integer.toString(dataString.length()));

            // The body is written and the stream closed before getResponseCode, which completes
            // the request and reads the status.
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(postData);
            out.flush();
            out.close();

            Log.d("STATUS", connection.getResponseMessage() + " -- " + connection.getResponseCode() + " - " + connection.getRequestMethod());
            Log.d("RESPONSE", ">>>>> " + connection.getResponseMessage());

            int status = connection.getResponseCode();
            // The object is created before the status check, so a non-200 reply still reaches
            // onResult, not onFailed. Only an IOException thrown before this line leaves the
            // result null.
            jsonObject = new JSONObject();
            try {
                if (status != HttpURLConnection.HTTP_OK) {
                    jsonObject.put("message", "error");
                } else {
                    // The NetPay response values arrive as HTTP headers
                    Map<String, List<String>> map = connection.getHeaderFields();
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        Log.d("RESULT", "Key : " + entry.getKey()
                                + " ,Value : " + entry.getValue());
                        try {
                            // HttpURLConnection reports the status line under a null key, and that
                            // entry is skipped.
                            if (entry.getKey() != null) {
                                // Only the first value of each header is kept. For example, a
                                // ResponseCode header with values ["0"] becomes
                                // "ResponseCode":"0", and a null first value is stored as an empty
                                // string.
                                jsonObject.put(entry.getKey(), entry.getValue().get(0) == null ? "" : entry.getValue().get(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected whether the request succeeded, returned an error
            // status or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (listener != null) {
            if (jsonObject == null) {
                listener.onFailed();
            } else {
                try {
                    // onResult receives the error object as well, so listeners must check for the
                    // keys they need.
                    listener.onResult(jsonObject);
                    if (jsonObject.has("ResponseMsg") && jsonObject.has("ResponseCode")) {
                        String responseAnswer = jsonObject.getString("ResponseCode") + "\n" + jsonObject.getString("ResponseMsg");
                        Log.d("RESULT DATA", " >>>> " + jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnNetPayServiceListener {
        void onExecute();
        void onResult(JSONObject jsonObject);
        void onFailed();
    }
}
