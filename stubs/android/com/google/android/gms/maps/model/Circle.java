// Stand-in for Google Maps (com.google.android.gms:play-services-maps): a circle added to a map.
package com.google.android.gms.maps.model;

public class Circle {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * In metres.
     */
    public double getRadius() {
        return radius;
    }
}
