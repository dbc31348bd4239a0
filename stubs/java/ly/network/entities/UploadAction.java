// The project's network library (ly.network): kinds of picture upload; index is the ordinal.
package ly.network.entities;

public enum UploadAction {
    GENERAL_AVATAR,
    WALLPOST_PIC,
    CHATROOM_PIC;

    /** Carried in Intents and read back with values()[index]. */
    public final int index;

    UploadAction() {
        index = ordinal();
    }
}
