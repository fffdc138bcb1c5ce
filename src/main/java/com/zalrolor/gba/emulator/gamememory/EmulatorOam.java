/*
 * Reads one sprite attribute entry from OAM, records its address, and attaches a preview built by
 * EmulatorTile.getObjTile from the entry's tile, size, colour depth and palette.
 */
package com.zalrolor.gba.emulator.gamememory;

import com.zalrolor.gba.emulator.bean.OamBean;

public class EmulatorOam {
    /**
     * 读取OAM条目（从内存里读取
     *
     * @param oamIndex oam序号
     * @return oam对象
     */
    public static OamBean getOam(int oamIndex) {
        byte[] b = new byte[8];
        // Each entry is 8 bytes, so index 3 starts at 0x07000018.
        int offset = 0x07000000 + oamIndex * 8;
        EmulatorMemory.getInstance().readBytes(offset, b);

        OamBean object = OamBean.fromBytes(b);
        object.memOffset = offset;

        // Bit 6 of display control selects 1D tile mapping, in which a sprite's tile rows follow
        // each other, so stride is its width in tiles; otherwise rows are 32 tiles apart.
        boolean is1D = ((EmulatorMemory.getInstance().readByte(0x04000000) & 0x40) != 0);

        if (is1D) {
            object.stride = object.shapeSize.width / 8;
        } else {
            object.stride = 32;
        }

        object.preview = EmulatorTile.getObjTile(object.tile,
                object.shapeSize.width, object.shapeSize.height,
                object.stride, object.color256, object.palette);
        return object;
    }
}
