/*
 * Reads the operator code and GSM cell location from a TelephonyManager and turns them into plain
 * integers for country, network, area, cell and RNC. Each getter queries the TelephonyManager
 * afresh, so a value reflects the moment of the call. No operator, a non-GSM phone, a null cell
 * location or a denied permission yields 0 rather than an exception. applyBitmask uses the current
 * network type to decide whether area and cell IDs are cut to their low 16 bits and whether an RNC
 * ID is derived.
 */
package com.obmelio.android.tracker.gps;

import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Class that talks to the complex Android location datatypes and provides a far simpler interface to
 * interact with the cell location API.
 */
public class CellLocationInformation {
    private final TelephonyManager telephonyManager;

    public CellLocationInformation(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    /**
     * True when the operator code is present and non-empty; the collator skips all cell reads when
     * this is false.
     */
    public boolean supportsCellNetwork() {
        String networkOperator = telephonyManager.getNetworkOperator();

        return networkOperator != null && !networkOperator.isEmpty();
    }

    /**
     * The first three characters of the operator code, parsed as a number; for an operator code of
     * 23410 this gives 234.
     */
    public int getMcc() {
        String networkOperator = telephonyManager.getNetworkOperator();

        if (networkOperator != null && networkOperator.length() > 2)
            return Integer.parseInt(networkOperator.substring(0, 3));
        else
            return 0;
    }

    /**
     * Everything after the first three characters, so 23410 gives 10; codes of three or fewer
     * characters give 0.
     */
    public int getMnc() {
        String networkOperator = telephonyManager.getNetworkOperator();

        if (networkOperator != null && networkOperator.length() > 3)
            return Integer.parseInt(networkOperator.substring(3));
        else
            return 0;
    }

    public int getLac() {
        int lac = 0;

        int phoneType = telephonyManager.getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            try {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();

                if (gsmCellLocation != null)
                    lac = gsmCellLocation.getLac();
            } catch (SecurityException ex) { // location permission may be denied
            }
        }

        // On the network types listed in applyBitmask only the low 16 bits are kept, so 0x0012ABCD
        // becomes 0xABCD.
        if (applyBitmask())
            return lac & 0xFFFF;
        else
            return lac;
    }

    public int getCellId() {
        int cid = 0;
        int phoneType = telephonyManager.getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            try {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();

                if (gsmCellLocation != null)
                    cid = gsmCellLocation.getCid();
            } catch (SecurityException ex) { // location permission may be denied
            }
        }

        if (applyBitmask())
            return cid & 0xFFFF;
        else
            return cid;
    }

    /**
     * Non-zero only on GSM phones on those network types: the upper 16 bits of the cell ID, so
     * 0x0012ABCD gives 0x0012.
     */
    public int getRncId() {
        int rncId = 0;

        int phoneType = telephonyManager.getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            try {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();

                if (gsmCellLocation != null && applyBitmask())
                    rncId = (gsmCellLocation.getCid() >> 16) & 0xFFFF;
            } catch (SecurityException ex) { // location permission may be denied
            }
        }

        return rncId;
    }

    private boolean applyBitmask() {
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            default:
                return false;
        }
    }
}
