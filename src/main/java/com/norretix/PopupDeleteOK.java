package com.norretix;

/**
 * Asks to confirm the delete of a favorite: 네 returns 6001.
 */
public class PopupDeleteOK extends PopupOK {
    public PopupDeleteOK() {
        RESULT_CONFIRM = 6001;
        message = "삭제하시겠습니까?";
    }
}
