package com.telvetor;

/*
* The short name the screens give ConnectionListener: a(boolean) is onConnectionChanged.
* */
public abstract class e implements ConnectionListener {

    public abstract void a(boolean connected);

    @Override
    public void onConnectionChanged(boolean connected) {
        a(connected);
    }
}
