// Stand-in for the Jitsi Meet SDK's JitsiMeetView (org.jitsi.meet.sdk), which is not served: a plain
// view that "joins" the room named in the options (showing the room, subject and the local user) and
// reports will-join, joined and terminated to its listener on the main looper, as the SDK does.
package org.jitsi.meet.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JitsiMeetView extends FrameLayout {
    /** Views in a conference now, so the activity delegate can reach them. */
    static final List<JitsiMeetView> joined = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView text;
    private JitsiMeetViewListener listener;
    private String url;

    public JitsiMeetView(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(JitsiMeetViewListener listener) {
        this.listener = listener;
    }

    /**
     * Joins at once without contacting any server; the SDK's view runs the meeting in React Native
     * and reports joined only once connected.
     */
    public void join(JitsiMeetConferenceOptions options) {
        leave();
        String server = options.getServerURL() != null ? options.getServerURL().toString() : "";
        url = (server.endsWith("/") ? server : server + "/") + options.getRoom();
        String name = options.getUserInfo() != null ? options.getUserInfo().getDisplayName() : null;
        text.setText((options.getSubject() != null ? options.getSubject() + "\n" : "") + options.getRoom()
                + (name != null ? "\n" + name : "")
                + "\n" + (options.getAudioMuted() ? "audio off" : "audio on")
                + ", " + (options.getVideoMuted() ? "video off" : "video on"));
        joined.add(this);
        Map<String, Object> data = data();
        handler.post(() -> {
            if (listener != null) listener.onConferenceWillJoin(data);
        });
        handler.post(() -> {
            if (listener != null) listener.onConferenceJoined(data);
        });
    }

    /** Hangs up; the listener hears onConferenceTerminated. */
    public void leave() {
        if (!joined.remove(this)) return;
        Map<String, Object> data = data();
        url = null;
        handler.post(() -> {
            if (listener != null) listener.onConferenceTerminated(data);
        });
    }

    /** Leaves without telling the listener; the view is not used again. */
    public void dispose() {
        listener = null;
        joined.remove(this);
        url = null;
    }

    private Map<String, Object> data() {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        return data;
    }
}
