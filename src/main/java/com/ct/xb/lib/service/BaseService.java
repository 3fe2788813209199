/*
 * Abstract Service base with a public running flag for subclasses.
 */
package com.ct.xb.lib.service;

import android.app.Service;

public abstract class BaseService extends Service {
	public boolean running = false;
}
