/*
 * Builds a TCContainer from configuration XML held as a string. It reads the root's attributes and
 * variables, then each tag with its rules, tests, values and parameters, using only direct child
 * elements at every level. Any failure at any depth makes parse log the error and return null, so
 * callers never get a partly built container. getDynamicVariables separately pulls #NAME#
 * placeholders out of any text.
 */
package com.zentatix.lib;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a container configuration. The format (XML):
 * <pre>
 * &lt;container siteID="1" frequency="3600" sampleVersion="1" IP=""&gt;
 *   &lt;variable name="#NAME#" value="..."/&gt;
 *   &lt;tag ID="1" libId="-1" tagType="Analytics" eventType="Execute" URL="https://host/path"&gt;
 *     &lt;rule type="EQUAL"&gt;&lt;test variable="#NAME#"&gt;&lt;value&gt;...&lt;/value&gt;&lt;/test&gt;&lt;/rule&gt;
 *     &lt;parameter name="p" value="#NAME#"/&gt;
 *   &lt;/tag&gt;
 * &lt;/container&gt;
 * </pre>
 * siteID and frequency (seconds) are required; a rule type is one of ETCRuleTypes.getTypeFromString's
 * names, with one test (several for ORMULTI / ANDMULTI) of one or more values.
 */
public class TCParser {

    /**
     * A hash, one or more letters, digits or underscores, and a hash. "a #X_1# b #Y#" yields both
     * names, while "##" or "#A B#" yields nothing.
     */
    private static final Pattern dynamicVariablePattern = Pattern.compile("#[A-Za-z0-9_]+#");

    private String data;

    public TCParser(String data) {
        this.data = data;
    }

    /**
     * @return the container, or null when the data is not a valid configuration
     */
    public TCContainer parse() {
        try {
            // A null data string, malformed XML, or any parser error throws and ends up in the
            // catch below.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(data)));
            Element root = document.getDocumentElement();
            // A wrong root is turned into an exception, so it takes the same logged,
            // null-returning path as bad XML.
            if (!root.getTagName().equals("container")) {
                throw new IllegalArgumentException("root element is " + root.getTagName());
            }
            TCContainer container = new TCContainer();
            // getAttribute returns "" for a missing attribute, and parsing "" throws; that is how
            // siteID and frequency are enforced as required.
            container.siteID = Integer.parseInt(root.getAttribute("siteID"));
            container.frequency = Double.parseDouble(root.getAttribute("frequency"));
            // The optional attributes simply become "" when absent.
            container.sampleVersion = root.getAttribute("sampleVersion");
            container.IP = root.getAttribute("IP");
            for (Element variable : children(root, "variable")) {
                container.put(variable.getAttribute("name"), variable.getAttribute("value"));
            }
            for (Element tagElement : children(root, "tag")) {
                container.tags.add(parseTag(tagElement));
            }
            return container;
        } catch (Exception e) {
            TCLogger.getInstance().logMessage("Error parsing the configuration: " + e, Log.ERROR);
            return null;
        }
    }

    private TCTag parseTag(Element tagElement) {
        TCTag tag = new TCTag();
        tag.ID = tagElement.getAttribute("ID");
        // libId is handed over as the raw attribute string; a missing one arrives as "".
        tag.vendorID = TCVendor.vendorIDForLibID(tagElement.getAttribute("libId"));
        if (tagElement.hasAttribute("tagType")) {
            // valueOf needs the exact constant name; an unknown or differently cased name throws
            // and fails the whole parse.
            tag.tagType = ETCTagType.valueOf(tagElement.getAttribute("tagType"));
        }
        if (tagElement.hasAttribute("eventType")) {
            tag.eventType = ETCTagEventType.valueOf(tagElement.getAttribute("eventType"));
        }
        tag.URL = tagElement.getAttribute("URL");
        tag.condition = new TCCondition();
        for (Element ruleElement : children(tagElement, "rule")) {
            ArrayList<TCConditionOperation> operations = new ArrayList<TCConditionOperation>();
            for (Element test : children(ruleElement, "test")) {
                ArrayList<String> values = new ArrayList<String>();
                for (Element value : children(test, "value")) {
                    values.add(value.getTextContent());
                }
                operations.add(new TCConditionOperation(test.getAttribute("variable"), values));
            }
            // A rule with no test elements gets an empty operations list, which TCRule.match
            // always treats as no match.
            tag.condition.rules.add(new TCRule(ETCRuleTypes.getTypeFromString(ruleElement.getAttribute("type")), operations));
        }
        for (Element parameter : children(tagElement, "parameter")) {
            tag.put(parameter.getAttribute("name"), parameter.getAttribute("value"));
        }
        return tag;
    }

    /**
     * Only direct children, in document order; text nodes, other tags and deeper matches are
     * skipped.
     */
    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * @return the #NAME# variables found in the text, hashes included (empty for null)
     */
    public static ArrayList<String> getDynamicVariables(String text) {
        // Matches are returned in order of appearance, and duplicates are kept.
        ArrayList<String> variables = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = dynamicVariablePattern.matcher(text);
            while (matcher.find()) {
                variables.add(matcher.group());
            }
        }
        return variables;
    }
}
