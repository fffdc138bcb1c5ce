/*
 * Persists the app's user options in one object whose properties each map to one key in a SpUtils
 * store opened under the name "AppSettings". Every getter reads the store afresh and every setter
 * writes straight through, so nothing is cached here and a value set anywhere is seen by the next
 * read anywhere. Plain options use typed get/set calls with a default for the never-written case.
 * Enum options go through getEnum/setEnum, and the core description is packed into a JSON string.
 * Key strings are literals independent of the property names, so renaming a property keeps its
 * data, but editing a key string makes the getter stop seeing the saved value.
 */
package com.zalrolor.gba.emulator.settings

import com.caltedex.tools.top.component.utils.AppContext
import com.zalrolor.gba.emulator.R
import com.zalrolor.gba.emulator.bean.GameRtcType
import com.zalrolor.gba.emulator.bean.GameSaveType
import com.zalrolor.gba.emulator.bean.GameScreenOrientation
import com.zalrolor.gba.emulator.bean.MyShader
import com.zalrolor.gba.emulator.bean.SolarSensorLevel
import com.zalrolor.gba.emulator.utils.SpUtils
import com.swordfish.libretrodroid.CoreInfo
import org.json.JSONObject

object AppSettings {

    /**
     * Initialized once with the object; every property below shares this one store, so each key
     * string must stay unique across them.
     */
    private val spUtils: SpUtils = SpUtils.getInstance("AppSettings", true)

    /**
     * The four pad direction toggles differ in default: this four-way one reads false when unset,
     * while the other three read true.
     */
    var isPadDpad4WayDisable: Boolean
        get() = spUtils.getBoolean("isPadDpad4WayDisable", false)
        set(value) {
            spUtils.setBoolean("isPadDpad4WayDisable", value)
        }
    var isPadDpadAbWayDisable: Boolean
        get() = spUtils.getBoolean("isPadDpadAbWayDisable", true)
        set(value) {
            spUtils.setBoolean("isPadDpadAbWayDisable", value)
        }
    var isPadDpadHAbWayDisable: Boolean
        get() = spUtils.getBoolean("isPadDpadHAbWayDisable", true)
        set(value) {
            spUtils.setBoolean("isPadDpadHAbWayDisable", value)
        }
    var isPadDpadAblrWayDisable: Boolean
        get() = spUtils.getBoolean("isPadDpadAblrWayDisable", true)
        set(value) {
            spUtils.setBoolean("isPadDpadAblrWayDisable", value)
        }

    var isPadVibratorEnable: Boolean
        get() = spUtils.getBoolean("isPadVibratorEnable", true)
        set(value) {
            spUtils.setBoolean("isPadVibratorEnable", value)
        }

    var isVkeypadEnable: Boolean
        get() = spUtils.getBoolean("isVkeypadEnable", true)
        set(value) {
            spUtils.setBoolean("isVkeypadEnable", value)
        }

    /**
     * No range check is done here; any Int given is stored and returned as is, with 100 used until
     * the first write.
     */
    var padOpacity: Int
        get() = spUtils.getInt("padOpacity", 100)
        set(value) {
            spUtils.setInt("padOpacity", value)
        }

    var isImmersive: Boolean
        get() = spUtils.getBoolean("isImmersive", false)
        set(value) {
            spUtils.setBoolean("isImmersive", value)
        }

    var isFastForwardEnabled: Boolean
        get() = spUtils.getBoolean("isFastForwardEnabled", false)
        set(value) {
            spUtils.setBoolean("isFastForwardEnabled", value)
        }

    var isSpeedIconEnable: Boolean
        get() = spUtils.getBoolean("isSpeedIconEnable", false)
        set(value) {
            spUtils.setBoolean("isSpeedIconEnable", value)
        }
    /**
     * Read as a Float with 3f until set; no lower or upper bound is enforced in this object.
     */
    var fastForwardSpeed: Float
        get() = spUtils.getFloat("fastForwardSpeed", 3f)
        set(value) {
            spUtils.setFloat("fastForwardSpeed", value)
        }

    var fastForwardTrigger: Int
        get() = spUtils.getInt("fastForwardTrigger", 0)
        set(value) {
            spUtils.setInt("fastForwardTrigger", value)
        }

