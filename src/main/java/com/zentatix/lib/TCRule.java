/*
 * A serializable rule that evaluates one condition type against values resolved through a
 * TCDynamicResolver. Most types test only the first operation's variable against its value list;
 * the MULTIPLE types check every operation.
 */
package com.zentatix.lib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One rule of a tag's condition: a type and its operations (a variable tested against values).
 * ORMULTIPLE and ANDMULTIPLE use every operation; the other types use the first one.
 */
public class TCRule implements Serializable {

    public ETCRuleTypes type;
    public ArrayList<TCConditionOperation> operations;

    public TCRule(ETCRuleTypes type, ArrayList<TCConditionOperation> operations) {
        this.type = type;
        this.operations = operations;
    }

    /**
     * New lists are made, while the strings themselves are shared; that is harmless because
     * strings are immutable.
     */
    public TCRule copyTCRule() {
        ArrayList<TCConditionOperation> operationsCopy = new ArrayList<TCConditionOperation>();
        for (TCConditionOperation operation : operations) {
            operationsCopy.add(new TCConditionOperation(operation.testAgainst, new ArrayList<String>(operation.possibleValues)));
        }
        return new TCRule(type, operationsCopy);
    }

    public Boolean match(TCDynamicResolver dynSolver) {
        // With no operations, every type returns false, even ISEMPTY.
        if (operations.isEmpty()) {
            return false;
        }
        TCConditionOperation operation = operations.get(0);
        String value = dynSolver.get(operation.testAgainst);
        ArrayList<String> values = operation.possibleValues;
        // An empty value list counts as "", so EQUAL with no values matches only an empty resolved
        // value.
        String first = values.isEmpty() ? "" : values.get(0);

        switch (type) {
            case EQUAL:
                // Calling first.equals rather than value.equals keeps a null resolved value from
                // throwing.
                return first.equals(value);
            case NOTEQUAL:
                return !first.equals(value);
            case OR:
                // OR needs the value to be any of the listed ones; NAND needs it to be none of
                // them.
                return values.contains(value);
            case NAND:
                return !values.contains(value);
            case ORMULTIPLE:
                // Each operation resolves its own variable against its own list: ORMULTIPLE needs
                // one hit, ANDMULTIPLE needs all.
                for (TCConditionOperation each : operations) {
                    if (each.possibleValues.contains(dynSolver.get(each.testAgainst))) {
                        return true;
                    }
                }
                return false;
            case ANDMULTIPLE:
                for (TCConditionOperation each : operations) {
                    if (!each.possibleValues.contains(dynSolver.get(each.testAgainst))) {
                        return false;
                    }
                }
                return true;
            case CONTAINS:
                // With no values, first is "", so every non-null value matches.
                return value != null && value.contains(first);
            case EXISTS:
                // Depends only on whether the variable is known, not on its value.
                return dynSolver.isKnown(operation.testAgainst);
            case ISEMPTY:
                return value == null || value.isEmpty();
            case GREATERTHAN:
            case LESSTHAN:
                // Both sides must match the number pattern, and BigInteger compares them without
                // overflow. With value "15" and first "9", GREATERTHAN is true even though "15"
                // sorts before "9" as text.
                if (value == null || !value.matches(TCConstants.kTCRegexpNumber) || !first.matches(TCConstants.kTCRegexpNumber)) {
                    return false;
                }
                int comparison = new java.math.BigInteger(value).compareTo(new java.math.BigInteger(first));
                return type == ETCRuleTypes.GREATERTHAN ? comparison > 0 : comparison < 0;
            case SAMPLING:
                // Matches once in `first` times (the default frequency when no number is given).
                int frequency = first.matches(TCConstants.kTCRegexpNumber) ? Integer.parseInt(first) : TCConstants.kTCDefaultSamplingFrequency;
                // The frequency > 0 check keeps a value of "0" from dividing by zero; it never
                // matches instead. With first "4", the rule matches when the random number modulo
                // 4 is 0.
                return frequency > 0 && TCState.getInstance().getRandomUnsignedInt() % frequency == 0;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // For example, "EQUAL #A# [x, y]": the type, then each variable with its list.
        String desc = type.toString();
        for (TCConditionOperation operation : operations) {
            desc += " " + operation.testAgainst + " " + operation.possibleValues;
        }
        return desc;
    }
}
