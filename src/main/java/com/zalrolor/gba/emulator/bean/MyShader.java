/*
 * Video filter choices, each with a display-name resource, a ShaderConfig from CustomShaderConfigs
 * and two core variables. Most choices are rendered through getShaderConfig, while GBA_COLOR and
 * MOTION_BLUR fall back to the NONE shader config and differ only in the core variables they set.
 */
package com.zalrolor.gba.emulator.bean;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.settings.CustomShaderConfigs;
import com.swordfish.libretrodroid.ShaderConfig;
import com.swordfish.libretrodroid.Variable;

public enum MyShader {
    /* 着色器：无*/
    NONE,
    /* 着色器：彩色GBA*/
    GBA_COLOR,
    /* 着色器：hq2x*/
    HQ2X,
    /* 着色器：hq4x*/
    HQ4X,
    /* 着色器：Bilinear Retroarch 2x*/
    BR2X,
    /* 着色器：Bilinear Retroarch 4x*/
    BR4X,
    /* 着色器：LCD 网格*/
    LCD3X,
    /* 着色器：Quilez*/
    QUILEZ,
    /* 着色器：扫描线*/
    SCAN_LINES,
    /* 着色器：运动模糊*/
    MOTION_BLUR,
    /* 着色器：灰度*/
    GRAYSCALE;


    public int getNameRes() {
        switch (this) {
            case GBA_COLOR: return R.string.shader_gba_color;
            case HQ2X: return R.string.shader_hq2x;
            case HQ4X: return R.string.shader_hq4x;
            case BR2X: return R.string.shader_br2x;
            case BR4X: return R.string.shader_br4x;
            case LCD3X: return R.string.shader_lcd3x;
            case QUILEZ: return R.string.shader_quilez;
            case SCAN_LINES: return R.string.shader_scan_lines;
            case MOTION_BLUR: return R.string.shader_motion_blur;
            case GRAYSCALE: return R.string.shader_grayscale;
            case NONE:
            default:
                return R.string.shader_none;
        }
    }

    /**
     * GBA_COLOR and MOTION_BLUR reach the default branch and get CustomShaderConfigs.NONE.
     */
    public ShaderConfig getShaderConfig() {
        switch (this) {
            case HQ2X: return CustomShaderConfigs.HQ2X;
            case HQ4X: return CustomShaderConfigs.HQ4X;
            case BR2X: return CustomShaderConfigs.BR2X;
            case BR4X: return CustomShaderConfigs.BR4X;
            case LCD3X: return CustomShaderConfigs.LCD3X;
            case QUILEZ: return CustomShaderConfigs.QUILEZ;
            case SCAN_LINES: return CustomShaderConfigs.SCAN_LINES;
            case GRAYSCALE: return CustomShaderConfigs.GRAYSCALE;
            case NONE:
            default:
                return CustomShaderConfigs.NONE;
        }
    }

    /**
     * Always returns both variables, each "OFF" unless this shader needs it, so applying one
     * shader also turns off the other's effect. Example: MOTION_BLUR yields interframe blending
     * lcd_ghosting_fast and colour correction OFF.
     */
    public Variable[] getCoreVariables() {
        return new Variable[] {
                new Variable("mgba_interframe_blending", (this == MOTION_BLUR) ? "lcd_ghosting_fast" : "OFF", null),
                new Variable("mgba_color_correction", (this == GBA_COLOR) ? "GBA" : "OFF", null),
        };
    }

    /**
     * Maps declaration positions 0 to 10; 0 and any out-of-range number give NONE.
     */
    public static MyShader ordinalOf(int value) {
        switch (value) {
            case 1: return GBA_COLOR;
            case 2: return HQ2X;
            case 3: return HQ4X;
            case 4: return BR2X;
            case 5: return BR4X;
            case 6: return LCD3X;
            case 7: return QUILEZ;
            case 8: return SCAN_LINES;
            case 9: return MOTION_BLUR;
            case 10: return GRAYSCALE;
            default:return NONE;
        }
    }
}
