/*
 * Holds mutable cpu, memory and battery Double values, each defaulting to its Default low
 * constant.
 */
package th.co.dalretec.models

import th.co.dalretec.constants.Default

class TriggerCondition(
    var cpu: Double = Default.DEFAULT_LOW_CPU,
    var memory: Double = Default.DEFAULT_LOW_MEMORY,
    var battery: Double = Default.DEFAULT_LOW_BATTERY
) {

}
