/*
 * Downloads an image from the URL passed as the first parameter on a background thread and shows
 * it in the given ImageView. Failures are printed and yield null; the stream is closed in every
 * case. onPostExecute runs on the UI thread and sets the bitmap only when decoding succeeded, so
 * otherwise the view keeps its current image.
 */
package com.garvonor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView mImageView;

    public ImageLoaderTask(ImageView imgView) {
        mImageView = imgView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params[0];
        InputStream in = null;
        Bitmap bmp = null;
        try {
            in = new URL(url).openStream();
            bmp = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            mImageView.setImageBitmap(result);
        }
    }


}
