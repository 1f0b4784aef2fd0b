/*
 * Holds the push settings read from a JSON config: whether push is on, a message number, a title
 * and a body. fromJson fills each missing key with the same value that defaults uses, so a caller
 * can fall back to defaults and get the same result as an empty object.
 */
package cc.zenvoro.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程配置：推送消息的开关、编号、标题和正文。
 */
public final class AppRemoteConfig {

    public final boolean pushAvailable;
    public final long pushMessageId;
    public final String pushTitle;
    public final String pushBody;

    private AppRemoteConfig(boolean pushAvailable, long pushMessageId, String pushTitle, String pushBody) {
        this.pushAvailable = pushAvailable;
        this.pushMessageId = pushMessageId;
        this.pushTitle = pushTitle;
        this.pushBody = pushBody;
    }

    /**
     * Throws when the text is not a JSON object; a missing key takes its default.
     */
    public static AppRemoteConfig fromJson(String json) throws JSONException {
        // A JSONException here surfaces non-object text such as an HTML error page to the caller,
        // instead of quietly turning it into defaults.
        JSONObject object = new JSONObject(json);
        return new AppRemoteConfig(
                object.optBoolean("push_available", false),
                object.optLong("push_message_id", 0),
                object.optString("push_title", ""),
                object.optString("push_body", ""));
    }

    public static AppRemoteConfig defaults() {
        return new AppRemoteConfig(false, 0, "", "");
    }
}
