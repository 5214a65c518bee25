package com.zallero.crowdcontrol.webharvest.web;

import com.zallero.crowdcontrol.webharvest.web.dto.RecorderScriptDTO;

public interface IRecorderScriptsServiceClient {
    /** Null when the service holds no script of that uuid. */
    RecorderScriptDTO getRecorderScript(String uuid);
}
