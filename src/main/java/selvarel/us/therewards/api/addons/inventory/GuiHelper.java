package selvarel.us.therewards.api.addons.inventory;

import java.util.Optional;

import selvarel.us.therewards.libs.guis.guis.Gui;
import selvarel.us.therewards.libs.kyori.adventure.text.Component;
import selvarel.us.therewards.libs.theAPI.enums.DebugLevel;
import selvarel.us.therewards.libs.theAPI.utilities.Debug;

/**
 * Helper seguro para crear GUIs evitando errores de NoClassDefFoundError
 */
public class GuiHelper {

    /**
     * Crea un GUI de forma segura con manejo de errores
     * @param title El título del GUI
     * @param rows El número de filas
     * @return Optional con el GUI creado, o empty si hay error
     */
    public static Optional<Gui> createGuiSafe(String title, int rows) {
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; without
        // it a missing GUI library class would escape the generic handler below and reach the
        // caller.
        try {
            return Optional.of(Gui.gui()
                    .title(Component.text(title))
                    .rows(rows)
                    .create());
        } catch (NoClassDefFoundError e) {
            Debug.log("NoClassDefFoundError creating GUI: " + e.getMessage(), DebugLevel.NORMAL);
            Debug.log("Missing dependency for GUI creation. Please check if triumph-gui is properly loaded.", DebugLevel.NORMAL);
            // Callers get an empty Optional instead of a thrown error, so a missing dependency
            // turns into "no GUI" rather than a failed command or event.
            return Optional.empty();
        } catch (Exception e) {
            Debug.log("Error creating GUI: " + e.getMessage(), DebugLevel.NORMAL);
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * Crea un GUI vacío de forma segura con manejo de errores
     * @param rows El número de filas
     * @return Optional con el GUI creado, o empty si hay error
     */
    public static Optional<Gui> createGuiEmptySafe(int rows) {
        // Same shape as createGuiSafe but with an empty title; keep both catch branches in step so
        // the two factories fail the same way.
        try {
            return Optional.of(Gui.gui()
                    .title(Component.empty())
                    .rows(rows)
                    .create());
        } catch (NoClassDefFoundError e) {
            Debug.log("NoClassDefFoundError creating empty GUI: " + e.getMessage(), DebugLevel.NORMAL);
            Debug.log("Missing dependency for GUI creation. Please check if triumph-gui is properly loaded.", DebugLevel.NORMAL);
            return Optional.empty();
        } catch (Exception e) {
            Debug.log("Error creating empty GUI: " + e.getMessage(), DebugLevel.NORMAL);
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * Crea un GUI de forma segura, lanzando excepción si falla
     * NOTA: Usar solo cuando estés seguro de que las dependencias están disponibles
     * @param title El título del GUI
     * @param rows El número de filas
     * @return El GUI creado
     * @throws RuntimeException si no se puede crear el GUI
     */
    @Deprecated
    public static Gui createGui(String title, int rows) {
        // Wraps the Optional variant, so both the NoClassDefFoundError and the Exception paths end
        // here as one RuntimeException and the first cause is only in the debug log.
        Optional<Gui> guiOpt = createGuiSafe(title, rows);
        if (guiOpt.isPresent()) {
            return guiOpt.get();
        }
        throw new RuntimeException("Failed to create GUI - dependencies not available");
    }

    /**
     * Crea un GUI vacío de forma segura, lanzando excepción si falla
     * NOTA: Usar solo cuando estés seguro de que las dependencias están disponibles
     * @param rows El número de filas
     * @return El GUI creado
     * @throws RuntimeException si no se puede crear el GUI
     */
    @Deprecated
    public static Gui createGuiEmpty(int rows) {
        // Any failure in createGuiEmptySafe becomes this RuntimeException; the original error is
        // not attached as its cause.
        Optional<Gui> guiOpt = createGuiEmptySafe(rows);
        if (guiOpt.isPresent()) {
            return guiOpt.get();
        }
        throw new RuntimeException("Failed to create empty GUI - dependencies not available");
    }
}
