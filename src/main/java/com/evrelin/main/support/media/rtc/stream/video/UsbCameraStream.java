/*
 * Drives a UVC camera attached over USB. A USBMonitor registered in the constructor reports
 * attach, connect, disconnect and cancel events to deviceListener. On connect, a UVCCamera is
 * opened and configured on the handler thread, its preview is drawn to a Surface over the given
 * SurfaceTexture, and each frame is copied into a byte array for the FrameFilter. startPreview and
 * requestDevicePermission request USB permission for a device matched by the device_filter rules.
 * releaseCamera, which locks the same instance as the connect setup, tears down the camera and
 * surface. Most other VideoSource methods are empty or return fixed values.
 */
package com.evrelin.main.support.media.rtc.stream.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStatusCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.support.media.rtc.listeners.TouchableView;
import com.evrelin.main.support.media.rtc.stream.control.FrameFilter;
import com.evrelin.main.support.media.rtc.stream.control.VideoSource;
import com.evrelin.util.LogHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import evrelin.talkback.R;

public class UsbCameraStream implements VideoSource {
	private Context context;
	private Handler handler;
	private int flags;

	private FrameFilter frameFilter;
	private UVCCamera camera;
	/**
	 * Preview size requested from the camera; the 640x480 defaults are replaced by the constructor
	 * arguments.
	 */
	private int previewWidth = 640;
	private int previewHeight = 480;

