/*
 * Pairs a Rule with a Badge; badge stays null until it is set, which is the case for ordinary
 * rules.
 */
package com.dalnetix.drivesmart.model;

/**
 * A row of the score screen's rules list: the rule and, for a badge rule, its badge.
 */
public class RuleItem {

    private Rule rule;
    private Badge badge;

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public Badge getBadge() {
        return badge;
    }

    public void setBadge(Badge badge) {
        this.badge = badge;
    }
}
