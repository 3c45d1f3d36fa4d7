// Stand-in for Google Play services (not served by any registry): only the members the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scroll = true;
    private boolean zoomGestures = true;
    private boolean zoomControls = false;

    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
}
