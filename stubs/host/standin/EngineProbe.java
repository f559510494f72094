package standin;

/**
 * Reads the state kept by the engine stand-in (stubs/native/pisdlib.c, built as libpisdlib) for
 * the tests and the start launcher. It is no part of the real engine: its natives exist only in the
 * stand-in library, which must already be loaded (NativeLibLoader does that) before either is
 * called.
 */
public final class EngineProbe {
    private EngineProbe() {
    }

    /**
     * The stand-in's kept value for {@code key} as text, or null for an unknown key. Keys:
     * display_width, display_height, ui_width, ui_height, x_offset, y_offset, stretch, heap_size,
     * android_version, language, secure_id, battery, network, tablet, slow, milestone,
     * fresh_install, dir_internal, dir_external, purchasing_available, purchased (sorted ids,
     * comma-separated, "" when none), sale_price:&lt;product_id&gt; ("" when not registered), paused,
     * main_activity ("1" when registered, else "0"), current_activity (the registered activity's
     * simple class name, or ""). Flags read "1" or "0"; unset strings read "".
     */
    public static native String state(String key);

    /**
     * Returns the stand-in to its state before PISDInitialise: everything cleared, display width
     * and height -1, registered activities released.
     */
    public static native void reset();
}