	private USBMonitor usbMonitor;
	private SurfaceTexture surfaceTexture;
	private Surface previewSurface;
	/**
	 * Set while a preview start is under way or running; startPreview returns early while it is
	 * set, and releaseCamera clears it, so after a disconnect startPreview can request the device
	 * again.
	 */
	private boolean previewing = false;
	private boolean opened = false;
	/**
	 * Every event that loses the device calls releaseCamera, and onConnect releases any earlier
	 * camera before opening the new one.
	 */
	private USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {
		public void onAttach(UsbDevice device) {
			LogHelper.write("UvcCamera", "OnDeviceConnectListener onAttach");
		}

		public void onDettach(UsbDevice device) {
			LogHelper.write("UvcCamera", "OnDeviceConnectListener onDettach");
			releaseCamera();

			// After 1500 ms on the handler thread, cancels any toast and asks the current
			// VideoManager callback, if there is one, to refresh its view.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ToastHelper.cancel();
					TouchableView callback = VideoManager.getInstance().getCallback();
					if (callback != null) {
						callback.refreshView();
					}
				}
			},1500);
		}

		public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			LogHelper.write("UvcCamera", "OnDeviceConnectListener onConnect");
			releaseCamera();
			// Opening runs on the handler thread, so handler must be non-null before a device
			// connects.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Holds the same lock as the synchronized releaseCamera, so a teardown from
					// another event cannot interleave with setup; Java monitors are reentrant, so
					// the catch block can still call releaseCamera.
					synchronized (UsbCameraStream.this) {
					UVCCamera _camera = null;
					try {
						_camera = new UVCCamera();
						_camera.open(ctrlBlock);
						_camera.setStatusCallback(new IStatusCallback() {
							@Override
							public void onStatus(final int statusClass, final int event, final int selector,
									final int statusAttribute, final ByteBuffer data) {
								LogHelper.write("UvcCamera", "onStatus(statusClass=" + statusClass
										+ "; " + "event=" + event + "; " + "selector=" + selector + "; "
										+ "statusAttribute=" + statusAttribute + "; " + "data=...)");

							}
						});

						_camera.setButtonCallback(new IButtonCallback() {
							@Override
							public void onButton(final int button, final int state) {
							}
						});

						// A Surface left from an earlier connection is released before a new one
						// is created below.
						if (previewSurface != null) {
							previewSurface.release();
							previewSurface = null;
						}
						// try frame format 1 first, fall back to 0
						try {
							_camera.setPreviewSize(previewWidth, previewHeight, 1);
						} catch (final IllegalArgumentException e) {
							try {
								_camera.setPreviewSize(previewWidth, previewHeight, 0);
							} catch (final IllegalArgumentException e1) {
								// Neither format fits the size, so the new device is destroyed and
								// never assigned to camera.
								_camera.destroy();
								return;
							}
						}


						// Without a SurfaceTexture the device is still opened and stored in
						// camera, but no preview or frame callback starts and previewing is not
						// set here.
						if (surfaceTexture != null) {
							previewSurface = new Surface(surfaceTexture);
							_camera.setPreviewDisplay(previewSurface);
							_camera.setFrameCallback(frameCallback, 5);
							_camera.startPreview();
							previewing = true;
						}

						// Assigned last, so camera only ever holds a fully configured device. Any
						// exception above destroys the new camera and goes to releaseCamera.
						camera = _camera;
					} catch (Exception e) {
						// Destroys the half-configured device, ignoring any error from that, then
						// clears the surface and the previewing flag through releaseCamera.
						if (_camera != null) {
							try {
								_camera.destroy();
							} catch (final Exception e2) {
							}
						}
						releaseCamera();
						LogHelper.write("UvcCamera", "onConnect exp");
					}
					}
				}
			});


		}

		public void onDisconnect(UsbDevice device,
				USBMonitor.UsbControlBlock ctrlBlock) {
			LogHelper.write("UvcCamera", "OnDeviceConnectListener onDisconnect");
			releaseCamera();
		}

		public void onCancel(UsbDevice device) {
			LogHelper.write("UvcCamera", "OnDeviceConnectListener onCancel");
			releaseCamera();
		}
	};
	/**
	 * Copies each frame into a new array sized to the buffer's capacity and hands it to
	 * frameFilter with a null camera; without a filter the frame is dropped.
	 */
	private IFrameCallback frameCallback = new IFrameCallback() {
		public void onFrame(ByteBuffer frame) {
			int len = frame.capacity();
			if (frameFilter != null) {
				byte[] data = new byte[len];
				frame.get(data);
				frameFilter.filterFrame(data, null);
			}
		}
	};

	/**
	 * A null or empty device list is logged and nothing is requested; an index past the end is
	 * ignored, so index 1 with one device does nothing.
	 */
	public void requestDevicePermission(int index) {
		List<UsbDevice> devList = listUsbDevices();

		if (null == devList || devList.size() == 0) {
			LogHelper.write("UvcCamera", "requestPermission getUsbDeviceList null");
			return;
		}
		int count = devList.size();
		LogHelper.write("UvcCamera", "devList.size " + count);
		if (index >= count) {
			return;
		}

		if (usbMonitor != null) {
			usbMonitor.requestPermission(devList.get(index));
		}

	}

	/**
	 * Returns null once release has cleared usbMonitor or when no filters load; otherwise lists
	 * attached devices that pass the filters.
	 */
	public List<UsbDevice> listUsbDevices() {
		List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(context.getApplicationContext(), R.xml.device_filter);
		if (usbMonitor != null && filters != null) {
			return findUsbDevices(context,filters);
		}

		return null;
	}

	@Override
	public void init() {

	}

	@Override
	public void setRotation(int rotation) {
	}

	@Override
	public void setVideoSize(int videoWidth, int videoHeight) {
	}

	@Override
	public void setAudioEnabled(boolean addAudio) {

	}

	/**
	 * Sets previewing before searching so a repeated call returns early, then keeps it only if a
	 * device matched the first filter; when the fallback request runs instead, previewing ends
	 * false, so a later call tries again.
	 */
	@Override
	public void startPreview() {
		if (previewing) {
			return;
		}
		previewing = true;

		List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);

		boolean found = false;
		List<UsbDevice> devList = filters != null && filters.size() > 0 ? usbMonitor.getDeviceList(filters.get(0)) : null;
		if (devList != null && devList.size() > 0) {
			found = true;
			usbMonitor.requestPermission(devList.get(0));
		}

		// no device matched the first filter: fall back to the filtered device list
		if (!found) {
			requestDevicePermission(0);
		}
		previewing = found;
	}

	@Override
	public void setHandler(Handler hdl) {
		handler = hdl;
	}

	@Override
	public void stopPreview() {
	}

	@Override
	public void switchCamera() {
	}

	@Override
	public boolean isFrontCamera() {
		return false;
	}

	@Override
	public void takeSnapshot() {
	}

	@Override
	public void flip() {
	}

	@Override
	public void startRecord() {
	}

	@Override
	public void stopRecord() {
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isFlashOn() {
		return false;
	}

	@Override
	public void onTouch(MotionEvent e) {
	}

	/**
	 * Releases the camera before destroying the monitor; with usbMonitor null afterwards,
	 * listUsbDevices returns null and requestDevicePermission does nothing.
	 */
	@Override
	public void release() {
		ToastHelper.cancel();
		releaseCamera();
		if (usbMonitor != null) {
			usbMonitor.destroy();
			usbMonitor = null;
		}

	}

	@Override
	public boolean isUsbCamera() {
		return true;
	}

	/**
	 * Registers the monitor at once, so device events can arrive right after construction; the
	 * rotation argument is kept in flags.
	 */
	public UsbCameraStream(int previewWidth, int previewHeight, int rotation, SurfaceTexture surfaceTexture,FrameFilter frameFilter,Context context,Handler handler){
		super();
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.flags = rotation;
		this.surfaceTexture = surfaceTexture;
		this.frameFilter = frameFilter;
		this.context = context;
		this.handler = handler;
		this.usbMonitor = new USBMonitor(context,deviceListener);
		usbMonitor.register();
	}

	/**
	 * Checks the first filter against attached devices, then falls back to findUsbDevices over all
	 * filters, which also accepts subclass matches. For example, if getDeviceFilters returns null,
	 * findUsbDevices returns every attached device, so any USB device counts as present.
	 * Exceptions are logged and give false.
	 */
	public static boolean isUsbCameraPresent(Context context) {

		try {
			List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);

			UsbManager usbManager = (UsbManager) context.getSystemService(
					Context.USB_SERVICE);
			if(filters!=null&&filters.size()>0){
				DeviceFilter deviceFilter = filters.get(0);
				for(UsbDevice device:usbManager.getDeviceList().values()){
					if(deviceFilter!=null&&deviceFilter.matches(device)){
						return true;
					}
				}
			}
			List<UsbDevice> list = findUsbDevices(context,filters);

			if(list!=null&&list.size()>0){
				return true;
			}

		}catch (Exception e){
			LogHelper.write("UvcCamera",e.toString());
		}
		return false;
	}

	/**
	 * Detaches callbacks and destroys the device, ignoring errors, then nulls camera, releases the
	 * surface and clears previewing; with nothing open it only resets the flag.
	 */
	private synchronized void releaseCamera() {

		if (camera != null) {
			try {
				camera.setStatusCallback(null);
				camera.setButtonCallback(null);
				camera.destroy();
			} catch (final Exception e) {
			}
			camera = null;
		}
		if (previewSurface != null) {
			previewSurface.release();
			previewSurface = null;
		}
		previewing = false;

	}

	/**
	 * A device is accepted by a filter that matches it fully or has the same subclass. A matching
	 * filter marked isExclude drops the device, and the break keeps later filters from adding it.
	 * Each filter a device fails is logged as unknown. Null or empty filters return every attached
	 * device, and a missing UsbManager gives null.
	 */
	private static List<UsbDevice> findUsbDevices(Context context,List<DeviceFilter> filters) {
		// "usb" is the value of Context.USB_SERVICE.
		UsbManager manager = (UsbManager)context.getSystemService("usb");
		if(manager != null) {
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			List<UsbDevice> result = new ArrayList<>();
			if(deviceList != null) {
				if(filters != null && !filters.isEmpty()) {
					for (UsbDevice device : deviceList.values()) {
						for (DeviceFilter filter : filters) {
							if (filter != null && filter.matches(device)
									|| filter != null && filter.mSubclass == device.getDeviceSubclass()) {
								if (!filter.isExclude) {
									result.add(device);
								}
								break;
							}

							String model = Build.MODEL;
							String osVersion = Build.VERSION.RELEASE;
							String deviceClass = String.valueOf(device.getDeviceClass());
							String deviceSubclass = String.valueOf(device.getDeviceSubclass());

							try {
								String info = "class=" + deviceClass + ", subclass=" + deviceSubclass;
								LogHelper.write("UvcCamera","unknown usb device " + model +
										"/" + osVersion + ":" + info);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					result.addAll(deviceList.values());
				}
			}

			return result;
		} else {
			return null;
		}
	}
}
