package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.nornetec.arielle.model.types.Product;

/**
 * Per-product data of a device in the device list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceProductDataJson {
	private Product product;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
