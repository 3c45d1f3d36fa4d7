// Stand-in for Google Play services (not served by any registry): only the members the app calls.
// Nothing is drawn: the map keeps its camera, zoom limits, settings and the polylines added.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private float minZoom = 2;
    private float maxZoom = 21;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.position.zoom));
        camera = new CameraPosition.Builder().target(update.position.target).zoom(zoom).build();
        if (callback != null)
            callback.onFinish();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public void setMinZoomPreference(float zoom) { minZoom = zoom; }
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public UiSettings getUiSettings() { return uiSettings; }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options.getPoints());
        polylines.add(line);
        return line;
    }

    /** The polylines on the map now (not a Play services member: it lets a test see the route). */
    public List<Polyline> getPolylines() { return polylines; }

    public void clear() { polylines.clear(); }
}
