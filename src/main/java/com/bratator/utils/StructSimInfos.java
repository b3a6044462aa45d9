/*
 * Plain holder for a SIM's operator name and its active and connected flags, with getters and
 * setters and no logic. The name starts empty and both flags start false.
 */
package com.bratator.utils;

public class StructSimInfos {

    //region Attributs

    private String operatorName = "";

    private boolean isActive = false;

    private boolean isConnected = false;

    //endregion

    //region Gets & Sets

    public String getOperatorName() {
        return this.operatorName;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public void setOperatorName(String value) {

        this.operatorName = value;

    }

    public void setIsActive(boolean value) {

        this.isActive = value;

    }

    public void setIsConnected(boolean value) {

        this.isConnected = value;

    }

    //endregion
}
