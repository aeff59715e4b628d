package selvarel.us.therewards.libs.theAPI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import selvarel.us.therewards.libs.theAPI.actions.ActionExecutor;
import selvarel.us.therewards.libs.theAPI.commands.CommandArg;
import selvarel.us.therewards.libs.theAPI.utilities.Scheduler;

/**
 * Base plugin class: runs the life cycle steps in order and holds the scheduler, the action
 * executor and the extra arguments that the main command picks up.
 */
public abstract class TheAPI extends JavaPlugin {
    private static TheAPI instance;
    private final Scheduler scheduler = new Scheduler(this);
    private final ActionExecutor actionExecutor = new ActionExecutor();
    private final List<CommandArg> commandArgs = new ArrayList<>();

    /**
     * Null until the server calls onLoad.
     */
    public static TheAPI getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // Set here as well as in onEnable so that load can already use getInstance.
        instance = this;
        load();
    }

    @Override
    public void onEnable() {
        instance = this;
        // Files come first because start reads them; actions are registered before anything can
        // run them.
        setupFiles();
        setupActions();
        // Listeners and commands are set up after start, so nothing can reach them before start
        // has run.
        start();
        setupListener();
        setupCommands();
    }

    @Override
    public void onDisable() {
        // Only stop runs here.
        stop();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public ActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    public List<CommandArg> getCommandArgs() {
        return commandArgs;
    }

    public abstract void load();

    public abstract void setupFiles();

    public abstract void setupActions();

    public abstract void start();

    public abstract void setupListener();

    public abstract void setupCommands();

    public abstract void stop();
}
