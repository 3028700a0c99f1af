/*
 * Plain holder for one reading with the ids of its account and member. It has no constructor
 * beyond the default, so every field is filled through its setter. It is not Serializable, unlike
 * DataBean.ListData.
 */
package com.teldario.turgoscope.bean;

// A reading kept in the local table until it is uploaded.
public class LocalData {

    private long datetime;
    /**
     * The account id is a String here, while MemberBean.Params keeps it as an int.
     */
    private String accountid;
    private int memberid;
    private int low_press;
    private int high_press;
    private int heart;

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }

    public int getMemberid() {
        return memberid;
    }

    public void setMemberid(int memberid) {
        this.memberid = memberid;
    }

    public int getLow_press() {
        return low_press;
    }

    public void setLow_press(int low_press) {
        this.low_press = low_press;
    }

    public int getHigh_press() {
        return high_press;
    }

    public void setHigh_press(int high_press) {
        this.high_press = high_press;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }
}
