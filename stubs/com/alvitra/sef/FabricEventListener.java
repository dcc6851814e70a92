// Stand-in for the event fabric's listener, to which a consumer hands each event.
package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;

public interface FabricEventListener {

    void onEvent(ImmutableEventDatagram event) throws FabricEventException;
}
