/*
 * Modem kinds that decide the dial commands, the VPN service and its packet framing.
 */
package de.brividex.pppwidget3;

enum ModemType {
  UNDEFINED, SERIAL, BT, ECM, NCM, HUAWEI_NCM, QMI
}
