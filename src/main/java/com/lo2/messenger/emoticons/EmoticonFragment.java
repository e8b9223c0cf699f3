/*
 * Builds one page of the emoticon and sticker picker, chosen by the integer stored under "object"
 * in the fragment's arguments. Page 0 is a grid of emoticons that type into
 * StickerPagerAdapter.messageInput. Pages 1 to 7 each get a sticker grid from StickerPagerAdapter,
 * built from one package name and its sticker list.
 */
package com.lo2.messenger.emoticons;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.lo2.messenger.EmoticonAdapter;
import com.lo2.messenger.R;

public class EmoticonFragment extends Fragment {

    /**
     * The framework needs this no-argument constructor. The page index must arrive through
     * setArguments, since onCreateView reads getArguments() without a null check.
     */
    public EmoticonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // A missing key yields -1, which falls to the default branch and returns a null view.
        int i = getArguments().getInt("object", -1);

        switch (i) {
        case 0:
            rootView = createEmoticonGrid(StickerPagerAdapter.messageInput);
            break;
        case 1:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.mood", StickerPagerAdapter.moodCrossStickers);
            break;
        case 2:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.couple", StickerPagerAdapter.coupleCrossStickers);
            break;
        case 3:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.callme", StickerPagerAdapter.callMeStickers);
            break;
        case 4:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.love", StickerPagerAdapter.loveStickers);
            break;
        case 5:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.partyandfun", StickerPagerAdapter.partyStickers);
            break;
        case 6:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.feelings", StickerPagerAdapter.feelingsStickers);
            break;
        case 7:
            rootView = StickerPagerAdapter.createStickerGrid("com.lifeoftwo.twyxt.stickers.smart", StickerPagerAdapter.smartStickers);
            break;
        default:
            break;
        }

        return rootView;
    }

    /**
     * The grid is inflated with no parent and backed by an EmoticonAdapter. Taps go to an
     * EmoticonClickListener, which gets this fragment so it can reach the Activity and Resources
     * when a tap arrives.
     */
    private GridView createEmoticonGrid(final EditText messageInput) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridView emoticonGrid = (GridView) inflater.inflate(R.layout.emoticon_grid, null);
        EmoticonAdapter ea = new EmoticonAdapter(getActivity());
        emoticonGrid.setAdapter(ea);
        emoticonGrid.setOnItemClickListener(new EmoticonClickListener(this, messageInput));
        return emoticonGrid;
    }

}
