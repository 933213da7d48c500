package de.talnolor.j2me;

/**
 * Computes the distance in metres between two points given in millionths of a degree, e.g. 13400000
 * is 13.4°.
 */
class DistanceCalculator {
    final FollowAssistant owner;

	DistanceCalculator(FollowAssistant assistant) {
		owner = assistant;
	}

    int distance(int lng1, int lat1, int lng2, int lat2) {

        final double erad = 6371000.0;

        final double lngScale = Math.cos(Math.toRadians((lat1 + lat2) / 2000000.0));

        double mx1 = erad * Math.toRadians(lng1 / 1000000.0) * lngScale;
        double my1 = erad * Math.toRadians(lat1 / 1000000.0);
        double mx2 = erad * Math.toRadians(lng2 / 1000000.0) * lngScale;
        double my2 = erad * Math.toRadians(lat2 / 1000000.0);

        return (int) Math.sqrt((mx2 - mx1) * (mx2 - mx1) + (my2 - my1) * (my2 - my1));
    }
}
