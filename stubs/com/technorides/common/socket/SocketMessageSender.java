// Stand-in for the company's shared library (com.technorides.common): builds and sends JSON messages on the trip socket.
package com.technorides.common.socket;

import com.google.gson.JsonObject;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.StatusOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {
    protected UserService mService;

    public SocketMessageSender(UserService service) {
        mService = service;
    }

    protected abstract WebSocketConnection getConnection();

    protected JsonObject createOperationJson(long opid, StatusOperation status, String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", action);
        obj.addProperty("opid", opid);
        obj.addProperty("status", status.getStatus());
        return obj;
    }

    public void sendMessage(JsonObject obj) {
        WebSocketConnection connection = getConnection();
        if (connection != null && connection.isConnected()) connection.sendTextMessage(obj.toString());
    }

    public void sendSms(Long opId, StatusOperation status, SmsType sms) {
        JsonObject obj = createOperationJson(opId, status, "passenger/SendSms");
        obj.addProperty("SMS_code", sms.name());
        sendMessage(obj);
    }
}
