package org.webharvest.runtime.variables;

import java.util.List;

/** Stand-in for the Web-Harvest engine that loads the plugins: a plugin's result. */
public abstract class Variable {
    public abstract List toList();
}
