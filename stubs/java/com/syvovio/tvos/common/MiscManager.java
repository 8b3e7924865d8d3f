/*
 * Stand-in for the vendor TV SDK's misc manager (the TV's middleware, a device): the board's
 * facts (product, panel, barcode, versions, RF dongle) answer what a caller (a test or a run) has
 * set with setFact, and the hardware actions (LED, reset, screen lock, RF, audio) are kept in
 * sent, one line each.
 */
package com.syvovio.tvos.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiscManager {
    private final Map<String, Object> mFacts = new ConcurrentHashMap<String, Object>();
    public final List<String> sent = new CopyOnWriteArrayList<String>();

    public void setFact(String name, Object value) {
        mFacts.put(name, value);
    }

    private int intFact(String name) {
        return (Integer) mFacts.getOrDefault(name, 0);
    }

    private String stringFact(String name) {
        return (String) mFacts.getOrDefault(name, "");
    }

    private boolean booleanFact(String name) {
        return (Boolean) mFacts.getOrDefault(name, false);
    }

    private int keep(String line) {
        sent.add(line);
        return 1;
    }

    public int getCurrentProductIsCH() {
        return intFact("productType");
    }

    public String getCurProductName() {
        return stringFact("productName");
    }

    public int getPanelIdx() {
        return intFact("panelIdx");
    }

    public int getPanelType() {
        return intFact("panelType");
    }

    public int getPanelSize() {
        return intFact("panelSize");
    }

    public String getPanelName() {
        return stringFact("panelName");
    }

    public boolean isPanelPDP() {
        return booleanFact("panelPDP");
    }

    public int getBarCodeStatus() {
        return intFact("barCodeStatus");
    }

    public String getBarCodeString() {
        return stringFact("barCode");
    }

    public boolean isInFactoryMode() {
        return booleanFact("factoryMode");
    }

    public String getAQVersion() {
        return stringFact("aqVersion");
    }

    public String getPQVersion() {
        return stringFact("pqVersion");
    }

    public int getAppStoreProduct() {
        return intFact("appStoreProduct");
    }

    public int getRFStatus() {
        return intFact("rfStatus");
    }

    public int getRFDongleDspID() {
        return intFact("rfDongleDspID");
    }

    public int getMicInDspId() {
        return intFact("micInDspID");
    }

    public boolean setLEDStatus(int status) {
        return keep("setLEDStatus " + status) == 1;
    }

    public int doUserReset(int flag) {
        return keep("doUserReset " + flag);
    }

    public boolean setScreenLock(boolean lock) {
        return keep("setScreenLock " + lock) == 1;
    }

    public int setRFStatus(int bit, int value) {
        return keep("setRFStatus " + bit + " " + value);
    }

    public int doRFDongleUIDReset(int flag) {
        return keep("doRFDongleUIDReset " + flag);
    }

    public void setUsbBkMute(boolean mute) {
        keep("setUsbBkMute " + mute);
    }

    public void setChannelVolume(int volume) {
        keep("setChannelVolume " + volume);
    }
}
