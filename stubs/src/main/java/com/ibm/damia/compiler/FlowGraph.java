/*
 * Stand-in for the mashup engine's (Damia) compiled flow: hands out the runnable plan and the URLs
 * the flow reads.
 */
package com.ibm.damia.compiler;

import java.util.ArrayList;

import com.ibm.damia.MashupWorkUnit;

public class FlowGraph {

	private final MashupWorkUnit unit;

	/** An empty flow: its plan reaches the engine-wide settings (annotators). */
	public FlowGraph() {
		this(new MashupWorkUnit("", "application/atom+xml"));
	}

	FlowGraph(MashupWorkUnit unit) {
		this.unit = unit;
	}

	public MashupWorkUnit getRuntimeInstance() {
		return unit;
	}

	/** @return the URLs of the sources, as written in the flow */
	public ArrayList<String> getInputSources() {
		return new ArrayList<String>(unit.getSources());
	}
}
