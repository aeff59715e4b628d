package selvarel.us.therewards.utilities;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import selvarel.us.therewards.TheRewards;
import selvarel.us.therewards.api.events.NewDayEvent;
import selvarel.us.therewards.libs.config.YamlDocument;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

public class DayChecker {

    private final TheRewards plugin;

    private ZoneId timeZone;
    private ZoneId lastTimeZone;
    private LocalDate currentDate;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;
    private long checkInterval = 60;
    private boolean notifyOnNewDay = false;


    public DayChecker() {
        this.plugin = TheRewards.getInstance();

        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DayChecker-Thread");
            t.setDaemon(true); // Hilo daemon para que no impida que el servidor se cierre
            return t;
        });

        this.loadConfig();

    }

    public void loadConfig() {
        YamlDocument conf = plugin.getConf();
        // Cargar zona horaria desde configuración
        String timezoneName = conf.getString("config.streak.timezone", "");
        if (timezoneName.isEmpty()) {
            this.timeZone = ZoneId.systemDefault();
            plugin.getLogger().info("Usando zona horaria del sistema: " + this.timeZone);
        } else {
            try {
                this.timeZone = ZoneId.of(timezoneName);
                plugin.getLogger().info("Zona horaria configurada: " + this.timeZone);
            } catch (Exception e) {
                plugin.getLogger().warning("Zona horaria inválida '" + timezoneName + "', usando zona del sistema");
                this.timeZone = ZoneId.systemDefault();
            }
        }

        // Cargar configuración de mensajes nuevo día
        this.notifyOnNewDay = conf.getBoolean("config.streak.notify_on_new_day", false);

        debug("Configuración cargada - TimeZone: " + this.timeZone + ", NotifyOnNewDay: " + this.notifyOnNewDay);
    }


    public void start() {
        // Verificar si ya está ejecutándose
        if (this.task != null && !this.task.isCancelled()) {
            plugin.getLogger().warning("DayChecker ya está ejecutándose. Deteniendo la tarea anterior.");
            this.stop();
        }

        // No habilitar el DayChecker si use_exact_delay está activado
        if(TheRewards.getInstance().getConf().getBoolean("config.streak.use_exact_delay", false)){
            debug("use_exact_delay está activado, DayChecker no se iniciará");
            return;
        }

        // Si notifyOnNewDay no está habilitado, no iniciar el checker
        if (!this.notifyOnNewDay) {
            debug("notify_on_new_day está deshabilitado, DayChecker no se iniciará");
            return;
        }

        // Both fields must be set before scheduling, because check() dereferences lastTimeZone and
        // compares against currentDate.
        this.lastTimeZone = this.timeZone;
        this.currentDate = this.computeToday();

        // Programar tarea periódica con manejo de errores
        this.task = this.executor.scheduleAtFixedRate(() -> {
            try {
                this.check();
            } catch (Exception e) {
                plugin.getLogger().severe("Error en DayChecker: " + e.getMessage());
                e.printStackTrace();
            }
        }, 0, this.checkInterval, TimeUnit.SECONDS);

        debug("DayChecker iniciado con zona horaria: " + this.timeZone + " - Fecha inicial: " + this.currentDate);
    }

    private void check() {
        debug("Check ");

        // Detectar si cambió la zona horaria en caliente
        if (!this.lastTimeZone.equals(this.timeZone)) {
            this.handleTimeZoneChange();
        }

        LocalDate now = this.computeToday();

        if (!now.equals(this.currentDate)) {
            LocalDate previousDate = this.currentDate;
            this.currentDate = now;

            debug("Nuevo día detectado: " + previousDate + " -> " + now);
            this.notifyNewDay(now, previousDate);
        }
    }

    private void handleTimeZoneChange() {
        ZoneId oldZone = this.lastTimeZone;
        this.lastTimeZone = this.timeZone;

        plugin.getLogger().info("TimeZone cambió de " + oldZone + " a " + this.timeZone);

        // Recalcular fecha con nueva zona horaria
        LocalDate newDate = this.computeToday();
        if (!newDate.equals(this.currentDate)) {
            LocalDate previousDate = this.currentDate;
            this.currentDate = newDate;

            debug("Cambio de día por TimeZone: " + previousDate + " -> " + newDate);
            this.notifyNewDay(newDate, previousDate);
        } else {
            // Solo registrar si no cambió el día
            debug("Cambio de TimeZone sin cambio de fecha: " + newDate);
        }
    }
    /**
     * Called from the executor thread, so the event and messages are handed to the Bukkit main
     * thread; other plugins can cancel the NewDayEvent to suppress the messages.
     */
    private void notifyNewDay(LocalDate newDate, LocalDate oldDate) {

            // Ejecutar en el hilo principal de Bukkit
            plugin.getScheduler().runTask(() -> {
                // Crear y disparar evento
                NewDayEvent event = new NewDayEvent(newDate, oldDate);
                Bukkit.getPluginManager().callEvent(event);

                // Si el evento fue cancelado, no enviar mensajes
                if (event.isCancelled()) {
                    debug("La notificación del nuevo día fue cancelada por otro plugin.");
                    return;
                }

                // Si notifyOnNewDay está habilitado Y NO fue cancelado, enviar mensajes

                if (notifyOnNewDay) {
                    sendNewDayMessages(newDate);
                }
            });


    }

    private void sendNewDayMessages(final LocalDate date) {

        List<String> messages = plugin.getLang().getStringList("MESSAGES.STREAK.NEW_DAY");
        // An empty list sends nothing to any player.
        if (messages.isEmpty()) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getActionExecutor().finalExecuteActions(player, messages);
        }
    }

    /**
     * The date depends on timeZone: the same instant can be a different calendar day in two zones.
     */
    private LocalDate computeToday() {
        return ZonedDateTime.now(this.timeZone).toLocalDate();
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel(false); // false = no interrumpir si está ejecutándose
            this.task = null;
            debug("DayChecker detenido");
        }
    }

    public void restart() {
        this.stop();
        this.loadConfig(); // Recargar configuración
        // Clearing these is not harmful because start() either returns early or reassigns both
        // before the task is scheduled.
        this.currentDate = null; // Forzar recálculo
        this.lastTimeZone = null;
        this.start();
    }

    public void reload(){

        // Mantener estado anterior
        boolean wasRunning = this.isRunning();

        // Recargar configuración
        this.loadConfig();

        // Read after loadConfig so the freshly loaded value decides; the checker is then stopped
        // even if it was running.
        if(TheRewards.getInstance().getConf().getBoolean("config.streak.use_exact_delay", false)){
            debug("use_exact_delay está activado, DayChecker no se reiniciará");
            this.stop(); // Asegurarse de detenerlo si estaba corriendo
            return;
        }

        // Reiniciar si estaba ejecutándose
        if (wasRunning) {
            this.restart();
        } else if (this.notifyOnNewDay) {
            // Si no estaba corriendo pero se habilitó notifyOnNewDay, iniciarlo
            this.start();
        }
    }

    public void forceCheck() {
        if (!this.notifyOnNewDay) {
            debug("notify_on_new_day está deshabilitado, no se puede forzar check");
            return;
        }

        // When the checker is not running, start() is called instead, and it may still return
        // without scheduling if use_exact_delay is on or notifications are off.
        if (this.task != null && !this.task.isCancelled()) {
            // Ejecutar check inmediato sin cambiar el cronograma
            this.executor.execute(() -> {
                LocalDate now = this.getToday();
                // When the date is unchanged this reports a "new day" whose old and new dates are
                // equal; otherwise it runs the normal check, which also updates currentDate. This
                // runs on the executor thread, one at a time with the scheduled check(), so both
                // never act on the same old currentDate.
                if (now.equals(this.currentDate)) {
                    // Simular cambio de día para testing
                    debug("Forzando notificación de nuevo día para testing");
                    this.notifyNewDay(now, this.currentDate);
                } else {
                    // Ejecutar check normal
                    this.check();
                }
            });
        } else {
            plugin.getLogger().warning("DayChecker no está ejecutándose. Iniciándolo...");
            this.start();
        }
    }

    public LocalDate getToday() {
        return ZonedDateTime.now(this.timeZone).toLocalDate();
    }

    public boolean isRunning() {
        return this.task != null && !this.task.isCancelled();
    }

    /**
     * Takes effect only when the task is next scheduled; a running task is restarted with the new
     * period. scheduleAtFixedRate rejects a period of zero or less.
     */
    public void updateInterval(long seconds) {
        this.checkInterval = seconds;
        if (this.isRunning()) {
            this.restart();
        }
    }

    public void setIntervalMinutes(int minutes) {
        // The long literal widens the multiplication, so 60 minutes becomes 3600 seconds without
        // int overflow.
        this.updateInterval(minutes * 60L);
    }

    private void debug(String message) {
        Debug.log("[DayChecker-DEBUG] " + message, DebugLevel.NORMAL);
    }

    // Método para shutdown limpio
    public void shutdown() {
        // The periodic task is cancelled first so shutdown() only waits, up to 5 seconds, for a
        // check that is already running.
        this.stop();
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
            try {
                if (!this.executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    this.executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                this.executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        debug("DayChecker shutdown completado");
    }

    public TheRewards getPlugin() {
        return this.plugin;
    }

    public ZoneId getLastTimeZone() {
        return this.lastTimeZone;
    }

    public LocalDate getCurrentDate() {
        return this.currentDate;
    }

    public ScheduledExecutorService getExecutor() {
        return this.executor;
    }

    public ScheduledFuture<?> getTask() {
        return this.task;
    }

    public long getCheckInterval() {
        return this.checkInterval;
    }

    public boolean isNotifyOnNewDay() {
        return this.notifyOnNewDay;
    }

    public void setTimeZone(ZoneId timeZone) {
        this.timeZone = timeZone;
    }

    public void setLastTimeZone(ZoneId lastTimeZone) {
        this.lastTimeZone = lastTimeZone;
    }

    public void setCurrentDate(LocalDate currentDate) {
        this.currentDate = currentDate;
    }

    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void setTask(ScheduledFuture<?> task) {
        this.task = task;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setNotifyOnNewDay(boolean notifyOnNewDay) {
        this.notifyOnNewDay = notifyOnNewDay;
    }

    public ZoneId getTimeZone() {
        return this.timeZone;
    }

}
