/*
 * Declares two collection kinds as enum constants: Rotation and Event.
 */
package th.co.dalretec.constants

enum class CollectionType {
    Rotation,
    Event
}
