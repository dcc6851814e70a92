// Stand-in for the event fabric's event scopes; a GLOBAL event reaches the consumers of every connection.
package com.alvitra.sef.enums;

public enum EventScope {
    GLOBAL
}
