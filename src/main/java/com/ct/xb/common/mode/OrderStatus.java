/*
 * Order status entry; toString joins key, value and type without separators, so "a", "b" and 3
 * give "ab3".
 */
package com.ct.xb.common.mode;

/**
 * 订单状态
 */
public class OrderStatus {
	public String key;
	public String value;
	public int type;

	@Override
	public String toString() {
		return key + value + type;
	}
}
