/*
 * Holds a discovered Bluetooth device's name and address; it is serializable, and every pair of
 * instances compares as equal.
 */
package com.ct.xb.idcardscan;

import java.io.Serializable;

/**
 * 蓝牙设备信息
 */
public class BluetoothDeviceInfo implements Serializable, Comparable {
	String name;// 蓝牙设备名称
	String address;// 蓝牙设备地址

	@Override
	public int compareTo(Object another) {
		return compareWith((BluetoothDeviceInfo) another);
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns 0 for every argument, so a stable sort such as Collections.sort keeps devices in
	 * insertion order.
	 */
	public int compareWith(BluetoothDeviceInfo anotherDevice) {
		return 0;
	}

}
