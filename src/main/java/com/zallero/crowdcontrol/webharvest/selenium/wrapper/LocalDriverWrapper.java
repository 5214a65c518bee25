/*
 * Opens a RemoteWebDriver session on the RPA grid at construction time and carries the DriverInfo
 * and DriverTimeStatistic that describe it, copying the new session's id into the DriverInfo.
 */
package com.zallero.crowdcontrol.webharvest.selenium.wrapper;

import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverInfo;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverTimeStatistic;
import com.workfusion.rpa.driver.Driver;

import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A session on the RPA grid, whose address is the system property rpa.grid.url. */
public class LocalDriverWrapper extends RemoteWebDriver implements Driver {
    private final DriverInfo driverInfo;
    private final DriverTimeStatistic timeStatistic;

    public LocalDriverWrapper(Capabilities capabilities, DriverInfo driverInfo, DriverTimeStatistic timeStatistic) {
        // gridUrl is static because the instance cannot be used before the super call; the
        // property is read again for each new driver.
        super(gridUrl(), capabilities);
        this.driverInfo = driverInfo;
        this.timeStatistic = timeStatistic;
        driverInfo.setSessionId(getSessionId().toString());
    }

    private static URL gridUrl() {
        try {
            return new URL(System.getProperty("rpa.grid.url", "http://localhost:4444"));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    @Override
    public DriverTimeStatistic getTimeStatistic() {
        return timeStatistic;
    }
}
