package selvarel.us.therewards.libs.zapper.classloader;

import java.net.URL;
import java.net.URLClassLoader;

import org.jetbrains.annotations.NotNull;

/**
 * A simple class loader which serves as a way to load jars into an isolated environment which cannot
 * access the internal classpath of the server (no matter if the server itself is using the
 * system classloader or not).
 *
 * <p>This classloader should be passed to {@link URLClassLoader} instances which should be isolated
 * from the internal server classpath in order to not cause any dependency leakage.</p>
 */
public final class IsolatedClassLoader extends URLClassLoader {

    static {
        // register as parallel capable for supported runtimes
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Creates a new class loader instance with an empty classpath.
     */
    public IsolatedClassLoader() {
        // The constructor below sets the parent, so the application classpath stays out of reach
        // here too.
        this(new URL[0]);
    }

    /**
     * Creates a new class loader instance with the given classpath.
     *
     * @param urls the initial classpath
     */
    public IsolatedClassLoader(@NotNull final URL @NotNull [] urls) {
        // The parent is the system loader's own parent, so lookups skip the application classpath.
        // Only runtime-provided classes and the given URLs resolve.
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }

}
