/*
 * Serves the product state as JSON from ProductStateService on the root path.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.chops.ChopsClient;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class ProductStateHandler extends BaseRequestHandler {

    private final ProductStateService productStateService;
    private final ChopsClient chopsClient;

    public ProductStateHandler(ProductStateService productStateService, ChopsClient chopsClient) {
        this.productStateService = productStateService;
        this.chopsClient = chopsClient;
        // Accepts "/" alone or followed by a numeric "_=" query, e.g. "/?_=123"; the captured "/"
        // is passed as the single list parameter, which productState ignores.
        addMatcher("^(\\/)(?:\\?_=\\d+)?$", "productState");
    }

    public NanoHTTPD.Response productState(List<String> parameters, Map<String, String> query) {
        return jsonResult(productStateService.getProductStateAsJson());
    }
}
