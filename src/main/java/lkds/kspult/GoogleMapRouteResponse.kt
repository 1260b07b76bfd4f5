package lkds.kspult

data class GoogleMapRouteResponse(

        private var routes: List<Route>

) {
        // read from routes each time: Gson fills routes without calling the constructor
        val points: String get() = routes.firstOrNull()?.overview_polyline?.points ?: ""
}
