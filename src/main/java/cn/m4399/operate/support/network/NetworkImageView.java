package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.m4399.operate.ThreadPools;

/**
 * An ImageView showing the picture at a url, downloaded in the background.
 */
public class NetworkImageView extends ImageView {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String url;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the picture; an empty url clears the image. When the url changes before the download
     * ends (e.g. a recycled list row), the late picture is dropped.
     */
    public void setImageUrl(final String url) {
        this.url = url;
        setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        ThreadPools.executor().execute(new Runnable() {
            @Override
            public void run() {
                byte[] body = NetworkRequest.createRaw().url(url).execute().getBody();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(NetworkImageView.this.url)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
