package com.belnovo.songs.ikhits;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound caller in the same process reaches the
 * service itself through it.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	//--------------------------------------------------------------------------------

	public T getService() {
		return service;
	}

}
