package com.velralio.clipeditor.emoticons_stickers.listeners;

/**
 * Callbacks of the sticker and emoji picker.
 */
public interface StickerListener {
    /**
     * @param path The asset path of the picked image, e.g. "Stickers/star.png".
     */
    void onStickerSelected(String path);

    void onClose();
}
