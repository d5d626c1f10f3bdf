package com.cysavo.smeeth.data.chat.media;

import java.io.Serializable;

/**
 * A media page of the older chat viewer: one file unlocked in a chat. Type "1" is a video, "2" an image.
 * Handed over whole in the "arrayList" extra.
 */
public class ChatMediaItem implements Serializable {

    private final String type;
    private final String fileName;
    private final String name;
    private final String title;

    public ChatMediaItem(String type, String fileName, String name, String title) {
        this.type = type;
        this.fileName = fileName;
        this.name = name;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
