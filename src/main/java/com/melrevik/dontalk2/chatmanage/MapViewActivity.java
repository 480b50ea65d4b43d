/*
 * Shows a map on which the user picks a place and returns its coordinates and address text to the
 * calling screen; in read-only mode it only shows a pin. The place can be chosen by tapping the
 * map, by typing an address, or with the my-position button. Each path updates the shared fields
 * lat, lng, fullAddress and my_location, and clickSend copies these into the result intent. Setup
 * waits for getMapAsync, and the activity is closed if the location permission check reports
 * anything. Addresses are looked up with the platform Geocoder on AsyncTasks, falling back to
 * Google's geocoding web service on a plain thread, and each newly chosen point is saved in the
 * "dontalk" preferences as the next starting point.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends BaseFragmentActivity implements GoogleMap.OnMapClickListener, LocationListener, GoogleMap.OnMarkerClickListener {
	/**
	 * Codes passed to showErrorPopUp; each one picks the title string of the dialog.
	 */
	static final int MAP_ERROR_POPUP_TYPE_CANNOT_USE_LOCATION = 0;
	static final int MAP_ERROR_POPUP_TYPE_GENERAL_ERROR = 1;
	
	private GoogleMap gmap;
	/**
	 * Text returned under the "address" extra by clickSend; set by setAddress, by a successful
	 * setLocation and by checkGeoCodeManualy.
	 */
	String fullAddress = "";
	LatLng my_location;
	/**
	 * Result of getGeoPoint during the fallback lookup, as {latitude, longitude}, or null when the
	 * lookup failed.
	 */
	double[] point;
	/**
	 * The selected coordinates that clickSend returns. They start equal to the default strings
	 * below and are replaced by the saved preference values when no coordinates are passed in.
	 */
	double lat = 37.51628, lng = 127.040177;
	/**
	 * Read from the "mode" intent extra once the map is ready; holds MODE_NORMAL or
	 * MODE_ONLY_READ.
	 */
	int mode = 0;
	static final String DEFAULT_LOCATION_LAT = "37.516280";
	static final String DEFAULT_LOCATION_LNG = "127.040177";
	/**
	 * Preference keys in the "dontalk" file. Values are written with String.valueOf and parsed
	 * back with Double.valueOf.
	 */
	static final String PREF_DEFAULT_LOCATION_LAT_KEY = "pref_default_location_lat";
	static final String PREF_DEFAULT_LOCATION_LNG_KEY = "pref_default_location_lng";
	/**
	 * Set in onDestroy and checked by both AsyncTasks, so a lookup that finishes late does not
	 * touch views or the map.
	 */
	boolean mDestroyed = false;

	public static final int MODE_NORMAL				= 0;		// pick a location and send it back
	public static final int MODE_ONLY_READ			= 1;		// view only, controls hidden
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSSLSocketFactory();
		setContentView(R.layout.activity_map_view);
		
		((TextView) findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.chats_room_place));
	
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				ArrayList<PermissionData.PERMISSION> temp = new ArrayList<PermissionData.PERMISSION>();
				temp.add(PermissionData.PERMISSION.LOCATION);
				// A non-empty list from checkSelectPermissions closes the activity before any map
				// or location call is made.
				ArrayList<PermissionData.PERMISSION> permissions = PermissionManager.inst().checkSelectPermissions(MapViewActivity.this, temp);
				if(permissions != null && permissions.size() > 0) {
					finish();
					return ;
				}
				
				
				gmap = googleMap;
				// With no map, the address, input, my-position and send views are hidden, and no
				// listeners are attached.
				if (gmap == null) {
			        findViewById(R.id.address).setVisibility(View.GONE);
			        findViewById(R.id.input).setVisibility(View.GONE);
			        findViewById(R.id.myposition).setVisibility(View.GONE);
			        
					findViewById(R.id.tv_dontalk_title_bar_right_text_btn).setVisibility(View.GONE);
					
					return;
				}else{
					fullAddress = getString(R.string.brinicle_address);
					
			        Intent intent = getIntent();
			        mode = intent.getIntExtra("mode", MODE_NORMAL);
			        
					// Caller coordinates are used only when both are nonzero. For example, lat 0
					// with lng 127 falls through to the saved-default branch. Read-only mode hides
					// the controls only in this branch.
					double cur_lat = intent.getDoubleExtra("lat", 0);
					double cur_lng = intent.getDoubleExtra("lng", 0);
					if(cur_lat != 0 && cur_lng != 0){
						my_location = new LatLng(cur_lat, cur_lng);
						
						if(mode == MODE_ONLY_READ)
						{
							setControls(false);
						}
					}else{
						SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
	
						// If a stored value fails to parse, lat and lng keep their field values.
						try{
							lat = Double.valueOf(sp.getString(PREF_DEFAULT_LOCATION_LAT_KEY, DEFAULT_LOCATION_LAT));
							lng = Double.valueOf(sp.getString(PREF_DEFAULT_LOCATION_LNG_KEY, DEFAULT_LOCATION_LNG));
						}catch(Exception e){
							
						}
	
						my_location = new LatLng(lat, lng);

						// The my-location layer is switched on only around this read.
						// getMyLocation also registers for updates, so onLocationChanged can move
						// the pin again later.
						gmap.setMyLocationEnabled(true);
						gmap.getMyLocation();

						
						// With no last-known fix, the pin stays on the saved or default point.
						double _myLocation[] = getMyLocation();
						if (_myLocation != null) {
							my_location = new LatLng(_myLocation[0],_myLocation[1]);
						} else {
							my_location = new LatLng(lat, lng);
						}
						
						
						gmap.setMyLocationEnabled(false);
						setControls(true);
					}
			        // Centres the camera at zoom 15 and draws the single pin used throughout the
			        // activity.
			        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(my_location, 15));
			        gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
			        
					// Map taps move the pin only outside read-only mode. Marker clicks are handled
					// in both modes.
					if(mode != MODE_ONLY_READ)
					{
						gmap.setOnMapClickListener(MapViewActivity.this);
					}
					
			        gmap.setOnMarkerClickListener(MapViewActivity.this);

			        gmap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						
						@Override
						public void onInfoWindowClick(Marker marker) {
							Toast.makeText(getApplicationContext(), "You clicked on InfoWindow ...", Toast.LENGTH_LONG).show();
						}
					});
					
					// Reverse-geocodes the starting point to fill the address label and
					// fullAddress.
					setAddress(my_location.latitude, my_location.longitude, null);
					
					TextView v = ((TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
					v.setText(getString(R.string.chats_room_send));
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickSend(v);
						}
					});
					
					findViewById(R.id.myposition).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing the flag lets the next location callback move the pin once
							// more.
							bFoundLocation = false;
							gmap.setMyLocationEnabled(true);
							gmap.getMyLocation();

							double _myLocation[] = getMyLocation();
							gmap.setMyLocationEnabled(false);

							if (_myLocation != null) {
								my_location = new LatLng(_myLocation[0], _myLocation[1]);
								
								lat = _myLocation[0];
								lng = _myLocation[1];
								
								gmap.animateCamera(CameraUpdateFactory.newLatLng(my_location));
								gmap.clear();
								gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
								
								setAddress(my_location.latitude, my_location.longitude, null);

								// Saves the point as the starting location for the next visit.
								SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
								sp.edit()
									.putString(PREF_DEFAULT_LOCATION_LAT_KEY, String.valueOf(lat))
									.putString(PREF_DEFAULT_LOCATION_LNG_KEY, String.valueOf(lng))
									.commit();
							} else {
								// No last-known fix from either provider shows the
								// cannot-use-location dialog.
								showErrorPopUp(MAP_ERROR_POPUP_TYPE_CANNOT_USE_LOCATION);
							}
						}
					});
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		ArrayList<PermissionData.PERMISSION> temp = new ArrayList<PermissionData.PERMISSION>();
		temp.add(PermissionData.PERMISSION.LOCATION);
		ArrayList<PermissionData.PERMISSION> permissions = PermissionManager.inst().checkSelectPermissions(MapViewActivity.this, temp);
		if(permissions != null && permissions.size() > 0) {
			finish();
			return ;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * false hides the input box, send button and my-position button. true shows them and makes the
	 * keyboard Done action start setLocation, but only when the network is available. In both
	 * cases a back or close button is wired to clickBack.
	 */
	public void setControls(boolean enabled){
		EditText input_box = (EditText) findViewById(R.id.input);
		View completeButton = (View) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		Button myPositionButton = (Button) findViewById(R.id.myposition);
			
		if(enabled == false){
			input_box.setVisibility(View.GONE);
			completeButton.setVisibility(View.GONE);
			myPositionButton.setVisibility(View.GONE);
		}else{
			input_box.setVisibility(View.VISIBLE);
			myPositionButton.setVisibility(View.VISIBLE);
			completeButton.setVisibility(View.VISIBLE);
			
			input_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if(Global.isNetworkAvailable(MapViewActivity.this)){
							setLocation(v.getText().toString());
						}

					}
					// Returning false leaves the keyboard's own handling of the action in place.
					return false;
				}
			});
		}
		
		Intent intent = getIntent();
		// The "bCapsule" extra decides whether the close view or the back view appears. Both call
		// clickBack.
		boolean bCapsule = intent.getBooleanExtra("bCapsule", false);
		if (bCapsule == true) {
			View button = findViewById(R.id.view_dontalk_title_bar_close);
	        button.setVisibility(View.VISIBLE);
	        button.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View arg0) {
	        		clickBack();
				}
			});
		} else {
			View button = findViewById(R.id.view_dontalk_title_bar_back);
	        button.setVisibility(View.VISIBLE);
	        button.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View arg0) {
	        		clickBack();
				}
			});
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mDestroyed = true;
		
		// Stops the GPS and network updates registered by getMyLocation.
		removeLocationUpdate();
		
		System.gc();
	}
	/**
	 * Fallback forward geocoding, run on its own thread because getLocationInfo blocks on the
	 * network. Newlines become spaces and spaces become %20, so "Main St\nTown" is sent as
	 * "Main%20St%20Town". Other characters are sent unchanged.
	 */
	void checkGeoCodeManualy(final String strAddress) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject pointObj = getLocationInfo(strAddress.replace("\n", " ").replace(" ", "%20"));
				point = getGeoPoint(pointObj);
				// A null point, meaning no result or a failed parse, shows the general error
				// dialog on the UI thread.
				if (point == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showErrorPopUp(MAP_ERROR_POPUP_TYPE_GENERAL_ERROR);
						}
					});
					return;
				}
				
				// These fields are written on the background thread before the map update is
				// posted.
				lat = point[0];
				lng = point[1];
				fullAddress = strAddress;

				// Views and the map may only be changed on the UI thread, so the pin move, the
				// label update and the preference save are posted here.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView) findViewById(R.id.address)).setText(strAddress);
						my_location = new LatLng(lat, lng);
						gmap.animateCamera(CameraUpdateFactory.newLatLng(my_location));
						gmap.clear();
						gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
						SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
						sp.edit()
							.putString(PREF_DEFAULT_LOCATION_LAT_KEY, String.valueOf(lat))
							.putString(PREF_DEFAULT_LOCATION_LNG_KEY, String.valueOf(lng))
							.commit();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Forward-geocodes typed text with the platform Geocoder, asking for up to 5 matches and using
	 * the first one. An IOException starts the web-service fallback from the background thread and
	 * returns null.
	 */
	public void setLocation(final String strAddress) {
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... params) {
				if (mDestroyed)
					return null;
				
				try {
					Geocoder geocoder = new Geocoder(MapViewActivity.this);
					List<Address> addresses = null;
					
					addresses = geocoder.getFromLocationName(strAddress,  5);
					return addresses;
				} catch (IOException e) {
					e.printStackTrace();
					checkGeoCodeManualy(strAddress);
					return null;
				}
				
			}
			
			@Override
			protected void onPostExecute(List<Address> result) {
				if (mDestroyed)
					return;
				
				// A null or empty result ends here with no dialog. In the IOException case the
				// fallback reports its own errors.
				if (result != null  && result.size() > 0) {
					final Address location = result.get(0);
					location.getLatitude();
					location.getLongitude();
					
					// The first match is reverse-geocoded through setAddress. On true, the pin
					// moves and fullAddress is replaced by the typed text, which overrides the
					// label text setAddress just stored. On false, the web-service fallback runs.
					setAddress(location.getLatitude(), location.getLongitude(), new Global.BoolBlock() {
						@Override
						public void onResult(boolean isSuccess) {
							if (isSuccess) {
								my_location = new LatLng(location.getLatitude(), location.getLongitude());
								gmap.animateCamera(CameraUpdateFactory.newLatLng(my_location));
								gmap.clear();
								gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
								lat = location.getLatitude();
								lng = location.getLongitude();
								fullAddress = strAddress;
							} else {
								checkGeoCodeManualy(strAddress);
							}
						}
					});
				}
			}
		}.execute();
	}
	
	/**
	 * Blocking static call that must run off the main thread. It GETs Google's geocoding JSON for
	 * an already-escaped address and reads the body one byte at a time. Network errors leave the
	 * body empty, and a body that fails to parse yields an empty JSONObject.
	 */
	public static JSONObject getLocationInfo(String address) {
		HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?address="
				+ address + "&ka&sensor=false");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
 
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
 
		return jsonObject;
	}
	
	/**
	 * Returns results[0].geometry.location as {lat, lng}, or null on any JSONException, including
	 * an empty or absent results array. For example,
	 * {"results":[{"geometry":{"location":{"lat":1.5,"lng":2.5}}}]} gives [1.5, 2.5].
	 */
	public static double[] getGeoPoint(JSONObject jsonObject) {
 
		Double lon = new Double(126.9981527);
		Double lat = new Double(37.4822808);
 
		try {
 
			lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");
 
			lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");
 
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
 
		return new double[]{lat, lon};
	}
	
	/**
	 * Stores the point and reverse-geocodes it on an AsyncTask, asking for one address, then shows
	 * the text in the address label and fullAddress. With no network, the label first shows "lat,
	 * lng", such as "1.5, 2.5", and block is told false.
	 */
	public void setAddress(final double lat, final double lng, final Global.BoolBlock block) {
		this.lat = lat;
		this.lng = lng;
		if (Global.isNetworkAvailable(this) == false) {
			String address = new String(this.lat + ", " + this.lng);
			((TextView) findViewById(R.id.address)).setText(address);
			fullAddress = address;
			if (block != null)
				block.onResult(false);
		}
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... params) {
				if (mDestroyed)
					return null;
				
				try {
					Geocoder geocoder = new Geocoder(getApplicationContext());
					List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
					return addresses;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				
			}
			
			@Override
			protected void onPostExecute(List<Address> result) {
				if (mDestroyed)
					return;
				
				// A null list, from an exception or a destroyed activity, shows the general error
				// dialog and returns without calling block.
				if (result == null) {
					showErrorPopUp(MAP_ERROR_POPUP_TYPE_GENERAL_ERROR);
					return;
				}
				
				if (result != null  && result.size() > 0) {
					Address location = result.get(0);
					if (location.getMaxAddressLineIndex() >= 0) {
						// Builds the label from the first address line with the country name
						// removed and the result trimmed. For example, "Countryland Main St 5"
						// with country "Countryland" gives "Main St 5". If that is empty, locality
						// is used, then admin area, then "lat, lng".
						String address = location.getAddressLine(0);
						if (location.getCountryName() != null)
							address = address.replace(location.getCountryName(), "").trim();
						if (address.length() == 0)
							address = location.getLocality();
						if (address == null || address.length() == 0)
							address = location.getAdminArea();
						
						if (address == null || address.isEmpty()) {
							address = new String(MapViewActivity.this.lat + ", " + MapViewActivity.this.lng);
						}
							
						((TextView) findViewById(R.id.address)).setText(address);
						fullAddress = address;
						MapViewActivity.this.lat = lat;
						MapViewActivity.this.lng = lng;
					}
				}
				
				// block gets true for any non-null list, even an empty one, in which case the
				// label is left unchanged.
				if (block != null)
					block.onResult(true);
			}
		}.execute();
	}
	
	/**
	 * Lets only the first location fix after a reset move the pin. Map taps set it to true, so
	 * later fixes do not override the user's choice.
	 */
	boolean bFoundLocation = false;
	@Override
	public void onLocationChanged(Location location) {
		if (bFoundLocation == false) {
			bFoundLocation = true;
			// These locals hide the fields. The fields are updated through setAddress.
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			my_location = new LatLng(lat, lng);
			gmap.animateCamera(CameraUpdateFactory.newLatLng(my_location));
			gmap.clear();
			gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
			setAddress(my_location.latitude, my_location.longitude, null);

			SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
			sp.edit()
				.putString(PREF_DEFAULT_LOCATION_LAT_KEY, String.valueOf(lat))
				.putString(PREF_DEFAULT_LOCATION_LNG_KEY, String.valueOf(lng))
				.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Global.hideSoftKeyboard(this);
	}
	
	public void clickBack() {
		onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clickBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns the current lat, lng and fullAddress as extras on the launching intent with
	 * RESULT_OK. A lookup still running is not waited for.
	 */
	public void clickSend(View v) {
		Intent intent = getIntent();
		
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("address", fullAddress);
		setResult(RESULT_OK, intent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		finish();
	}
	
	public void clickSendTest(View v) {
		if (gmap == null) {
			return;
		}
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Puts the coordinates into the title and snippet. Returning true consumes the click, so
		// the map's default marker handling does not run.
		marker.getPosition();
		marker.setTitle("Longitude=" + marker.getPosition().longitude);
		marker.setSnippet("Latitude=" + marker.getPosition().latitude);
		return true;
	}
	@Override
	public void onMapClick(LatLng location) {
		if(location != null){
			bFoundLocation = true;
			
			my_location = new LatLng(location.latitude, location.longitude);
			gmap.clear();
			gmap.addMarker(new MarkerOptions().position(my_location)).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
			// setAddress assigns the lat and lng fields at once, so the values saved below are the
			// tapped point.
			setAddress(my_location.latitude, my_location.longitude, null);

			SharedPreferences sp = getSharedPreferences("dontalk", MODE_PRIVATE);
			sp.edit()
				.putString(PREF_DEFAULT_LOCATION_LAT_KEY, String.valueOf(lat))
				.putString(PREF_DEFAULT_LOCATION_LNG_KEY, String.valueOf(lng))
				.commit();
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	/**
	 * Returns the last known GPS fix, or the network fix if there is none, as {lat, lng}, and null
	 * when neither provider has one. Both providers are also registered to call onLocationChanged,
	 * with a minimum time of 1 ms and a minimum distance of 2 m, until removeLocationUpdate runs.
	 */
	public double[] getMyLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location updateLocation = null;
		
		updateLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (updateLocation == null) {
			updateLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1, 2, MapViewActivity.this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				1, 2, MapViewActivity.this);
		
		if (updateLocation != null) {
			return new double[]{updateLocation.getLatitude(), updateLocation.getLongitude()}; 
		} else {
			return null;
		}
	}
	
	public void removeLocationUpdate() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
	}

	void initSSLSocketFactory() {
	}
	
	DontalkCustomAlertDialog mErrorDialog = null;
	/**
	 * Shows at most one dialog at a time. Further calls are ignored until dismissal clears
	 * mErrorDialog. An unknown type leaves the title null.
	 */
	void showErrorPopUp(int type) {
		if (mErrorDialog != null)
			return;
		
		mErrorDialog =  new DontalkCustomAlertDialog(this);
		
		String title = null;
		if (type == MAP_ERROR_POPUP_TYPE_CANNOT_USE_LOCATION) {
			title = getString(R.string.dontalk_gps_cannot_use);
		} else if (type == MAP_ERROR_POPUP_TYPE_GENERAL_ERROR) {
			title = getString(R.string.dontalk_gps_cannot_load);
		}
		
		mErrorDialog.makeType5(title, null, null);
		
		mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mErrorDialog = null;
			}
		});
		
		mErrorDialog.show();
	}
}
