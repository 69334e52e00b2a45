/*
 * Checks Settings against its package's user Preferences node: the compile command made for a
 * target and its split into words, the board used for each language, and telling a missing
 * toolchain from an ordinary compiler error. The tests write real user preferences, so forget
 * removes the three keys they put after each test.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * Settings reads this same node, so the puts below change what commandFor and board return.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(Settings.class);

    @AfterEach
    void forget() {
        for (String k : new String[] {"board", "cppCompiler", "cCompiler"}) PREFS.remove(k);
    }

    @Test
    void compileCommandCarriesTheStandardAndTheFiles() {
        Target c11 = Target.DEFAULT.withLang(Target.Lang.C11);
        assertEquals(List.of("clang++", "-std=c++20", "-O2", "-o", "{exe}", "{src}"),
                Settings.split(Settings.commandFor(Target.DEFAULT)));
        // The C command adds -lm after the sources, which the C++ default does not.
        assertEquals("clang -std=c11 -O2 -o {exe} {src} -lm", Settings.commandFor(c11));
        PREFS.put("cppCompiler", "g++-14");
        // A bare compiler name keeps the default flags and placeholders.
        assertEquals("g++-14 -std=c++20 -O2 -o {exe} {src}", Settings.commandFor(Target.DEFAULT));
        PREFS.put("cCompiler", "gcc -std={std} -Wall {src} -o {exe}");
        assertEquals("gcc -std=c11 -Wall {src} -o {exe}", Settings.commandFor(c11));
    }

    @Test
    void splitGroupsQuotedWords() {
        assertEquals(List.of("C:\\Program Files\\Vim\\gvim.exe", "-f", "{file}"),
                Settings.split("\"C:\\Program Files\\Vim\\gvim.exe\" -f {file}"));
        // A quote inside a word, as in O'Brien, stays literal, backslashes are kept, a tab
        // separates words, and an empty quoted pair gives an empty word.
        assertEquals(List.of("python3", "-c", "print(1)", "C:\\O'Brien\\x", ""),
                Settings.split("  python3 -c 'print(1)'\tC:\\O'Brien\\x \"\" "));
        assertTrue(Settings.split("   ").isEmpty());
        assertTrue(Settings.split(null).isEmpty());
    }

    @Test
    void boardFallsBackToTheLanguagesDefault() {
        Settings.useBoard(null);    // a board that an earlier test's command line chose
        Settings.setBoard(Board.ESP32);
        assertEquals(Board.UNO, Settings.board(Target.Lang.AVR));
        assertEquals(Board.PIC32MX250F128B, Settings.board(Target.Lang.PIC32));
        assertEquals(Board.BLUEPILL_F103C8, Settings.board(Target.Lang.STM32));
        assertEquals(Board.NEXYS_A7_100T, Settings.board(Target.Lang.VHDL));
        PREFS.put("board", "no-such-board");
        // An unknown stored board falls back to the language's default, UNO here, instead of
        // failing.
        assertEquals(Board.UNO, Settings.board(Target.Lang.ARDUINO));
        assertEquals(Board.UNO, Board.parse(" "));    // the empty fqbn of PIC32 boards is no match
    }

    @Test
    void missingToolchainIsToldFromAnOrdinaryError() {
        assertTrue(ToolchainInstaller.looksLikeMissingToolchain(
                "program.cpp:1:10: fatal error: 'iostream' file not found\n#include <iostream>"));
        assertFalse(ToolchainInstaller.looksLikeMissingToolchain(
                "program.cpp:5:3: error: expected ';' after expression\nfatal error: 'mylib.h' file not found"));
    }
}
