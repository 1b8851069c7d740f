package com.nornetec.arielle.util;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;

import java.io.ByteArrayInputStream;

public final class BenchmarkRunUtil {
  public static final JavaxDomResultXmlSerializerImpl SERIALIZER = new JavaxDomResultXmlSerializerImpl();

  private BenchmarkRunUtil() {
  }

  /**
   * The run state from its UTF-8 XML; unknown names fail.
   */
  public static BenchmarkRunState getBenchmarkRunContextFromXml(byte[] xml) {
    return SERIALIZER.deserializeDocument(XmlUtil.streamToDocument(new ByteArrayInputStream(xml)));
  }

  /**
   * The run state from its XML, leaving out what the model does not know.
   */
  public static BenchmarkRunState getBenchmarkRunContextFromXmlNotStrict(String xml) {
    return SERIALIZER.deserializeDocumentInvalid(XmlUtil.stringToDocument(xml));
  }

  public static boolean isBatteryTestSelected(BenchmarkRunState state) {
    for (TestAndPresetType test : state.getSelectedTestAndPresetTypes()) {
      if (test.isBattery()) {
        return true;
      }
    }
    return false;
  }
}
