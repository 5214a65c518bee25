package com.zallero.crowdcontrol.webharvest.selenium;

/** The ports of the bot relay and the bot agent on this machine. */
public class RobotLocation {
    private final String relayPort;
    private final String agentPort;

    public RobotLocation(String relayPort, String agentPort) {
        this.relayPort = relayPort;
        this.agentPort = agentPort;
    }

    public String getAgentPort() {
        return agentPort;
    }

    @Override
    public String toString() {
        return "RobotLocation{relayPort=" + relayPort + ", agentPort=" + agentPort + "}";
    }
}
