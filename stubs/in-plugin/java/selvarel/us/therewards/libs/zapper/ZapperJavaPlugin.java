// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Marker base class; the plug-in only uses its class literal to find its own class loader.
 */
public abstract class ZapperJavaPlugin extends JavaPlugin {
}
