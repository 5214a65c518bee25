package org.webharvest.runtime.variables;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Web-Harvest engine that loads the plugins: no result. */
public class EmptyVariable extends Variable {
    @Override
    public List toList() {
        return Collections.emptyList();
    }
}
