/*
 * A Jackson module for the XML mapper. It applies an XML-specific mixin to the export model and
 * makes each NameValueUnitJson serialize as its value string alone.
 */
package com.nornetec.arielle.export.impl;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

class XmlExportJacksonModule extends SimpleModule {

  private static final long serialVersionUID = -7023933588524631363L;

  public XmlExportJacksonModule() {
    super(XmlExportJacksonModule.class.getSimpleName(), new Version(1, 0, 0, "", "", ""));
  }

  @Override
  public void setupModule(SetupContext context) {
    context.setMixInAnnotations(ExportJsonModel.class, XmlExportJsonModelMixin.class);
    context.setMixInAnnotations(NameValueUnitJson.class, NameValueUnitJsonMixin.class);
  }

  private static class NameValueUnitJsonMixin extends NameValueUnitJson {
    @JsonValue
    @Override
    public String getValue() {
      return super.getValue();
    }

  }
}
