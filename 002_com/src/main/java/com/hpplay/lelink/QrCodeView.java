/*
 * Shows a QR image that first comes from a bundled asset and is then replaced by a downloaded
 * copy. The constructor starts a background thread that fetches the image bytes into qrBuffer and
 * then messages the handler, which decodes the bytes and sets the image view. The handler is
 * created by a field initializer, so it exists before that thread starts, and it is bound to the
 * looper of the thread that builds the view.
 */
package com.hpplay.lelink;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class QrCodeView extends LinearLayout {

    byte[] qrBuffer = new byte[1048576];
    ImageView qrImage;
    Handler handler = new QrImageHandler(this);
    public static int imageWidth;
    public static int imageHeight;
    private WindowManager windowManager;

    public QrCodeView(Context ctx) {
        super(ctx);
        new Thread(new QrFetchTask(this)).start();

        windowManager =
                (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();

        setOrientation(LinearLayout.VERTICAL);
        // The image takes a quarter of the display in each direction, so 1920 by 1080 gives 480 by
        // 270; these sizes are static, so each new view overwrites them.
        imageWidth = (int) (width * 0.25);
        imageHeight = (int) (height * 0.25);
        qrImage = new ImageView(ctx);
        Bitmap bitmap = loadAsset(ctx, "qrcode.png");
        qrImage.setImageBitmap(bitmap);
        addView(qrImage, new LinearLayout.LayoutParams(imageWidth, imageHeight));
    }

    /**
     * 加载资源文件中的png文件
     * 
     * @param ctx 上下文
     * @param path 资源文件内的路径
     * @return 加载成功 或 异常时返回null
     */
    private static Bitmap loadAsset(Context ctx, String path) {
        AssetManager assets = ctx.getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = assets.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static byte[] downloadQrCode() {
        // The whole 1 MiB array is always returned, and any bytes past the download stay zero, as
        // does the entire array when the request fails.
        byte[] bytes = new byte[1048576];

        try {
            URL url = new URL("http://www.vendor.example/update/image/QR.png");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.connect();
            // Bytes are read only for a 200 reply whose final URL is still the one requested, so a
            // redirect to another address returns the zero array.
            if (connection.getResponseCode() == 200
                    && connection.getURL().toString().equals("http://www.vendor.example/update/image/QR.png")) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int readLength = 0;
                int index = 0;
                // Each read takes at most 4096 bytes and never more than the space left, and the
                // loop stops at end of stream or when the buffer is full.
                while (index < bytes.length
                        && (readLength = inputStream.read(buffer, 0,
                                Math.min(buffer.length, bytes.length - index))) > 0) {
                    System.arraycopy(buffer, 0, bytes, index, readLength);
                    index += readLength;
                }
                inputStream.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public void setWindowParams(WindowManager.LayoutParams windowParams) {

    }
}
