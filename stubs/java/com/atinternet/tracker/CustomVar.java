package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: a custom variable of a screen: index, value and type (App variables go as x&lt;index&gt;).
 */
public class CustomVar {
    public enum CustomVarType {
        App("x");

        public final String prefix;

        CustomVarType(String prefix) {
            this.prefix = prefix;
        }
    }

    public final int index;
    public final String value;
    public final CustomVarType type;

    CustomVar(int index, String value, CustomVarType type) {
        this.index = index;
        this.value = value;
        this.type = type;
    }
}
