/*
 * Pairs a provider name with a LocationManager. meetsCriteria2 answers for the lbs name from fixed
 * rules and hands every other name to the platform provider's own criteria check.
 */
package com.qualelin.map.api.location;

import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationProvider;

public class ProviderWrapper {

	private LocationManager manager;
	private String name;

	protected ProviderWrapper(LocationManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	static ProviderWrapper create(LocationManager manager, String name) {
		return new ProviderWrapper(manager, name);
	}

	private LocationProvider getProvider() {
		return manager.getProvider(name);
	}

	/**
	 * 判断LocationProvider是否符合给定标准
	 *
	 *
	 * <br>
	 * @param criteria 进行对比的依据
	 *
	 */
	public boolean meetsCriteria2(Criteria criteria) {
		if (LocationManagerProxy.LocNetwork.equals(name)) {
			if (criteria == null)
				return true;
			// lbs fails any criteria that require altitude, bearing or speed, or fine accuracy.
			// For example, ACCURACY_FINE gives false, while ACCURACY_COARSE with nothing required
			// gives true.
			if (criteria.isAltitudeRequired() || criteria.isBearingRequired()
					|| criteria.isSpeedRequired())
				return false;
			if (criteria.getAccuracy() == Criteria.ACCURACY_FINE) {
				return false;
			}
			return true;
		}

		return getProvider().meetsCriteria(criteria);
	}

}
