/*
 * Records how a user logged in: the company identifiers, login name, operator id and avatar, plus
 * which kind of company identifier was typed. It is built either from explicit values or from the
 * session's GlobalData user record. The stored login type decides whether getInputCompanyName
 * gives back the company number or the full name.
 */
package com.qualatec.android.xdoolii.request.data;

import com.qualatec.android.xdoolii.data.GlobalData;

public class UserLoginInfo {
    private String  companyNum;
    private String  companyShortName;
    private String  companyFullName;
    private String  loginName;
    private int     operatorId;
    private String  avatar;

    private String  loginType;

    /**
     * The codes kept in loginType. Only "1" counts as a number login, and any other non-null value
     * is treated as a full-name login. A null loginType makes isCompanyNumberLogin throw a
     * NullPointerException.
     */
    private static String LOGIN_TYPE_COM_NUM = "1";
    private static String LOGIN_TYPE_COM_FULL_NAME = "2";

    public UserLoginInfo(String companyNum, String companyShortName, String companyFullName,
            String loginType, String loginName, int operatorId, String avatar) {
        this.companyNum = companyNum;
        this.companyShortName = companyShortName;
        this.companyFullName = companyFullName;
        this.loginType = loginType;
        this.loginName = loginName;
        this.operatorId = operatorId;
        this.avatar = avatar;
    }

    /**
     * inputCompanyName must be non-null, because equals is called on it. Only an exact,
     * case-sensitive match with the company number selects type "1". Typing "1001" when the number
     * is "1001" gives "1"; typing the short name gives "2".
     */
    public UserLoginInfo(GlobalData gd, String inputCompanyName) {

        this(gd.getUserData().getCompanyNum(), gd.getUserData().getCompanyName(), gd.getUserData()
                .getCompanyFullName(),
                inputCompanyName.equals(gd.getUserData().getCompanyNum()) ? LOGIN_TYPE_COM_NUM
                        : LOGIN_TYPE_COM_FULL_NAME,
                gd.getUserData().getUserName(), gd.getUserData().getID(), gd.getUserData().getIMG());
    }

    public boolean isCompanyNumberLogin() {
        return loginType.equals(LOGIN_TYPE_COM_NUM);
    }

    /**
     * For type "2" this returns the full name even if the user typed the short name, because the
     * typed text itself is not stored.
     */
    public String getInputCompanyName() {
        return isCompanyNumberLogin() ? companyNum : companyFullName;
    }
    /**
     * @return the companyNum
     */
    public String getCompanyNum() {
        return companyNum;
    }

    /**
     * @return the companyShortName
     */
    public String getCompanyShortName() {
        return companyShortName;
    }

    /**
     * @return the companyFullName
     */
    public String getCompanyFullName() {
        return companyFullName;
    }

    /**
     * @return the loginName
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @return the operatorId
     */
    public int getOperatorId() {
        return operatorId;
    }

    /**
     * @return the avatar
     */
    public String getAvatar() {
        return avatar;
    }

    public String getLoginType(){
        return loginType;
    }

}
