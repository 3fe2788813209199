package com.ct.xb.common.mode;

/**
 * Plain public string fields with no accessors.
 */
public class XiaoBaiOrderInfo {
    public String orderId;//订单号
    public String shopsName;//网点名称
    public String saleperson;//营业员
    public String ICCID;//ICCID
    public String packageName;//套餐合约
    public String address;//寄送地址
}
