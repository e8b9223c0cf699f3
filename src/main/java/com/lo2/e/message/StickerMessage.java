/*
 * Carries the StickerInfo of a sticker message; its type is always STICKER.
 */
package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;
import com.lo2.messenger.emoticons.StickerInfo;

public class StickerMessage extends Message2 {
    private StickerInfo sticker;

    public StickerMessage(StickerInfo sticker, Message2 baseMessage) {
        super(baseMessage);

        this.sticker = sticker;

        // A null sticker is replaced by an empty StickerInfo, so getSticker never returns null.
        if(this.sticker == null) {
            this.sticker = new StickerInfo();
        }
    }

    public StickerInfo getSticker() {
        return sticker;
    }

    @Override
    public MessageType getType() {
        return MessageType.STICKER;
    }
}
