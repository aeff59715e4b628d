/*
 * Grants a permission node to an online player through the Permission service that Vault registers
 * with Bukkit's services manager. execute checks that Vault is enabled and has a provider, then
 * schedules addPermission on TheAPI's scheduler, after the delay or on the next run. addPermission
 * looks the provider up again when the task runs, adds the node, reads it back with playerHas and
 * logs each outcome.
 */
package selvarel.us.therewards.libs.theAPI.actions.handler;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import selvarel.us.therewards.libs.theAPI.TheAPI;
import selvarel.us.therewards.libs.theAPI.actions.ActionHandler;

public class PermissionActionHandler implements ActionHandler {
    @Override
    public void execute(Player player, String permission, int delay) {
        // A null or offline player is dropped silently, before any Vault check or logging.
        if (player == null || !player.isOnline()) return;

        // Unlike an offline player, a missing Vault setup is logged as a warning, and nothing is
        // scheduled.
        if (!isVaultAvailable()) {
            Bukkit.getLogger().warning("[TheAPI] Could not execute permission action: Vault is not available");
            return;
        }

        // A delay of zero or less takes the runTask branch instead of being passed to
        // runTaskLater.
        if (delay > 0) {
            TheAPI.getInstance().getScheduler().runTaskLater(() -> {
                addPermission(player, permission);
            }, delay);
        } else {
            TheAPI.getInstance().getScheduler().runTask(() -> {
                addPermission(player, permission);
            });
        }
    }

    private void addPermission(Player player, String permission) {
        // The provider is fetched again at run time because the task may run well after the
        // availability check in execute.
        Permission vaultPermission = getVaultPermission();
        if (vaultPermission != null) {
            // Log information before operation
            Bukkit.getLogger().info("[TheAPI] Attempting to add permission '" + permission + "' to player " + player.getName());

            // Try to add permission
            boolean success = vaultPermission.playerAdd(player, permission);

            if (success) {
                Bukkit.getLogger().info("[TheAPI] Permission '" + permission + "' successfully added to player " + player.getName());
            } else {
                Bukkit.getLogger().warning("[TheAPI] Could not add permission '" + permission + "' to player " + player.getName() + ". Operation failed.");
            }

            // Verify if player has the permission after attempt
            boolean hasPermission = vaultPermission.playerHas(player, permission);
            // The playerAdd result and this read-back are logged independently, so the two
            // messages can disagree.
            if (hasPermission) {
                Bukkit.getLogger().info("[TheAPI] Verified: Player " + player.getName() + " now has permission '" + permission + "'");
            } else {
                Bukkit.getLogger().warning("[TheAPI] Verification failed: Player " + player.getName() + " does NOT have permission '" + permission + "' after attempting to add it");
            }

            // Log information about permission provider
            Bukkit.getLogger().info("[TheAPI] Permission provider used: " + vaultPermission.getName());
        } else {
            Bukkit.getLogger().warning("[TheAPI] Could not add permission: Vault is not available");
        }
    }

    private Permission getVaultPermission() {
        RegisteredServiceProvider<Permission> rsp = Bukkit.getServicesManager().getRegistration(Permission.class);
        if (rsp != null) {
            return rsp.getProvider();
        }
        return null;
    }

    /**
     * Returns true only if a plugin named Vault is loaded and enabled and a Permission
     * registration with a non-null provider exists; each successful check logs the provider name.
     */
    private boolean isVaultAvailable() {
        Plugin vaultPlugin = Bukkit.getPluginManager().getPlugin("Vault");
        if (vaultPlugin == null || !vaultPlugin.isEnabled()) {
            return false;
        }

        RegisteredServiceProvider<Permission> permissionProvider =
                Bukkit.getServicesManager().getRegistration(Permission.class);

        if (permissionProvider == null || permissionProvider.getProvider() == null) {
            return false;
        }

        Bukkit.getLogger().info("[TheAPI] Vault available with provider: " + permissionProvider.getProvider().getName());
        return true;
    }
}
