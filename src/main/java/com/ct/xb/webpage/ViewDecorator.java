/*
 * A single hook: subclasses take a view and return a view.
 */
package com.ct.xb.webpage;

import android.view.View;

/**
 * Binds a page's views inside a content view that an activity set.
 */
public abstract class ViewDecorator {

    protected abstract View decorateView(View view);
}
