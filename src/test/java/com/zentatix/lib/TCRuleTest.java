/*
 * Robolectric tests of the tag library's rule matching, parser and URL builder, each giving
 * hand-built input and checking one result. The helpers make rules from a type name and condition
 * operations. They match the rules against a fresh resolver whose only store holds #N# as a
 * number, #S# as text and #E# as an empty value. #X# is never stored, so it stands for a missing
 * variable.
 */
package com.zentatix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the jobs rest on: rule matching, condition AND, parser errors, URL building. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TCRuleTest {

    private static TCConditionOperation test(String variable, String... values) {
        // Arrays.asList is fixed-size, so the values are copied into an ArrayList for the
        // constructor.
        return new TCConditionOperation(variable, new ArrayList<>(Arrays.asList(values)));
    }

    private static TCRule rule(String type, TCConditionOperation... operations) {
        return new TCRule(ETCRuleTypes.getTypeFromString(type), new ArrayList<>(Arrays.asList(operations)));
    }

    private static TCDynamicResolver resolver() {
        TCAppVars appVars = new TCAppVars();
        appVars.put("#N#", "15");
        appVars.put("#S#", "Account::Login");
        appVars.put("#E#", "");
        TCDynamicResolver resolver = new TCDynamicResolver();
        resolver.addStore(appVars);
        return resolver;
    }

    private static void check(boolean expected, TCRule rule) {
        // The rule's text is the assertion message, so a failing case names itself. A new resolver
        // for each check keeps the checks independent.
        assertEquals(rule.toString(), expected, rule.match(resolver()));
    }

    @Test
    public void eachRuleTypeMatches() {
        check(true, rule("EQUAL", test("#N#", "15")));
        check(false, rule("EQUAL", test("#N#", "16")));
        check(true, rule("NOTEQUAL", test("#N#", "16")));
        check(false, rule("NOTEQUAL", test("#N#", "15")));
        check(true, rule("OR", test("#N#", "1", "15")));
        check(false, rule("OR", test("#N#", "1", "2")));
        check(true, rule("NAND", test("#N#", "1", "2")));
        check(false, rule("NAND", test("#N#", "1", "15")));
        check(true, rule("ORMULTI", test("#N#", "1"), test("#S#", "Account::Login")));
        check(false, rule("ORMULTI", test("#N#", "1"), test("#S#", "x")));
        check(true, rule("ANDMULTI", test("#N#", "15"), test("#S#", "Account::Login")));
        check(false, rule("ANDMULTI", test("#N#", "15"), test("#S#", "x")));
        check(true, rule("CONTAINS", test("#S#", "::Log")));
        check(false, rule("CONTAINS", test("#S#", "Sign")));
        // EXISTS tells a stored empty value from a missing one, while ISEMPTY below counts both as
        // empty.
        check(true, rule("EXISTS", test("#E#")));
        check(false, rule("EXISTS", test("#X#")));
        check(true, rule("ISEMPTY", test("#E#")));
        check(true, rule("ISEMPTY", test("#X#")));
        check(false, rule("ISEMPTY", test("#N#")));
        // Compared as numbers: 15 > 9 holds, though "15" sorts before "9" as text. 15 > 15 fails,
        // so the comparison is strict.
        check(true, rule("GREATERTHAN", test("#N#", "9")));
        check(false, rule("GREATERTHAN", test("#N#", "15")));
        // 15 < 100 holds, though "15" sorts after "100" as text. The next line shows that a value
        // which is not a number does not match.
        check(true, rule("LESSTHAN", test("#N#", "100")));
        check(false, rule("LESSTHAN", test("#S#", "100")));
        check(true, rule("SAMPLING", test("", "1")));
        check(false, rule("ALWAYS", test("#N#", "15")));
    }

    @Test
    public void conditionIsTheAndOfItsRules() {
        TCCondition condition = new TCCondition();
        // With no rules the condition is true. One failing rule then makes it false even though
        // the others pass.
        assertTrue(condition.checkRules(resolver()));
        condition.rules.add(rule("EQUAL", test("#N#", "15")));
        assertTrue(condition.checkRules(resolver()));
        condition.rules.add(rule("EQUAL", test("#S#", "x")));
        condition.rules.add(rule("EXISTS", test("#N#")));
        assertFalse(condition.checkRules(resolver()));
    }

    @Test
    public void parserErrorsGiveNoContainer() {
        String tag = "<tag ID=\"1\" libId=\"-1\" URL=\"http://h/p\"/>";
        // Only the first input is complete. The others leave the container unclosed, use another
        // root name, lack siteID, give a tag without libId and URL, or are empty, and each yields
        // null rather than a partial container.
        assertEquals(1, new TCParser("<container siteID=\"3\" frequency=\"60\">" + tag + "</container>").parse().tags.size());
        assertNull(new TCParser("<container siteID=\"3\" frequency=\"60\">" + tag).parse());
        assertNull(new TCParser("<tags siteID=\"3\" frequency=\"60\">" + tag + "</tags>").parse());
        assertNull(new TCParser("<container frequency=\"60\">" + tag + "</container>").parse());
        assertNull(new TCParser("<container siteID=\"3\" frequency=\"60\"><tag ID=\"1\" tagType=\"analytics\"/></container>").parse());
        assertNull(new TCParser("").parse());
    }

    @Test
    public void urlKeepsEmptyValuesAndTheRemoveEqualMarker() {
        TCTag tag = new TCTag();
        tag.URL = "http://h/p";
        tag.put("a", "1");
        tag.put("b", "x y");
        tag.put("c", "id_#UNKNOWN#");
        tag.put("d", "");
        tag.put("e", "#TC_EMPTY_VARIABLE_REMOVE_EQUAL#");
        // Run before building the URL; the expected string shows c losing its #UNKNOWN# part and
        // keeping "id_".
        TCDynamicResolver.emptyNonExistingParametersInTag(tag);
        // Parameters appear in insertion order. The space becomes "+", the empty value keeps "d=",
        // and the remove-equal marker leaves a bare "e".
        assertEquals("http://h/p?a=1&b=x+y&c=id_&d=&e", TCCustomURL.formattedCustomURLWithTag(tag));
    }
}
