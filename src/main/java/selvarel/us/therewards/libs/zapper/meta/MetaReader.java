package selvarel.us.therewards.libs.zapper.meta;

import java.io.File;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * A handler which is used to read information about the plugin which is using this library.
 *
 * <p>This interface enables access to the name of the plugin and its data folder. Some
 * implementations might provide richer information by using the plugin instance itself which runs
 * its
 * particular server software.</p>
 */
public interface MetaReader {

    /**
     * Gets the name of the plugin which is using this library.
     *
     * @return the name of the plugin
     */
    @NotNull String pluginName();

    /**
     * Gets the data folder of the plugin.
     *
     * @return the data folder of the plugin
     */
    default @NotNull File dataFolder() {
        // The parent of the update folder is taken as the plugins directory. For example,
        // "plugins/update" gives "plugins" + separator + pluginName().
        return new File(Bukkit.getUpdateFolderFile().getParentFile() + File.separator + pluginName());
    }

    /**
     * Creates a new instance of the most suitable MetaReader implementation.
     *
     * <p>This method will try to detect the current server implementation and use the Paper
     * specific MetaReader implementation when running on Paper. Otherwise, this method will return
     * the most-compatible implementation.</p>
     */
    static @NotNull MetaReader create() {
        try {
            // Detection only checks whether the loader's simple class name contains "Paper".
            // PaperMetaReader is loaded by name, so it is linked only on that branch.
            if (MetaReader.class.getClassLoader().getClass().getSimpleName().contains("Paper")) {
                // newInstance needs an accessible no-argument constructor on the named class.
                return Class.forName("selvarel.us.therewards.libs.zapper.meta.PaperMetaReader")
                        .asSubclass(MetaReader.class)
                        .newInstance();
            }

            return new BukkitMetaReader();
        } catch (Throwable thrown) {
            // Any failure, including the class being absent, escapes unchecked instead of falling
            // back to BukkitMetaReader.
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
