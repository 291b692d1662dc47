package com.qualaro.utils;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.model.AppConfig;

/**
 * Downloads a PDF in the background and shows it in the PDF screen's viewer (AppConfig.pdfView).
 * The listener hears when loading is over, whether or not the file came.
 */
public class PdfLoadTask extends AsyncTask<String, Void, InputStream> {

    public interface Listener {
        void hideProgressWheel();
    }

    private final Listener listener;

    public PdfLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected InputStream doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Read here, off the main thread; the viewer reads the copy
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(InputStream stream) {
        if (stream != null && AppConfig.pdfView != null) {
            AppConfig.pdfView.fromStream(stream).load();
        }
        listener.hideProgressWheel();
    }
}
