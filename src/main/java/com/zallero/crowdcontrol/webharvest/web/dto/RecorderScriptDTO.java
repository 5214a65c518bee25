/*
 * Gson fills this from the recorderScript JSON field; it stays null when that field is absent.
 */
package com.zallero.crowdcontrol.webharvest.web.dto;

public class RecorderScriptDTO {
    private String recorderScript;

    public String getRecorderScript() {
        return recorderScript;
    }
}
