package com.ibm.mashuphub.plugin.iice.model;

/**
 * A property of the repository's items: its name and the label shown for it. Two properties of the
 * same name are equal.
 */
public class IICEProperty {

	private final String name;
	private final String label;

	public IICEProperty(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IICEProperty && name.equals(((IICEProperty) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
