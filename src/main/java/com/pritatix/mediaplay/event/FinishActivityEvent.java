/*
 * Declares an empty class whose instances carry no data, only their type.
 */
package com.pritatix.mediaplay.event;

public class FinishActivityEvent {
}
