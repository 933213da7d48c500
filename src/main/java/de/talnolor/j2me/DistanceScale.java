/*
 * Two parallel tables of 32 distance steps in metres, largest first, and their display labels.
 * Label i names value i: for example 10000 is "10km" and 5000 is "5000m".
 */
package de.talnolor.j2me;

public class DistanceScale {
    public static final int[] distanceValues = {
            50000000, 30000000, 20000000, 10000000,
            5000000, 3000000, 2000000, 1000000, 500000, 300000, 200000, 100000,
            50000, 30000, 20000, 10000, 5000, 3000, 2000, 1000, 500, 300, 200,
            100, 50, 30, 20, 10, 5, 3, 2, 1};
    public static final String[] distanceLabels = {
    		"50000km", "30000km", "20000km", "10000km",
    		"5000km", "3000km", "2000km", "1000km", "500km", "300km", "200km", "100km",
    		"50km", "30km", "20km", "10km", "5000m", "3000m", "2000m", "1000m", "500m",
    		"300m", "200m", "100m", "50m", "30m", "20m", "10m", "5m", "3m", "2m", "1m"};
}
