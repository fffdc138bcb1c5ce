/*
 * Supplies constant layout data for the on-screen game pad: two size tables keyed by PadKeyType
 * and two placement lists, one for portrait and one for landscape. The tables give each key type a
 * float size and an integer size. The lists give selected key types a Gravity anchor plus two
 * float values for a PadIconConfig. All four are @JvmField statics, so Kotlin and Java both reach
 * them as plain fields.
 */
package com.zalrolor.gba.emulator.settings

import android.util.Size
import android.util.SizeF
import android.view.Gravity
import com.zalrolor.gba.emulator.widget.PadIconConfig
import com.zalrolor.gba.emulator.widget.PadKeyType

object VirtualGamePadConfigs {
    /**
     * Lists 25 key types, the same set as ICON_DEF_PX_SIZE; a key type added to one map needs a
     * matching entry in the other, or a get on the map missing it returns null. Types in one
     * family share a size, e.g. all six _ROTUND types are 42 by 42.
     */
    @JvmField
    val ICON_DEF_SIZE = hashMapOf(
        PadKeyType.DIRECTION to SizeF(130f, 130f),            // 十字键盘
        PadKeyType.AB_HORIZONTALLY to SizeF(131f, 42f),     // AB横向
        PadKeyType.BA_HORIZONTALLY to SizeF(131f, 42f),     // BA横向
        PadKeyType.AB_OBLIQUE to SizeF(87f, 87f),           // AB斜向
        PadKeyType.BA_OBLIQUE to SizeF(87f, 87f),           // BA斜向
        PadKeyType.A to SizeF(43f, 43f),                    // A
        PadKeyType.B to SizeF(43f, 43f),                    // B
        PadKeyType.A_TURBO to SizeF(43f, 43f),              // A连发
        PadKeyType.B_TURBO to SizeF(43f, 43f),              // B连发
        PadKeyType.L to SizeF(66f, 35f),                    // L
        PadKeyType.R to SizeF(66f, 35f),                    // R
        PadKeyType.ABLR to SizeF(130f, 130f),               // ABLR
        PadKeyType.BALR to SizeF(130f, 130f),               // BALR
        PadKeyType.AB_ROTUND to SizeF(42f, 42f),            // AB圆环
        PadKeyType.LR_ROTUND to SizeF(42f, 42f),            // LR圆环
        PadKeyType.LA_ROTUND to SizeF(42f, 42f),            // LA圆环
        PadKeyType.LB_ROTUND to SizeF(42f, 42f),            // LB圆环
        PadKeyType.RA_ROTUND to SizeF(42f, 42f),            // RA圆环
        PadKeyType.RB_ROTUND to SizeF(42f, 42f),            // RB圆环
        PadKeyType.SELECT_START to SizeF(90f, 20f),         // 选择开始
        PadKeyType.MENU to SizeF(35f, 35f),                 // 菜单
        PadKeyType.LOAD to SizeF(35f, 35f),                 // 读取进度
        PadKeyType.SAVE to SizeF(35f, 35f),                 // 保存进度
        PadKeyType.SPEED to SizeF(35f, 35f),                // 加速
        PadKeyType.SCREENSHOT to SizeF(35f, 35f),           // 截屏
    )

