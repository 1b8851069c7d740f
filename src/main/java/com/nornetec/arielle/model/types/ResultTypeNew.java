/*
 * Immutable holder tying a result type's constant name, its set of test-and-preset types and its
 * preset to the names used for XML export and the UI. It defines no equals or hashCode, so two
 * instances holding the same values are still distinct as map keys or set members.
 */
package com.nornetec.arielle.model.types;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

public class ResultTypeNew {
    private final String javaConstantName;
    /**
     * Stored as given and returned by the getter; being an ImmutableSet, callers cannot change
     * this object's contents through it.
     */
    private final ImmutableSet<TestAndPresetType> testAndPresetTypes;
    private final Preset preset;
    private final String xmlExportName;
    private final String uiName;
    
    public ResultTypeNew(String javaConstantName,
                          ImmutableSet<TestAndPresetType> testAndPresetTypes,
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

    public ImmutableSet<TestAndPresetType> getTestAndPresetTypes() {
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
        // Guava's toStringHelper renders ResultTypeNew{javaConstantName=..., ...}, with the fields
        // in the order they are added here.
        return MoreObjects.toStringHelper(this)
                .add("javaConstantName", javaConstantName)
                .add("testAndPresetTypes", testAndPresetTypes)
                .add("preset", preset)
                .add("xmlExportName", xmlExportName)
                .add("uiName", uiName)
                .toString();
    }


}
