/*
 * Holds one static driver for the whole JVM; it is null until setDriver is called and then keeps
 * the last value set.
 */
package com.workfusion.rpa.helpers.utils;

import com.workfusion.rpa.driver.Driver;

/** The driver of the running plugin. */
public class ApiUtils {
    private static Driver driver;

    public static Driver getDriver() {
        return driver;
    }

    public static void setDriver(Driver driver) {
        ApiUtils.driver = driver;
    }
}
