// Stand-in for Fabric Loader's API: the loader that ClasspathLoader plays here.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return ClasspathLoader.INSTANCE;
    }

    Path getConfigDir();

    Path getGameDir();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
