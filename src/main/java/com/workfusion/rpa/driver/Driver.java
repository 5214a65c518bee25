/*
 * A WebDriver that also exposes its capabilities, the DriverInfo reported about its session and
 * the DriverTimeStatistic that times it.
 */
package com.workfusion.rpa.driver;

import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverInfo;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverTimeStatistic;

import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.WebDriver;

public interface Driver extends WebDriver, HasCapabilities {
    DriverInfo getDriverInfo();

    DriverTimeStatistic getTimeStatistic();
}
