/*
 * Holds one leak record, filled by LeakWatcher, for the single file all_leak.log in the leak
 * directory, with monitor type 2.
 */
package com.evtanix.performancemonitor.leakmonitor;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.MonitorInfo;

public class LeakInfo implements MonitorInfo {

	private String leakTime; //泄漏时间
	private String leakObject;
	private long totalMemory;
	private long freeMemory;
	private long usedMemory;
	private String cbasInfo;

	@Override
	public String flushString() {
		StringBuilder content = new StringBuilder(CommonInfo.getInfoStringForLeak());
		// The header is CommonInfo's leak info string followed by the type between carets, e.g.
		// ^^^2^^^.
		content.append("^^^").append(getMonitorType()).append("^^^");

		return content.toString();
	}

	public void setLeakTime(String leakTime) {
		this.leakTime = leakTime;
	}

	public void setLeakObject(String leakObject) {
		this.leakObject = leakObject;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}

	public void setCbasInfo(String cbasInfo) {
		this.cbasInfo = cbasInfo;
	}

	@Override
	public String getFilename() {
		// Every leak shares this one file name; LeakMonitor checks the file's size at start to
		// decide whether to submit it.
		return "all_leak.log";
	}

	@Override
	public String getFilepath() {
		return "/performancemonitor/leak/";
	}

	@Override
	public int getMonitorType() {
		return 2;
	}
}
