// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A Maven repository, identified by its base URL (file: or http(s):).
 */
public final class Repository {

    /** System property holding the address used by {@link #mavenCentral()}. */
    public static final String CENTRAL_PROPERTY = "therewards.repository.central";

    private final String url;

    private Repository(@NotNull final String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The central repository: the address in the {@value #CENTRAL_PROPERTY} system property, or
     * else this machine's local Maven repository.
     */
    public static @NotNull Repository mavenCentral() {
        String configured = System.getProperty(CENTRAL_PROPERTY);
        if (configured != null && !configured.isBlank()) {
            return new Repository(configured.trim());
        }
        // Without the property this uses the local Maven repository, not Maven Central as Zapper's
        // mavenCentral() does.
        String local = System.getProperty("maven.repo.local");
        File folder = local != null && !local.isBlank()
                ? new File(local)
                : new File(System.getProperty("user.home"), ".m2" + File.separator + "repository");
        return new Repository(folder.getAbsoluteFile().toURI().toString());
    }

    public static @NotNull Repository maven(@NotNull final String url) {
        return new Repository(url);
    }

    /** The base URL, without a trailing slash. */
    public @NotNull String url() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }

}
