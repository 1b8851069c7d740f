package com.nornetec.sereia.model;

/**
 * Kind of device in the device list.
 */
public enum DeviceType {
	PHONE,
	TABLET
}