    /**
     * Integer sizes run about 4.1 times the float ones and keep the same aspect, e.g. DIRECTION
     * 130f becomes 534, and AB_HORIZONTALLY 131f by 42f becomes 538 by 172. Changing a size in one
     * table without scaling the other breaks that ratio.
     */
    @JvmField
    val ICON_DEF_PX_SIZE = hashMapOf(
        PadKeyType.DIRECTION to Size(534, 534),            // 十字键盘
        PadKeyType.AB_HORIZONTALLY to Size(538, 172),     // AB横向
        PadKeyType.BA_HORIZONTALLY to Size(538, 172),     // BA横向
        PadKeyType.AB_OBLIQUE to Size(356, 356),           // AB斜向
        PadKeyType.BA_OBLIQUE to Size(356, 356),           // BA斜向
        PadKeyType.A to Size(178, 178),                    // A
        PadKeyType.B to Size(178, 178),                    // B
        PadKeyType.A_TURBO to Size(178, 178),              // A连发
        PadKeyType.B_TURBO to Size(178, 178),              // B连发
        PadKeyType.L to Size(272, 144),                    // L
        PadKeyType.R to Size(272, 144),                    // R
        PadKeyType.ABLR to Size(534, 534),               // ABLR
        PadKeyType.BALR to Size(534, 534),               // BALR
        PadKeyType.AB_ROTUND to Size(174, 174),            // AB圆环
        PadKeyType.LR_ROTUND to Size(174, 174),            // LR圆环
        PadKeyType.LA_ROTUND to Size(174, 174),            // LA圆环
        PadKeyType.LB_ROTUND to Size(174, 174),            // LB圆环
        PadKeyType.RA_ROTUND to Size(174, 174),            // RA圆环
        PadKeyType.RB_ROTUND to Size(174, 174),            // RB圆环
        PadKeyType.SELECT_START to Size(370, 85),         // 选择开始
        PadKeyType.MENU to Size(144, 144),                 // 菜单
        PadKeyType.LOAD to Size(144, 144),                 // 读取进度
        PadKeyType.SAVE to Size(144, 144),                 // 保存进度
        PadKeyType.SPEED to Size(144, 144),                // 加速
        PadKeyType.SCREENSHOT to Size(144, 144),           // 截屏
    )

    /**
     * Places six key types, each anchored by a horizontal and a vertical Gravity flag joined with
     * bitwise or, and all six sit on the bottom edge. L and R use mirrored LEFT and RIGHT anchors
     * with equal values 15f and 220f, and MENU is centered horizontally with 0f as its first
     * value.
     */
    @JvmField
    val PORTRAIT = arrayListOf(
        PadIconConfig(
            PadKeyType.DIRECTION,
            Gravity.LEFT or Gravity.BOTTOM,
            20f,
            25f
        ),
        PadIconConfig(
            PadKeyType.SELECT_START,
            Gravity.RIGHT or Gravity.BOTTOM,
            10f,
            140f,
        ),
        PadIconConfig(
            PadKeyType.BA_HORIZONTALLY,
            Gravity.RIGHT or Gravity.BOTTOM,
            15f,
            45f,
        ),
        PadIconConfig(
            PadKeyType.L,
            Gravity.LEFT or Gravity.BOTTOM,
            15f,
            220f,
        ),
        PadIconConfig(
            PadKeyType.R,
            Gravity.RIGHT or Gravity.BOTTOM,
            15f,
            220f,
        ),
        PadIconConfig(
            PadKeyType.MENU,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            0f,
            228f,
        ),
    )

    /**
     * Holds the same six key types as PORTRAIT, but here L and R move to TOP anchors, SELECT_START
     * is centered horizontally, and MENU is anchored RIGHT and CENTER_VERTICAL. MENU's -40f is the
     * only negative value in either list.
     */
    @JvmField
    val LANDSCAPE = arrayListOf(
        PadIconConfig(
            PadKeyType.DIRECTION,
            Gravity.LEFT or Gravity.BOTTOM,
            20f,
            25f
        ),
        PadIconConfig(
            PadKeyType.SELECT_START,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            0f,
            25f,
        ),
        PadIconConfig(
            PadKeyType.BA_HORIZONTALLY,
            Gravity.RIGHT or Gravity.BOTTOM,
            15f,
            25f,
        ),
        PadIconConfig(
            PadKeyType.L,
            Gravity.LEFT or Gravity.TOP,
            15f,
            15f,
        ),
        PadIconConfig(
            PadKeyType.R,
            Gravity.RIGHT or Gravity.TOP,
            15f,
            15f,
        ),
        PadIconConfig(
            PadKeyType.MENU,
            Gravity.RIGHT or Gravity.CENTER_VERTICAL,
            15f,
            -40f,
        ),
    )
}
