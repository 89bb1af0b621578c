/*
 * Converts posts to and from JSON; fromJson reads the same keys toJson writes, so a post
 * round-trips with its id, channel, title, link, image, width and date. The id and channel setters
 * let a post be built from those two values alone.
 */
package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A post (article, video) of a channel. A post built from a push carries only its id and channel.
 */
public class PressPost implements Serializable {
    private int id;
    private int channelId;
    private String title = "";
    private String link = "";
    private String img = "";
    private int width;
    private long date;

    static PressPost fromJson(JSONObject json) {
        PressPost post = new PressPost();
        // Missing numeric keys read as 0 and missing strings as empty, so a post without a title
        // key ends up with an empty title.
        post.id = json.optInt("id");
        post.channelId = json.optInt("channel");
        post.title = json.optString("title");
        post.link = json.optString("link");
        post.img = json.optString("img");
        post.width = json.optInt("width");
        post.date = json.optLong("date");
        return post;
    }

    /**
     * The channel id is written under the key channel, the key fromJson reads it back from.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("channel", channelId).put("title", title)
                .put("link", link).put("img", img).put("width", width).put("date", date);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getChannelId() { return channelId; }
    public void setChannelId(int channelId) { this.channelId = channelId; }
    public String getTitle() { return title; }
    public String getLink() { return link; }
    public String getImg() { return img; }
    public int getWidth() { return width; }
    /** Publication time in seconds since the epoch. */
    public long getDate() { return date; }
}
