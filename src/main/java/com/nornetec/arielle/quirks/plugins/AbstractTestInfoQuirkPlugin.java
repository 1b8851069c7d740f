/*
 * Shared base for quirk plugins that write under benchmark/test_info. It supplies a
 * lookup-or-create step, so several plugins can add their content under the same test_info
 * element.
 */
package com.nornetec.arielle.quirks.plugins;

import com.nornetec.arielle.quirks.QuirkPlugin;
import com.nornetec.arielle.util.XmlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractTestInfoQuirkPlugin implements QuirkPlugin {

    private static final Logger log = LoggerFactory.getLogger(AbstractTestInfoQuirkPlugin.class);

    protected Element findOrCreateTestInfoNode(Document document, Element benchmarkNode) {
        if (XmlUtil.findSingleChildElement(benchmarkNode, "test_info") == null) {
            final Element testInfoNode = document.createElement("test_info");
            benchmarkNode.appendChild(testInfoNode);
        }
        // Looking the node up again after the append gives the caller either the existing
        // test_info or the one just added.
        return XmlUtil.findSingleChildElement(benchmarkNode, "test_info");
    }
}
