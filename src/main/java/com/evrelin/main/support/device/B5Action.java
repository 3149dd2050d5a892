/*
 * Drives the B5 device's LEDs, infrared light and polarizer through a DeviceController, and uses
 * the Android Camera API to hold the camera flash on as a torch. getInstance creates one shared
 * instance on first use. That instance holds the controller, the open camera and the on/off flags.
 * Toggle methods flip a flag and send the matching status, while the boolean setters send a status
 * without touching any flag. Whether the torch is on is shown by m_Camera being open, not by a
 * flag.
 */
package com.evrelin.main.support.device;

import android.hardware.Camera;

import com.talrator.extsdk.DeviceController;
import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.util.LogHelper;

public class B5Action {

    private static final String TAG = "B5Action";

    private static B5Action mInstance;

    /**
     * Created only when CommonUtils.isB5() returns true; otherwise it stays null, so the LED and
     * infrared methods are meant for B5 devices only.
     */
    private DeviceController mDeviceController;
    /**
     * Non-null exactly while the torch is held on; closeLightOff releases the camera and resets
     * this to null.
     */
    private Camera m_Camera;

    public static B5Action getInstance(){
        if(mInstance == null){
            mInstance = new B5Action();
        }

        return mInstance;
    }

    private boolean mIsRedLedOn = false;
    private boolean mIsGreenLedOn =false;
    private boolean mIsYellowLedOn = false;
    private boolean mIsWhiteLedOn = false;
    private boolean mIsInfraredOn = false;
    private boolean mIsLaserOn = false;
    private boolean mIsFlashLightOn = false;


    private B5Action(){

        // Any exception while checking the device or building the controller is logged and
        // swallowed, leaving mDeviceController null.
        try{
            if(CommonUtils.isB5()){
                mDeviceController = new DeviceController();
            }
        }catch (Exception ex){
            LogHelper.write(ex.toString());
        }
    }

    /**
     * 只有白光，切换状态
     */
    public void toggleFlashLight(){

        // Uses its own flag rather than mIsWhiteLedOn, so this method and toggleWhiteLed each flip
        // only their own flag.
        if(mIsFlashLightOn){
            whiteLed(false);
            mIsFlashLightOn = false;
        }else{
            whiteLed(true);
            mIsFlashLightOn = true;
        }
    }

    /**
     * 开关摄像头闪光灯
     */
    public void toggleCameraTorch(){
        // An open camera means the torch is on, so it is turned off and released; a null camera
        // means it is off, so it is opened.
        if (m_Camera != null) {
            try{
                closeLightOff();
            }catch(Exception e){
                LogHelper.write(TAG,e.toString());
            }
        } else {
            openLightOn();
        }
    }

    private void openLightOn(){
        try {
            if (m_Camera == null) {
                m_Camera = Camera.open();
            }

            m_Camera.startPreview();
            // Reads the current parameters, changes only the flash mode and writes them back, so
            // other camera settings are kept.
            Camera.Parameters mParameters = m_Camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            m_Camera.setParameters(mParameters);

        }catch (Exception ex){
            LogHelper.write(TAG,ex.toString());
            try{
                // Releases a camera opened before the failure so the next toggle starts again from
                // Camera.open(); if open() itself threw, m_Camera is still null and nothing
                // happens.
                closeLightOff();
            }catch(Exception e){
                LogHelper.write(TAG,e.toString());
            }

        }
    }

    private void closeLightOff(){
        if (m_Camera != null) {
            Camera.Parameters mParameters = m_Camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            m_Camera.setParameters(mParameters);
            m_Camera.stopPreview();
            m_Camera.release();
            m_Camera = null;
        }
    }

    /**
     * 开关红外线
     */
    public void toggleInfrared(){
        // Light and polarizer are always set opposite: turning infrared on switches the light ON
        // and the polarizer OFF, and turning it off reverses both.
        mIsInfraredOn = !mIsInfraredOn;
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.INFRARED_LIGHT,
                mIsInfraredOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.INFRARED_POLARIZER,
                mIsInfraredOn ? DeviceController.DeviceStatus.OFF : DeviceController.DeviceStatus.ON);
    }

    /**
     * 绿灯
     * @param isOn
     */
    public void greenLed(boolean isOn){
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.GREEN_LED,
                isOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
    }

    /**
     * 红灯
     * @param isOn
     */
    public void redLed(boolean isOn){
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.RED_LED,
                isOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
    }

    /**
     * 黄灯
     * @param isOn
     */
    public void yellowLed(boolean isOn){
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.YELLOW_LED,
                isOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
    }

    /**
     * 开关白灯
     */
    public void toggleWhiteLed(){
        mIsWhiteLedOn = !mIsWhiteLedOn;
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.WHITE_LED,
                mIsWhiteLedOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
    }

    /**
     * 开关白灯
     */
    public void whiteLed(boolean isOn){
        mDeviceController.setDeviceStatus(DeviceController.DeviceType.WHITE_LED,
                isOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
    }

    /**
     * 关闭所有led
     */
    public void closeAllLed(){
        // Only sends OFF commands; mIsWhiteLedOn and mIsFlashLightOn keep their values, so the
        // next toggle acts on the old flag.
        whiteLed(false);
        yellowLed(false);
        redLed(false);
        greenLed(false);
    }
}
