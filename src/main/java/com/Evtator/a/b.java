package com.Evtator.a;

import com.Evtator.reader.ConnectionListener;

/**
 * The short name the screens give ConnectionListener: a(boolean) is onConnectionChanged.
 */
public abstract class b extends ConnectionListener {

	public abstract void a(boolean isConnected);

	@Override
	public void onConnectionChanged(boolean isConnected) {
		a(isConnected);
	}
}
