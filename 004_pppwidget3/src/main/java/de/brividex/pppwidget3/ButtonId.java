/*
 * Declares the enum ButtonId with the two constants ACT and CONF and no other members.
 */
package de.brividex.pppwidget3;

enum ButtonId {
  ACT, CONF
}
