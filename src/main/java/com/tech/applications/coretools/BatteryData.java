package com.tech.applications.coretools;

/**
 * One reading of the battery: level in percent, voltage in volts, temperature in degrees Celsius.
 */
public class BatteryData {
    int _levelPercent;
    double _voltage;
    double _temperature;

    public BatteryData(int levelPercent, double voltage, double temperature) {
        _levelPercent = levelPercent;
        _voltage = voltage;
        _temperature = temperature;
    }

    public int getLevelPercent() {
        return _levelPercent;
    }

    public double getVoltage() {
        return _voltage;
    }

    public double getTemperature() {
        return _temperature;
    }
}
