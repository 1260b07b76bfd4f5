/*
 * A Retrofit directions request: getRoute passes the parsed GoogleMapRouteResponse to its callback
 * instead of returning it.
 */
package lkds.kspult

import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface GoogleMapRouteApi {

    /**
     * Origin and destination are sent unencoded.
     */
    @GET("/maps/api/directions/json")
    fun getRoute(@Query(value = "origin", encodeValue = false) position: String,
                 @Query(value = "destination", encodeValue = false) destination: String,
                 @Query("sensor") sensor: Boolean, @Query("language") language: String,
                 cb: Callback<GoogleMapRouteResponse>)
}
