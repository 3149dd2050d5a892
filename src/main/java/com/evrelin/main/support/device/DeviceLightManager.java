/*
 * Switches the device's coloured LEDs and its infrared light and polarizer through one
 * DeviceController, held by a lazily created singleton. The controller is created only when
 * DeviceChecks.isB5Device() returns true and otherwise stays null. Every setter and toggle calls
 * it directly, so callers must check the device type first. The toggle methods keep their own
 * on/off flags in this object.
 */
package com.evrelin.main.support.device;

import com.talrator.extsdk.DeviceController;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.util.LogHelper;

/**
 * 设备灯光管理类，只有B5设备才可以使用，其他设备应该加判断。
 */
public class DeviceLightManager {
	private DeviceController deviceController;
	private boolean greenLedOn = false;
	private boolean redLedOn = false;
	private boolean yellowLedOn = false;
	private boolean flashOn = false;
	private boolean infraredOn = false;
	private boolean polarizerOn = false;
	private boolean whiteLedOn = false;
	private static DeviceLightManager instance;

	/**
	 * Exceptions from the device check or controller creation are logged, and the controller is
	 * left null.
	 */
	private DeviceLightManager() {
		try {
			if (DeviceChecks.isB5Device()) {
				deviceController = new DeviceController();
			}
		} catch (Exception ex) {
			LogHelper.write(ex.toString());
		}
	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DeviceLightManager getInstance() {
		if (instance == null) {
			instance = new DeviceLightManager();
		}
		return instance;
	}

	/**
	 * whiteLedOn records only the state set by this toggle. setWhiteLed and turnOffAll leave it
	 * unchanged, so the next toggle decides from the last toggled state.
	 */
	public void toggleWhiteLed() {
		if (whiteLedOn) {
			setWhiteLed(false);
			whiteLedOn = false;
		} else {
			setWhiteLed(true);
			whiteLedOn = true;
		}
	}

	/**
	 * 防红外光
	 */
	public void toggleInfrared() {
		// The infrared light and the polarizer are always set to opposite states. When the light
		// goes on the polarizer goes off, and the reverse.
		infraredOn = !infraredOn;
		deviceController.setDeviceStatus(DeviceController.DeviceType.INFRARED_LIGHT,
				infraredOn ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
		deviceController.setDeviceStatus(DeviceController.DeviceType.INFRARED_POLARIZER,
				infraredOn ? DeviceController.DeviceStatus.OFF : DeviceController.DeviceStatus.ON);
	}

	

	public void setGreenLed(boolean on) {
		deviceController.setDeviceStatus(DeviceController.DeviceType.GREEN_LED,
				on ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
	}

	public void setRedLed(boolean on) {
		deviceController.setDeviceStatus(DeviceController.DeviceType.RED_LED,
				on ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
	}

	

	public void setYellowLed(boolean on) {
		deviceController.setDeviceStatus(DeviceController.DeviceType.YELLOW_LED,
				on ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
	}

	public void setWhiteLed(boolean on) {
		deviceController.setDeviceStatus(DeviceController.DeviceType.WHITE_LED,
				on ? DeviceController.DeviceStatus.ON : DeviceController.DeviceStatus.OFF);
	}

	/**
	 * Turns off only the four LEDs. The infrared light and polarizer keep their current state.
	 */
	public void turnOffAll() {
		setWhiteLed(false);
		setYellowLed(false);
		setRedLed(false);
		setGreenLed(false);

	}
}
