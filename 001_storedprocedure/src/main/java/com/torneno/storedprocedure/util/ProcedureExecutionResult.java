/*
 * Holds the output parameters and result sets of a procedure call, where each result set is a list
 * of rows and each row is a dictionary. The comparison method checks only result sets, never
 * output parameters. It walks sets and then rows by position and requires equal sizes at each
 * level. Rows are compared key by key, with a case-variant key lookup and a tolerance for doubles.
 */
package com.torneno.storedprocedure.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

public class ProcedureExecutionResult {
    /**
     * Two doubles match when their absolute difference is below this value: 1.0000001 and 1.0
     * differ by 1e-7 and match, while 1.00001 and 1.0 differ by 1e-5 and do not.
     */
    public static final double DOUBLE_COMPARISON_TOLERANCE = 1e-6;
    private final ImmutableDictionary outputParameters;
    private final List<List<ImmutableDictionary>> resultSets;

    public ProcedureExecutionResult(ImmutableDictionary outputParameters, List<List<ImmutableDictionary>> resultSets) {
        this.outputParameters = outputParameters;
        this.resultSets = resultSets;
    }

    public List<List<ImmutableDictionary>> getResultSets() {
        return resultSets;
    }

    public ImmutableDictionary getOutputParameters() {
        return outputParameters;
    }

    public boolean areProcedureExecutionResultSetsEqual(List<List<ImmutableDictionary>> other) {
        // Comparison is positional, so the same result sets in a different order count as unequal.
        if (resultSets.size() != other.size()) {
            return false;
        } else {
            for (int i = 0; i < resultSets.size(); i++) {
                final List<ImmutableDictionary> rs1 = resultSets.get(i);
                final List<ImmutableDictionary> rs2 = other.get(i);
                if (!areResultSetsEqual(rs1, rs2)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean areResultSetsEqual(List<ImmutableDictionary> rs1, List<ImmutableDictionary> rs2) {
        if (rs1.size() != rs2.size()) {
            return false;
        } else {
            // Rows are also matched by index, so identical rows in a different order make the sets
            // unequal.
            for (int i = 0; i < rs1.size(); i++) {
                final ImmutableDictionary row1 = rs1.get(i);
                final ImmutableDictionary row2 = rs2.get(i);
                if (!areDictionariesEqual(row1, row2)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean areDictionariesEqual(ImmutableDictionary dictionary1, ImmutableDictionary dictionary2) {
        for (String key : dictionary1.getKeys()) {
            Value<?> dVal1 = dictionary1.get(key);
            Value<?> dVal2 = dictionary2.get(key);

            // The key's case may differ between the two dictionaries, so also
            // try the lower- and upper-case variations of the key.
            if (dVal2 == null) {
                dVal2 = dictionary2.get(key.toLowerCase());
            }
            if (dVal2 == null) {
                dVal2 = dictionary2.get(key.toUpperCase());
            }

            // The type is taken from dVal1 alone. Doubles are compared within the tolerance, and
            // differ from a missing or non-double value; every other type uses exact Value equality.
            if (dVal1.getType() == Type.DOUBLE) {
                if (dVal2 == null || dVal2.getType() != Type.DOUBLE
                        || Math.abs((Double)dVal1.getValue() - (Double)dVal2.getValue()) >= DOUBLE_COMPARISON_TOLERANCE) {
                    return false;
                }
            } else {
                if (!dVal1.equals(dVal2)) {
                    return false;
                }
            }
        }
        // The loop only visits keys of dictionary1, so this size check catches extra keys in
        // dictionary2. For example, {A:1} against {a:1, B:2} passes the loop through the
        // lower-case lookup but fails here, since 1 entry is not 2.
        return dictionary1.entrySet().size() == dictionary2.entrySet().size();
    }
}
