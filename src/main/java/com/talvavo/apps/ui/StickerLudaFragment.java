/*
 * The Luda sticker grid: EmotionFragment is built with the "sticker_luda" prefix, and a pick goes
 * to the host through this class's own callback.
 */
package com.talvavo.apps.ui;

/**
 * The Luda sticker set: drawables sticker_luda1, sticker_luda2, ..., picked like StickerFragment.
 */
public class StickerLudaFragment extends EmotionFragment {

    public StickerLudaFragment() {
        super("sticker_luda", 2);
    }

    /**
     * Reports TYPE_STICKER, the same type the other sticker grid uses, so the host sees the two
     * sets apart only by name; the host must implement this interface or the cast throws.
     */
    @Override
    protected void onSelected(int rid, String name) {
        ((StickerCallback) getActivity()).onEmotionSelected(EmotionActivity.TYPE_STICKER, rid, name);
    }

    public interface StickerCallback {
        public void onEmotionSelected(int type, int rid, String strEmotion);
    }
}
