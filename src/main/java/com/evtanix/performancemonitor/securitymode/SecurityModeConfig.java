package com.evtanix.performancemonitor.securitymode;

/**
 * Security mode settings, handed to SecurityMonitor.build. EntryParameter has no setter for the
 * security mode switch, so nothing builds one.
 */
public class SecurityModeConfig {
}
