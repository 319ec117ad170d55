package org.quavevel.prechat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web page tell the app when a call starts or ends, and post a test incoming call.
 */
@CapacitorPlugin(name = "CallService")
public class CallServicePlugin extends Plugin {

    @PluginMethod
    public void setInCall(PluginCall call) {
        Boolean active = call.getBoolean("active");
        if (active == null) {
            call.reject("active (boolean) is required");
            return;
        }
        ((MainActivity) getActivity()).setInCall(active);
        call.resolve();
    }

    @PluginMethod
    public void simulateIncomingCall(PluginCall call) {
        PreChatMessagingService.simulate(getContext());
        call.resolve();
    }
}
