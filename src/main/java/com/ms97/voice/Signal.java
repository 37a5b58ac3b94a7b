/*
 * The room's link to the signalling server over socket.io, at the address in Prefs.server. It
 * reconnects by itself; each connect reports onReady and each drop onClosed, and every server
 * event reaches onEvent with its JSON payload. onReady and onEvent run on the main looper, and a
 * null payload arrives as {"__null": true}.
 */
package com.ms97.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

public class Signal {
    public interface Listener {
        void onReady();
        void onClosed();
        void onEvent(String type, JSONObject data);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Socket socket;

    public Signal(Listener listener) { this.listener = listener; }

    /** The listener is the room page, so it is also the Context the server setting is read from. */
    public void connect() {
        IO.Options o = new IO.Options();
        o.forceNew = true;
        try {
            socket = IO.socket(Prefs.server((Context) listener), o);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("bad server address", e);
        }
        socket.on(Socket.EVENT_CONNECT, a -> main.post(listener::onReady));
        socket.on(Socket.EVENT_DISCONNECT, a -> listener.onClosed());
        socket.onAnyIncoming(a -> {
            JSONObject data = a.length > 1 && a[1] instanceof JSONObject ? (JSONObject) a[1] : nullPayload();
            main.post(() -> listener.onEvent(String.valueOf(a[0]), data));
        });
        socket.connect();
    }

    private static JSONObject nullPayload() {
        JSONObject o = new JSONObject();
        try { o.put("__null", true); } catch (Throwable ignore) {}
        return o;
    }

    /** Emits made before the link is up are sent once it connects. */
    public void emit(String event, JSONObject json) {
        if (socket != null) socket.emit(event, json);
    }

    public void close() {
        if (socket != null) socket.disconnect();
    }
}
