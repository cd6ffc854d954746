/*
 * Pairs a keyword with a value that starts null; the private constructor allows creation only from
 * inside this class.
 */
package com.android.commands.lc;

public class NamedValue {

    final Lc owner;

    private String varName;
    private String value;

    private NamedValue(Lc lc, String keyword) {
        owner = lc;
        varName = keyword;
        value = null;
    }

    public String getVarName() {

        return varName;
    }

    public void setValue(String val) {
        value = val;
    }

    public String value() {
        return value;
    }
}
