package com.lo2.messenger.emoticons;

import com.lo2.messenger.R;

/**
 * One sticker of a pack: the shown name, the description whose text identifies the sticker on
 * the wire ("stickerName"), the image and the pack id.
 */
public class StickerInfo {
    public int nameRes;
    public Integer descriptionRes;
    public Integer imageRes;
    public String packageId;

    /**
     * Stands for a sticker that matched none of the known ones: a plain name and no image.
     */
    public StickerInfo() {
        this.nameRes = R.string.sticker_unknown;
        this.imageRes = 0;
    }

    public StickerInfo(int nameRes, int descriptionRes, Integer imageRes, String packageId) {
        this.nameRes = nameRes;
        this.descriptionRes = descriptionRes;
        this.imageRes = imageRes;
        this.packageId = packageId;
    }
}
