/*
 * Receives web-socket events for the passenger app and routes each server message to the activity
 * currently registered. One shared handler instance and one static WebSocketConnection are used,
 * and setActivity chooses which UserFragmentActivity the callbacks act on. onTextMessage parses
 * the JSON and maps its "action" to an enum through WebSocketAction.parseAction. It then calls the
 * matching method when the activity is of the right subclass, and for most trip events sends an
 * acknowledgement through PassengerSocketMessageSender. onClose tells the activity and starts a
 * main-thread loop that retries the connection every RECONNECT_TIMER milliseconds until it is
 * connected.
 */
package com.zenvobex.android.genericpassenger.handler;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.NetPayActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.splunk.mint.Mint;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class PassengerMessageHandler extends WebSocketConnectionHandler {

    private static final String TAG = "PassengerMessageHandler";
    /**
     * The single connection for the whole process; isConnected reads its state.
     */
    public final static WebSocketConnection mConnection = new WebSocketConnection();
    private static PassengerMessageHandler _instance = new PassengerMessageHandler();
    private static final String ACK_PUSH_MESSAGE_RECEIVE = "ackPushMessageReceived";
    private static final String ACK_CHAT_RECEIVE = "ackChatReceived";
    /**
     * Delay in milliseconds between reconnect attempts.
     */
    public static final int RECONNECT_TIMER = 3000;

    /**
     * Null until setActivity. onTextMessage drops messages while it is null, and onClose shows a
     * toast instead. onOpen and hideNotification use it without a check, so it must be set before
     * the socket opens.
     */
    private UserFragmentActivity mActivity = null;
    /**
     * Non-null only while a reconnect loop is scheduled, which stops reconnect from starting a
     * second loop.
     */
    private Handler reconnectHandler;

    public static PassengerMessageHandler instance() {
        return _instance;
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "Status: Connected");
        mActivity.onSocketConnectionOpened();
    }

    /**
     * The first run is posted at once; after that the runnable posts itself again every 3000 ms. A
     * close at time 0 therefore tries at 0, 3000, 6000 and so on until isConnected is true.
     * Exceptions from connectSocket are swallowed so the loop continues.
     */
    public void reconnect() {
        if (reconnectHandler == null) {
            Log.d("Reconnecting", "Creating timer");
            reconnectHandler = new Handler(Looper.getMainLooper());
            Runnable reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) {
                        try {
                            Log.d("Reconnecting", "Trying to reconnect");
                            mActivity.connectSocket();
                        } catch (Exception e) {
                            Log.d("Reconnecting", "No connection");
                        }
                        reconnectHandler.postDelayed(this, RECONNECT_TIMER);
                    } else {
                        Log.d("Reconnecting", "Already connected");
                        reconnectHandler.removeCallbacks(this);
                        // Clearing the handler lets the next onClose start a fresh loop.
                        reconnectHandler = null;
                    }
                }
            };
            reconnectHandler.post(reconnectRunnable);
        }
    }

    @Override
    public void onTextMessage(String payload) {
        Log.d(TAG, "Message received: " + payload);

        try {
            // Null or empty payloads, and messages that arrive with no activity set, are dropped
            // without an acknowledgement.
            if (mActivity != null && payload != null && !payload.isEmpty()) {
                JSONObject respObject = new JSONObject(payload);
                // A payload without "action" throws here and ends up in the catch below.
                String action = respObject.getString("action");
                WebSocketAction.ACTIONS parsedAction = WebSocketAction.parseAction(action);

                // PAYMENT_STARTED and UNKNOWN have no case, so those messages are ignored and not
                // acknowledged.
                switch (parsedAction) {

                    case CREATE_TRIP:
                        if (mActivity instanceof WaitingForDriver) {
                            ((WaitingForDriver) mActivity).createTrip(respObject);
                        }
                        break;

                    case ACCEPT_TRIP:
                        if (mActivity instanceof WaitingForDriver) {
                            ((WaitingForDriver) mActivity).inTransactionTrip(respObject);
                        }
                        // The acknowledgement is sent whatever activity is showing, so the server
                        // gets it even when the event had no effect on screen.
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    // No acknowledgement is sent for this action.
                    case RING_USER:
                        if (mActivity instanceof InTransactionOperationActivity) { //showWaitingDriver if its company or driver
                            if (!respObject.getString("action").contains("passenger"))
                                ((InTransactionOperationActivity) mActivity).showWaitingDriver();
                        }
                        break;

                    case HOLDING_USER:
                        if (mActivity instanceof InTransactionOperationActivity) {
                            ((InTransactionOperationActivity) mActivity).holdingUser();
                        }
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    case IN_TRANSACTION_TRIP:
                        if (mActivity instanceof InTransactionOperationActivity) {
                            ((InTransactionOperationActivity) mActivity).inTransactionTrip();
                        } else if (mActivity instanceof WaitingForDriver) {
                            ((WaitingForDriver) mActivity).inTransactionTripFailConnection(respObject);
                        }
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    case FINISH_TRIP:
                        if (mActivity instanceof InTransactionOperationActivity) {
                            ((InTransactionOperationActivity) mActivity).finishTrip();
                        }
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    case CANCEL_TRIP:
                        // The notification is cleared before dispatch, which relies on mActivity
                        // being set; the check above guarantees that here.
                        hideNotification();
                        // Only the exact "passenger/CancelTrip" action counts as a cancel by the
                        // passenger. Any other prefix, such as "driver/CancelTrip" or
                        // "company/CancelTrip", takes the else branch.
                        if (action.equals("passenger/CancelTrip")) {
                            if (mActivity instanceof WaitingForDriver) {
                                ((WaitingForDriver) mActivity).cancelTripByUser(respObject);
                            } else if (mActivity instanceof InTransactionOperationActivity) {
                                ((InTransactionOperationActivity) mActivity).goToMyTrips();
                            }
                        } else {
                            if (mActivity instanceof InTransactionOperationActivity) {
                                ((InTransactionOperationActivity) mActivity).canceledTrip();
                            } else if (mActivity instanceof WaitingForDriver) {
                                ((WaitingForDriver) mActivity).cancelTripByCompany(respObject);
                            }
                        }
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    case RESEND_TRIP:
                        if (mActivity instanceof InTransactionOperationActivity) {
                            ((InTransactionOperationActivity) mActivity).resendTrip(respObject);
                        }
                        break;

                    // "…/PullingTrips" and "…/PullInTransaction" both feed the same position
                    // update on the controller.
                    case PULLING_TRIPS:
                    case PULLING_TRIPS_IN_TRANSACTION:
                        mActivity.getController().onTaxiPositionUpdated(respObject);
                        break;

                    case SET_AMOUNT:
                        // The passenger's own SetAmount echo is not applied but is still
                        // acknowledged.
                        if (!action.equals("passenger/SetAmount"))
                            mActivity.handleSetAmount(respObject);
                        sendAck(respObject, ACK_PUSH_MESSAGE_RECEIVE);
                        break;

                    case SEND_SMS:
                        if (!respObject.getString("action").contains("passenger"))
                            mActivity.getController().showSms(respObject);
                        break;

                    case GET_OPERATION:
                        mActivity.getController().onGetOperation(respObject);
                        break;

                    case PONG:
                        mActivity.getController().onPong(respObject);
                        break;

                    // Handled only on NetPayActivity, and no acknowledgement is sent.
                    case CREDIT_CARD_PAYMENT_COMPLETED:

                        Log.d(TAG, "CREDIT CARD COMPLETED " + respObject.toString());
                        if (mActivity instanceof NetPayActivity) {
                            ((NetPayActivity) mActivity).onCreditCardPaymentCompleted(respObject);
                        }
                        break;
                }
            }

        } catch (Exception e) {
            // Any parsing or dispatch failure is printed and reported to Mint, and the connection
            // stays open.
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d(TAG, "Connection lost (" + code + " - " + reason + ")");
        if (mActivity != null) {
            mActivity.onSocketConnectionClosed();
        } else {
            Global.showToastMessage("Internet disconnected");
        }
        // Reconnection starts after every close, whether or not an activity is set.
        reconnect();
    }

    /**
     * Sends the ack only when "message_need_confirmation" is true, passing the message's
     * "message_id" and the ack action name. A missing field throws a JSONException, which is
     * printed, and no ack is sent.
     */
    public void sendAck(final JSONObject message, String actionAck) {
        try {
            PassengerService passengerService = mActivity.getPS();
            if (message.getBoolean("message_need_confirmation")) {
                PassengerSocketMessageSender.getInstance(passengerService).ackPassenger(message.getString("message_id"), actionAck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Replacing the activity moves every later callback to the new one.
     */
    public void setActivity(final UserFragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Cancels the push notification (GcmIntentService posts it as id 1234). Needs an activity to be set.
     */
    private void hideNotification() {
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1234);
    }

    /**
     * Builds a resource name such as "notification_trip_2" from identifier "trip" and code 2, then
     * looks it up in the app package. getIdentifier returns 0 when no such string exists, and
     * getString then throws Resources.NotFoundException.
     */
    private String getString(final String identifier, final int code) {
        String ans = "notification_" + identifier + "_" + code;
        int resId = this.getActivity().getResources().getIdentifier(ans, "string", this.getActivity().getPackageName());
        Locale.getDefault();
        return this.getActivity().getResources().getString(resId);
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    /**
     * Turns the server's action strings into the ACTIONS values that the switch in onTextMessage
     * understands.
     */
    public static final class WebSocketAction {

        public enum ACTIONS {
            CREATE_TRIP,
            ACCEPT_TRIP,
            RING_USER,
            HOLDING_USER,
            IN_TRANSACTION_TRIP,
            FINISH_TRIP,
            CANCEL_TRIP,
            RESEND_TRIP,
            PULLING_TRIPS,
            PULLING_TRIPS_IN_TRANSACTION,
            SET_AMOUNT,
            PAYMENT_STARTED,
            SEND_SMS,
            GET_OPERATION,
            PONG,
            UNKNOWN,
            CREDIT_CARD_PAYMENT_COMPLETED
        }

        /**
         * Takes the part after the first slash, puts an underscore before each capital letter that
         * follows another character, and upper-cases the result. For example, "driver/AcceptTrip"
         * becomes "AcceptTrip", then "Accept_Trip", then "ACCEPT_TRIP". Without a slash, index 1
         * throws and the catch converts the whole string, so "Pong" becomes "PONG". The lookup map
         * is rebuilt on every call.
         */
        public static ACTIONS parseAction(String receivedAction) {
            HashMap<String, ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>() {{
                put("CREATE_TRIP", ACTIONS.CREATE_TRIP);
                put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
                put("RING_USER", ACTIONS.RING_USER);
                put("HOLDING_USER", ACTIONS.HOLDING_USER);
                put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);
                put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
                put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
                put("RESEND_TRIP", ACTIONS.RESEND_TRIP);
                put("PULLING_TRIPS", ACTIONS.PULLING_TRIPS);
                // The wire name differs from the enum name: "PullInTransaction" becomes
                // "PULL_IN_TRANSACTION", which maps to PULLING_TRIPS_IN_TRANSACTION.
                put("PULL_IN_TRANSACTION", ACTIONS.PULLING_TRIPS_IN_TRANSACTION);
                put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
                put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
                put("SEND_SMS", ACTIONS.SEND_SMS);
                put("GET_OPERATION", ACTIONS.GET_OPERATION);
                put("PONG", ACTIONS.PONG);
                put("CREDIT_CARD_PAYMENT_COMPLETED", ACTIONS.CREDIT_CARD_PAYMENT_COMPLETED);
            }};

            try {
                String action = receivedAction.split("/")[1];
                action = action.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
                // Names not in the map give UNKNOWN rather than null, so the switch in
                // onTextMessage never receives null from here.
                return actionsAdapter.containsKey(action) ? actionsAdapter.get(action) : ACTIONS.UNKNOWN;
            } catch (Exception e) {
                receivedAction = receivedAction.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
                return actionsAdapter.containsKey(receivedAction) ? actionsAdapter.get(receivedAction) : ACTIONS.UNKNOWN;
            } finally {
                receivedAction = receivedAction.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            }
        }
    }
}
