// Replacement written for this project: the original runtime-loader library is not served by any
// registry. Only the members the plug-in uses are provided.
package selvarel.us.therewards.libs.zapper.relocation;

import org.jetbrains.annotations.NotNull;

/**
 * A package relocation, e.g. {@code com.example} to {@code my.plugin.libs.example}.
 */
public final class Relocation {

    private final String pattern;
    private final String relocatedPattern;

    public Relocation(@NotNull final String pattern, @NotNull final String relocatedPattern) {
        this.pattern = pattern;
        this.relocatedPattern = relocatedPattern;
    }

    public @NotNull String pattern() {
        return pattern;
    }

    public @NotNull String relocatedPattern() {
        return relocatedPattern;
    }

    @Override
    public String toString() {
        return pattern + "->" + relocatedPattern;
    }

}
