// Stand-in type (a library merged into BatteryTestHelpers, not served here).
package F;

public interface Y_2 {
    void b();

    void c();
}
