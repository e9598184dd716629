/*
 * Stand-in for the EMF SDO dynamic data object (org.eclipse.emf.ecore.sdo, not served by Maven
 * Central): a dynamic EMF object that is also an SDO DataObject. VMMUserManager only casts to it
 * and reads properties through the DataObject interface.
 */
package org.eclipse.emf.ecore.sdo.impl;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import commonj.sdo.DataObject;

public abstract class DynamicEDataObjectImpl extends DynamicEObjectImpl implements DataObject {
}
