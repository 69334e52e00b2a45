package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    private static final Preferences PREFS = Preferences.userNodeForPackage(Settings.class);

    @AfterEach
    void forget() {
        for (String k : new String[] {"target", "board", "armGcc", "cppCompiler", "cCompiler", "serialPort"}) PREFS.remove(k);
        Settings.useBoard(null);
        System.clearProperty("evia.packages.home");
    }

    @Test
    void settersTellTheListenersOnTheEventThread() throws Exception {
        CompletableFuture<Boolean> onEdt = new CompletableFuture<>();
        Settings.onChange(() -> onEdt.complete(SwingUtilities.isEventDispatchThread()));
        Settings.setSerialPort("/dev/ttyACM0");
        assertTrue(onEdt.get(5, TimeUnit.SECONDS));
        assertEquals("/dev/ttyACM0", Settings.serialPort());
    }

    @Test
    void toolIsTheSavedPathElseThePackageElseTheBareName(@TempDir Path home) throws Exception {
        System.setProperty("evia.packages.home", home.toString());
        assertEquals("arm-none-eabi-gcc", Settings.armGcc());
        Path gcc = home.resolve("arm-none-eabi-gcc/bin/arm-none-eabi-gcc");
        Files.createDirectories(gcc.getParent());
        Files.createFile(gcc);
        assertEquals(gcc.toString(), Settings.armGcc());
        PREFS.put("armGcc", "/opt/arm/bin/arm-none-eabi-gcc");
        assertEquals("/opt/arm/bin/arm-none-eabi-gcc", Settings.armGcc());
    }

    @Test
    void compileCommandCarriesTheStandardAndTheFiles() {
        Target c11 = Target.DEFAULT.withLang(Target.Lang.C11);
        assertEquals(List.of("clang++", "-std=c++20", "-O2", "-o", "{exe}", "{src}"),
                Settings.split(Settings.commandFor(Target.DEFAULT)));
        assertEquals("clang -std=c11 -O2 -o {exe} {src} -lm", Settings.commandFor(c11));
        PREFS.put("cppCompiler", "g++-14");
        assertEquals("g++-14 -std=c++20 -O2 -o {exe} {src}", Settings.commandFor(Target.DEFAULT));
        PREFS.put("cCompiler", "gcc -std={std} -Wall {src} -o {exe}");
        assertEquals("gcc -std=c11 -Wall {src} -o {exe}", Settings.commandFor(c11));
    }

    @Test
    void splitGroupsQuotedWords() {
        assertEquals(List.of("C:\\Program Files\\Vim\\gvim.exe", "-f", "{file}"),
                Settings.split("\"C:\\Program Files\\Vim\\gvim.exe\" -f {file}"));
        assertEquals(List.of("{openocd}", "-f", "interface/stlink.cfg", "-f", "{target}", "-c",
                "program {elf} verify reset exit"), Settings.split(Settings.stm32Upload()));
        assertEquals(List.of("python3", "-c", "print(1)", "C:\\O'Brien\\x", ""),
                Settings.split("  python3 -c 'print(1)'\tC:\\O'Brien\\x \"\" "));
        assertTrue(Settings.split("   ").isEmpty());
        assertTrue(Settings.split(null).isEmpty());
    }

    @Test
    void targetAndBoardSurviveARestart() {
        assertEquals(Target.DEFAULT, Settings.target());
        Target py = new Target(Target.Lang.PYTHON, Target.Flow.GOTO, Target.Values.FAST);
        Settings.setTarget(py);
        assertEquals("python/goto/fast", PREFS.get("target", null));
        assertEquals(py, Settings.target());
        Settings.setBoard(Board.ESP32_S3);
        assertEquals(Board.ESP32_S3, Settings.board(Target.Lang.ARDUINO));
        // The command line's board holds for this run only.
        Settings.useBoard(Board.BASYS3);
        assertEquals(Board.BASYS3, Settings.board(Target.Lang.VERILOG));
        assertEquals("esp32-s3", PREFS.get("board", null));
    }

    @Test
    void boardFallsBackToTheLanguagesDefault() {
        assertEquals(Board.UNO, Settings.board(Target.Lang.AVR));
        Settings.setBoard(Board.ESP32);
        assertEquals(Board.UNO, Settings.board(Target.Lang.AVR));
        assertEquals(Board.PIC32MX250F128B, Settings.board(Target.Lang.PIC32));
        assertEquals(Board.BLUEPILL_F103C8, Settings.board(Target.Lang.STM32));
        assertEquals(Board.NEXYS_A7_100T, Settings.board(Target.Lang.VHDL));
        PREFS.put("board", "no-such-board");
        assertEquals(Board.UNO, Settings.board(Target.Lang.ARDUINO));
    }

    @Test
    void missingToolchainIsToldFromAnOrdinaryError() {
        assertTrue(ToolchainInstaller.looksLikeMissingToolchain(
                "program.cpp:1:10: fatal error: 'iostream' file not found\n#include <iostream>"));
        assertTrue(ToolchainInstaller.looksLikeMissingToolchain(
                "program.cpp:1:10: fatal error: iostream: No such file or directory"));
        assertTrue(ToolchainInstaller.looksLikeMissingToolchain(
                "clang++: warning: unable to find a Visual Studio installation; try running Clang from a"
                + " developer command prompt [-Wmsvc-not-found]"));
        assertTrue(ToolchainInstaller.looksLikeMissingToolchain("/usr/bin/ld: cannot find -lstdc++\n"));
        assertFalse(ToolchainInstaller.looksLikeMissingToolchain(
                "program.cpp:5:3: error: expected ';' after expression\nfatal error: 'mylib.h' file not found"));
    }
}
