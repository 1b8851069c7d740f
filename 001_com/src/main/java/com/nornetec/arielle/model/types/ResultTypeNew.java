package com.nornetec.arielle.model.types;

import com.a.a.a.j;
import com.a.a.c.bv;

/**
 * Holds the naming and the test-and-preset types of one result type. Every field is set once in
 * the constructor and never changed afterwards.
 */
public class ResultTypeNew {
    private final String javaConstantName;
    private final bv<TestAndPresetType> testAndPresetTypes;
    private final Preset preset;
    private final String xmlExportName;
    private final String uiName;
    
    /**
     * No argument is checked, so null values are stored as given and the getters return them
     * unchanged.
     */
    public ResultTypeNew(String javaConstantName,
                          bv<TestAndPresetType> testAndPresetTypes,
                          Preset preset,
                          String xmlExportName,
                          String uiName) {
        this.javaConstantName = javaConstantName;
        this.testAndPresetTypes = testAndPresetTypes;
        this.preset = preset;
        this.xmlExportName = xmlExportName;
        this.uiName = uiName;
    }

    public String getXmlExportName() {
        return xmlExportName;
    }

    public String getJavaConstantName() {
        return javaConstantName;
    }

    public bv<TestAndPresetType> getTestAndPresetTypes() {
        return testAndPresetTypes;
    }

    public Preset getPreset() {
        return preset;
    }

    public String getUiName() {
        return uiName;
    }

    @Override
    public String toString() {
        return j.a(this)
                .a("javaConstantName", javaConstantName)
                .a("testAndPresetTypes", testAndPresetTypes)
                .a("preset", preset)
                .a("xmlExportName", xmlExportName)
                .a("uiName", uiName)
                .toString();
    }


}
