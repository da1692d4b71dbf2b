package com.obvania.bt;

/**
 * 溫度單位
 */
public enum TemperatureUnitType {
    /**
     * 攝氏溫標
     */
    C,
    /**
     * 華氏溫標
     */
    F,
    /**
     * 克耳文溫標／絕對溫標
     */
    K,
    /**
     * Declaration order fixes the ordinals; inserting a value shifts every later one.
     */
    R,
    /**
     * 列氏溫標
     */
    Re


}
