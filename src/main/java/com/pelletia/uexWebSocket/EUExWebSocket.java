/*
 * Connects JavaScript to at most one WebSocket per instance. open reads a url from a JSON object,
 * builds a WebSocket with an event handler and connects. send and close act on that same
 * connection. Handler events call back into JavaScript as ON_CONNECT, ON_MESSAGE, ON_CLOSE or
 * ON_ERROR, and a close or error clears the field so open can be called again. clean closes any
 * open socket when the plugin is torn down.
 */
package com.pelletia.uexWebSocket;

import android.content.Context;
import android.util.Log;

import com.pelletia.util.Base64;
import com.pelletia.util.WebSocket;
import com.pelletia.util.WebSocketEventHandler;
import com.pelletia.util.WebSocketException;
import com.pelletia.util.WebSocketMessage;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExWebSocket extends EUExBase {
    private static final String TAG = "uexWebSocket";
    public static final String ON_ERROR = TAG  + ".onError";
    public static final String ON_CONNECT = TAG +  ".onConnect";
    public static final String ON_MESSAGE = TAG +  ".onMessage";
    public static final String ON_CLOSE = TAG +  ".onClose";
    /**
     * Non-null from open until close, onClose or onError; while it is set, open refuses to start a
     * second connection.
     */
    private WebSocket websocket = null;

    public EUExWebSocket(Context context, EBrowserView euExWgt) {
        super(context, euExWgt);
    }

    @Override
    protected boolean clean() {
        try {
            if (null != websocket){
                websocket.close();
                websocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void callBackPluginJs(String methodName, String jsonData) {
        String js = "javascript:" + "if(" + methodName + "){"
                + methodName + "('" + jsonData + "');}";
        onCallback(js);
    }

    private void callbackToJs(String name, String jsonData, String encoding){
        String data = "javascript:if(" + name +"){" + name + "('" + jsonData + "','" + encoding + "');}";
        onCallback(data);
    }

    private void callbackToJs(String name, String jsonData){
        callBackPluginJs(name, jsonData);
    }

    public void open(String[] params){
        Log.i(TAG, "open");
        if (null != websocket){
            callbackToJs(ON_ERROR, "websocket is busy.");
            return;
        }
        // The anonymous handler uses this reference to reach the plugin's callback helpers.
        final EUExWebSocket target = this;
        try {
            JSONObject obj = new JSONObject(params[0]);
            String url = obj.optString("url");
            Log.i(TAG, "wss=" + url);
            URI uri = new URI(url);
            websocket = new WebSocket(uri);
            websocket.setEventHandler(new WebSocketEventHandler() {
                @Override
                public void onOpen() {
                    Log.i(TAG, "onOpen");
                    target.callbackToJs(ON_CONNECT, "");
                }

                @Override
                public void onMessage(WebSocketMessage message) {
                    Log.i(TAG, "--received message: " + message.getText());
                    // The text's bytes are Base64-encoded and tagged "base64", so any message
                    // content fits in the quoted JavaScript argument.
                    target.callbackToJs(ON_MESSAGE, Base64.encodeToString(message.getText().getBytes(), false), "base64");
                }

                @Override
                public void onClose() {
                    Log.i(TAG, "onClose");
                    // Clearing the field lets a later open start a new connection.
                    EUExWebSocket.this.websocket = null;
                    target.callbackToJs(ON_CLOSE, "");
                }

                @Override
                public void onError(WebSocketException e) {
                    Log.i(TAG, "onError:" + e.getMessage());
                    EUExWebSocket.this.websocket = null;
                    target.callbackToJs(ON_ERROR, e.getMessage());
                }

                @Override
                public void onLogMessage(String msg) {
                    Log.i(TAG, msg);
                }
            });
            websocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            callbackToJs(ON_ERROR, "invalid url.");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackToJs(ON_ERROR, "invalid params.");
        }
    }

    public void send(String[] params){
        // With no open socket, the call does nothing; malformed JSON is only logged.
        if (null != websocket){
            try {
                JSONObject obj = new JSONObject(params[0]);
                // A missing "data" field sends an empty string.
                String data = obj.optString("data");
                websocket.send(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void close(String[] param){
        try {
            if (null != websocket){
                websocket.close();
                // The field is cleared at once, so open works again without waiting for onClose.
                websocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
