/*
 * Lists the kinds of pad controls and maps each one to and from a position number and a
 * display-name string resource. ofOrdinal turns 0–24 back into constants in declaration order and
 * maps any other number to MENU. getNameRes picks each constant's string, with A sharing the
 * default branch. Both switches hardcode the constant list, so adding, removing or reordering
 * constants needs matching edits in both methods.
 */
package com.zalrolor.gba.emulator.widget;

public enum PadKeyType {
    DIRECTION, AB_HORIZONTALLY, BA_HORIZONTALLY, AB_OBLIQUE, BA_OBLIQUE, A, B, L, R, A_TURBO, B_TURBO, ABLR, BALR,
    AB_ROTUND, LR_ROTUND, LA_ROTUND, LB_ROTUND, RA_ROTUND, RB_ROTUND, SELECT_START, MENU,
    /**
     * ofOrdinal's case numbers follow this exact order; inserting a constant anywhere but the end
     * shifts every later ordinal, so stored numbers would then decode to different keys.
     */
    LOAD, SAVE, SPEED, SCREENSHOT;

    /**
     * Unlike values()[ordinal], this never throws: 25, -1 or any unlisted number returns MENU. A
     * newly added constant also decodes to MENU until it gets its own case.
     */
    public static PadKeyType ofOrdinal(int ordinal) {
        switch (ordinal) {
            case 0:
                return DIRECTION;
            case 1:
                return AB_HORIZONTALLY;
            case 2:
                return BA_HORIZONTALLY;
            case 3:
                return AB_OBLIQUE;
            case 4:
                return BA_OBLIQUE;
            case 5:
                return A;
            case 6:
                return B;
            case 7:
                return L;
            case 8:
                return R;
            case 9:
                return A_TURBO;
            case 10:
                return B_TURBO;
            case 11:
                return ABLR;
            case 12:
                return BALR;
            case 13:
                return AB_ROTUND;
            case 14:
                return LR_ROTUND;
            case 15:
                return LA_ROTUND;
            case 16:
                return LB_ROTUND;
            case 17:
                return RA_ROTUND;
            case 18:
                return RB_ROTUND;
            case 19:
                return SELECT_START;
            case 20:
                return MENU;
            case 21:
                return LOAD;
            case 22:
                return SAVE;
            case 23:
                return SPEED;
            case 24:
                return SCREENSHOT;
            // Out-of-range input falls back to MENU rather than failing.
            default:
                return MENU;
        }
    }


    // The resource class is fully qualified because the constant R shadows it here.
    public int getNameRes() {
        int nameRes;
        // Each case sets nameRes and breaks; a constant without a case falls to the default and
        // shows A's name.
        switch (this) {
            case DIRECTION:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_direction;
                break;
            case AB_HORIZONTALLY:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ab_horizontally;
                break;
            case BA_HORIZONTALLY:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ba_horizontally;
                break;
            case AB_OBLIQUE:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ab_oblique;
                break;
            case BA_OBLIQUE:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ba_oblique;
                break;
            case L:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_l;
                break;
            case R:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_r;
                break;
            case B:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_b;
                break;
            case A_TURBO:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_a_turbo;
                break;
            case B_TURBO:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_b_turbo;
                break;
            case ABLR:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ablr;
                break;
            case BALR:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_balr;
                break;
            case AB_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ab_rotund;
                break;
            case LR_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_lr_rotund;
                break;
            case LA_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_la_rotund;
                break;
            case LB_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_lb_rotund;
                break;
            case RA_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_ra_rotund;
                break;
            case RB_ROTUND:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_rb_rotund;
                break;
            case SELECT_START:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_select_start;
                break;
            case MENU:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_menu;
                break;
            case LOAD:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_load;
                break;
            case SAVE:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_save;
                break;
            case SPEED:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_speed;
                break;
            case SCREENSHOT:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_screenshot;
                break;
            // A is grouped with default, so it also serves as the fallback name.
            case A:
            default:
                nameRes = com.zalrolor.gba.emulator.R.string.pad_a;
                break;
        }
        return nameRes;
    }


}
