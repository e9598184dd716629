/*
 * Stand-in for the EMF SDO data graph (org.eclipse.emf.ecore.sdo, not served by Maven Central):
 * an SDO graph kept in an EMF resource, which VMMUserManager saves to dump a graph to its log.
 */
package org.eclipse.emf.ecore.sdo;

import org.eclipse.emf.ecore.resource.Resource;

import commonj.sdo.DataGraph;

public interface EDataGraph extends DataGraph {

    Resource getDataGraphResource();
}
