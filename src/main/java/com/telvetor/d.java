package com.telvetor;

/*
* The short names the screens read a DeviceEntry by.
* */
public abstract class d {

    public abstract String getName();

    public abstract String getAddress();

    public String a() {
        return getName();
    }

    public String b() {
        return getAddress();
    }
}
