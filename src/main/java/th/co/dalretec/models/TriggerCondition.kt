package th.co.dalretec.models

/**
 * Omitted thresholds default to cpu 90.0, memory 80.0 and battery 30.0.
 */
class TriggerCondition(
    var cpu: Double = 90.0,
    var memory: Double = 80.0,
    var battery: Double = 30.0
) {

}
