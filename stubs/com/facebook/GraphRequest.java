// Stand-in for the Facebook SDK's Graph request (service not available here). It answers on the
// main looper from the stand-in's own state: GET `me` gives the signed-in user; an unknown path,
// or a token that is not the current one or has expired, gives a Graph error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "the access token is not valid"));
        }
        if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
            try {
                return new GraphResponse(new JSONObject().put("id", accessToken.getUserId()).toString(), null);
            } catch (JSONException e) {
                return new GraphResponse(null, new FacebookRequestError(1, e.toString()));
            }
        }
        return new GraphResponse(null, new FacebookRequestError(100,
                "unknown path " + httpMethod + " " + graphPath + (parameters == null ? "" : " " + parameters)));
    }
}
