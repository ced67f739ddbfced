// Stand-in type (a library merged into BatteryTestHelpers, not served here).
package B0

interface f_2
