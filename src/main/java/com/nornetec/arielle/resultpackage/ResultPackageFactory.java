package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.types.Product;

/**
 * Makes a result package from the system info and result XML strings.
 */
public interface ResultPackageFactory {

    public ResultPackageAsModels getPackage(String siXml, String resultXml, Product product, String sourceId);
}
