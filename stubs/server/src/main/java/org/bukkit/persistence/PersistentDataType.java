// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.persistence;

/**
 * How a value is stored in a {@link PersistentDataContainer}; the stand-in has only primitive
 * types, stored as they are, so a container keeps values of {@link #getComplexType()}.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<C> getComplexType();

    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
