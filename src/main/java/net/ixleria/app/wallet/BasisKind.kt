/*
 * Fixed set of five kinds, declared as constants with no behavior.
 */
package net.ixleria.app.wallet

enum class BasisKind { FULL, PARTIAL, ESTIMATED, MANUAL, UNKNOWN }