    /**
     * The key is "closeConfirm" rather than the property name; editing that literal would make
     * existing data read the default true.
     */
    var isCloseConfirm: Boolean
        get() = spUtils.getBoolean("closeConfirm", true)
        set(value) {
            spUtils.setBoolean("closeConfirm", value)
        }

    var isAutoSaveEnabled: Boolean
        get() = spUtils.getBoolean("isAutoSaveEnabled", true)
        set(value) {
            spUtils.setBoolean("isAutoSaveEnabled", value)
        }


    var isAutoLoadEnabled: Boolean
        get() = spUtils.getBoolean("isAutoLoadEnabled", true)
        set(value) {
            spUtils.setBoolean("isAutoLoadEnabled", value)
        }

    /**
     * Stored under "setAudioEnabled"; the getter falls back to true when that key was never
     * written.
     */
    var isAudioEnabled: Boolean
        get() = spUtils.getBoolean("setAudioEnabled", true)
        set(value) {
            spUtils.setBoolean("setAudioEnabled", value)
        }

    var isAutoBatteryEnabled: Boolean
        get() = spUtils.getBoolean("isAutoBatteryEnabled", true)
        set(value) {
            spUtils.setBoolean("isAutoBatteryEnabled", value)
        }

    /**
     * Same as padOpacity: an unchecked Int with default 100.
     */
    var audioVolume: Int
        get() = spUtils.getInt("audioVolume", 100)
        set(value) {
            spUtils.setInt("audioVolume", value)
        }

    /**
     * Both config names fall back to the literal "default" until a name is stored.
     */
    var layoutConfigName: String
        get() = spUtils.getString("layoutConfigName", "default")
        set(value) {
            spUtils.setString("layoutConfigName", value)
        }

    var keyMappingConfigName: String
        get() = spUtils.getString("keyMappingConfigName", "default")
        set(value) {
            spUtils.setString("keyMappingConfigName", value)
        }

    var isStretchToFit: Boolean
        get() = spUtils.getBoolean("isStretchToFit", false)
        set(value) {
            spUtils.setBoolean("isStretchToFit", value)
        }

    /**
     * getEnum returns the given constant when nothing is stored, so an unset entry yields AUTO
     * here, NONE for myShader and LVL_0 for solarSensorLevel.
     */
    var gameScreenOrientation: GameScreenOrientation
        get() {
            return spUtils.getEnum("gameScreenOrientation", GameScreenOrientation.AUTO)
        }
        set(value) {
            spUtils.setEnum("gameScreenOrientation", value)
        }

    var maxFrameSkips: Int
        get() = spUtils.getInt("maxFrameSkips", 0)
        set(value) {
            spUtils.setInt("maxFrameSkips", value)
        }

    var isRumbleEnabled: Boolean
        get() = spUtils.getBoolean("isRumbleEnabled", true)
        set(value) {
            spUtils.setBoolean("isRumbleEnabled", value)
        }

    var myShader: MyShader
        get() {
            return spUtils.getEnum("myShader", MyShader.NONE)
        }
        set(value) {
            spUtils.setEnum("myShader", value)
        }
    var isAudioLowLatency: Boolean
        get() = spUtils.getBoolean("isAudioLowLatency", true)
        set(value) {
            spUtils.setBoolean("isAudioLowLatency", value)
        }

    var isUseBios: Boolean
        get() = spUtils.getBoolean("isUseBios", false)
        set(value) {
            spUtils.setBoolean("isUseBios", value)
        }

    var isBootBios: Boolean
        get() = spUtils.getBoolean("isBootBios", false)
        set(value) {
            spUtils.setBoolean("isBootBios", value)
        }

    /**
     * When no path has been stored, the getter returns the text of R.string.bios_file_summary,
     * fetched through AppContext on each read. Callers therefore see that resource string rather
     * than an empty path.
     */
    var biosFilePath: String
        get() = spUtils.getString("biosFilePath", AppContext.getContext().getString(R.string.bios_file_summary))
        set(value) {
            spUtils.setString("biosFilePath", value)
        }

