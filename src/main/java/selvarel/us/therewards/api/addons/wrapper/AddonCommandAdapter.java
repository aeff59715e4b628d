/*
 * Wraps an addon's command so it can be registered as a CommandArg, while shielding the command
 * system from failures in addon code, including classes the runtime cannot load. Each overridden
 * method forwards to the wrapped AddonCommand inside a try block. The first throwable caught goes
 * through handleCommandError, which sets a broken flag shared by all the methods. From then on
 * every method returns a fixed default without calling the addon, until attemptRepair succeeds
 * with a probe call and clears the flag.
 */
package selvarel.us.therewards.api.addons.wrapper;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.addons.commands.AddonCommand;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

/**
 * Adaptador para comandos de addons que protege contra errores de clases no encontradas
 */
public class AddonCommandAdapter implements CommandArg {

    private final AddonCommand addonCommand;
    private final String addonName;
    /**
     * Shared by every forwarding method: once true, none of them call the addon, so a failure in
     * getNames also disables execution and tab completion.
     */
    private boolean isCommandBroken = false;

    public AddonCommandAdapter(AddonCommand addonCommand) {
        this.addonCommand = addonCommand;
        // Computed once, so error logs can name the addon without calling into its code again.
        this.addonName = extractAddonName(addonCommand);
    }

    private String extractAddonName(AddonCommand command) {
        String className = command.getClass().getName();
        // Splits the class name on literal dots (the regex escapes the dot) and keeps the first
        // segment, so a class named org.sample.addon.RewardCmd yields org, and a class in no
        // package yields its whole name.
        String[] parts = className.split("\\.");
        return parts.length > 0 ? parts[0] : "UnknownAddon";
    }

    @Override
    public List<String> getNames() {
        try {
            if (isCommandBroken) {
                return Collections.emptyList();
            }
            return addonCommand.getNames();
        } catch (NoClassDefFoundError | Exception e) {
            handleCommandError("getNames", e);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean allowNonPlayersToExecute() {
        try {
            if (isCommandBroken) {
                return false;
            }
            return addonCommand.allowNonPlayersToExecute();
        } catch (NoClassDefFoundError | Exception e) {
            handleCommandError("allowNonPlayersToExecute", e);
            return false;
        }
    }

    @Override
    public List<String> getPermissionsToExecute() {
        try {
            if (isCommandBroken) {
                return Collections.emptyList();
            }
            return addonCommand.getPermissionsToExecute();
        } catch (NoClassDefFoundError | Exception e) {
            handleCommandError("getPermissionsToExecute", e);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean executeArgument(CommandSender sender, String[] arguments) {
        try {
            // Returns true so the caller treats the command as handled and the sender sees only
            // this message.
            if (isCommandBroken) {
                sender.sendMessage("§cError: Este comando está temporalmente deshabilitado debido a un error del addon.");
                return true;
            }
            return addonCommand.executeCommand(sender, arguments);
        } catch (NoClassDefFoundError e) {
            handleCommandError("executeArgument", e);
            sender.sendMessage("§cError: No se pudo ejecutar el comando debido a clases faltantes.");
            sender.sendMessage("§cContacte al administrador del servidor.");
            return true;
        } catch (Exception e) {
            handleCommandError("executeArgument", e);
            sender.sendMessage("§cError interno del comando. Contacte al administrador.");
            return true;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender commandSender, String alias, String[] arguments) {
        try {
            if (isCommandBroken) {
                return Collections.emptyList();
            }
            return addonCommand.tabComplete(commandSender, alias, arguments);
        } catch (NoClassDefFoundError | Exception e) {
            handleCommandError("tabComplete", e);
            return Collections.emptyList();
        }
    }

    /**
     * Maneja errores de comandos de addons
     */
    private void handleCommandError(String method, Throwable error) {
        // Marcar el comando como roto después del primer error
        isCommandBroken = true;

        String errorType = error.getClass().getSimpleName();
        // getMessage may return null, in which case the details line logs the text null.
        String errorMessage = error.getMessage();

        // Log específico para debugging del addon
        Debug.log("ERROR in AddonCommand [" + addonName + "] method [" + method + "]: " + errorType, DebugLevel.NORMAL);
        Debug.log("Error details: " + errorMessage, DebugLevel.NORMAL);

        // Log en el logger principal
        TheRewards.getInstance().getLogger().warning("Addon command error in " + addonName + "." + method + ": " + errorType);

        // Only missing-class failures get the extra severe log. A ClassNotFoundException can reach
        // here only through an Exception catch. Other errors get just the warning above, and every
        // kind disables the command the same way.
        if (error instanceof NoClassDefFoundError) {
            Debug.log("Missing class dependency detected. Command will be disabled.", DebugLevel.NORMAL);
            TheRewards.getInstance().getLogger().severe("Critical: Missing class dependency for addon " + addonName + ". Command disabled.");
        } else if (error instanceof ClassNotFoundException) {
            Debug.log("Class not found. Command will be disabled.", DebugLevel.NORMAL);
            TheRewards.getInstance().getLogger().severe("Critical: Class not found for addon " + addonName + ". Command disabled.");
        }
    }

    /**
     * Verifica si el comando está funcionando correctamente
     */
    public boolean isCommandHealthy() {
        return !isCommandBroken;
    }

    /**
     * Intenta reparar el comando después de un error
     */
    public void attemptRepair() {
        try {
            // Intenta una llamada simple para verificar si el comando se repara
            addonCommand.getNames();
            // The flag is cleared as soon as getNames returns without throwing. Its result is
            // ignored and no other method is probed, so a command that fails only in
            // executeCommand is marked healthy and is disabled again on its next failure.
            isCommandBroken = false;
            Debug.log("Command for addon " + addonName + " repaired successfully.", DebugLevel.NORMAL);
        } catch (NoClassDefFoundError | Exception e) {
            // El comando sigue roto
            Debug.log("Command for addon " + addonName + " still broken after repair attempt.", DebugLevel.NORMAL);
        }
    }
}
