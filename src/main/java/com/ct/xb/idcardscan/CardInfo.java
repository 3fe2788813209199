/*
 * Serializable holder for the results of one card read: personal text fields, validity dates, a
 * raw wlt byte buffer and a portrait Bitmap, plus image paths, reserved strings, decoded offline
 * and online data and reader metadata. Many fields are public and some also have plain getters and
 * setters, so callers may use either. Nothing here validates values or keeps fields consistent
 * with each other.
 */
package com.ct.xb.idcardscan;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the fields read from one ID card. Text fields start as null, except the dates, the
 * reserved and data fields and the paths, which start as "".
 */
public class CardInfo implements Serializable{

    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String idNo;
    public String police;
    public String startDate="";
    public String endDate="";
    /**
     * Fixed at 1024 zero-filled bytes until a reader copies data in or replaces the array.
     * toString prints every entry.
     */
    public byte[] wltData=new byte[1024];
    /**
     * Public, and also reachable through setPortrait and getPortrait, which read and write this
     * same field.
     */
    public Bitmap portrait;

    /**
     * The paths start as "" rather than null, so the getters return "" until a setter stores
     * something else.
     */
    private String frontPath="";
    private String backPath="";
    private String headPath="";
    private String bitmapPath="";

    public String getBitmapPath() {
        return bitmapPath;
    }

    public void setBitmapPath(String bitmapPath) {
        this.bitmapPath = bitmapPath;
    }

    public void setFrontPath(String frontPath) {
        this.frontPath = frontPath;
    }

    public void setBackPath(String backPath) {
        this.backPath = backPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public String getFrontPath() {
        return frontPath;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setPortrait(Bitmap portrait) {
        this.portrait = portrait;
    }

    public Bitmap getPortrait() {
        return portrait;
    }

    /**
     * Public fields with no accessors. They start as "" and are not included in toString.
     */
    public String reserved1="";
    public String reserved2="";
    public String reserved3="";
    public String reserved4="";

    /**
     * The reader's encrypted card data, decoded by the server: offline (JL type "5") or online
     * (JL type "6").
     */
    public String offlineData="";
    /**
     * Starts as "", like offlineData, so an empty string means no data has been stored yet.
     */
    public String onlineData="";

    /** Card serial number, card signature and the card's raw read (Base64), as the readers give them. */
    private String uuid;
    private String signature;
    private String originalData;
    private String timeTag;

    /**
     * Unlike the text fields, uuid, signature, originalData and timeTag have no initial value, so
     * their getters return null until set.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOriginalData() {
        return originalData;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public void setTimeTag(String timeTag) {
        this.timeTag = timeTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPolice() {
        return police;
    }

    public void setPolice(String police) {
        this.police = police;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        // The output is labelled IdentityCardInfo and prints startDate and endDate as start and
        // end. It leaves out the paths, reserved fields, offline and online data and the reader
        // metadata. The portrait appears through Bitmap's own toString.
        return "IdentityCardInfo{" +
                "name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", birth='" + birth + '\'' +
                ", address='" + address + '\'' +
                ", idNo='" + idNo + '\'' +
                ", police='" + police + '\'' +
                ", start='" + startDate + '\'' +
                ", end='" + endDate + '\'' +
                ", wlt=" + Arrays.toString(wltData) +
                ", bitmap=" + portrait +
                '}';
    }

}
