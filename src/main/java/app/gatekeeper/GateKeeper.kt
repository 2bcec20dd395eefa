/*
 * Holds one named boolean flag, used as a value in GateKeeperStore.
 */
package app.gatekeeper

public data class GateKeeper(val name: String, val value: Boolean) {

}
