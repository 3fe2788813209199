package com.c;

import com.quasavik.BoolCallback;

/**
 * The short name the screens give com.quasavik.BoolCallback: a(boolean) is onResult.
 */
public abstract class e implements BoolCallback {

	public abstract void a(boolean result);

	@Override
	public void onResult(boolean result) {
		a(result);
	}
}
