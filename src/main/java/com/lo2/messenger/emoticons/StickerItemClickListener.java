package com.lo2.messenger.emoticons;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a sticker sends it when its pack is bought; otherwise the pack is offered for purchase,
 * and the purchase result comes back to StickerPurchaseListener for this grid.
 */
class StickerItemClickListener implements AdapterView.OnItemClickListener {

    final StickerInfo[] stickers;
    final String packId;
    final StickerAdapter adapter;

    StickerItemClickListener(StickerInfo[] stickers, String packId, StickerAdapter adapter) {
        this.stickers = stickers;
        this.packId = packId;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.isPurchased()) {
            StickerPagerAdapter.sendSticker(stickers[position]);
        } else {
            StickerPagerAdapter.lastPackId = packId;
            StickerPagerAdapter.currentAdapter = adapter;
            StickerPagerAdapter.stickerManager.purchase(packId);
        }
    }
}
