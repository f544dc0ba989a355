// Stand-in for the AppsFlyer SDK's resolved deep link (attribution service, not available here):
// the click event (the link and its parameters) and whether it was deferred.
package com.appsflyer.share.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;
    private final Boolean deferred;

    public DeepLink(JSONObject clickEvent, Boolean deferred) {
        this.clickEvent = clickEvent;
        this.deferred = deferred;
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    public Boolean isDeferred() {
        return deferred;
    }
}
