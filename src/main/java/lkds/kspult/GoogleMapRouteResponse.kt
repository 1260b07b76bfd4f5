package lkds.kspult

data class GoogleMapRouteResponse(

        private var routes: List<Route>,
        val points: String = routes[0].overview_polyline.points

)
