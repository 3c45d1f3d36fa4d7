// Stand-in for Google Play services (not served by any registry): only the members the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scroll = true;

    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setZoomGesturesEnabled(boolean enabled) { }
    public void setZoomControlsEnabled(boolean enabled) { }
}
