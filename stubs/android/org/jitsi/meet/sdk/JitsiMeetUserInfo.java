// Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo (org.jitsi.meet.sdk), which is not served: the
// name and avatar the local participant joins with.
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetUserInfo {
    private String displayName;
    private URL avatar;

    public JitsiMeetUserInfo() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
