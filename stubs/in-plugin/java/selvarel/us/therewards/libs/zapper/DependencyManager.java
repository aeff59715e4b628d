// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import me.lucko.jarrelocator.JarRelocator;
import org.jetbrains.annotations.NotNull;

import selvarel.us.therewards.libs.zapper.classloader.URLClassLoaderWrapper;
import selvarel.us.therewards.libs.zapper.relocation.Relocation;
import selvarel.us.therewards.libs.zapper.repository.Repository;

/**
 * Downloads the declared {@code group:artifact:version} jars from the declared repositories into a
 * libraries folder, relocates them, and adds the relocated jars to the plug-in's class loader.
 */
public final class DependencyManager {

    private static final Logger LOGGER = Logger.getLogger(DependencyManager.class.getName());
    private static final int TIMEOUT_MILLIS = 10_000;

    private final File librariesFolder;
    private final URLClassLoaderWrapper loader;
    private final List<Repository> repositories = new ArrayList<>();
    private final List<String> dependencies = new ArrayList<>();
    private final List<Relocation> relocations = new ArrayList<>();

    public DependencyManager(@NotNull final File librariesFolder, @NotNull final URLClassLoaderWrapper loader) {
        this.librariesFolder = librariesFolder;
        this.loader = loader;
    }

    public void repository(@NotNull final Repository repository) {
        repositories.add(repository);
    }

    public void dependency(@NotNull final String coordinates) {
        if (coordinates.split(":").length != 3) {
            throw new IllegalArgumentException("Expected group:artifact:version, got " + coordinates);
        }
        dependencies.add(coordinates);
    }

    public void relocate(@NotNull final Relocation relocation) {
        relocations.add(relocation);
    }

    /**
     * Downloads, relocates and loads every declared dependency. Work already done by an earlier
     * start (the downloaded and relocated jars in the libraries folder) is reused.
     */
    public void load() throws IOException {
        Files.createDirectories(librariesFolder.toPath());
        List<me.lucko.jarrelocator.Relocation> rules = new ArrayList<>();
        for (Relocation relocation : relocations) {
            rules.add(new me.lucko.jarrelocator.Relocation(relocation.pattern(), relocation.relocatedPattern()));
        }
        // The relocated jar's name depends on the relocation rules, so changed rules redo the work.
        String suffix = String.format("-relocated-%08x.jar", relocations.toString().hashCode());

        for (String coordinates : dependencies) {
            String[] parts = coordinates.split(":");
            String group = parts[0];
            String artifact = parts[1];
            String version = parts[2];
            String baseName = artifact + "-" + version;
            File jar = new File(librariesFolder, baseName + ".jar");
            File relocated = new File(librariesFolder, baseName + suffix);

            String action = "cached";
            if (!relocated.isFile()) {
                if (!jar.isFile()) {
                    String source = download(group.replace('.', '/') + "/" + artifact + "/" + version + "/" + baseName + ".jar", jar);
                    action = "downloaded from " + source + ", relocated";
                } else {
                    action = "relocated";
                }
                File temporary = new File(librariesFolder, relocated.getName() + ".tmp");
                new JarRelocator(jar, temporary, rules).run();
                Files.move(temporary.toPath(), relocated.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            loader.addURL(relocated.toURI().toURL());
            LOGGER.info("[TheRewards] Loaded library " + coordinates + " (" + action + ")");
        }
    }

    /**
     * Fetches a repository path from the first repository that answers, into the target file.
     *
     * @return the URL it was fetched from
     */
    private String download(final String path, final File target) throws IOException {
        if (repositories.isEmpty()) {
            throw new IOException("No repository declared to download " + path);
        }
        IOException failure = new IOException("Could not download " + path + " from " + repositories);
        File temporary = new File(target.getPath() + ".tmp");
        for (Repository repository : repositories) {
            String url = repository.url() + "/" + path;
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return url;
            } catch (IOException e) {
                failure.addSuppressed(e);
                Files.deleteIfExists(temporary.toPath());
            }
        }
        throw failure;
    }

}
