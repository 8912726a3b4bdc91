// Stand-in for Forge's FMLPaths: only the game directory, which the stand-in host sets at start.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("run");

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }
}
