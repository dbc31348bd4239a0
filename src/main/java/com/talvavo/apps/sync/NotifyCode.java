package com.talvavo.apps.sync;

/**
 * Push message codes. The index is also the notification id, so each is distinct; INVALID is 0,
 * the value NotifyMessage keeps for an unknown type.
 */
public enum NotifyCode {
    INVALID(0),
    UPDATE_MESSAGE(1),
    UPDATE_NEWS(2),
    UPDATE_ITEMS(3),
    UPDATE_ABOUT(4),
    UPDATE_NOTICE(5),
    VERSION_UPDATE(6),
    ISALIVE(7),
    UPDATE_APP_RESOURCES(8),
    UPDATE_PRIVACY(9),
    UPDATE_PASSWORD(10),
    UPDATE_APP_LAYOUT(11),
    UPLOAD_IMAGE(12),
    VIEW_IMAGE(13);

    public final int index;

    NotifyCode(int index) {
        this.index = index;
    }

    public int index() {
        return index;
    }

    /** Returns the code with this index, or INVALID when none has it. */
    public static NotifyCode valueOf(int index) {
        for (NotifyCode code : values()) {
            if (code.index == index) {
                return code;
            }
        }
        return INVALID;
    }
}
