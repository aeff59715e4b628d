// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper.classloader;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import sun.misc.Unsafe;

/**
 * Adds URLs to a {@link URLClassLoader} by writing into its internal {@code URLClassPath} with
 * {@link Unsafe}, which works on Java 9+ (tested on 17) without {@code --add-opens}.
 */
final class ByUnsafe extends URLClassLoaderWrapper {

    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Object ucp;
    private final Collection<URL> unopenedUrls;
    private final Collection<URL> path;

    ByUnsafe(@NotNull final URLClassLoader loader) {
        try {
            this.ucp = fetch(loader, URLClassLoader.class.getDeclaredField("ucp"));
            this.unopenedUrls = fetch(ucp, ucp.getClass().getDeclaredField("unopenedUrls"));
            this.path = fetch(ucp, ucp.getClass().getDeclaredField("path"));
        } catch (NoSuchFieldException e) {
            throw new UnsupportedOperationException("Unsupported URLClassLoader layout on this Java version", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fetch(final Object owner, final Field field) {
        return (T) UNSAFE.getObject(owner, UNSAFE.objectFieldOffset(field));
    }

    @Override
    public void addURL(@NotNull final URL url) {
        // Same steps and locks as URLClassPath#addURL.
        synchronized (ucp) {
            synchronized (unopenedUrls) {
                if (!path.contains(url)) {
                    unopenedUrls.add(url);
                    path.add(url);
                }
            }
        }
    }

}
