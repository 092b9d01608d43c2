// Stand-in for the GL audio visualizer (a renderer of waves and bubbles, not rebuilt here): a plain
// view that takes the builder's settings and draws the levels it is fed, one bar per layer in the
// layer colours, standing on the footer.
package com.ralroza.audiovisualization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.concurrent.atomic.AtomicReference;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;

/** Draws the levels of a VisualizerListener, which it receives once setVisualizerListener links them. */
public class GLAudioVisualizationView extends View implements VisualizerListener.Receiver {

    /** The visualizer's settings. Bubbles and waves belong to the renderer: the stand-in draws bars. */
    public static class Builder {
        private final Context context;
        private int backgroundColor;
        private int layersCount = 1;
        private int[] layerColors = {0xffffffff};
        private int footerHeight;
        private int wavesHeight;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBubblesPerLayer(int bubblesPerLayer) {
            return this;
        }

        public Builder setBubblesRandomSize(boolean bubblesRandomSize) {
            return this;
        }

        public Builder setBubblesSize(@DimenRes int bubblesSize) {
            return this;
        }

        public Builder setLayersCount(int layersCount) {
            this.layersCount = layersCount;
            return this;
        }

        /** The layers take the colours in turn. */
        public Builder setLayerColors(int[] layerColors) {
            this.layerColors = layerColors;
            return this;
        }

        public Builder setWavesCount(int wavesCount) {
            return this;
        }

        /** Height in pixels of the strip at the bottom that the bars stand on. */
        public Builder setFooterHeight(int footerHeight) {
            this.footerHeight = footerHeight;
            return this;
        }

        /** The height of a full level. */
        public Builder setWavesHeight(@DimenRes int wavesHeight) {
            this.wavesHeight = context.getResources().getDimensionPixelSize(wavesHeight);
            return this;
        }

        public GLAudioVisualizationView build() {
            return new GLAudioVisualizationView(this);
        }
    }

    private final Builder settings;
    private final Paint paint = new Paint();
    private VisualizerListener listener;
    private float[] levels = new float[0];
    private final AtomicReference<float[]> pending = new AtomicReference<>();
    private boolean paused;

    private GLAudioVisualizationView(Builder settings) {
        super(settings.context);
        this.settings = settings;
    }

    /** Draws the levels of listener from now on, in place of any earlier one. */
    public void setVisualizerListener(VisualizerListener listener) {
        if (this.listener != null) this.listener.setReceiver(null, 1);
        this.listener = listener;
        listener.setReceiver(this, settings.layersCount);
    }

    /**
     * Called on the thread that measures the sound: the levels are copied and drawn on the UI
     * thread. Levels that come faster than it draws replace each other, so one draw is pending at most.
     */
    @Override
    public void onLevels(float[] levels, float[] peaks) {
        if (pending.getAndSet(levels.clone()) == null) post(this::drawPending);
    }

    private void drawPending() {
        final float[] next = pending.getAndSet(null);
        if (paused || next == null) return;
        levels = next;
        invalidate();
    }

    /** The picture stays as it is until onResume. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /** Lets the listener go (and whatever it measures with). */
    public void release() {
        if (listener != null) listener.release();
        listener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(settings.footerHeight + settings.wavesHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(settings.backgroundColor);
        final float width = (float) getWidth() / Math.max(1, levels.length);
        final float bottom = getHeight() - settings.footerHeight;
        for (int layer = 0; layer < levels.length; layer++) {
            paint.setColor(settings.layerColors[layer % settings.layerColors.length]);
            canvas.drawRect(layer * width, bottom - levels[layer] * settings.wavesHeight,
                    (layer + 1) * width, bottom, paint);
        }
    }
}
