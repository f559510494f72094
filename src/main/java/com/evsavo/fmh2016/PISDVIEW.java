/*
 * Displays frames rendered by the native library. The view keeps an off-screen Bitmap at the
 * library's UI size, has the library draw into it on each onDraw, and blits it either scaled over
 * the whole view or unscaled at the library's offsets. onSizeChanged pushes the view size to the
 * library, re-reads UI size, offsets and border state, rebuilds the bitmap and computes the scale
 * ratios. The bitmap is recycled on detach and rebuilt on attach from the last known UI size. The
 * constructor flag fixes both the pixel format, ARGB_8888 or RGB_565, and which native draw call
 * is used.
 */
package com.evsavo.fmh2016;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class PISDVIEW extends View
{
    private static final String APP_TAG = "EvsaVo";
    private Bitmap ui_bitmap = null;
    private int java_x_offset = 0;
    private int java_y_offset = 0;
    private int java_ui_height = 0;
    private int java_ui_width = 0;
    private int border_visible = 0;
    private int device_width = 0;
    private int device_height = 0;
    /**
     * Scale factors from UI pixels to view pixels; they stay 1.0 until onSizeChanged computes
     * them.
     */
    private float x_ratio = 1.0f;
    private float y_ratio = 1.0f;

    /**
     * Created on the first onSizeChanged. onDraw's stretch branch uses it only when device_width
     * and device_height are non-zero, which is possible only after that method has run.
     */
    private Paint paint=null;
    boolean display_debug = false;
    main main_activity = null;
    private boolean thirty_two_bit_images = false;
    private boolean device_is_hudl = false;

    public PISDVIEW(Context context, main main_act, boolean thirty_two_bit_images)
    {
        super(context);
        setKeepScreenOn(true);
        // Keeps onDraw enabled for this view.
        setWillNotDraw(false);
        main_activity = main_act;
        this.thirty_two_bit_images = thirty_two_bit_images;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        java_ui_width = PISDLIB.PISDGetUIWidth();
        java_ui_height = PISDLIB.PISDGetUIHeight();
        // Zero means the library has no UI size yet, and Bitmap.createBitmap rejects zero
        // dimensions, so no bitmap is made.
        if ((java_ui_width==0) || (java_ui_height==0))
        {
            Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - NDK Library not initialised\n");
        }
        else
        {
            java_x_offset = PISDLIB.PISDGetXOffset();
            java_y_offset = PISDLIB.PISDGetYOffset();
            border_visible = PISDLIB.PISDIsBorderVisible();

            if (display_debug)
            {
                Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - UI Width: " + java_ui_width + ", UI Height: " + java_ui_height);
                Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - UI Offset X: " + java_x_offset + ", UI Offset Y: " + java_y_offset);
            }

            // Recycling frees the old pixel memory at once instead of waiting for garbage
            // collection.
            if ((ui_bitmap != null) && (ui_bitmap.isRecycled() == false))
            {
                ui_bitmap.recycle();
                ui_bitmap=null;
            }
            if (thirty_two_bit_images)
                ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);
            else
                ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);
        }
        PISDLIB.PISDForceBlit();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if ((ui_bitmap != null) && (ui_bitmap.isRecycled() == false))
        {
            ui_bitmap.recycle();
        }
        // java_ui_width and java_ui_height are kept, so onAttachedToWindow can rebuild a bitmap of
        // the same size.
        ui_bitmap=null;
        System.gc();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Rebuilds only when a detach freed the bitmap and a UI size is already known.
        if ((ui_bitmap==null) && (java_ui_width>0) && (java_ui_height>0))
        {
            if (thirty_two_bit_images)
                ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);
            else
                ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        if (display_debug)
            Log.d(APP_TAG, "PISDVIEW::onSizeChanged() - Device Width: " + width +", Device Height: "+ height);

        // Example: in a 240x320 view the width is under 320, so the library is told to stretch; a
        // 480x800 view leaves the setting as it was. Nothing here turns stretching off.
        if ((height < 320) || (width < 320))
        {
            PISDLIB.PISDSSettretchBitmap();
            if (display_debug)
                Log.d(APP_TAG, ("PISDVIEW::onSizeChanged() - setting stretch bitmap to enable small screen device"));
        }
        device_height = height;
        device_width = width;
        super.onSizeChanged(width, height, oldw, oldh);
        // Must come before the getters below, which return values based on this size.
        PISDLIB.PISDResetOffsets(width, height);

        java_x_offset = PISDLIB.PISDGetXOffset();
        java_y_offset = PISDLIB.PISDGetYOffset();
        java_ui_width = PISDLIB.PISDGetUIWidth();
        java_ui_height = PISDLIB.PISDGetUIHeight();
        border_visible = PISDLIB.PISDIsBorderVisible();
        if (display_debug)
        {
            Log.i(APP_TAG, "PISDVIEW::onSizeChanged() - UI Width: " + java_ui_width + ", UI Height: " + java_ui_height);
            Log.i(APP_TAG, "PISDVIEW::onSizeChanged() - UI Offset X: " + java_x_offset + ", UI Offset Y: " + java_y_offset);
        }
        if ((ui_bitmap != null) && (ui_bitmap.isRecycled() == false))
        {
            ui_bitmap.recycle();
            ui_bitmap=null;
        }

        // Sized to the library's UI, not to the view; onDraw either scales it or places it at the
        // offsets.
        if (thirty_two_bit_images)
            ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);
        else
            ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);

        // Example: a 1280x720 view with a 640x360 UI gives ratios of 2.0 and 2.0, so the scaled
        // draw fills the view exactly.
        x_ratio = (float)width / (float)java_ui_width;
        y_ratio = (float)height / (float)java_ui_height;

        if (paint == null)
            paint = new Paint();
        // Smoothing is switched off on each resize; onDraw's stretch branch switches anti-aliasing
        // and filtering on, and they then stay on for this Paint.
        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        PISDLIB.PISDForceBlit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Uses the spec sizes whatever their mode, so the view always takes the full size its
        // parent offers, replacing super's measurement.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (display_debug)
            Log.i(APP_TAG, "PISDVIEW::onMeasure() -  Width: " + parentWidth +",  Height: " + parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);
    }

    public void set_as_hudl()
    {
        device_is_hudl = true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (ui_bitmap != null)
        {
            int draw_done=0;
            // Both calls fill ui_bitmap in place; the 16-bit path also passes the UI size.
            if (thirty_two_bit_images)
                draw_done = PISDLIB.PISDDrawFrame(ui_bitmap);
            else
                draw_done = PISDLIB.PISDDrawLowResFrame(ui_bitmap, java_ui_width, java_ui_height);

            // Zero means no new frame was produced, and nothing is drawn in this pass.
            if (draw_done != 0)
            {
                if (PISDLIB.PISDStretchBitmap() != 0)
                {
                    if ((device_height != 0) && (device_width != 0))
                    {
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        // Scaling the canvas maps the UI-sized bitmap, drawn at 0,0, over the
                        // whole view, so the offsets are not used on this path.
                        canvas.scale(x_ratio, y_ratio);
                        canvas.drawBitmap(ui_bitmap, 0.0f, 0.0f, paint);
                        if (display_debug)
                            Log.d(APP_TAG, ("PISDVIEW::onDraw() - bitmap drawn and scaled"));
                    }
                    else
                    {
                        // Reached before onSizeChanged has given a non-zero size; draws unscaled
                        // at the offsets.
                        canvas.drawBitmap(ui_bitmap, java_x_offset, java_y_offset, null);
                        if (display_debug)
                            Log.d(APP_TAG, ("PISDVIEW::onDraw() - bitmap drawn and not scaled as device has 0 height"));
                    }
                }
                else
                {
                    canvas.drawBitmap(ui_bitmap, java_x_offset, java_y_offset, null);
                    if (display_debug)
                        Log.d(APP_TAG, ("PISDVIEW::onDraw() - bitmap restored"));
                }
            }
        }
        else
        {
            // Logged even when display_debug is off, e.g. while detached or before the library has
            // reported a UI size.
            Log.d(APP_TAG, ("PISDVIEW::onDraw() - Doing nothing"));
        }
    }
}
