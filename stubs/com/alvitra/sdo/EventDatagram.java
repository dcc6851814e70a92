// Stand-in for the event fabric's settable event; as JSON: {"eventId":"ID","data":<any JSON value>}.
package com.alvitra.sdo;

public class EventDatagram implements ImmutableEventDatagram {

    private String eventId;
    private Object data;

    @Override
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
