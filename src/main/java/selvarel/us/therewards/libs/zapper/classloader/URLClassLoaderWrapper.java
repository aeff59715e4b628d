package selvarel.us.therewards.libs.zapper.classloader;

import java.net.URL;
import java.net.URLClassLoader;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapper for a {@link URLClassLoader} which can add URLs to its class path dynamically.
 */
public abstract class URLClassLoaderWrapper {

    /**
     * Adds a new URL to the classpath of this class loader.
     *
     * @param url the URL to add
     */
    public abstract void addURL(@NotNull URL url);

    /**
     * Wraps an URLClassLoader instance.
     *
     * <p>This method will wrap the given URLClassLoader and return the wrapped result.</p>
     *
     * @param loader the instance to wrap
     * @return the wrapped result
     */
    public static @NotNull URLClassLoaderWrapper wrap(@NotNull final URLClassLoader loader) {
        // Every loader type gets the ByUnsafe implementation, and each call returns a new wrapper
        // instance.
        return new ByUnsafe(loader);
    }

}
