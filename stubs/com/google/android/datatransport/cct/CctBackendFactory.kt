// Stands in for the transport library's CCT backend factory, which the discovery service's
// meta-data names and which is built by reflection through its no-arg constructor.
package com.google.android.datatransport.cct

class CctBackendFactory
