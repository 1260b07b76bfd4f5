package lkds.kspult

/**
 * A route's overview_polyline from the Directions answer: the encoded polyline in points. Gson
 * fills it; the default value gives it a no-argument constructor.
 */
data class OverviewPolyline (var points: String = "")
