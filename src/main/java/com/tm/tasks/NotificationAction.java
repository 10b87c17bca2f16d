/*
 * Reads a task action's notification fields from JSON: ticker text, title, summary, content, url
 * and a tone flag. Each is empty, or false, when its key is absent, and tone is true only when
 * notif_tone is the integer 1.
 */
package com.tm.tasks;

import org.json.JSONException;
import org.json.JSONObject;

final public class NotificationAction extends  BaseTask{

    public String title;
    public String summary;
    public String tickerText;
    public String url;
    public String content;
    public boolean tone;
    NotificationAction(JSONObject json) throws JSONException {
        super(json);
        this.tickerText =json.has("notif_ticker_text") ?json.getString("notif_ticker_text"):"";
        this.title      =json.has("notif_title")       ?json.getString("notif_title"):"";
        this.summary    =json.has("notif_summary")     ?json.getString("notif_summary"):"";
        this.content    =json.has("content")           ?json.getString("content"):"";
        this.url        =json.has("url")               ?json.getString("url"):"";
        this.tone       =json.has("notif_tone")        ?json.getInt("notif_tone")==1:false;

    }
}
