// Stand-in for the event fabric's checked exception that an event listener may throw.
package com.alvitra.sdo.excp;

public class FabricEventException extends Exception {
}
