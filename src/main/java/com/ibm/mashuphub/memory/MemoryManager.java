package com.ibm.mashuphub.memory;

import com.ibm.mashuphub.Copyright;
import com.ibm.mashuphub.helper.ConfigFileHelper;

/**
 * Watches the heap of the hub. The plug-in controller turns requests away while the used heap is
 * at or above the threshold (config key memory.threshold, percent of the maximum heap).
 */
public class MemoryManager {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final MemoryManager instance = new MemoryManager();

	private MemoryManager() {}

	public static MemoryManager getInstance() {
		return instance;
	}

	/** True when the used heap is at or above memory.threshold percent of the maximum heap. */
	public boolean isThresholdExceeded() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return used * 100 >= (long) ConfigFileHelper.getMemoryThreshold() * rt.maxMemory();
	}
}
