package de.talnolor.j2me;

/**
 * Computes a distance between two points given in millionths of a degree, e.g. 13400000 is 13.4°.
 */
class DistanceCalculator {
    final FollowAssistant owner;

	DistanceCalculator(FollowAssistant this$0) {
		owner = this$0;
	}

    int distance(int lng1, int lat1, int lng2, int lat2) {

        final double erad = 1.08428329E7;

        double mx1 = erad * Math.cos(Math.toRadians(lng1 / 1000000.0));
        double my1 = erad * Math.sin(Math.toRadians(lat1 / 1000000.0));
        double mx2 = erad * Math.cos(Math.toRadians(lng2 / 1000000.0));
        double my2 = erad * Math.sin(Math.toRadians(lat2 / 1000000.0));

        return (int) Math.sqrt((mx2 - mx1) * (mx2 - mx1) + (my2 - my1) * (my2 - my1));
    }
}
