/*
 * Holds one crash record, filled through setters, and answers the MonitorInfo questions of file
 * name, directory, header string and monitor type 1.
 */
package com.evtanix.performancemonitor.exceptionmonitor;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.MonitorInfo;

public class ExceptionInfo implements MonitorInfo {

	private String exceptionQualifier; //限定符
	private String exceptionTime; //异常发生的时间
	private String exceptionType;
	private String exceptionStack;
	private String networkType;
	private String cbasInfo;


@Override
	public String flushString() {
		// The header is CommonInfo's shared info string, then monitorType=1 and CRLF, ending with
		// the key monitorInfo= and its equals sign.
		StringBuilder content = new StringBuilder(CommonInfo.getInfoString());
		content.append("monitorType").append("=").append(getMonitorType()).append("\r\n")
				.append("monitorInfo").append("=");
		return content.toString();
	}

	@Override
	public String getFilename() {
        // Each qualifier gets its own file, e.g. qualifier abc gives abc_exception.log; an unset
        // qualifier gives null_exception.log through string concatenation.
        return exceptionQualifier + "_exception.log";
	}

	@Override
	public String getFilepath() {
		// The same directory that ExceptionMonitor appends to CommonInfo.ROOT_PATH when submitting
		// earlier logs.
		return "/performancemonitor/exception/";
	}

	@Override
	public int getMonitorType() {
		return 1;
	}

	public void setExceptionQualifier(String exceptionQualifier) {
		this.exceptionQualifier = exceptionQualifier;
	}

	public void setExceptionTime(String exceptionTime) {
		this.exceptionTime = exceptionTime;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public void setExceptionStack(String exceptionStack) {
		this.exceptionStack = exceptionStack;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public void setCbasInfo(String cbasInfo) {
		this.cbasInfo = cbasInfo;
	}
}
