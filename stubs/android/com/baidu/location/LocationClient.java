// Stand-in for the Baidu location SDK's LocationClient, over Android's LocationManager and Geocoder:
// start() hands the platform's newest last known location to the listeners on the main looper,
// unless stop() comes first.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		Location last = lastKnownLocation();
		// No last known location means no callback at all, whereas the Baidu SDK still calls
		// listeners with a location whose type marks the failure.
		if (last == null) {
			return;
		}
		// Platform coordinates pass on unconverted; coorType goes unread, whereas the Baidu SDK
		// converts to it.
		double lat = last.getLatitude();
		double lng = last.getLongitude();
		String addr = null;
		String city = null;
		if (option.isNeedAddress) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(lat, lng, 1);
				if (found != null && !found.isEmpty()) {
					addr = found.get(0).getAddressLine(0);
					city = found.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final BDLocation location = new BDLocation(lat, lng, addr, city);
		final List<BDLocationListener> targets = new ArrayList<BDLocationListener>(listeners);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : targets) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return newest;
	}
}
