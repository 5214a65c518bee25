/*
 * Web-Harvest plugin that opens or reuses a robot driver, runs the element's body with it, and
 * then tears it down. executePlugin keeps a fixed order. initPlugin reads the attributes into
 * fields and runs the capability tags. initDriver then gets a driver, either reusing a named one
 * from an enclosing RoboticsFlowPlugin or building a LocalDriverWrapper from merged capabilities;
 * it publishes the driver into the scraper context and sends start statistics. After the body
 * runs, the finishDriverExecution overloads run cleanup callbacks, remove the driver from the
 * context, close it when required, and send statistics. A NativeTimeoutException anywhere in the
 * cause chain ends the process after a short delay.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.analytics.BotSessionStatisticsService;
import com.zallero.crowdcontrol.webharvest.selenium.RobotLocation;
import com.zallero.crowdcontrol.webharvest.selenium.wrapper.LocalDriverWrapper;
import com.zallero.crowdcontrol.webharvest.util.HelperUtil;
import com.zallero.crowdcontrol.webharvest.util.ProxyInfo;
import com.zallero.crowdcontrol.webharvest.util.ProxyInfoRpaInternal;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.workfusion.mfw.bridge.NativeTimeoutException;
import com.workfusion.rpa.driver.CapabilityBuilder;
import com.workfusion.rpa.driver.Driver;
import com.workfusion.rpa.helpers.utils.ApiUtils;
import com.workfusion.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ws.security.util.UUIDGenerator;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.definition.IElementDef;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

@MachinePlugin
public class RobotPlugin extends WebHarvestPlugin {
    public static final String PLUGIN_NAME = "robot";

    protected static final String ATTRIBUTE_DRIVER = "driver";
    protected static final String ATTRIBUTE_NAME = "name";
    protected static final String ATTRIBUTE_CLOSE_ON_COMPLETION = "close-on-completion";
    protected static final String ATTRIBUTE_BLOCK_IMAGES = "block-images";
    protected static final String ATTRIBUTE_SESSION_ID = "session-id";
    @Deprecated
    protected static final String ATTRIBUTE_NODE_ID = "node-id";
    protected static final String ATTRIBUTE_START_IN_PRIVATE = "start-in-private";
    protected static final String ATTRIBUTE_MAXIMIZE_ON_STARTUP = "maximize-on-startup";

    private static final Logger logger = LoggerFactory.getLogger(RobotPlugin.class);

    /**
     * These two timeouts are applied only to drivers created here, not to drivers reused from the
     * flow plugin.
     */
    private static final int PAGE_LOAD_TIMEOUT_MINUTES = 1;
    private static final int SCRIPT_TIMEOUT_MINUTES = 1;
    /**
     * Delay before System.exit when the worker shuts down on an MFW timeout.
     */
    private static final int TIMEOUT_BEFORE_SHUTDOWN_SECONDS = 3;

    /**
     * Set by initFlowPlugin and null when no RoboticsFlowPlugin is running. In that case no driver
     * is shared or reused by name, and the plugin UUID is random.
     */
    protected RoboticsFlowPlugin roboticsFlowPlugin;
    private ProxyInfo proxyInfo;
    private RobotLocation robotLocation;
    /**
     * Stays null until initDriverWrapper or createSeleniumDriver assigns it, which is why the
     * finish and statistics methods check for null.
     */
    private Driver driver;
    /**
     * Run in insertion order by executeCleanUpCallBacks on both the success path and the error
     * path.
     */
    private List<CleanupCallback> cleanupCallbacks = new ArrayList<>();
    /**
     * This plugin's own capabilities. When merged, they override the flow plugin's common
     * capabilities that share a key.
     */
    private Map<String, Object> capabilities = new HashMap<>();
    private BotSessionStatisticsService botSessionStatisticsService;

    private String driverType;
    private String driverName;
    /**
     * These Boolean fields are filled by initPluginVariables through Boolean.valueOf, so they are
     * non-null after it runs. Only "true", in any case, gives true; a value such as "yes" gives
     * false.
     */
    private Boolean closeOnCompletion;
    private Boolean startInPrivate;
    private Boolean maximizeOnStartup;
    private Boolean blockImages;
    /**
     * Null when the attribute is absent. A blank value turns off the session check in
     * throwExceptionIfInvalidDriverInfo.
     */
    private String sessionId;

    /**
     * Computed lazily and cached by getPluginUUID.
     */
    private String pluginUUID;


    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {
                ATTRIBUTE_NAME,
                getAttributeDriver(),
                ATTRIBUTE_CLOSE_ON_COMPLETION,
                ATTRIBUTE_BLOCK_IMAGES,
                ATTRIBUTE_SESSION_ID,
                ATTRIBUTE_NODE_ID,
                ATTRIBUTE_START_IN_PRIVATE,
                ATTRIBUTE_MAXIMIZE_ON_STARTUP };
    }

    @Override
    public String[] getRequiredAttributes() {
        // Goes through getAttributeDriver so that a subclass can rename the required driver
        // attribute.
        return new String[] { getAttributeDriver() };
    }

    @Override
    public Class[] getDependantProcessors() {
        return new Class[] { SeleniumCapabilityPlugin.class };
    }

    @Override
    public String[] getAttributeValueSuggestions(String attr) {
        // Suggestions are given only for the driver attribute; every other attribute falls back to
        // the base class.
        if (getAttributeDriver().equalsIgnoreCase(attr)) {
            return Iterables.toArray(HelperUtil.getDriversRobot(), String.class);
        }
        return super.getAttributeValueSuggestions(attr);
    }

    @Override
    public Variable executePlugin(final Scraper scraper,
                                  final ScraperContext context) {
        // This runs outside the try block, so a failure here propagates without running cleanup
        // callbacks or sending statistics.
        initPlugin(scraper);
        // Set in the catch block and read in the finally block, so the exit happens only after the
        // thread driver is cleared and the finish line is logged.
        boolean isMFWException = false;
        Variable result;
        try {
            initDriver(scraper);
            result = executeBody(scraper, context);
            finishDriverExecution(scraper);
        } catch (Throwable error) {
            finishDriverExecution(scraper, error);
            isMFWException = isMFWException(error);
            throw new PluginException(error);
        } finally {
            ApiUtils.setDriver(null);
            logger.info("[{}] -= {} plugin execution finished. =-", getPluginUUID(), getName());
            // When the flag is set, System.exit runs before the PluginException thrown in the
            // catch block can reach the caller.
            exitOnMFWException(isMFWException);
        }
        return buildResult(result);
    }

    @Override
    public void initPluginVariables(final Scraper scraper) {
        // CommonUtil.nvl supplies defaults for absent attributes. For example, a missing
        // close-on-completion becomes "true" and so Boolean.TRUE, and a missing driver becomes an
        // empty type string.
        driverType = CommonUtil.nvl(evaluateAttribute(getAttributeDriver(), scraper), "");
        driverName = CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_NAME, scraper), "seleniumDriver");
        closeOnCompletion = Boolean.valueOf(CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_CLOSE_ON_COMPLETION, scraper), "true"));
        startInPrivate = Boolean.valueOf(CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_START_IN_PRIVATE, scraper), "true"));
        maximizeOnStartup = Boolean.valueOf(CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_MAXIMIZE_ON_STARTUP, scraper), "true"));
        blockImages = Boolean.valueOf(CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_BLOCK_IMAGES, scraper), "false"));
        sessionId = CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_SESSION_ID, scraper), null);
        proxyInfo = WebHarvestUtil.getProxyInfo(scraper);
        // The robot location comes from two context properties, and a new statistics service is
        // built from it on every initialization.
        robotLocation =
                new RobotLocation(
                        WebHarvestUtil.getPropertyValue(scraper.getContext(), "rpaBotRelayPort"),
                        WebHarvestUtil.getPropertyValue(scraper.getContext(), "rpaBotAgentPort"));
        botSessionStatisticsService = new BotSessionStatisticsService(robotLocation);
        // Walks the inherited element definition and runs any capability tags found under it.
        fillCustomCapabilities(scraper, elementDef);
    }

    /**
     * Copies the proxy into the internal form only when one is configured, so a null proxy is
     * passed on otherwise. It combines this with the browser flags, the merged capabilities, and
     * the identification and parent capabilities that CapabilityHelper derives from the scraper.
     */
    public DesiredCapabilities createCapability(Scraper scraper) {
        CapabilityHelper helper = new CapabilityHelper(scraper);
        Map<String, Object> mergedCapabilities = mergeCommonAndCustomCapabilities();
        ProxyInfoRpaInternal
                proxyInfoRpaInternal = (proxyInfo != null) ?
                new ProxyInfoRpaInternal(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getUsername(), proxyInfo.getPassword()) : null;
        return new CapabilityBuilder()
                .setBrowserType(getDriverType())
                .setProxyInfo(proxyInfoRpaInternal)
                .setStartInPrivate(startInPrivate)
                .setBlockImages(blockImages)
                .setMaximizeOnStartup(maximizeOnStartup)
                .setCustomCapabilities(mergedCapabilities)
                .setExecutorId(helper.buildIdentification())
                .setParentCapabilities(helper.buildParentCapabilities())
                .build();
    }

    public void addCleanupCallback(CleanupCallback cleanupCallback) {
        cleanupCallbacks.add(cleanupCallback);
    }

    /**
     * A later call with the same name replaces the earlier value.
     */
    public void addCapability(String name, Object value) {
        capabilities.put(name, value);
    }

    protected String getAttributeDriver() {
        return ATTRIBUTE_DRIVER;
    }

    protected String getDriverType() {
        // Maps the raw attribute through HelperUtil's synonyms. Every type comparison in this
        // class uses the mapped value, not the raw one.
        return HelperUtil.getDriverSynonym(driverType);
    }

    protected void initFlowPlugin(final Scraper scraper) {
        // Yields null when no RoboticsFlowPlugin is currently running, since a null reference
        // casts without error.
        roboticsFlowPlugin = (RoboticsFlowPlugin) scraper.getRunningProcessorOfType(RoboticsFlowPlugin.class);
    }

    /**
     * First tries to reuse the flow plugin's driver stored under driverName and creates a new
     * driver only if none is found. The close-on-completion flag is overwritten even on a reused
     * driver, so the current element's attribute decides whether it is closed.
     */
    protected void initDriverWrapper(final Scraper scraper) {
        if (roboticsFlowPlugin != null) {
            driver = roboticsFlowPlugin.getDriverByName(driverName);
        }
        if (driver == null) {
            driver = createWebDriver(scraper);
        }
        driver.getDriverInfo().setCloseOnCompletion(closeOnCompletion);
        throwExceptionIfInvalidDriverInfo();
        ApiUtils.setDriver(driver);
    }

    /**
     * On success the context entry is always removed, but the driver is closed and end statistics
     * are sent only when close-on-completion is set. Otherwise the driver stays open for later
     * use.
     */
    protected void finishDriverExecution(Scraper scraper) {
        executeCleanUpCallBacks();
        if (driver != null) {
            cleanUpContext(scraper);
            if (driver.getDriverInfo().isCloseOnCompletion()) {
                closeDriver(scraper);
                sendStats();
            }
        }
        logger.debug("[{}] {} finishDriverExecution", getPluginUUID(), getName());
    }

    /**
     * The error path closes the driver whatever close-on-completion says, and attaches the error
     * to the statistics it sends.
     */
    protected void finishDriverExecution(Scraper scraper, Throwable error) {
        executeCleanUpCallBacks();
        if (driver != null) {
            cleanUpContext(scraper);
            closeDriver(scraper);
            sendStats(error);
        }
        logger.debug("[{}] {} finishDriverExecution with error. Forcibly closed the driver", getPluginUUID(), getName());
    }

    protected void addVariablesToContext(Scraper scraper) {
        scraper.addVariableToContext("seleniumLogger", logger);
        // Publishes the driver under its DriverInfo name, which cleanUpContext later removes. The
        // parent-capabilities entry is null when the driver reports no capabilities.
        scraper.addVariableToContext(driver.getDriverInfo().getName(), driver);
        scraper.addVariableToContext("selenium_parent_browser_capabilities", getDriverCapabilitiesAsJson());
    }

    /**
     * The flow plugin's common capabilities go in first, so this plugin's own entries win on
     * duplicate keys.
     */
    protected Map<String, Object> mergeCommonAndCustomCapabilities() {
        Map<String, Object> mergedCapabilities = new HashMap<>();
        if(roboticsFlowPlugin != null) {
            mergedCapabilities.putAll(roboticsFlowPlugin.getCommonCapabilities());
        }
        mergedCapabilities.putAll(capabilities);
        return mergedCapabilities;
    }

    protected boolean isMaximizeOnStartupAvailableDriverType() {
        // createSeleniumDriver calls maximize only for driver types outside this set.
        return getDriverType().equals("desktop") || getDriverType().equals("universal");
    }

    protected void setDriver(Driver driver) {
        this.driver = driver;
    }

    protected void setBotSessionStatisticsService(BotSessionStatisticsService botSessionStatisticsService) {
        this.botSessionStatisticsService = botSessionStatisticsService;
    }

    @VisibleForTesting
    protected boolean isMFWException(Throwable error) {
        // Walks the cause chain and stops when it finds a NativeTimeoutException. The handled set
        // ends the loop if a cause refers back to an earlier one. For example, PluginException
        // wrapping RuntimeException wrapping NativeTimeoutException returns true at the third
        // step.
        Set<Throwable> handled = new HashSet<>();
        for (Throwable internal = error; internal != null && !handled.contains(internal);
                internal = internal.getCause()) {
            if (internal instanceof NativeTimeoutException) {
                logger.error(
                        "[{}] -= {} for worker is shutting down due to MFW timeout exception.",
                        getPluginUUID(), getName());
                return true;
            }
            handled.add(internal);
        }
        return false;
    }

    protected void exitOnMFWException(boolean isMFWException) {
        if (isMFWException) {
            try {
                // Waits three seconds before exiting. If that wait is interrupted, the interrupt
                // flag is restored and the process still exits with status -1.
                TimeUnit.SECONDS.sleep(TIMEOUT_BEFORE_SHUTDOWN_SECONDS);
            } catch (InterruptedException ignored) {
                logger.warn("Faced InterruptedException during worker shutdown.");
                Thread.currentThread().interrupt();
            }
            System.exit(-1);
        }
    }

    private String getPluginUUID() {
        if (pluginUUID == null) {
            if (roboticsFlowPlugin != null) {
                // Formats the flow UUID with the flow's current driver count, giving something
                // like "<flowUuid>:2". The value is cached, so the count read on the first call
                // stays fixed. In initPlugin that first call comes before this plugin's driver is
                // added.
                pluginUUID = String.format("%s:%s",
                                roboticsFlowPlugin.getPluginUUID(),
                                roboticsFlowPlugin.getDriversSize());
            } else {
                pluginUUID = UUIDGenerator.getUUID();
            }
        }
        return pluginUUID;
    }

    private Variable buildResult(Variable result) {
        // For a list result, only the last element is returned. For example, a three-item list
        // returns the item at index 2.
        if (result instanceof ListVariable) {
            int lastIndex = result.toList().size() - 1;
            return (Variable) result.toList().get(lastIndex);
        }
        return result;
    }

    private void initPlugin(final Scraper scraper) {
        initFlowPlugin(scraper);
        logger.info("[{}] -= {} plugin initialization started. =-", getPluginUUID(), getName());
        initPluginVariables(scraper);
        // Logs whether close-on-completion was set explicitly, alongside its effective value after
        // the default is applied.
        logger.debug(
                "[{}] -= {} plugin starting parameters : [{}:{}], [{}=exist:{},value:{}] =-",
                getPluginUUID(),
                getName(),
                ATTRIBUTE_DRIVER,
                driverType,
                ATTRIBUTE_CLOSE_ON_COMPLETION,
                evaluateAttribute(ATTRIBUTE_CLOSE_ON_COMPLETION, scraper) != null,
                closeOnCompletion);
        SeleniumUtils.throwExceptionIfNotSupportedDriver(getDriverType());
    }

    private void initDriver(Scraper scraper) {
        // Registers the driver with the flow plugin before publishing it, so later plugins in the
        // flow can look it up by name. The execution start time is marked before the start
        // statistics are saved.
        initDriverWrapper(scraper);
        if (roboticsFlowPlugin != null) {
            roboticsFlowPlugin.addDriver(driver);
        }
        addVariablesToContext(scraper);
        driver.getTimeStatistic().markExecTimeStart();
        sendStartStatistics();
    }

    private void throwExceptionIfInvalidDriverInfo() {
        // Rejects a reused or newly created driver whose mapped type differs from this plugin's
        // type. The session ID must match only when the session-id attribute is non-blank.
        if (!driver.getDriverInfo().getType().equals(getDriverType())) {
            throw new PluginException(String.format("[%s] Driver's browser type is not equal to cached driver type", getPluginUUID()));
        }
        if (StringUtils.isNotBlank(sessionId) && !sessionId.equals(driver.getDriverInfo().getSessionId())) {
            throw new PluginException(String.format("[%s] Driver's sessionId is not equal to cached driver sessionId", getPluginUUID()));
        }
    }

    private void closeDriver(Scraper scraper) {
        SeleniumUtils.closeDriverQuietly(scraper, driver);
    }

    private void cleanUpContext(Scraper scraper) {
        scraper.getContext().remove(driver.getDriverInfo().getName());
    }

    private void sendStartStatistics() {
        if (driver != null) {
            // Start statistics are saved here, and sendStats saves them again once the execution
            // end time is marked.
            botSessionStatisticsService.saveStatistics(
                    driver.getDriverInfo(), driver.getTimeStatistic());
        }
    }

    private void sendStats() {
        if (driver != null) {
            driver.getTimeStatistic().markExecTimeEnd();
            botSessionStatisticsService.saveStatistics(
                    driver.getDriverInfo(), driver.getTimeStatistic());
        }
    }

    private void sendStats(Throwable error) {
        if (driver != null) {
            driver.getTimeStatistic().markExecTimeEnd();
            // The error is stored on DriverInfo before saving, so the saved statistics include the
            // failure.
            driver.getDriverInfo().setError(error);
            botSessionStatisticsService.saveStatistics(
                    driver.getDriverInfo(), driver.getTimeStatistic());
        }
    }

    private void executeCleanUpCallBacks() {
        for (CleanupCallback callback : cleanupCallbacks) {
            try {
                // Each callback's exception is logged and not rethrown, so the remaining callbacks
                // and the driver shutdown still run.
                callback.execute();
            } catch (Exception e) {
                logger.error("[{}] Exception due callbacks invoke: {}",
                        getPluginUUID(), e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null when there is no driver or when its capability map is empty; otherwise it
     * returns the map as Gson JSON.
     */
    private String getDriverCapabilitiesAsJson() {
        if (driver != null) {
            Capabilities driverCapabilities = driver.getCapabilities();
            Map<String, ?> parentDriverCapabilities = driverCapabilities.asMap();
            if (MapUtils.isNotEmpty(parentDriverCapabilities)) {
                String parentDriverCapabilitiesJson = GsonUtils.GSON.toJson(parentDriverCapabilities);
                logger.debug("[{}] set parent capabilities : {}",
                        getPluginUUID(), parentDriverCapabilitiesJson);
                return parentDriverCapabilitiesJson;
            } else {
                logger.debug("[{}] parent is empty", getPluginUUID());
            }
        }
        return null;
    }

    /**
     * Recurses through nested operation definitions. At each level, the direct "capability"
     * children are collected and run as one batch after the other children have been visited, so
     * deeper capability tags can run before shallower ones.
     */
    private void fillCustomCapabilities(Scraper scraper, IElementDef elementDef) {
        IElementDef[] operationDefs = elementDef.getOperationDefs();
        if (operationDefs != null) {
            List<IElementDef> capabilitiesTags = new LinkedList<>();
            for (IElementDef operationDef : operationDefs) {
                if ("capability".equals(operationDef.getShortElementName())) {
                    capabilitiesTags.add(operationDef);
                } else {
                    fillCustomCapabilities(scraper, operationDef);
                }
            }
            if (CollectionUtils.isNotEmpty(capabilitiesTags)) {
                scraper.execute(capabilitiesTags);
            }
        }
    }

    private Driver createWebDriver(Scraper scraper) {
        DesiredCapabilities capability = createCapability(scraper);
        // Describes the driver to be created from the current field values and the final
        // capability map.
        DriverInfo driverInfo =
                new DriverInfo(
                        driverName,
                        getDriverType(),
                        closeOnCompletion,
                        capability.asMap(),
                        startInPrivate,
                        blockImages,
                        maximizeOnStartup);
        logger.info("[{}] DriverInfo : {}", getPluginUUID(), driverInfo);
        Driver driverWrapper = createSeleniumDriver(driverInfo, capability);
        logger.debug(
                "[{}] Created {} driver with sessionID = {}",
                getPluginUUID(),
                getName(),
                driverWrapper.getDriverInfo().getSessionId());
        logger.debug("[{}] Driver name : {}", getPluginUUID(), driverWrapper.getDriverInfo().getName());
        return driverWrapper;
    }

    /**
     * Times the construction of the LocalDriverWrapper, stores it in the driver field, and applies
     * one-minute page-load and script timeouts. If any step fails, the driver is closed quietly,
     * the error is saved in the statistics when a driver exists, and the exception is rethrown.
     */
    private Driver createSeleniumDriver(
            final DriverInfo driverInfo, DesiredCapabilities capabilities) {
        try {
            DriverTimeStatistic timeStatistic = new DriverTimeStatistic();
            timeStatistic.markInitTimeStart();
            driver = new LocalDriverWrapper(capabilities, driverInfo, timeStatistic);
            timeStatistic.markInitTimeEnd();
            logger.debug("[{}] Request to RPA Grid has been send, robotLocation={}", getPluginUUID(), robotLocation);
            WebDriver.Options options = driver.manage();

            options
                    .timeouts()
                    .pageLoadTimeout(PAGE_LOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                    .setScriptTimeout(SCRIPT_TIMEOUT_MINUTES, TimeUnit.MINUTES);

            // Unboxes maximizeOnStartup, which initPluginVariables must already have set.
            if (maximizeOnStartup && !isMaximizeOnStartupAvailableDriverType()) {
                options.window().maximize();
            }
        } catch (Exception error) {
            SeleniumUtils.closeDriverQuietly(driver);
            if (driver != null) {
                driver.getDriverInfo().setError(error);
                botSessionStatisticsService.saveStatistics(
                        driver.getDriverInfo(), driver.getTimeStatistic());
            }
            throw error;
        }
        return driver;
    }

    /**
     * Hook that other code registers through addCleanupCallback, run during finishDriverExecution.
     */
    @FunctionalInterface
    interface CleanupCallback {
        void execute();
    }
}
