// Stand-in for Braze (Appboy), the in-app messaging service: messages come only from a caller here.
package com.appboy.models;

import org.json.JSONObject;

public interface IInAppMessage {
    JSONObject forJsonPut();
}
