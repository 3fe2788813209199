package com.daltavia.yadrly001;

import com.daltavia.idcardreader.StateCallback;

/**
 * The short name the screens give StateCallback: a(boolean) is onStateChanged.
 */
public abstract class d implements StateCallback {

    public abstract void a(boolean connected);

    @Override
    public void onStateChanged(boolean connected) {
        a(connected);
    }
}
