/*
 * An error that carries nothing but its text description.
 */
package rs.lib.mp

class RsError(val description: String)
