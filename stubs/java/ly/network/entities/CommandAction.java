// The project's network library (ly.network): commands sent to the server; index is the ordinal.
package ly.network.entities;

public enum CommandAction {
    REGISTER,
    SAND_PASSWORD,
    VERIFY_CODE,
    RESEND_CODE,
    LOGIN_TALVAVO,
    LOGIN_FACEBOOK,
    LOGIN_GOOGLE,
    NICKNAME,
    READ_NOTICE,
    CHECK_IN,
    APP_FAVOURITE,
    ITEM_FAVOURITE,
    RESET_AVATAR,
    COMMENT,
    WALLPOST,
    WALLPOST_STICKER,
    CHATROOM,
    CHATROOM_STICKER,
    CLINIC_CHATROOM,
    CLINIC_CHATROOM_STICKER,
    PRIVATE_CODE,
    APOINTMENT;

    /** Carried in Bundles and read back with values()[index]. */
    public final int index;

    CommandAction() {
        index = ordinal();
    }
}
