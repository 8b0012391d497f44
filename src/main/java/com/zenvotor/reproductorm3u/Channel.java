package com.zenvotor.reproductorm3u;

/**
 * One entry of a list: name, group and URL.
 */
public class Channel {
    public final String name;
    public final String group;
    public final String url;

    public Channel(String name, String group, String url) {
        this.name = name;
        this.group = group;
        this.url = url;
    }
}
