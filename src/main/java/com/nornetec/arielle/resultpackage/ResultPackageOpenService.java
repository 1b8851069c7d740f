package com.nornetec.arielle.resultpackage;

import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.types.Product;

/**
 * Opens a result zip as models; the product is given only for legacy files that need it.
 */
public interface ResultPackageOpenService {

    public ResultPackageAsModels openZip(ByteSource zipFileBytes, String sourceId);

    public ResultPackageAsModels openZip(ByteSource zipFileBytes, Product product, String sourceId);
}
