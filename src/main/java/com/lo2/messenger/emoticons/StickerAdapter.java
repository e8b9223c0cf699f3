package com.lo2.messenger.emoticons;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lo2.identity.TwyxtPrefs;

import java.util.Set;

/**
 * The grid of one sticker pack. A pack that is not bought is drawn faded; its stickers cannot be
 * sent (StickerItemClickListener offers the pack for purchase instead).
 */
public class StickerAdapter extends BaseAdapter {

    /** The pack sold before the packs were split; owning it owns the call-me stickers. */
    static final String LEGACY_CALL_ME_PACK = "com.lifeoftwo.twyxt.stickerpack1";

    final Activity activity;
    final StickerInfo[] stickers;
    final String packId;
    private boolean purchased;

    public StickerAdapter(Activity activity, StickerInfo[] stickers, String packId) {
        this.activity = activity;
        this.stickers = stickers;
        this.packId = packId;
        loadPurchasedPackages();
    }

    /**
     * Reads the bought packs again (pref "purchasesArray").
     */
    public void loadPurchasedPackages() {
        Set<String> purchases = TwyxtPrefs.getPurchases(activity);
        purchased = purchases.contains(packId)
                || ("com.lifeoftwo.twyxt.stickers.callme".equals(packId) && purchases.contains(LEGACY_CALL_ME_PACK));
    }

    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public int getCount() {
        return stickers.length;
    }

    @Override
    public Object getItem(int position) {
        return stickers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(activity);
            int size = (int) (80 * activity.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(stickers[position].imageRes);
        imageView.setAlpha(purchased ? 1f : 0.35f);
        return imageView;
    }
}
