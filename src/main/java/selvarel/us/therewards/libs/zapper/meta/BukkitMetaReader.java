package selvarel.us.therewards.libs.zapper.meta;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import selvarel.us.therewards.libs.zapper.util.ClassLoaderReader;

/**
 * A simple implementation of a {@link MetaReader} which does not make use of any API which is not
 * supported by standard Bukkit-based server software.
 */
final class BukkitMetaReader implements MetaReader {

    @Override
    public @NotNull String pluginName() {
        // Both values are resolved from this class rather than from a plugin instance, so no
        // plugin object has to be passed in.
        return ClassLoaderReader.getDescription(BukkitMetaReader.class).getName();
    }

    @Override
    public @NotNull File dataFolder() {
        return ClassLoaderReader.getDataFolder(BukkitMetaReader.class);
    }

}
