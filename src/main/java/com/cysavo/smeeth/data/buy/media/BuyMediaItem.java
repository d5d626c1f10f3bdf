package com.cysavo.smeeth.data.buy.media;

import java.io.Serializable;

/**
 * A media page of the older buy viewer: one purchased post file (AboutMe purchases). Type "1" is a video, "2" an image.
 * Handed over whole in the "arrayList" extra.
 */
public class BuyMediaItem implements Serializable {

    private final String type;
    private final String fileName;
    private final String name;
    private final String title;

    public BuyMediaItem(String type, String fileName, String name, String title) {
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
