/*
 * The base event type and a listener that receives a value, possibly null.
 */
package rs.lib.mp.event

open class Event

abstract class EventListener<T> {
    abstract fun onEvent(value: T?)
}
