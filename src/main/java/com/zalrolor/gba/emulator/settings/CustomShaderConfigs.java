/*
 * Holds one shared ShaderConfig per shader name, created once when the class loads. Callers pick a
 * shader by referring to a constant rather than by building a config.
 */
package com.zalrolor.gba.emulator.settings;

import com.swordfish.libretrodroid.ShaderConfig;

/**
 * 自定义着色器（MyShader对应的着色器配置）
 */
public class CustomShaderConfigs {
    public static final ShaderConfig NONE = new ShaderConfig("none");
    public static final ShaderConfig HQ2X = new ShaderConfig("hq2x");
    public static final ShaderConfig HQ4X = new ShaderConfig("hq4x");
    public static final ShaderConfig BR2X = new ShaderConfig("bilinear_retroarch_2x");
    public static final ShaderConfig BR4X = new ShaderConfig("bilinear_retroarch_4x");
    public static final ShaderConfig LCD3X = new ShaderConfig("lcd3x");
    public static final ShaderConfig QUILEZ = new ShaderConfig("quilez");
    public static final ShaderConfig SCAN_LINES = new ShaderConfig("scan_lines");
    public static final ShaderConfig GRAYSCALE = new ShaderConfig("grayscale");
}
