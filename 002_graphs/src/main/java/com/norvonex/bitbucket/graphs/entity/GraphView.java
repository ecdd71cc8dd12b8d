/*
 * Marker type with no methods, used as the payload type of GraphViewResponse.
 */
package com.norvonex.bitbucket.graphs.entity;

public interface GraphView {
}
