/*
 * Maps the member answer: a list of Params entries, each one member's account id, member id, name,
 * gender, birthday, height, weight and avatar. Gson fills the fields directly. The two
 * constructors let the app build an entry in code. Only Params is Serializable, so single members
 * can be stored or passed on, not the whole answer.
 */
package com.teldario.turgoscope.bean;

import java.io.Serializable;
import java.util.ArrayList;

// Server answer {"error":0,"params":[{...member...}]}, read with Gson.
public class MemberBean {

    /**
     * Starts empty so a fresh bean has a list, though parsing can still set it to whatever the
     * answer holds.
     */
    private ArrayList<Params> params = new ArrayList<>();

    /**
     * Returns the field itself, so changes made through the result change this bean.
     */
    public ArrayList<Params> getParams() {
        return params;
    }

    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;

        private int accountid;
        private int memberid;
        private String name;
        private int gender;
        /**
         * Birthday is a long here, while the member requests send it as a String.
         */
        private long birthday;
        private float height;
        private float weight;
        private String avatar;

        /**
         * With this constructor present, Gson builds entries through it, and keys missing from the
         * answer keep their defaults, 0 or null.
         */
        public Params() {
        }

        /**
         * Takes the fields in declaration order; the ids come first, so swapping accountid and
         * memberid compiles silently.
         */
        public Params(int accountid, int memberid, String name, int gender, long birthday,
                      float height, float weight, String avatar) {
            this.accountid = accountid;
            this.memberid = memberid;
            this.name = name;
            this.gender = gender;
            this.birthday = birthday;
            this.height = height;
            this.weight = weight;
            this.avatar = avatar;
        }

        public int getAccountid() {
            return accountid;
        }

        public void setAccountid(int accountid) {
            this.accountid = accountid;
        }

        public int getMemberid() {
            return memberid;
        }

        public void setMemberid(int memberid) {
            this.memberid = memberid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public long getBirthday() {
            return birthday;
        }

        public void setBirthday(long birthday) {
            this.birthday = birthday;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
