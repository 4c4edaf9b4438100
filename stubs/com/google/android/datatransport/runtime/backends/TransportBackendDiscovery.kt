// Stands in for the transport runtime's backend discovery service: a service the app never binds,
// whose manifest meta-data names the transport backend factories.
package com.google.android.datatransport.runtime.backends

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransportBackendDiscovery : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
