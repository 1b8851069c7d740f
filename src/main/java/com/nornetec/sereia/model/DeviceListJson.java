package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The device list file: metadata and devices. The copy constructor copies the metadata and the
 * device list (not the devices), so a query can replace and count its devices without touching
 * the loaded list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceListJson {
	private DeviceListMetadata deviceListMetadata;
	private List<DeviceJson> devices = new ArrayList<>();

	public DeviceListJson() {
	}

	public DeviceListJson(DeviceListJson other) {
		this.deviceListMetadata = other.deviceListMetadata == null ? null : new DeviceListMetadata(other.deviceListMetadata);
		this.devices = new ArrayList<>(other.devices);
	}

	public DeviceListMetadata getDeviceListMetadata() {
		return deviceListMetadata;
	}

	public void setDeviceListMetadata(DeviceListMetadata deviceListMetadata) {
		this.deviceListMetadata = deviceListMetadata;
	}

	public List<DeviceJson> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceJson> devices) {
		this.devices = devices;
	}

	/**
	 * The device with this id, or null.
	 */
	@JsonIgnore
	public DeviceJson getDevice(int id) {
		for (DeviceJson device : devices) {
			if (device.getId() == id) {
				return device;
			}
		}
		return null;
	}
}
