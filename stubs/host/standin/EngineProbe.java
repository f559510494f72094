package standin;

/**
 * Reads the state kept by the engine stand-in (stubs/native/pisdlib.c, built as libpisdlib) for
 * the tests. It is no part of the real engine: its natives exist only in the stand-in library,
 * which must already be loaded (NativeLibLoader does that) before either is called.
 */
public final class EngineProbe {
    private EngineProbe() {
    }

    /**
     * The stand-in's kept value for {@code key} as text, or null for an unknown key. Keys:
     * display_width, display_height, ui_height, y_offset, language, secure_id,
     * purchasing_available, purchased (sorted ids, comma-separated, "" when none),
     * sale_price:&lt;product_id&gt; ("" when not registered), paused. Flags read "1" or "0"; unset
     * strings read "".
     */
    public static native String state(String key);

    /**
     * Returns the stand-in to its state before PISDInitialise: everything cleared, display width
     * and height -1.
     */
    public static native void reset();
}
