/*
 * Stand-in for Google Maps' GoogleMap (the real one only binds to the Google Play services app,
 * which can't run here). It keeps the camera and the my-location layer and writes them on the
 * placeholder view of SupportMapFragment; a tap there, with the layer on, is the my-location
 * button.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final TextView view;
    private CameraUpdate camera = new CameraUpdate(new LatLng(0, 0), 2.0f);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(TextView view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocationEnabled && myLocationButtonClickListener != null) {
                    myLocationButtonClickListener.onMyLocationButtonClick();
                }
            }
        });
        show();
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    private void show() {
        view.setText(String.format(Locale.US, "Mapa: %.5f, %.5f (zoom %.1f)\nMi ubicación: %s",
                camera.target.latitude, camera.target.longitude, camera.zoom,
                myLocationEnabled ? "activada" : "desactivada"));
    }
}
