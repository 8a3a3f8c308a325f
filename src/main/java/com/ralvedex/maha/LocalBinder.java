package com.ralvedex.maha;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; the client casts it to the service it bound.
 */
public class LocalBinder extends Binder {
	private final Service service;

	public LocalBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
