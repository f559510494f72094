// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

/** Opaque position in a user's purchase history: the number of history entries already delivered. */
public final class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(final int position) {
        this.position = Math.max(0, position);
    }

    /** Parses a string made by {@link #toString()}; anything unparsable is {@link #BEGINNING}. */
    public static Offset fromString(final String offset) {
        try {
            return offset == null ? BEGINNING : new Offset(Integer.parseInt(offset.trim()));
        } catch (final NumberFormatException e) {
            return BEGINNING;
        }
    }

    @Override
    public String toString() { return Integer.toString(position); }

    @Override
    public boolean equals(final Object o) { return o instanceof Offset && ((Offset) o).position == position; }

    @Override
    public int hashCode() { return position; }
}
