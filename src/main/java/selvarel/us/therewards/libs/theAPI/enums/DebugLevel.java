package selvarel.us.therewards.libs.theAPI.enums;

/**
 * How important a debug line is; lines below the minimum level are not printed.
 */
public enum DebugLevel {
    /**
     * Debug compares levels by declaration order, so a later constant counts as more important.
     */
    NORMAL
}
