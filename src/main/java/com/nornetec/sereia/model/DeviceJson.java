/*
 * Holds one device's listing for Jackson mapping: its identity, display name and image, hardware
 * strings, popularity and rank figures, benchmark results and per-product data. Unknown JSON
 * properties are ignored on read. addBrandModelPair builds "|"-joined detection strings, and these
 * feed both the name fallback and the serialized "identified" value. The chipset, GPU, CPU,
 * architecture and manufacturer getters return "Unknown" for null or empty values. The lookup
 * helpers scan the result or product list in order and return the first match, or null.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceJson {

	/**
	 * Joins the parts in addBrandModelPair and is replaced by spaces in getName; String.replace
	 * matches it literally, so no regex escaping is needed.
	 */
	private static final String BRAND_MODEL_SEPARATOR = "|";

	private float popularity;
	private int rank;
	private float rating;
	private int id;
	private String name;
	private String imageUrl;
	private boolean mydevice;
	private MyDeviceInfo myDeviceInfo;
	private boolean myDeviceOnly;
	private String hwChannelUrl;
	/**
	 * These start as empty collections, so getName, getIdentified and addBrandModelPair work on a
	 * default-constructed instance; the setters replace the references.
	 */
	private Map<String, String> data = new HashMap<>();
	private List<String> brandModelPairs2 = new ArrayList<>();
	private List<String> brandModelPairs3 = new ArrayList<>();
	private String cpu;
	private String cpuArchitecture;
	private String chipset;
	private String gpu;
	private String manufacturer;
	private String chipsetManufacturer;
	private List<ResultJson> results = new ArrayList<>();
	private List<DeviceProductDataJson> productDatas = new ArrayList<>();
	private DeviceType type;

	/**
	 * Excluded from JSON in both directions, so it is set only through setDelisted.
	 */
	@JsonIgnore
	private Map<String, List<String>> delisted = new HashMap<>();

	@JsonIgnore
	private boolean identified;

	public DeviceJson() {
	}

	/**
	 * Each argument must be non-null, or Guava's checkNotNull throws NullPointerException; the map
	 * is kept as the same reference, not copied.
	 */
	public DeviceJson(String deviceName, String imageUrl, Map<String, String> data) {
		Preconditions.checkNotNull(deviceName);
		Preconditions.checkNotNull(imageUrl);
		Preconditions.checkNotNull(data);
		this.data = data;
		this.name = deviceName;
		this.imageUrl = imageUrl;
	}

	/**
	 * An empty name falls back to the first five-part detection string, then to the first
	 * four-part one, with every "|" replaced by a space; with neither, it returns "unknown device
	 * " plus the id, for example "unknown device 42". For example, "Acme|X1|x1|Acme" becomes "Acme
	 * X1 x1 Acme".
	 */
	public String getName() {
		if (name.length() == 0) {
			if (brandModelPairs3.size() > 0)
				return brandModelPairs3.get(0).replace(BRAND_MODEL_SEPARATOR, " ");
			else if (brandModelPairs2.size() > 0) {
				return brandModelPairs2.get(0).replace(BRAND_MODEL_SEPARATOR, " ");
			} else {
				return "unknown device " + id;
			}
		} else {
			return name;
		}
	}

	/**
	 * Written to JSON as "identified", and computed on each call from whether any detection string
	 * exists.
	 */
	@JsonProperty("identified")
	public boolean getIdentified() {
		return brandModelPairs2.size() > 0 || brandModelPairs3.size() > 0;
	}

	/**
	 * An empty URL is replaced by the relative path images/tablet.png.
	 */
	public String getImageUrl() {
		if (imageUrl.length() == 0) {
			return "images/tablet.png";
		}
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Always appends the four-part string and appends the five-part string only when hardware is
	 * non-empty; for example, ("Acme","X1","x1","Acme","qcom") adds "Acme|X1|x1|Acme" and
	 * "Acme|X1|x1|Acme|qcom". A null part is concatenated as the text "null".
	 */
	public void addBrandModelPair(String brand, String model, String device, String manufacturer, String hardware) {
		brandModelPairs2.add(brand + BRAND_MODEL_SEPARATOR + model + BRAND_MODEL_SEPARATOR + device + BRAND_MODEL_SEPARATOR + manufacturer);
		if (hardware != null && !hardware.equals("")) {
			brandModelPairs3.add(brand + BRAND_MODEL_SEPARATOR + model + BRAND_MODEL_SEPARATOR + device + BRAND_MODEL_SEPARATOR + manufacturer + BRAND_MODEL_SEPARATOR + hardware);
		}
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setChipset(String chipset) {
		this.chipset = chipset;
	}

	public void setGpu(String gpu) {
		this.gpu = gpu;
	}

	public void setCpuArchitecture(String cpuArchitecture) {
		this.cpuArchitecture = cpuArchitecture;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * Same rule as the GPU, CPU and architecture getters: null and "" both read as "Unknown".
	 */
	public String getChipset() {
		if (chipset != null && !chipset.equals("")) {
			return this.chipset;
		} else {
			return "Unknown";
		}
	}

	public String getGpu() {
		if (gpu != null && !gpu.equals("")) {
			return this.gpu;
		} else {
			return "Unknown";
		}
	}

	public String getCpu() {
		if (cpu != null && !cpu.equals("")) {
			return this.cpu;
		} else {
			return "Unknown";
		}
	}

	public String getCpuArchitecture() {
		if (cpuArchitecture != null && !cpuArchitecture.equals("")) {
			return this.cpuArchitecture;
		} else {
			return "Unknown";
		}
	}

	public String getChipsetManufacturer() {
		if (manufacturer != null && !manufacturer.equals("")) {
			return this.manufacturer;
		} else {
			return "Unknown";
		}
	}

	public float getPopularity() {
		return popularity;
	}

	public void setPopularity(float popularity) {
		this.popularity = popularity;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The given list replaces the current one and later receives the appends from
	 * addBrandModelPair, so it must be non-null and modifiable.
	 */
	public void setBrandModelPairs2(List<String> list) {
		brandModelPairs2 = list;
	}

	public void setBrandModelPairs3(List<String> list) {
		brandModelPairs3 = list;
	}

	public boolean isMyDeviceOnly() {
		return myDeviceOnly;
	}

	public void setMyDeviceOnly(boolean myDeviceOnly) {
		this.myDeviceOnly = myDeviceOnly;
	}

	public String getHwChannelUrl() {
		return hwChannelUrl;
	}

	public void setHwChannelUrl(String hwChannelUrl) {
		this.hwChannelUrl = hwChannelUrl;
	}

	/**
	 * Returns model detection strings with four "|"-separated parts.
	 */
	public List<String> getBrandModelPairs2() {
		return brandModelPairs2;
	}

	/**
	 * Returns model detection strings with five "|"-separated parts.
	 */
	public List<String> getBrandModelPairs3() {
		return brandModelPairs3;
	}

	/**
	 * Get the device data that was used to create this object
	 */

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public boolean isMydevice() {
		return mydevice;
	}

	public void setMydevice(boolean mydevice) {
		this.mydevice = mydevice;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	@JsonIgnore
	public void setIdentified(boolean identified) {
		this.identified = identified;
	}

	public void setChipsetManufacturer(String chipsetManufacturer) {
		this.chipsetManufacturer = chipsetManufacturer;
	}

	public MyDeviceInfo getMyDeviceInfo() {
		return myDeviceInfo;
	}

	public void setMyDeviceInfo(MyDeviceInfo myDeviceInfo) {
		this.myDeviceInfo = myDeviceInfo;
	}

	public List<ResultJson> getResults() {
		return results;
	}

	public void setResults(List<ResultJson> results) {
		this.results = results;
	}

	public List<DeviceProductDataJson> getProductDatas() {
		return productDatas;
	}

	public void setProductDatas(List<DeviceProductDataJson> productDatas) {
		this.productDatas = productDatas;
	}

	@JsonIgnore
	public Map<String, List<String>> getDelisted() {
		return delisted;
	}

	@JsonIgnore
	public void setDelisted(Map<String, List<String>> delisted) {
		this.delisted = delisted;
	}

	@JsonIgnore
	public List<ResultJson> getResult(TestAndPresetType type) {
		List<ResultJson> resultJsons = new ArrayList<>();
		for (ResultJson resultJson : this.getResults()) {
			if (type.equals(resultJson.getTestAndPresetType())) {
				resultJsons.add(resultJson);
			}
		}
		return resultJsons;
	}

	@JsonIgnore
	public ResultJson getResult(TestAndPresetType type, String osVersion) {
		for (ResultJson resultJson : this.getResults()) {
			if (type.equals(resultJson.getTestAndPresetType())) {
				if (osVersion == null || osVersion.isEmpty() || osVersion.equals(resultJson.getOsVersion())) {
					return resultJson;
				}
			}
		}
		return null;
	}

	@JsonIgnore
	public DeviceProductDataJson getProductData(Product product) {
		for (DeviceProductDataJson productDataJson : this.getProductDatas()) {
			if (productDataJson.getProduct() == product) {
				return productDataJson;
			}
		}
		return null;
	}

	public void setType(DeviceType type) {
		this.type = type;
	}

	public DeviceType getType() {
		return type;
	}
}
