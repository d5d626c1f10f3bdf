package com.cysavo.smeeth.data.chat.media;

import com.cysavo.smeeth.data.buy.media.BuyMediaItem;

/**
 * A media page of the older chat viewer: one file unlocked in a chat, the same record as the buy
 * viewer's page. Type "1" is a video, "2" an image. Handed over whole in the "arrayList" extra.
 */
public class ChatMediaItem extends BuyMediaItem {

    public ChatMediaItem(String type, String fileName, String name, String title) {
        super(type, fileName, name, title);
    }
}
