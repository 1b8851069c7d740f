/*
 * The contract the UI calls to start per-DLC operations, each addressed by a DLC name string, and
 * to read product state as a ProductStateDto.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.chops.uimodel.dto.ProductStateDto;

public interface ChopsUiModel {

    void updateProductState();

    /**
     * Update recommended test and preset combo.
     */
    void updateRecommendedTest(TestAndPresetType recommendedTestAndPresetType);

    /**
     * Takes no DLC name, unlike the deprecated overload below.
     */
    void cancel();

    @Deprecated
    void cancel(String dlcName);

    void uninstall(String dlcName);

    void retry(String dlcName);

    void pause(String dlcName);

    void install(String dlcName);

    void update(String dlcName);

    ProductStateDto getProductStateDto();

}
