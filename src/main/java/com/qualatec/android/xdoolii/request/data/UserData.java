package com.qualatec.android.xdoolii.request.data;

import android.content.Context;
import android.text.TextUtils;

import com.qualatec.android.xdoolii.R;

/**
 * getNM supplies the name and getID the id that praise lists and new comments record for the
 * current user.
 */
public class UserData {

    private int     ID;
    private String  ROLES;
    private String  NM;
    private String  userName;
    private String  STE;
    private int     BL;
    private String  IMG;
    private String  entryDays;
    private String  starLevel;
    private String  phone;
    private int     CID;
    private String  companyName;
    private String  companyFullName;
    private String  companyNum;
    private String  currency;
    private String  unit;
    private String  DNAME;
    private int     departmentId;
    private int     departmentBalance;

    public UserData() {
    }

    /**
     * @return the iD
     */
    public int getID() {
        return ID;
    }

    /**
     * @return the rOLES
     */
    public String getROLES() {
        return ROLES;
    }

    /**
     * @return the nM
     */
    public String getNM() {
        return NM;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the sTE
     */
    public String getSTE() {
        // Never returns null. A missing value becomes the empty string, so callers can concatenate
        // or compare without a null check.
        if (STE == null) {
            return "";
        }
        return STE;
    }

    /**
     * @param sTE the sTE to set
     */
    public void setSTE(String sTE) {
        STE = sTE;
    }

    /**
     * @return the bL
     */
    public int getBL() {
        return BL;
    }

    /**
     * @param bL the bL to set
     */
    public void setBL(int bL) {
        BL = bL;
    }

    /**
     * @return the iMG
     */
    public String getIMG() {
        return IMG;
    }

    /**
     * @param iMG the iMG to set
     */
    public void setIMG(String iMG) {
        IMG = iMG;
    }

    /**
     * @return the entryDays
     */
    public String getEntryDays() {
        return entryDays;
    }

    /**
     * @param entryDays the entryDays to set
     */
    public void setEntryDays(String entryDays) {
        this.entryDays = entryDays;
    }

    /**
     * @return the starLevel
     */
    public String getStarLevel() {
        return starLevel;
    }

    /**
     * @param starLevel the starLevel to set
     */
    public void setStarLevel(String starLevel) {
        this.starLevel = starLevel;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the cID
     */
    public int getCID() {
        return CID;
    }

    /**
     * @return the companyName
     */
    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyFullName() {
        return companyFullName;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    /**
     * @return the department name
     */
    public String getDNAME() {
        return DNAME;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public int getDepartmentBalance() {
        return departmentBalance;
    }

    public void setDepartmentBalance(int departmentBalance) {
        this.departmentBalance = departmentBalance;
    }

    public String getCurrency(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the def_currency
        // resource.
        if (TextUtils.isEmpty(currency)) {
            return context.getString(R.string.def_currency);
        }
        return currency;
    }

    public String getUnit(Context context) {
        // Same rule as getCurrency, with the def_unit resource as the fallback.
        if (TextUtils.isEmpty(unit)) {
            return context.getString(R.string.def_unit);
        }
        return unit;
    }

}
