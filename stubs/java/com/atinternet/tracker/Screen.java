/*
 * sendView builds one hit: non-empty chapters then the name, joined by "::" (chapters "a", null,
 * "b", name "n" give "a::b::n"), plus level 2 and custom variables.
 */
package com.atinternet.tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AT Internet tracker (com.atinternet.tracker), not the real SDK: a screen view: name, chapters, level 2 and custom variables, sent as one hit by
 * {@link #sendView()}.
 */
public class Screen {
    public final Tracker tracker;
    public final String name;
    public final String chapter1;
    public String chapter2;
    public String chapter3;
    public Integer level2;
    public final CustomVars customVars = new CustomVars();

    Screen(Tracker tracker, String name, String chapter1) {
        this.tracker = tracker;
        this.name = name;
        this.chapter1 = chapter1;
    }

    public Screen setLevel2(int level2) {
        this.level2 = level2;
        return this;
    }

    public Screen setChapter2(String chapter2) {
        this.chapter2 = chapter2;
        return this;
    }

    public Screen setChapter3(String chapter3) {
        this.chapter3 = chapter3;
        return this;
    }

    public CustomVars CustomVars() {
        return customVars;
    }

    public void sendView() {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("type", "screen");
        if (level2 != null) {
            hit.put("s2", String.valueOf(level2));
        }
        StringBuilder p = new StringBuilder();
        for (String chapter : new String[]{chapter1, chapter2, chapter3}) {
            if (chapter != null && !chapter.isEmpty()) {
                p.append(chapter).append("::");
            }
        }
        hit.put("p", p.append(name).toString());
        for (CustomVar var : customVars.vars) {
            hit.put(var.type.prefix + var.index, var.value);
        }
        tracker.send(hit);
    }

    public static class CustomVars {
        public final java.util.List<CustomVar> vars = new java.util.ArrayList<>();

        public CustomVar add(int index, String value, CustomVar.CustomVarType type) {
            CustomVar var = new CustomVar(index, value, type);
            vars.add(var);
            return var;
        }
    }
}
