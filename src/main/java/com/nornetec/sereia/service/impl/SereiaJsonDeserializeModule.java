/*
 * Jackson module registering two string deserializers. With them, a JSON string in a
 * TestAndPresetType or ResultType position is looked up in TestDb instead of being built by
 * Jackson. The module must be registered on the ObjectMapper before the device list is read.
 * TestDb must also hold the names, since the result for an unknown name is whatever the lookup
 * returns.
 */
package com.nornetec.sereia.service.impl;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * Reads the device list's test and result type names (their Java constant names, e.g.
 * "PCMA_WORK_V3_DEFAULT") as the TestDb's own TestAndPresetType and ResultType instances.
 */
public class SereiaJsonDeserializeModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public SereiaJsonDeserializeModule() {
        super(SereiaJsonDeserializeModule.class.getSimpleName());
        // FromStringDeserializer hands _deserialize the JSON text only, and the value returned
        // becomes the field's value.
        addDeserializer(TestAndPresetType.class, new FromStringDeserializer<TestAndPresetType>(TestAndPresetType.class) {
            @Override
            protected TestAndPresetType _deserialize(String value, DeserializationContext ctxt) {
                return TestDb.findTestByJavaConstantName(value);
            }
        });
        addDeserializer(ResultType.class, new FromStringDeserializer<ResultType>(ResultType.class) {
            @Override
            protected ResultType _deserialize(String value, DeserializationContext ctxt) {
                return TestDb.findResultTypeByJavaConstantName(value);
            }
        });
    }
}
