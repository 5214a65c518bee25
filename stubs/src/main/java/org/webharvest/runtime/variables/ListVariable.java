package org.webharvest.runtime.variables;

import java.util.List;

/** Stand-in for the Web-Harvest engine that loads the plugins: the results of several plugins. */
public class ListVariable extends Variable {
    private final List<Variable> list;

    public ListVariable(List<Variable> list) {
        this.list = list;
    }

    @Override
    public List toList() {
        return list;
    }
}
