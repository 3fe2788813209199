package cn.com.ralvivan.model;

/**
 * Stands in for the ST710 reader SDK's card bean, as its JSON is mapped (Jackson, public fields):
 * period is "start-end", avatar the portrait image (Base64 in the JSON).
 */
public class IdentityCardZ {
    public String name;
    public String sex;
    public String address;
    public String birth;
    public String cardNo;
    public String authority;
    public String ethnicity;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public String period;
    public byte[] avatar;
}
