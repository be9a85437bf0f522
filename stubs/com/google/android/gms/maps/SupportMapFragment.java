package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' SupportMapFragment (see OnMapReadyCallback): getMapAsync answers on
 * the main thread with a GoogleMap, which this fragment draws as a plain placeholder: a flat
 * background with a dot per marker and the titles of the markers whose info window is shown.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Posts the answer to the main looper at once, from any thread and before any view exists,
     * unlike Google Maps, which must be called on the main thread and answers only when the map is
     * ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new Placeholder(inflater.getContext(), map);
        return map.view;
    }

    private static final class Placeholder extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Placeholder(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.parseColor("#E3EDD9"));
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            CameraUpdate cam = map.camera;
            if (cam.target == null) return;
            // a padding too large for the view keeps at least half of it
            float size = Math.min(getWidth(), getHeight());
            double pxPerDegree = Math.max(size - 2 * cam.padding, size / 2) / cam.span;
            for (Marker m : map.markers) {
                LatLng p = m.getPosition();
                float x = (float) (getWidth() / 2 + (p.longitude - cam.target.longitude) * pxPerDegree);
                float y = (float) (getHeight() / 2 - (p.latitude - cam.target.latitude) * pxPerDegree);
                paint.setColor(Color.parseColor("#D32F2F"));
                canvas.drawCircle(x, y, paint.getTextSize() / 2, paint);
                if (m.isInfoWindowShown() && m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), x + paint.getTextSize(), y, paint);
                }
            }
        }
    }
}
