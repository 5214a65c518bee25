package org.webharvest.runtime;

import java.util.HashMap;

/** Stand-in for the Web-Harvest engine that loads the plugins: the variables of a run. */
public class ScraperContext extends HashMap<String, Object> {
}
