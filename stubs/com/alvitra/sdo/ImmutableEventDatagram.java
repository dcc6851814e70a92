// Stand-in for the event fabric's read-only event: its id and its payload, any JSON value.
package com.alvitra.sdo;

public interface ImmutableEventDatagram {

    String getEventId();

    Object getData();
}
