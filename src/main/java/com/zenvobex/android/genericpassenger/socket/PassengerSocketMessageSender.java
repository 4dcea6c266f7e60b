/*
 * Builds JSON messages for passenger actions (trip status changes, pings, acknowledgements,
 * payment reports and operation requests) and hands them to the inherited sendMessage, with
 * getConnection supplying PassengerMessageHandler's connection. A shared instance comes from
 * getInstance. Messages that identify the passenger read the id from mService.userInfo() when they
 * are built.
 */
package com.zenvobex.android.genericpassenger.socket;

import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.PassengerService;
import com.google.gson.JsonObject;
import com.technorides.common.socket.SocketMessageSender;
import com.technorides.common.trip.StatusOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public class PassengerSocketMessageSender extends SocketMessageSender {

    private static PassengerSocketMessageSender mInstance;

    public PassengerSocketMessageSender(UserService service) {
        super(service);
    }

    /**
     * Keeps one shared instance and builds a new one only when there is none or its mService is
     * null; otherwise the service argument is ignored. PassengerService must be a UserService for
     * the constructor call to compile.
     */
    public static PassengerSocketMessageSender getInstance(PassengerService service){
        if(mInstance == null || mInstance.mService == null)
            mInstance = new PassengerSocketMessageSender(service);

        return mInstance;
    }


    @Override
    protected WebSocketConnection getConnection() {
        return PassengerMessageHandler.mConnection;
    }

    /**
     * The three trip-status senders differ only in the StatusOperation and action name passed,
     * together with the operation id, to the inherited createOperationJson.
     */
    public void cancelTrip(long opid) {
        JsonObject obj = createOperationJson(opid, StatusOperation.CANCELED, "passenger/CancelTrip");
        sendMessage(obj);
    }

    public void passengerOnBoard(long opid) {
        JsonObject obj = createOperationJson(opid, StatusOperation.IN_TRANSACTION, "passenger/InTransactionTrip");
        sendMessage(obj);
    }

    public void finishTrip(long opid) {
        JsonObject obj = createOperationJson(opid, StatusOperation.COMPLETED, "passenger/FinishTrip");
        sendMessage(obj);
    }

    public void ping(double lat, double lng) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "passenger/Ping");
        obj.addProperty("id", mService.userInfo().getId());
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);

        sendMessage(obj);
    }

    public void pong(String token, double lat, double lng) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "Pong");
        obj.addProperty("id", mService.userInfo().getId());
        obj.addProperty("token", token);
        // A lat or lng of 0 (unknown) is left out of the message entirely; negative values are
        // sent.
        if (lat != 0) {
            obj.addProperty("lat", lat);
        }

        if (lng != 0) {
            obj.addProperty("lng", lng);
        }

        sendMessage(obj);
    }

    /**
     * Here id carries the driver id, not the passenger's.
     */
    public void ackAudioReceived(String filename, String driverId) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "ackMessageReceived");
        obj.addProperty("id", driverId);
        obj.addProperty("filename", filename);
        sendMessage(obj);
    }

    public void askForNewAmount(long opid) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "ResetAmount");
        obj.addProperty("opid", opid);
        sendMessage(obj);
    }

    /**
     * The action is whatever actionAsk the caller passes, paired with the id of the message being
     * acknowledged.
     */
    public void ackPassenger(String messageId, String actionAsk) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("action", actionAsk);
        jsonObject.addProperty("id", messageId);
        sendMessage(jsonObject);
    }

    public void notifyCreditTransactionFinished(long opid, double amount,
                                                String result, String hMAC) {
        JsonObject obj = new JsonObject();
        obj.addProperty("result", result);
        obj.addProperty("action", "CreditTransactionFinished");
        obj.addProperty("opid", opid);
        obj.addProperty("amount", amount);
        // The HMAC string is forwarded exactly as received from the caller; nothing here computes
        // or checks it.
        obj.addProperty("HMAC", hMAC);
        sendMessage(obj);
    }

    public void notifyPaymentStarted(long opid, String method) {
        JsonObject obj = new JsonObject();
        obj.addProperty("method", method);
        obj.addProperty("action", "PaymentStarted");
        obj.addProperty("opid", opid);
        sendMessage(obj);
    }

    public void notifyCreditCardPaymentCompleted(long opId, String paymentMethod,
                                                 double amount, String orderId, long ccId) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "CreditCardPaymentCompleted");
        obj.addProperty("opid", opId);
        obj.addProperty("paymentMethod", paymentMethod);
        obj.addProperty("amount", amount);
        obj.addProperty("orderId", orderId);
        // ccId is sent only when positive, so 0 or a negative id leaves the key out; e.g. ccId 0
        // gives a message with only action, opid, paymentMethod, amount and orderId.
        if (ccId > 0L) {
            obj.addProperty("ccId", ccId);
        }
        sendMessage(obj);
    }

    /**
     * Sends only the action, with no operation or user id.
     */
    public void getOperation(){
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "getOperation");
        sendMessage(obj);
    }
}
