/*
 * Runs a stored recorder script inside a robot driver session. executePlugin first finds the
 * enclosing flow plugin, then forces the driver attribute to "universal" before the parent class
 * reads its plugin variables, and then checks the driver type. It then gets or creates a driver,
 * fetches the script text by UUID from the recorder scripts web service, and hands that text to a
 * playback process. The parent's finishDriverExecution overloads handle cleanup and statistics on
 * success and on failure, and the thread-level driver in ApiUtils is cleared in every case.
 */
package com.zallero.crowdcontrol.webharvest.plugin.recorder;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.RobotPlugin;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.SeleniumUtils;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.zallero.crowdcontrol.webharvest.web.IRecorderScriptsServiceClient;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.webharvest.web.dto.RecorderScriptDTO;
import com.workfusion.rpa.helpers.utils.ApiUtils;
import com.workfusion.service.CachedWebServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

@MachinePlugin
public class RecorderPlugin extends RobotPlugin {

    public static final String PLUGIN_NAME = "recorder";

    public static final String RECORDER_SCRIPT_ID_ATTRIBUTE = "recorder-script-uuid";


    private static final Logger logger = LoggerFactory.getLogger(RecorderPlugin.class);


    private static final String ATTRIBUTE_DRIVER = "driver";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_CLOSE_ON_COMPLETION = "close-on-completion";
    private static final String ATTRIBUTE_CLOSE_ALL_WINDOWS = "close-all-windows";
    private static final String ATTRIBUTE_BLOCK_IMAGES = "block-images";
    private static final String ATTRIBUTE_SESSION_ID = "session-id";
    private static final String ATTRIBUTE_START_IN_PRIVATE = "start-in-private";
    private static final String ATTRIBUTE_MAXIMIZE_ON_STARTUP = "maximize-on-startup";

    private CachedWebServiceFactory webServiceFactory = CachedWebServiceFactory.getInstance();

    /**
     * Builds new connection properties from the context on each call and passes them to the
     * factory's getOrCreate method.
     */
    private IRecorderScriptsServiceClient getIRecorderScriptsServiceClient(ScraperContext context) {
        WebServiceConnectionProperties connectionProperties = WebHarvestUtil.createBaseConnectionProperties(context);
        return webServiceFactory.getOrCreateRecorderScriptsServiceClient(connectionProperties);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only the script UUID is required, because initPluginVariables injects the driver
        // attribute instead of taking it from the script.
        return new String[] { RECORDER_SCRIPT_ID_ATTRIBUTE };
    }

    @Override
    public String[] getValidAttributes() {
        // Leaves out "driver", since any value the user gave would be overwritten with
        // "universal", and adds the close-all-windows attribute, which the parent does not accept.
        return new String[] {
                RECORDER_SCRIPT_ID_ATTRIBUTE,
                ATTRIBUTE_NAME,
                ATTRIBUTE_CLOSE_ON_COMPLETION,
                ATTRIBUTE_CLOSE_ALL_WINDOWS,
                ATTRIBUTE_BLOCK_IMAGES,
                ATTRIBUTE_SESSION_ID,
                ATTRIBUTE_START_IN_PRIVATE,
                ATTRIBUTE_MAXIMIZE_ON_STARTUP };
    }

    @Override
    public Class[] getDependantProcessors() {
        // Unlike the parent, this declares no SeleniumCapabilityPlugin dependency.
        return new Class[0];
    }

    @Override
    public void initPluginVariables(Scraper scraper) {
        WebHarvestPluginDef element = getElementDef();
        // This must run before super.initPluginVariables, because the parent evaluates the driver
        // attribute from these same element attributes. The two boolean capabilities default to
        // false when their attributes are absent.
        element.getAttributes().put(ATTRIBUTE_DRIVER, "universal");
        addCapability("SEARCH_ALL_WINDOWS", true);
        addCapability("CLOSE_ALL_WINDOWS",
                evaluateAttributeAsBoolean(ATTRIBUTE_CLOSE_ALL_WINDOWS, false, scraper));
        addCapability("extra.start.in.private",
                evaluateAttributeAsBoolean(ATTRIBUTE_START_IN_PRIVATE, false, scraper));
        super.initPluginVariables(scraper);
    }

    @Override
    public Variable executePlugin(final Scraper scraper,
                                  final ScraperContext context) {
        // Calls initDriverWrapper directly rather than the parent's initDriver, so the driver is
        // not registered with the flow plugin, no context variables are published, and no start
        // statistics are sent.
        initRecorderPlugin(scraper);
        try {
            logger.debug("-= {} driver initialization started. =-", getName());
            initDriverWrapper(scraper);
            play(scraper, context);
            finishDriverExecution(scraper);
        } catch (Throwable error) {
            // The error overload closes the driver even when close-on-completion is false, and
            // records the error in the statistics before the error is wrapped and rethrown.
            finishDriverExecution(scraper, error);
            throw new PluginException(error);
        } finally {
            ApiUtils.setDriver(null);
        }
        // The plugin always yields an empty result; any playback output is not returned here.
        return new EmptyVariable();
    }

    private void initRecorderPlugin(final Scraper scraper) {
        logger.debug("-= {} plugin initialization started. =-", getName());
        initFlowPlugin(scraper);
        logger.debug("-= {} plugin variables initialization started. =-", getName());
        initPluginVariables(scraper);
        SeleniumUtils.throwExceptionIfNotSupportedDriver(getDriverType());
    }


    /**
     * Reads the UUID as the raw attribute text, without evaluating it through the scraper, and
     * then starts playback with the fetched script and a field accessor over the scraper.
     */
    public void play(final Scraper scraper, ScraperContext context) {

        WebHarvestPluginDef element = getElementDef();
        String scriptUuid = element.getAttributes().get(RECORDER_SCRIPT_ID_ATTRIBUTE);
        String scriptContent = getRecorderScriptContent(scriptUuid, context);

        RecorderPlaybackProcess playbackProcess =
                new RecorderPlaybackProcess(scriptUuid, scriptContent, new ScraperFieldAccess(scraper), context);
        playbackProcess.start();
    }

    private String getRecorderScriptContent(String uuid, ScraperContext context) {
        IRecorderScriptsServiceClient recorderScriptsServiceClient = getIRecorderScriptsServiceClient(context);
        RecorderScriptDTO recorderScript = recorderScriptsServiceClient.getRecorderScript(uuid);
        // A missing DTO and a DTO with a null script body both end in the same PluginException,
        // which names the UUID.
        if (recorderScript == null || recorderScript.getRecorderScript() == null) {
            throw new PluginException("No recorder script with id = " + uuid);
        }
        return recorderScript.getRecorderScript();
    }
}
