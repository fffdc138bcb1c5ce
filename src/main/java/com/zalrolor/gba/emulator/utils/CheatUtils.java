/*
 * Reads and writes a game's cheats as .cht text, filters the enabled ones for a game, and checks
 * codes typed by the user. saveCheats writes the same header and code line form that loadCheats
 * parses. splitCheats turns an editor's text into code lines for one type.
 */
package com.zalrolor.gba.emulator.utils;

import android.util.Pair;

import com.zalrolor.gba.emulator.bean.CheatCode;
import com.zalrolor.gba.emulator.bean.MyCheatType;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A .cht file is UTF-8 text. Each cheat starts with a header line "@&lt;type shortName&gt;
 * &lt;1|0 enabled&gt; &lt;name&gt;", followed by one line per code.
 */
public class CheatUtils {
    // GameShark (v1/v2 and v3 share the form) "XXXXXXXX YYYYYYYY", CodeBreaker "XXXXXXXX YYYY",
    // raw "AAAAAAAA:VV" with a 1, 2 or 4 byte value (also typed with a space).
    private static final Pattern GAME_SHARK = Pattern.compile("[0-9A-Fa-f]{8} [0-9A-Fa-f]{8}");
    private static final Pattern CODE_BREAKER = Pattern.compile("[0-9A-Fa-f]{8} [0-9A-Fa-f]{4}");
    private static final Pattern RAW = Pattern.compile("[0-9A-Fa-f]{8}[ :]([0-9A-Fa-f]{2}|[0-9A-Fa-f]{4}|[0-9A-Fa-f]{8})");

    /**
     * Never null; a missing or unreadable file gives an empty list.
     */
    public static List<CheatCode> loadCheats(File chtFile) {
        List<CheatCode> list = new ArrayList<>();
        if (!chtFile.isFile()) {
            return list;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(chtFile), StandardCharsets.UTF_8))) {
            CheatCode cheat = null;
            List<String> codes = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("@")) {
                    // A new header closes the previous cheat. Its codes are copied into an array
                    // before the shared list is cleared for the next cheat.
                    if (cheat != null) {
                        cheat.codes = codes.toArray(new String[0]);
                        codes.clear();
                    }
                    // The limit 3 keeps spaces inside the name: "@T 1 Max Money" splits into "T",
                    // "1" and "Max Money". Missing fields give an empty name and a disabled cheat.
                    String[] head = line.substring(1).split(" ", 3);
                    cheat = new CheatCode(MyCheatType.ofShortName(head[0]),
                            head.length > 2 ? head[2] : "",
                            head.length > 1 && "1".equals(head[1]), null);
                    list.add(cheat);
                } else if (cheat != null && !line.trim().isEmpty()) {
                    codes.add(line.trim());
                }
            }
            // The last cheat has no header after it, so its codes are attached here. A cheat with
            // no code lines gets an empty array.
            if (cheat != null) {
                cheat.codes = codes.toArray(new String[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void saveCheats(File chtFile, List<CheatCode> list) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(chtFile), StandardCharsets.UTF_8)) {
            for (CheatCode cheat : list) {
                // A null name is written as nothing after the trailing space, and loadCheats reads
                // that back as an empty name.
                writer.write("@" + cheat.type.shortName + " " + (cheat.enabled ? "1" : "0") + " "
                        + (cheat.name == null ? "" : cheat.name) + "\n");
                for (String code : cheat.codes) {
                    writer.write(code + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<CheatCode> loadEnabledCheats(String gameFileName) {
        List<CheatCode> enabled = new ArrayList<>();
        // A game's cheats are kept in the cheat directory, in a file named after the game file
        // plus .cht.
        for (CheatCode cheat : loadCheats(new File(FilePathConfigs.getCheatDirectory(), gameFileName + ".cht"))) {
            if (cheat.enabled) {
                enabled.add(cheat);
            }
        }
        return enabled;
    }

    /**
     * Splits the edited text into one code per non-blank line and checks each against the type.
     * AutoDetect resolves to CodeBreaker or RawCode by form, and stays AutoDetect for GameShark
     * codes (the core tells v1/v2 from v3). Raw codes are returned as "AAAAAAAA:VV". Returns null
     * when there is no code or a line does not fit.
     */
    public static Pair<MyCheatType, List<String>> splitCheats(String codesText, MyCheatType type) {
        List<String> lines = new ArrayList<>();
        for (String line : codesText.split("\n")) {
            // trim also removes the \r left by CRLF text, and runs of spaces or tabs collapse to
            // one space, so each line can be matched exactly.
            line = line.trim().replaceAll("\\s+", " ");
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        // The order decides overlaps. "02000000 1234" fits both CodeBreaker and a 2-byte raw code,
        // and comes out as CodeBreaker. "02000000 12345678" fits the GAME_SHARK pattern first.
        // Only the colon form, or a 1-byte value, reaches RawCode.
        MyCheatType[] candidates = type == MyCheatType.AutoDetect
                ? new MyCheatType[]{MyCheatType.CodeBreaker, MyCheatType.AutoDetect, MyCheatType.RawCode}
                : new MyCheatType[]{type};
        for (MyCheatType candidate : candidates) {
            Pattern pattern = candidate == MyCheatType.CodeBreaker ? CODE_BREAKER
                    : candidate == MyCheatType.RawCode ? RAW : GAME_SHARK;
            boolean allMatch = true;
            for (String line : lines) {
                // Every line must fit the same candidate. A GAME_SHARK line with a CodeBreaker
                // line fails both, and under AutoDetect the two then pass as raw codes.
                allMatch &= pattern.matcher(line).matches();
            }
            if (allMatch) {
                if (candidate == MyCheatType.RawCode) {
                    for (int i = 0; i < lines.size(); i++) {
                        lines.set(i, lines.get(i).replace(' ', ':'));
                    }
                }
                return new Pair<>(candidate, lines);
            }
        }
        return null;
    }
}
