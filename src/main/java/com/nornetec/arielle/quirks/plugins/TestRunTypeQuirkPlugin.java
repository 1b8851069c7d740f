/*
 * Turns test-selection info items under application_info into run types on the benchmark tests
 * kept in test_info, then drops those info items. handleQuirk reads each info child strictly. A
 * full-test setting whose value is "1" makes each test of the mapped family that still has an
 * UNKNOWN run type EXPLICIT, and the benchmark_tests node is rebuilt from the updated list. Full
 * and partial settings are both removed from application_info whatever their value, and the two
 * static maps decide which info types take part.
 */
package com.nornetec.arielle.quirks.plugins;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.quirks.annotations.QuirkIgnore;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.serialization.xml.impl.ApplicationInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoDeserializer;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@QuirkConfig(Product.PCMARK_8)
@QuirkIgnore
public class TestRunTypeQuirkPlugin extends AbstractTestInfoQuirkPlugin {

    /**
     * Only this exact string marks a full-test setting as selected; any other value, such as "0"
     * or an empty string, leaves run types alone but the info node is still removed.
     */
    private static final String RESULT_VALUE_1 = "1";

    private static final Logger log = LoggerFactory.getLogger(TestRunTypeQuirkPlugin.class);

    /**
     * Full-test setting type to the family it selects; only these settings can change a run type.
     */
    public static final ImmutableMap<InfoItemType, BenchmarkTestFamily> TEST_TO_SETTING;
    /**
     * Partial-test setting types; only their presence as keys is used, to remove the info node,
     * and the family values are never read.
     */
    public static final ImmutableMap<InfoItemType, BenchmarkTestFamily> TEST_PARTIAL_TO_SETTING;

    static {

        ImmutableMap.Builder<InfoItemType, BenchmarkTestFamily> builder = ImmutableMap.builder();
        builder.put(InfoItemType.USERSETTING_TEST_WORK, BenchmarkTestFamily.PCM8_WORK_TEST);
        builder.put(InfoItemType.USERSETTING_TEST_HOME, BenchmarkTestFamily.PCM8_HOME_TEST);
        builder.put(InfoItemType.USERSETTING_TEST_OFFICE, BenchmarkTestFamily.PCM8_OFFICE_TEST);
        builder.put(InfoItemType.USERSETTING_TEST_ADOBE, BenchmarkTestFamily.PCM8_ADOBE_TEST);
        builder.put(InfoItemType.USERSETTING_TEST_CREATIVE, BenchmarkTestFamily.PCM8_CREATIVE_TEST);
        // The extended and plain storage settings map to the same family, so either one being "1"
        // marks the storage tests.
        builder.put(InfoItemType.USERSETTING_TEST_STORAGE_EXTENDED, BenchmarkTestFamily.PCM8_STORAGE_TEST);
        builder.put(InfoItemType.USERSETTING_TEST_STORAGE, BenchmarkTestFamily.PCM8_STORAGE_TEST);

        TEST_TO_SETTING = builder.build();

        ImmutableMap.Builder<InfoItemType, BenchmarkTestFamily> builderPartial = ImmutableMap.builder();
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_WORK, BenchmarkTestFamily.PCM8_WORK_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_HOME, BenchmarkTestFamily.PCM8_HOME_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_OFFICE, BenchmarkTestFamily.PCM8_OFFICE_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_ADOBE, BenchmarkTestFamily.PCM8_ADOBE_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_CREATIVE, BenchmarkTestFamily.PCM8_CREATIVE_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_STORAGE_EXTENDED, BenchmarkTestFamily.PCM8_STORAGE_TEST);
        builderPartial.put(InfoItemType.USERSETTING_TEST_PARTIAL_STORAGE, BenchmarkTestFamily.PCM8_STORAGE_TEST);

        TEST_PARTIAL_TO_SETTING = builderPartial.build();
    }

    @Override
    public void handleQuirk(Document xmlDocument, Product product) {
        log.debug("XML Quirk: <{}> - <{}>", "application_info", "info");

        Element rootElement = null;

        // getRootElement may throw IllegalArgumentException; it is caught and logged so that a
        // document without a benchmark root leaves rootElement null and reaches the did-nothing
        // log.
        try {
            rootElement = XmlUtil.getRootElement(xmlDocument, "benchmark");
        } catch (IllegalArgumentException e) {
            log.warn("Benchmark node not found!", e);
        }

        if (rootElement != null) {
            Element applicationInfoNode = XmlUtil.findSingleChildElement(rootElement, "application_info");
            if (applicationInfoNode != null) {
                List<Element> infoNodes = XmlUtil.getElementChildren(applicationInfoNode, "info");

                // Nodes are only collected here and are removed after every info node has been
                // read.
                List<Element> removeInfoNodes = new ArrayList<>();

                for (Element infoNode : infoNodes) {
                    InfoItem info = ApplicationInfoDeserializer.deserializeInfo(infoNode, SerializerBehavior.STRICT);

                    // A type that is not a key gives null, so this branch skips the node.
                    BenchmarkTestFamily benchmarkTestFamily = TEST_TO_SETTING.get(info.getType());
                    if (benchmarkTestFamily != null) {
                        if (RESULT_VALUE_1.equals(info.getValue())) {
                            // The benchmark test list is deserialized and rebuilt once per
                            // selected setting; for example, work and home both set to "1" means
                            // two passes, each touching only its own family.
                            List<BenchmarkTestInfoItem> benchmarkTestInfoItemList = TestInfoDeserializer
                                    .deserializeBenchmarkTestInfo(xmlDocument, SerializerBehavior.STRICT, product);

                            for (BenchmarkTestInfoItem test : benchmarkTestInfoItemList) {
                                // Only tests still UNKNOWN change, so a run type already present
                                // in the document is kept.
                                if (test.getBenchmarkTestVersion().getTestAndPresetType()
                                        .getBenchmarkTestFamily() == benchmarkTestFamily
                                        && TestRunType.UNKNOWN.equals(test.getTestRunType())) {
                                    test.setTestRunType(TestRunType.EXPLICIT);
                                }
                            }

                            // The old benchmark_tests node is removed before the rebuilt list is
                            // appended, so test_info ends up with one copy rather than two.
                            Element testInfoNode = findOrCreateTestInfoNode(xmlDocument, rootElement);

                            Element benchmarkTestsNode = XmlUtil.findSingleChildElement(testInfoNode, "benchmark_tests");
                            if (benchmarkTestsNode != null) {
                                testInfoNode.removeChild(benchmarkTestsNode);
                            }

                            testInfoNode.appendChild(
                                    TestInfoSerializer.serializeBenchmarkTestInfoItems(xmlDocument, benchmarkTestInfoItemList));

                        }

                        // A full-test setting is removed even when its value is not "1".
                        removeInfoNodes.add(infoNode);
                    }

                    // Partial settings are removed without changing any test.
                    benchmarkTestFamily = TEST_PARTIAL_TO_SETTING.get(info.getType());
                    if (benchmarkTestFamily != null) {
                        removeInfoNodes.add(infoNode);
                    }

                }

                for (Element infoNode : removeInfoNodes) {
                    applicationInfoNode.removeChild(infoNode);
                }

                log.debug("XML Quirk: <{}> converted to <{}>", "test_versions", "test_info");

                // Returns as soon as application_info exists, even if no info node matched, so the
                // did-nothing log below is reached only without a benchmark root or without
                // application_info.
                return;
            }
        }

        log.debug("XML Quirk: <{}> - <{}> - Did nothing", "application_info", "info");
    }
}
