// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper.util;

import java.io.File;
import java.lang.reflect.Field;

import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the description and data folder of the plug-in whose class loader loaded a class. The
 * values are taken by reflection from the loader's private {@code description} and
 * {@code dataFolder} fields (as held by the server's {@code PluginClassLoader}).
 */
public final class ClassLoaderReader {

    private ClassLoaderReader() {
    }

    public static @NotNull PluginDescriptionFile getDescription(@NotNull final Class<?> clazz) {
        return (PluginDescriptionFile) read(clazz, "description");
    }

    public static @NotNull File getDataFolder(@NotNull final Class<?> clazz) {
        return (File) read(clazz, "dataFolder");
    }

    private static Object read(final Class<?> clazz, final String name) {
        ClassLoader loader = clazz.getClassLoader();
        if (loader == null) {
            throw new IllegalStateException(clazz.getName() + " was loaded by the bootstrap class loader");
        }
        for (Class<?> type = loader.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(loader);
                if (value == null) {
                    throw new IllegalStateException("Field " + name + " of " + type.getName() + " is not set");
                }
                return value;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Cannot read field " + name + " of " + type.getName(), e);
            }
        }
        throw new IllegalStateException(loader.getClass().getName() + " has no field named " + name
                + "; is " + clazz.getName() + " loaded by a plug-in class loader?");
    }

}
