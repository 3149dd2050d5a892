/*
 * Turns the status LEDs and camera lights listed in DeviceType on or off and reads an uncalibrated
 * ambient-light ADC value. All of this goes through native methods in the deviceController
 * library, which is loaded when the class initializes. setDeviceStatus maps the status to 1 or 0,
 * calls the native method for the device type, and returns that call's result.
 */
package com.talrator.extsdk;

public class DeviceController {
    public enum DeviceType
    {
        RED_LED,GREEN_LED,YELLOW_LED,WHITE_LED, //状态指示灯
        INFRARED_LIGHT, INFRARED_POLARIZER, LASER_LIGHT, //摄像头补光灯，镭射灯
    }
    public enum DeviceStatus
    {
        ON, OFF
    }
    public DeviceController() {
    }
    public int setDeviceStatus(DeviceType type, DeviceStatus status)
    {
        // Stays 0 if no case matches; a null type throws NullPointerException at the switch.
        int ret = 0;
        int togl = 0;
        // Any status other than ON, including null, sends 0.
        if(status == DeviceStatus.ON)
        {
            togl = 1;
        }
        else
        {
            togl = 0;
        }
        switch (type) {
            case RED_LED:
                ret = nativeRedLedOnOff(togl);
                break;
            case GREEN_LED:
                ret = nativeGreenLedOnOff(togl);
                break;
            case YELLOW_LED:
                ret = nativeYellowLedOnOff(togl);
                break;
            case WHITE_LED:
                ret = nativeWhiteLedOnOff(togl);
                break;
            case INFRARED_LIGHT:
                ret = nativeInfraredLightOnOff(togl);
                break;
            case INFRARED_POLARIZER:
                ret = nativeInfraredPolarizerOnOff(togl);
                break;
            case LASER_LIGHT:
                ret = nativeLaserOnOff(togl);
                break;
            default:
                break;
        }
        return ret;
    }
    //获取环境光传感器值，的未校准的adc值
    public int getPhotoresistorValue()
    {
        // Passes the native value through unchanged, with no scaling.
        return  nativeGetPhotoresistorValue();
    }

    private native int nativeRedLedOnOff(int status);
    private native int nativeGreenLedOnOff(int status);
    private native int nativeYellowLedOnOff(int status);
    private native int nativeWhiteLedOnOff(int status);
    private native int nativeInfraredLightOnOff(int status);
    private native int nativeInfraredPolarizerOnOff(int status);
    private native int nativeLaserOnOff(int status);
    private native int nativeGetPhotoresistorValue();

    static{
        // Runs once at class initialization; if the library cannot be loaded this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("deviceController");
    }
}
