/*
 * Holds a route's overview polyline as a mutable data class property.
 */
package lkds.kspult

data class Route (var overview_polyline: OverviewPolyline)
