/*
 * An immutable record of a device's identity: brand, model, device, manufacturer, up to two CPU
 * model ids, a Dimension and an OS version. Unknown JSON properties are ignored. Each shorter
 * constructor delegates to the eight-argument one. Overloads without CPU ids store empty strings
 * for both ids, and overloads without an OS version store null.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MyDeviceInfo {

	private final String brand;
	private final String model;
	private final String device;
	private final String manufacturer;
	private final Dimension dimension;
	private final String osVersion;
	private final String cpuModel;
	/**
	 * Both CPU ids are "" rather than null when an overload without them is used, but they may
	 * still be null if a caller passes null.
	 */
	private final String cpuModel2;

	/**
	 * Create immutable device info model.
	 * @param cpuModel CPU model, used as-is.
	 * @param cpuModel2 same as cpuModel, but if two model ids are found.
	 */
	public MyDeviceInfo(
			String brand,
			String model,
			String device,
			String manufacturer,
			String cpuModel,
			String cpuModel2,
			Dimension dimension,
			String osVersion) {
		this.brand = brand;
		this.model = model;
		this.device = device;
		this.manufacturer = manufacturer;
		this.cpuModel = cpuModel;
		this.cpuModel2 = cpuModel2;
		this.dimension = dimension;
		this.osVersion = osVersion;
	}

	public MyDeviceInfo(String brand, String model, String device, String manufacturer, Dimension dimension, String osVersion) {
		this(brand, model, device, manufacturer, "", "", dimension, osVersion);
	}

	/**
	 * Keeps the given CPU ids and leaves osVersion null.
	 */
	public MyDeviceInfo(String brand, String model, String device, String manufacturer, String CpuModel, String CpuModel2, Dimension dimension) {
		this(brand, model, device, manufacturer, CpuModel, CpuModel2, dimension, null);
	}

	public MyDeviceInfo(String brand, String model, String device, String manufacturer, Dimension dimension) {
		this(brand, model, device, manufacturer, "", "", dimension, null);
	}

	public String getBrand() {
		return brand;
	}

	public String getModel() {
		return model;
	}

	public String getDevice() {
		return device;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getCpuModel() {
		return cpuModel;
	}

	public String getCpuModel2() {
		return cpuModel2;
	}

}
