package com.example.stagebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * Plays the stand-in game through its console commands, as a player at the console would, and
 * keeps what each command printed.
 */
final class TestGame {
    private final Path gameDir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Main main;

    TestGame(Path gameDir) {
        this.gameDir = gameDir;
        this.main = new Main(gameDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /**
     * Copies a test resource to stagebox_music/relativePath, or writes text there when the
     * resource name isn't one.
     */
    TestGame song(String relativePath, String resource) throws IOException {
        Path file = gameDir.resolve("stagebox_music").resolve(relativePath);
        Files.createDirectories(file.getParent());
        try (InputStream input = TestGame.class.getResourceAsStream("/" + resource)) {
            Files.write(file, input == null ? resource.getBytes(StandardCharsets.UTF_8) : input.readAllBytes());
        }
        return this;
    }

    /**
     * Runs the commands and returns all printed since the last run.
     */
    String run(String... commands) {
        for (String command : commands) {
            main.execute(command);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return output;
    }

    /**
     * The status line of the speaker whose main block is at x y z, or "" without one.
     */
    String speaker(int x, int y, int z) {
        return lines(run("status"), "speaker " + x + " " + y + " " + z + " ").stream().findFirst().orElse("");
    }

    List<String> sounds() {
        return lines(run("status"), "sound ");
    }

    static List<String> lines(String printed, String prefix) {
        return Arrays.stream(printed.split("\n")).filter(line -> line.startsWith(prefix)).toList();
    }
}
