/*
 * Static helpers that repair legacy result XML in place before it is deserialized. One reads
 * workload set types from <set> children and rewrites deprecated names. The others add missing
 * <test_info>, <benchmark_tests>, <workload_sets> and <sets> content so that it covers a given set
 * of legacy types. Each repair method returns true only when it changed the DOM.
 * ensureEmptyTestInfo creates the <test_info> and <workload_sets> elements that
 * patchTestInfoSelectedWorkloads then looks up.
 */
package com.nornetec.arielle.quirks.util;

import com.nornetec.arielle.model.types.DeprecatedWorkloadSetTypes;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.quirks.plugins.TestInfoFromLegacyTestVersionsQuirkPlugin;
import com.nornetec.arielle.serialization.xml.impl.TestInfoSerializer;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class QuirksUtils {

	private static final Logger log = LoggerFactory.getLogger(QuirksUtils.class);

	/**
	 * Collects one type for each <set> child of element, looked up from the text of its <name>. If
	 * that type is a key in the deprecated map, the name is looked up again with tag appended, and
	 * the new type replaces the old one; for example, name "X" with tag "Y" is looked up as "XY".
	 * Because the result is a set, two <set> elements that resolve to the same type give a single
	 * entry.
	 */
	public static ImmutableSet<WorkloadSetType> getWorkloadSetTypesFromSets(Element element, String tag) {
		ImmutableSet.Builder<WorkloadSetType> builder = new ImmutableSet.Builder<>();

		Iterable<Element> workloads = XmlUtil.getElementChildren(element, "set");
		for (Element setElement : workloads) {
			String name = XmlUtil.findSingleChildElement(setElement, "name").getTextContent();
			WorkloadSetType type = WorkloadSetTypeUtil.getByName(name);
			if (DeprecatedWorkloadSetTypes.DEPRECATED_WORKLOAD_SET_TYPES_TO_GOOD_TYPES.containsKey(type)) {
				String newName = name + tag;
				log.trace("Pcm8 quirk: Patching workload set name {} to {}", name, newName);
				type = WorkloadSetTypeUtil.getByName(newName);
			}
			builder.add(type);
		}
		return builder.build();
	}

	/**
	 * Adds <test_info> under the root, and <benchmark_tests> and <workload_sets> under it,
	 * wherever they are missing. Elements that already exist are left as they are, children
	 * included. The flag becomes true if any of the three was created.
	 */
	public static boolean ensureEmptyTestInfo(Logger log, Element rootElement) {
		boolean modified = false;
		Element testInfo = XmlUtil.findSingleChildElement(rootElement, "test_info");
		if (testInfo == null) {
			log.debug("XML Quirk: Created <{}>", "test_info");
			testInfo = XmlUtil.addElement(rootElement, "test_info");
			modified = true;
		}

		Element selectedWorkloads = XmlUtil.findSingleChildElement(testInfo, "benchmark_tests");
		if (selectedWorkloads == null) {
			log.debug("XML Quirk: Created <{}>", "benchmark_tests");
			XmlUtil.addElement(testInfo, "benchmark_tests");
			modified = true;
		}

		selectedWorkloads = XmlUtil.findSingleChildElement(testInfo, "workload_sets");
		if (selectedWorkloads == null) {
			log.debug("XML Quirk: Created <{}>", "workload_sets");
			XmlUtil.addElement(testInfo, "workload_sets");
			modified = true;
		}
		return modified;
	}

	/**
	 * Sanity check that workload set type(s) found in legacy <code>app_info</code>
	 * element has corresponding <code>test_info</code> element,
	 * and attempt repair otherwise.
	 */
	public static boolean patchTestInfoSelectedWorkloads(
			Logger log,
			Element rootElement,
			ImmutableSet<WorkloadSetType> legacyWorkloadSets) {
		Element testInfo = XmlUtil.getSingleChildElement(rootElement, "test_info");
		Element selectedWorkloads = XmlUtil.getSingleChildElement(testInfo, "workload_sets");

		boolean modified = false;
		ImmutableSet<WorkloadSetType> testInfoWorkloadSets = TestInfoFromLegacyTestVersionsQuirkPlugin
				.getSelectedWorkloadSetsFromTestInfo(testInfo);
		// The union equals the existing set only when every legacy type is already listed. For
		// example, existing {A,B} with legacy {B} leaves the XML untouched, while legacy {C}
		// triggers a rewrite to {A,B,C}.
		Sets.SetView<WorkloadSetType> union = Sets.union(testInfoWorkloadSets, legacyWorkloadSets);
		if (!union.equals(testInfoWorkloadSets)) {
			log.debug("XML Quirk: replacing previous <test_info><selected_workloads>", "selected_workloads", testInfoWorkloadSets);
			// The old <workload_sets> is removed, and a replacement built from the union is
			// appended at the end of <test_info>.
			XmlUtil.removeNode(selectedWorkloads);
			testInfo.appendChild(TestInfoSerializer.serializeWorkloadSetTypes(rootElement.getOwnerDocument(), union));
			modified = true;

			log.debug("XML Quirk: Legacy app info <{}> with {} added to <test_info><{}> which now has {}",
					"selected_workloads", legacyWorkloadSets, "workload_sets", union);
		}
		return modified;
	}

	/**
	 * Makes sure every legacy type has a <set> under <sets> whose <name> text equals the type
	 * name; an existing match is found by XPath on that text. Each added set holds one <workload>
	 * named the same as the set. Returns true if any set was added.
	 */
	public static boolean patchSetsWithWorkloads(Logger log, Element rootElement, ImmutableSet<WorkloadSetType> legacyWorkloadSets) {
		boolean modified = false;
		boolean setsCreated = false;
		Element setsElement = XmlUtil.findSingleChildElement(rootElement, "sets");
		// A missing <sets> is built detached from the tree. It is attached at the end only if it
		// gained a child, so an empty <sets> is never added.
		if (setsElement == null) {
			setsElement = rootElement.getOwnerDocument().createElement("sets");
			setsCreated = true;
		}

		for (WorkloadSetType workloadSet : legacyWorkloadSets) {
			Element existingSet = XmlUtil
					.findSingleOrNoElementXpath(setsElement, "set/name[text()='" + workloadSet.getName() + "']");
			if (existingSet == null) {

				Element setElement = setsElement.getOwnerDocument().createElement("set");
				Element nameElement = setElement.getOwnerDocument().createElement("name");
				Element workloadsElement = setElement.getOwnerDocument().createElement("workloads");
				Element workloadElement = workloadsElement.getOwnerDocument().createElement("workload");
				Element nameElement2 = workloadElement.getOwnerDocument().createElement("name");

				nameElement.setTextContent(workloadSet.getName());
				nameElement2.setTextContent(workloadSet.getName());

				setElement.appendChild(nameElement);
				setElement.appendChild(workloadsElement);

				workloadsElement.appendChild(workloadElement);
				workloadElement.appendChild(nameElement2);

				setsElement.appendChild(setElement);

				modified = true;
			}
		}
		if (setsElement.getChildNodes().getLength() > 0 && setsCreated) {
			rootElement.appendChild(setsElement);
		}
		return modified;
	}

}
