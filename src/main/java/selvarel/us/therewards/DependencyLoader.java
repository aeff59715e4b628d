/*
 * Fetches and loads the plugin's third-party libraries once, while this class is initialized, so a
 * class extending it has them on its class loader before its own code runs. The static block
 * points a dependency manager at a libraries folder inside the plugin's data folder and at this
 * class's loader. It then registers repositories, artifact coordinates and package relocations,
 * and calls load last. Any exception in that sequence is logged and not rethrown, so class
 * initialization still completes.
 */
package selvarel.us.therewards;

import java.io.File;
import java.net.URLClassLoader;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.zapper.DependencyManager;
import selvarel.us.therewards.libs.zapper.ZapperJavaPlugin;
import selvarel.us.therewards.libs.zapper.classloader.URLClassLoaderWrapper;
import selvarel.us.therewards.libs.zapper.relocation.Relocation;
import selvarel.us.therewards.libs.zapper.repository.Repository;
import selvarel.us.therewards.libs.zapper.util.ClassLoaderReader;

/**
 * Abstract class that handles the loading of various plugin dependencies.
 * This class uses a static initializer block to configure and load dependencies
 * such as HikariCP, bStats, and Adventure components.
 */
public abstract class DependencyLoader extends TheAPI {

    static {
        // Java initializes a superclass before its subclasses, so this block runs before the
        // static code of any class extending DependencyLoader.
        try {
            File librariesFolder = new File(ClassLoaderReader.getDataFolder(DependencyLoader.class), "libraries");

            // A missing libraries folder is taken as a first run, so the wait for downloads is
            // announced; the check is made before the manager is created.
            if (!librariesFolder.exists()) {
                PluginDescriptionFile description = ClassLoaderReader.getDescription(ZapperJavaPlugin.class);
                Bukkit.getLogger().info("[" + description.getName() + "] It appears you're running " + description.getName() + " for the first time.");
                Bukkit.getLogger().info("[" + description.getName() + "] Please give me a few seconds to install dependencies. This is a one-time process.");
            }

            // The cast expects the plugin's loader to be a URLClassLoader; if it is not, the
            // ClassCastException ends up in the catch block below.
            DependencyManager manager = new DependencyManager(
                    librariesFolder,
                    URLClassLoaderWrapper.wrap((URLClassLoader) DependencyLoader.class.getClassLoader()));
            manager.repository(Repository.mavenCentral());
            manager.repository(Repository.maven("https://jitpack.io"));
            manager.dependency("com.zaxxer:HikariCP:5.0.1");
            // The package name is built at runtime by turning each {} into a dot, giving
            // com.zaxxer.hikari, and is mapped under selvarel.us.therewards.libs.hikari; the
            // bStats and net.kyori relocations below follow the same pattern.
            manager.relocate(new Relocation("com{}zaxxer{}hikari".replace("{}", "."), "selvarel.us.therewards.libs.hikari"));
            manager.dependency("org.bstats:bstats-base:3.0.2");
            manager.dependency("org.bstats:bstats-bukkit:3.0.2");
            manager.relocate(new Relocation("org{}bstats".replace("{}", "."), "selvarel.us.therewards.libs.bstats"));
            manager.dependency("net.kyori:adventure-key:4.24.0");
            manager.dependency("net.kyori:adventure-nbt:4.24.0");
            manager.dependency("net.kyori:adventure-text-serializer-gson:4.24.0");
            manager.dependency("net.kyori:adventure-text-serializer-legacy:4.24.0");
            manager.dependency("net.kyori:adventure-text-serializer-json:4.24.0");
            manager.dependency("net.kyori:adventure-text-minimessage:4.24.0");
            manager.dependency("net.kyori:adventure-api:4.24.0");
            manager.dependency("net.kyori:adventure-text-serializer-gson-legacy-impl:4.24.0");
            manager.dependency("net.kyori:adventure-platform-bukkit:4.4.1");
            manager.dependency("net.kyori:adventure-platform-viaversion:4.4.1");
            manager.dependency("net.kyori:adventure-platform-facet:4.4.1");
            manager.dependency("net.kyori:adventure-text-serializer-bungeecord:4.4.1");
            manager.dependency("net.kyori:adventure-platform-api:4.4.1");
            manager.dependency("net.kyori:examination-string:1.3.0");
            manager.dependency("net.kyori:examination-api:1.3.0");
            manager.dependency("net.kyori:option:1.1.0");
            manager.relocate(new Relocation("net{}kyori".replace("{}", "."), "selvarel.us.therewards.libs.kyori"));
            // Everything registered above is acted on here, so any repository, dependency or
            // relocation has to be added before this call.
            manager.load();
            Bukkit.getLogger().info("[TheRewards] Dependencies loaded correctly");
        } catch (Exception e) {
            // Only the message goes to the severe log; the stack trace is printed to standard
            // error and the static block then ends normally.
            Bukkit.getLogger().severe("[TheRewards] Error loading dependencies: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
