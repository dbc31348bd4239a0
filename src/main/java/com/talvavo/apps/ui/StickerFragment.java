package com.talvavo.apps.ui;

/**
 * Grid of the sticker drawables sticker1, sticker2, ... A pick hands the drawable name to the
 * host; it is the sticker id the post sends and the name of the sticker image on the server.
 */
public class StickerFragment extends EmotionFragment {

    public StickerFragment() {
        super("sticker", 2);
    }

    @Override
    protected void onSelected(int rid, String name) {
        ((StickerCallback) getActivity()).onEmotionSelected(EmotionActivity.TYPE_STICKER, rid, name);
    }

    public interface StickerCallback {
        public void onEmotionSelected(int type, int rid, String strEmotion);
    }
}
