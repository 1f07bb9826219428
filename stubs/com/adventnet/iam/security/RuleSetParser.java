// Stand-in for the security filter framework's rule-file parser: child elements by tag name.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RuleSetParser {

	/** The element's child elements with this tag name, in document order. */
	public static List<Element> getChildNodesByTagName(Element parent, String tagName) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tagName.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
