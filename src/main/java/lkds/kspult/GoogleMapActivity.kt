/*
 * Shows a map of the points passed in the launching intent. A single Lat/Long pair is centred at
 * zoom 15 with a titled marker, and LatArray/LongArray become draggable markers that are framed
 * together when there are two or more. onCreate reads the extras and asks for both location
 * permissions. Once both are held, initMap loads the map asynchronously, and onMapReady calls
 * getDevicesLocation, whose callback places the markers. On a restart only the splash layout is
 * shown.
 */
package lkds.kspult

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task

class GoogleMapActivity: AppCompatActivity(), OnMapReadyCallback {

    private val TAG = "MapActivity"

    private val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
    private val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * Identifies this activity's permission request; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1234
    private val DEFAULT_ZOOM = 15f

    // Making variables like this to access them inside different functions
    private var mMap: GoogleMap? = null
    /**
     * True only while both fine and coarse location are held; getDevicesLocation and onMapReady do
     * nothing with the location while it is false.
     */
    private var mLocationPermissionGranted = false
    lateinit var mFusedLocationProvideClient: FusedLocationProviderClient
    /**
     * Set from the last known location and only logged.
     */
    private var mCurrentLocation: Location? = null


    /**
     * 0.0 means there is no single point, so the centred view is skipped; a real latitude of
     * exactly 0.0 or unparseable text is skipped too.
     */
    var mLat: Double = 0.0
    var mLong: Double = 0.0
    /**
     * Parallel to mLongArray by index; mLongArray must be at least as long, since every mLatArray
     * index is also read from it.
     */
    var mLatArray: ArrayList<String> = ArrayList()
    var mLongArray: ArrayList<String> = ArrayList()
    /**
     * Holds only the markers built from the arrays; the titled marker from moveCamera is not
     * added, so it does not count toward the bounds view.
     */
    var markers: ArrayList<Marker> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check restart
        var sh:SharedPreferences = getSharedPreferences("settings", 0)

        // Compared with localClassName below; a match together with the.sRestart counts as a
        // restart.
        var activityName: String = sh.getString("","").toString()
        var sCurrent = localClassName

        var bRestart:Boolean = false
        if(activityName == sCurrent && the.sRestart)
            bRestart = true

