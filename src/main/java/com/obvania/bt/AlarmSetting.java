/*
 * Holds a low and a high threshold alarm, each with an enable flag, limit, alarm type and delay,
 * all public and mutable. IsAlarm tests a reading against the enabled limits only; the type and
 * delay fields are carried for callers and printed by toString. With the defaults both sides are
 * disabled, so IsAlarm returns false for any reading.
 */
package com.obvania.bt;

public class AlarmSetting {

    public boolean L_Enable = false;

    public boolean getL_Enable() {
        return L_Enable;
    }

    public double L = 2.0;

    public double getL() {
        return L;
    }

    public int L_AlarmType = 0;

    public int getL_AlarmType() {
        return L_AlarmType;
    }

    public long L_DelayTime = 0;

    public long getL_DelayTime() {
        return L_DelayTime;
    }

    public boolean H_Enable = false;

    public boolean getH_Enable() {
        return H_Enable;
    }

    public double H = 8.0;

    public double getH() {
        return H;
    }

    public int H_AlarmType = 0;

    public int getH_AlarmType() {
        return H_AlarmType;
    }

    public long H_DelayTime = 0;

    public long getH_DelayTime() {
        return H_DelayTime;
    }

    public AlarmSetting() {

    }

    /**
     * Parameter order puts both enables and limits first, then low type and delay, then high type
     * and delay, unlike the field layout.
     */
    public AlarmSetting(boolean l_Enable, double l, boolean h_Enable, double h, int l_alarmtype, long l_DelayTime, int h_alarmtype, long h_DelayTime) {
        L_Enable = l_Enable;
        L = l;
        L_AlarmType = l_alarmtype;
        L_DelayTime = l_DelayTime;
        H_Enable = h_Enable;
        H = h;
        H_AlarmType = h_alarmtype;
        H_DelayTime = h_DelayTime;
    }

    /**
     * Comparisons are strict and low is tried first: with L enabled at 2.0, a reading of 1.9
     * alarms but 2.0 does not; NaN never alarms.
     */
    public boolean IsAlarm(double Value) {
        if (L_Enable && Value < L) {
            return true;
        } else if (H_Enable && Value > H) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "L_Enable:" + getL_Enable() + " L:" + getL()
                + " L_AlarmType:" + getL_AlarmType() + " L_DelayTime:" + getL_DelayTime()
                + " H_Enable:" + getH_Enable() + " H:" + getH() + " H_AlarmType:" + getH_AlarmType()
                + " H_DelayTime:" + getH_DelayTime();
    }
}
