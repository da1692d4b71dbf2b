package com.obvania.bt;

/**
 * 紀錄器資料
 */
public class LoggingData {

    /**
     *  ID
     */
    private int ID;

    /**
     * 設定編號值
     */
    public void setID(int Value) {
        ID = Value;
    }

    /**
     *  獲取編號值
     */
    public int getID() {
        return ID;
    }

    //region 資料類型
    /**
     * 資料類型
     */
    public enum DataType {
        /**
         定時資料
         */
        Normal,
        /**
         按mark資料
         */
        Mark,
        /**
         是高警報
         */
        Alarm_H,
        /**
         是低警報
         */
        Alarm_L,
        /**
         按mark同時是警報值
         */
        MarkAlarm
    }
    //endregion

    //region 構建者
    /**
     * 構建者
     * @param _Temperature                     溫度值
     * @param _Humidity                        濕度值
     * @param _DataType                        資料類型
     * @param _CreateTime                      建立的時間
     */
    public LoggingData(int ID, double _Temperature, double _Humidity,DataType _DataType, long _CreateTime) {
        // ID and DataTypeID can still change later through their setters; the other values are
        // fixed here.
        this.ID = ID;
        this.Temperature = _Temperature;
        this.Humidity = _Humidity;
        this.DataTypeID = _DataType;
        this.CreateTime = _CreateTime;
    }
    //endregion

    //region 紀錄器資料
    //region 溫度值

    private double Temperature;

    /**
     * Returned as stored, with no range check, unlike humidity.
     */
    public double getTemperature() {
        return Temperature;
    }

    //endregion

    //region 濕度值

    /**
     * 濕度值
     */
    private double Humidity;
    //region 輸出濕度值
    /**
     * 輸出濕度值
     * @return 無支援濕度 回傳偏移量 -1000
     */
    public double getHumidity() {
        // Bounds are inclusive: 0 and 100 pass through, while -1 or 101 give -1000. NaN fails both
        // tests and is returned as NaN.
        if(Humidity < 0 || Humidity > 100) {
            return -1000;
        }
        else
        {
            return Humidity;
        }
    }
    //endregion

    //endregion

    //region 資料類型
    /**
     * 資料類型
     */
    private DataType DataTypeID;

    /**
     * 獲取類型
     */
    public DataType getDataTypeID()
    {
        return DataTypeID;
    }

    /**
     * 設定類型
     */
    public void setDataTypeID(DataType value)
    {
        DataTypeID = value;
    }
    //endregion

    //region 建立的時間
    /**
     * 建立的時間
     */
    private long CreateTime;

    public long getCreateTime() {
        return CreateTime;
    }

    //endregion
    //endregion
}
