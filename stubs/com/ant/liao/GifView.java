/*
 * Stand-in for the "GifView" library (com.ant.liao.GifView), which no served package provides.
 * It shows the GIF it is given: animated through Android's own ImageDecoder where the platform
 * has it (API 28+), otherwise the first frame decoded by BitmapFactory.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifView extends View {
    /** How frames are shown while the GIF decodes; the platform decoder needs no choice. */
    public enum GifImageType {
        COVER
    }

    private Drawable drawable;
    private Bitmap frame;
    private GifImageType imageType = GifImageType.COVER;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImage(InputStream is) {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            is.close();
            data = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        drawable = null;
        frame = null;
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.setCallback(this);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } catch (IOException e) {
                drawable = null;
            }
        }
        if (drawable == null) {
            frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The type is stored but never read, so it has no effect on drawing in this stub; in the
     * GifView library it chooses how frames are shown while the GIF is still decoding.
     */
    public void setGifImageType(GifImageType type) {
        this.imageType = type;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (drawable != null) {
            w = drawable.getIntrinsicWidth();
            h = drawable.getIntrinsicHeight();
        } else if (frame != null) {
            w = frame.getWidth();
            h = frame.getHeight();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        } else if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }
}