        // On a restart only the splash layout is set: no extras are read, no permission is asked
        // and the map is never created.
        if(bRestart)
            setContentView(R.layout.activity_splash)
        else {
            if (intent.getStringExtra("Lat") != null) {
                // A "Lat" extra implies a "Long" extra; without it the !! throws. An empty one reads as 0.
                mLat = intent.getStringExtra("Lat")!!.toDoubleOrNull() ?: 0.0
                mLong = intent.getStringExtra("Long")!!.toDoubleOrNull() ?: 0.0
            }

            // As with Lat/Long, a LatArray extra implies a LongArray one, or the !! throws.
            if (intent.getStringArrayListExtra("LatArray") != null) {
                mLatArray = intent.getStringArrayListExtra("LatArray")!!
                mLongArray = intent.getStringArrayListExtra("LongArray")!!
            }

            // Setting view content
            setContentView(R.layout.activity_map)
            // Must follow setContentView, because initMap looks up the map fragment in
            // activity_map.
            getLocationPermission()
            // mMap is still null here, since getMapAsync reports the map later, so this call
            // places nothing; if permission is still pending, it does nothing at all.
            getDevicesLocation()
        }
    }

    private fun getDevicesLocation() {

        Log.d(TAG, "getDeviceLocation")
        // A new client is created on every call; the try catches a SecurityException if
        // lastLocation is refused.
        mFusedLocationProvideClient = LocationServices.getFusedLocationProviderClient(this)
        try {
            if (mLocationPermissionGranted) {
                val lastLocationTask: Task<Location> = mFusedLocationProvideClient.lastLocation
                lastLocationTask.addOnCompleteListener { task ->
                    // a location that comes before the map is left to the call from onMapReady
                    if (task.isSuccessful && mMap != null) {
                        Log.d(TAG, "onComplete found location")
                        Log.d(TAG, "GoogleMapActivity mLat = $mLat")
                        Log.d(TAG, "GoogleMapActivity mLong = $mLong")
                        mCurrentLocation = task.result
                        Log.d(TAG, "GoogleMapActivity mCurrentLocation = " + mCurrentLocation?.latitude.toString())
                        Log.d(TAG, "GoogleMapActivity mCurrentLocation = " + mCurrentLocation?.longitude.toString())

                        // add markers and their co-ordinates
                        var i = 0
                        while (i < mLatArray.size) {
                            Log.d(TAG, "GoogleMapActivity mLatArray[i] = $mLatArray")
                            // Unparseable text becomes 0.0. For example, LatArray ["55.75", "",
                            // "abc"] with LongArray ["37.6", "x", "30"] gives markers at (55.75,
                            // 37.6) and (0.0, 30.0), and the empty entry is skipped.
                            if (mLatArray[i] != "") {
                                var latlng = LatLng(mLatArray[i].toDoubleOrNull() ?: 0.0, mLongArray[i].toDoubleOrNull() ?: 0.0)
                                var marker: Marker = mMap!!.addMarker(MarkerOptions().position(latlng).draggable(true))!!
                                markers.add(marker)
                            }
                            i++
                        }

                        // set correct view if only single marker present
                        if (mLat != 0.0) {
                            moveCamera(LatLng(mLat, mLong), DEFAULT_ZOOM)
                        }


                        // set correct view if several markers present
                        if (markers.size > 1) {
                            val builder = LatLngBounds.Builder()

                            for (marker in markers) {
                                builder.include(marker.position)
                            }

                            val bounds = builder.build()

                            // Zero padding places the outermost markers right at the map edges.
                            val padding = 0 // offset from edges of the map in pixels
                            val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)

                            mMap!!.animateCamera(cu)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "getDeviceLocation" + e.message)
        }
    }

    /**
     * Jumps without animation, then adds a non-draggable marker with its info window open, titled
     * with both coordinates separated by three spaces, e.g. "55.75   37.6". Needs mMap to be set.
     */
    private fun moveCamera(latLng: LatLng, zoom: Float) {
        Log.d(TAG, "moveCamera to: lat: " + latLng.latitude + ", lng: " + latLng.longitude)
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        Log.d(TAG, "GoogleMapActivity: $latLng")
        Log.d(TAG, "GoogleMapActivity: mLat = $mLat")
        Log.d(TAG, "GoogleMapActivity: mLong = $mLong")
        val marker = mMap!!.addMarker(MarkerOptions()
                .position(LatLng(latLng.latitude, latLng.longitude))
                .title(latLng.latitude.toString() + "   " + latLng.longitude))
        marker!!.showInfoWindow()
    }

    private fun initMap() {
        Log.d(TAG, "initMap")
        // Needs the activity_map layout to be set; getMapAsync later calls onMapReady on this
        // activity.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    /**
     * Both permissions must be held. If either is missing, both are requested together and the
     * answer arrives in onRequestPermissionsResult.
     */
    private fun getLocationPermission() {
        Log.d(TAG, "getLocationPermission")
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
        if (ContextCompat.checkSelfPermission(this.applicationContext, FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this.applicationContext, COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true
                // initialise our map
                initMap()
            } else {
                ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST_CODE)
            }
        } else {
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reset first, so that a denial, an empty result from a cancelled request or another
        // request code all leave it false.
        mLocationPermissionGranted = false
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty()) {
                    var i = 0
                    while (i < grantResults.size) {
                        // A single denial ends the handler without loading the map.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            mLocationPermissionGranted = false
                            Log.d(TAG, "OnRequestPermissionFailed")
                            return
                        }
                        i++
                    }
                    Log.d(TAG, "OnRequestPermissionGranted")
                    mLocationPermissionGranted = true
                    // initialise our map
                    initMap()
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Toast.makeText(this, "Map is Ready", Toast.LENGTH_SHORT).show()
        Log.d(TAG, "Map Ready")
        mMap = googleMap

        // Without permission the map stays bare, with no markers and no location layer.
        if (mLocationPermissionGranted) {
            // get the current device location
            getDevicesLocation()
            // Returns only when neither permission is held; enabling the my-location layer needs
            // at least one of them.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            mMap!!.isMyLocationEnabled = true
            mMap!!.uiSettings.isMyLocationButtonEnabled = true
        }
    }
}
