/*
 * Keeps one process-wide Socket.IO client used for call signalling, reached only through
 * getInstance. connect builds a socket from Constants.getSocketURL(), swaps out the previous
 * socket's handlers, attaches fresh ones and starts the connection. emit sends call actions as
 * JSON payloads tagged with the stored user ID. Incoming call and connection events are logged and
 * then relayed to a single SocketStatus listener on the main thread. That listener field is shared
 * state: connect and setCallbackListener replace it, and each relayed event reads it only when the
 * posted task runs, so events reach whichever listener is current at that moment.
 */
package com.RenreTia.Ride.Manager;

import android.os.Handler;
import android.os.Looper;

import com.RenreTia.Constants;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import static com.RenreTia.Ride.Tools.Method.logE;

public class SocketManager
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SocketManager instance = null;
    /**
     * Stays null until IO.socket succeeds, and keeps its old value when a later URL parse fails.
     */
    private Socket socket = null;
    private SocketStatus listener = null;
    /**
     * Every socket event is posted through this handler, so listener callbacks run on the main
     * thread whichever thread delivers the event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private SocketManager() { }
    
    public static SocketManager getInstance()
    {
        if(instance == null)
            instance = new SocketManager();
        return instance;
    }
    
    /**
     * The given listener replaces the current one before any socket work, so it receives callbacks
     * from this call on.
     */
    public void connect(SocketStatus listener)
    {
        Socket previous = socket;
        this.listener = listener;
        // If the URL cannot be parsed, socket keeps its previous value. The old socket then equals
        // previous, so it is not disconnected, but its handlers are cleared and attached again
        // below.
        try
        {   socket = IO.socket(Constants.getSocketURL());   }
        catch (URISyntaxException e)
        {   logE("URISyntaxException", e.toString());   }
        
        // Handlers of the earlier connect call are removed, and an earlier socket that is not
        // reused is closed.
        if(previous != null)
        {
            // off() with no arguments removes every handler on the old socket. Without it,
            // repeated connect calls would stack handlers and deliver each event to the listener
            // more than once.
            previous.off();
            if(previous != socket)
                previous.disconnect();
        }
        
        if(socket != null)
        {
            // Handlers are attached on every connect call; copies from an earlier call were
            // removed above.
            setSocketListener(socket);
            // An already connected socket gets no connect call; instead the listener is notified
            // directly through isConnected.
            if(!socket.connected())
                socket.connect();
            else
                listener.isConnected();
            socket.connect().open();
        }
    }
    
    /**
     * Only a connected socket is disconnected. The field and its handlers are kept, so a later
     * emit still goes to this socket object.
     */
    public void disconnect()
    {
        if(socket != null)
            if(socket.connected())
                socket.disconnect();
    }
    
    /**
     * Each constant is turned into a socket event name inside the full emit overload.
     */
    public enum CallEmitType
    {
        CREATE, JOIN, CANCEL, FINISH, REJECT, SIGN, NOREPLY
    }
    
    /**
     * Defaults to a voice call, with no room type, target ID or no-reply flag.
     */
    public void emit(SocketManager.CallEmitType type, String roomID)
    {   this.emit(type, roomID, false);   }
    
    public void emit(SocketManager.CallEmitType type, String roomID, boolean isVideo)
    {   this.emit(type, roomID, -1, false, null, isVideo);   }
    
    /**
     * Unlike the full overload, isVideo comes before targetID and isNoReply is fixed to false.
     */
    public void emit(SocketManager.CallEmitType type, String roomID, int roomType, boolean isVideo, String targetID)
    {   this.emit(type, roomID, roomType, isVideo, targetID, false);   }
    
    public void emit(SocketManager.CallEmitType type, String roomID, int roomType, boolean isVideo, String targetID, boolean isNoReply)
    {
        // Without a stored user ID nothing is sent and nothing is logged.
        String userID = DataManager.getInstance().getSP().getUserID();
        if(userID == null)   return;
    
        String emitType = null;
        switch (type)
        {
            case CREATE:  emitType = "create";  break;
            case JOIN:    emitType = "join";    break;
            case CANCEL:  emitType = "cancel";  break;
            case FINISH:  emitType = "finish";  break;
            case REJECT:  emitType = "reject";  break;
            case SIGN:    emitType = "sign";    break;
            case NOREPLY: emitType = "noReply"; break;
        }
        
        // Every payload carries roomID and userID; JOIN, FINISH, REJECT and NOREPLY send nothing
        // more. For example, CREATE with roomType 2, isVideo true and target "t" also gets
        // targetID "t", the access key, isVideo true and roomType 2.
        JSONObject data = new JSONObject();
        try
        {
            data.put("roomID", roomID);
            data.put("userID", userID);
            switch (type)
            {
                case CREATE:
                    data.put("targetID", targetID);
                    // falls through: CREATE also sends the SIGN fields
                case SIGN:
                    data.put("accessKey", DataManager.getInstance().getSP().getAccessKey());
                    data.put("isVideo", isVideo);
                    // -1 is the sentinel the shorter overloads pass, and it leaves roomType out of
                    // the payload.
                    if(roomType != -1)
                        data.put("roomType", roomType);
                    break;
                case CANCEL:
                    data.put("isNoReply", isNoReply);
                    break;
            }
        }
        catch (JSONException e)
        {   logE("JSONException", e.toString());    }
        
        // With no socket, the event is dropped but the log line below is still written.
        if(socket != null)
            socket.emit(emitType, data);
        logE("Socket emit", emitType + ", roomID:" + roomID);
    }
    
    /**
     * Swaps the listener without touching the socket. Each relayed event checks the field when it
     * runs, so passing null silences callbacks until a listener is set again.
     */
    public void setCallbackListener(SocketStatus listener)
    {   this.listener = listener;   }
    
    /**
     * Every method has an empty default, so implementers override only the events they handle.
     */
    public interface SocketStatus
    {
        default void isConnected() {}
        default void connect() {}
        default void disconnect() {}
        
        default void finishCall() {}
        default void forceFinish() {}
        default void cancel() {}
        default void reject() {}
        default void busy() {}
        default void start() {}
        default void noReply() {}
        default void joined() {}
        default void rejected() {}
        default void created() {}
    
        default void EVENT_ERROR() {}
        default void EVENT_CONNECT_ERROR() {}
        default void EVENT_CONNECT_TIMEOUT() {}
        default void EVENT_RECONNECT() {}
        default void EVENT_RECONNECT_ERROR() {}
        default void EVENT_RECONNECT_FAILED() {}
        default void EVENT_RECONNECT_ATTEMPT() {}
        default void EVENT_RECONNECTING() {}
    }
    
    /**
     * Each handler ignores the event arguments, logs the event and posts the matching listener
     * call to the main thread, checking for null there rather than when the event arrives.
     */
    private void setSocketListener(Socket socket)
    {
        // DefaultEvent
        // 建立成功
        socket.on("connect", args ->
        {
            logE("Socket listen", "connect");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.connect();
            });
        });
        // 中斷連線
        socket.on("disconnect", args ->
        {
            logE("Socket listen", "disconnect");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.disconnect();
            });
        });
        
        socket.on("start", args ->
        {
            logE("Socket listen", "start");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.start(); });
        });
        socket.on("finish", args ->
        {
            logE("Socket listen", "finish");
            mainHandler.post(() ->
            {   if(listener != null)
                    listener.finishCall(); });
        });
        socket.on("forceFinish", args ->
        {
            logE("Socket listen", "forceFinish");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.forceFinish(); });
        });
        socket.on("cancel", args ->
        {
            logE("Socket listen", "cancel");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.cancel(); });
        });
        socket.on("reject", args ->
        {
            logE("Socket listen", "reject");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.reject(); });
        });
        socket.on("busy", args ->
        {
            logE("Socket listen", "busy");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.busy(); });
        });
        socket.on("noReply", args ->
        {
            logE("Socket listen", "noReply");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.noReply(); });
        });
        socket.on("joined", args ->
        {
            logE("Socket listen", "joined");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.joined(); });
        });
        socket.on("rejected", args ->
        {
            logE("Socket listen", "rejected");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.rejected(); });
        });
        socket.on("created", args ->
        {
            logE("Socket listen", "created");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.created(); });
        });
        
        // From here on, Socket.IO connection and reconnection events map to the EVENT_ callbacks.
        socket.on("error", args ->
        {
            logE("Socket listen", "EVENT_ERROR");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_ERROR(); });
        });
        socket.on("connect_error", args ->
        {
            logE("Socket listen", "EVENT_CONNECT_ERROR");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_CONNECT_ERROR(); });
        });
        socket.on("connect_timeout", args ->
        {
            logE("Socket listen", "EVENT_CONNECT_TIMEOUT");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_CONNECT_TIMEOUT(); });
        });
        socket.on("reconnect", args ->
        {
            logE("Socket listen", "EVENT_RECONNECT");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_RECONNECT(); });
        });
        socket.on("reconnect_error", args ->
        {
            logE("Socket listen", "EVENT_RECONNECT_ERROR");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_RECONNECT_ERROR(); });
        });
        socket.on("reconnect_failed", args ->
        {
            logE("Socket listen", "EVENT_RECONNECT_FAILED");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_RECONNECT_FAILED(); });
        });
        socket.on("reconnect_attempt", args ->
        {
            logE("Socket listen", "EVENT_RECONNECT_ATTEMPT");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_RECONNECT_ATTEMPT(); });
        });
        socket.on("reconnecting", args ->
        {
            logE("Socket listen", "EVENT_RECONNECTING");
            mainHandler.post(() ->
            {
                if(listener != null)
                    listener.EVENT_RECONNECTING(); });
        });
    }
}
