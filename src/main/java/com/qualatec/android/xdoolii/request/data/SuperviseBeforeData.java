/*
 * A serializable record of a supervision entry, held as five public string fields with no logic.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class SuperviseBeforeData implements Serializable{
    private static final long serialVersionUID = 7662754328423252036L;
    public String name;
    public String img;
    public String isOvertime;
    public String isClose;
    public String date;

    public SuperviseBeforeData() {
    }

}