    var isCheatsEnable: Boolean
        get() = spUtils.getBoolean("isCheatsEnable", true)
        set(value) {
            spUtils.setBoolean("isCheatsEnable", value)
        }
    var isSyncEnable: Boolean
        get() = spUtils.getBoolean("isSyncEnable", false)
        set(value) {
            spUtils.setBoolean("isSyncEnable", value)
        }
    var isAutoPatch: Boolean
        get() = spUtils.getBoolean("isAutoPatch", true)
        set(value) {
            spUtils.setBoolean("isAutoPatch", value)
        }
    var isUpsChecksumsEnable: Boolean
        get() = spUtils.getBoolean("isUpsChecksumsEnable", true)
        set(value) {
            spUtils.setBoolean("isUpsChecksumsEnable", value)
        }

    var solarSensorLevel: SolarSensorLevel
        get() {
            return spUtils.getEnum("solarSensorLevel", SolarSensorLevel.LVL_0)
        }
        set(value) {
            spUtils.setEnum("solarSensorLevel", value)
        }


    /**
     * The fallback CoreInfo("mGBA", "0.11-dev", "gba") is used both when the stored string is
     * empty and when it fails to parse. Those calls leave the last two constructor parameters to
     * CoreInfo's own defaults.
     */
    var coreInfo: CoreInfo
        get() {
            // One-argument getString; the emptiness check below treats an empty result as never
            // saved, which leaves json null.
            val coreInfoJson = spUtils.getString("coreInfo")
            var json: JSONObject? = null
            if (coreInfoJson.isNotEmpty()) {
                // A parse failure returns from the getter at once, skipping the null check below.
                json = try {
                    JSONObject(coreInfoJson)
                } catch (e: Exception) {
                    return CoreInfo("mGBA", "0.11-dev", "gba")
                }
            }
            if (json == null) {
                return CoreInfo("mGBA", "0.11-dev", "gba")
            } else {
                // optString and optBoolean fill each missing field, e.g. a stored {"name":"x"}
                // yields CoreInfo("x", "0.11-dev", "gba", false, false).
                return CoreInfo(
                    json.optString("name", "mGBA"),
                    json.optString("version", "0.11-dev"),
                    json.optString("types", "gba"),
                    json.optBoolean("needFullPath", false),
                    json.optBoolean("blockExtract", false),
                )
            }
        }
        set(coreInfo) {
            // All five fields are written so the getter can rebuild the same CoreInfo; a field
            // added to CoreInfo must be added here and in the getter to survive a round trip.
            val json = JSONObject()
            json.put("name", coreInfo.name)
            json.put("version", coreInfo.version)
            json.put("types", coreInfo.types)
            json.put("needFullPath", coreInfo.needFullPath)
            json.put("blockExtract", coreInfo.blockExtract)
            spUtils.setString("coreInfo", json.toString())
        }


    /**
     * The key is "savedataType" with a lower-case d, which differs from the property name.
     */
    var saveDataType: GameSaveType
        get() {
            return spUtils.getEnum("savedataType", GameSaveType.AUTODETECT)
        }
        set(value) {
            spUtils.setEnum("savedataType", value)
        }

    var rtcType: GameRtcType
        get() {
            return spUtils.getEnum("rtcType", GameRtcType.NO_OVERRIDE)
        }
        set(value) {
            spUtils.setEnum("rtcType", value)
        }

    /**
     * rtcFixedTime and rtcFakeTime are plain Longs defaulting to 0; no unit or conversion is
     * applied here.
     */
    var rtcFixedTime: Long
        get() {
            return spUtils.getLong("rtcFixedTime", 0)
        }
        set(value) {
            spUtils.setLong("rtcFixedTime", value)
        }

    var rtcFakeTime: Long
        get() {
            return spUtils.getLong("rtcFakeTime", 0)
        }
        set(value) {
            spUtils.setLong("rtcFakeTime", value)
        }

    /**
     * The property rtcTimeOffset is stored under "rtcFakeTimeOffset" as unparsed text, "0s" when
     * unset.
     */
    var rtcTimeOffset: String
        get() {
            return spUtils.getString("rtcFakeTimeOffset", "0s")
        }
        set(value) {
            spUtils.setString("rtcFakeTimeOffset", value)
        }

    /**
     * Int with default 0 until a value is written.
     */
    var romSizeCache: Int
        get() = spUtils.getInt("romSizeCache", 0)
        set(value) {
            spUtils.setInt("romSizeCache", value)
        }
}
