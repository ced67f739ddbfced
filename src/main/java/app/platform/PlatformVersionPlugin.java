package app.platform;

import A0.i;

import android.os.Build;

import f1.j_2;

import g1.f_2;
import g1.m_2;
import g1.n_2;

/**
 * Attaches to the channel when the plugin is bound and detaches when unbound; only
 * getPlatformVersion gets a real answer.
 */
public final class PlatformVersionPlugin implements c1.a_2, n_2 {
    public A0.i channel;

    @Override // g1.n_2
    public final void d(m_2 call, j_2 result) {
        D1.i.e(call, "call");
        if (D1.i.a(call.a, "getPlatformVersion")) {
            result.b("Android " + Build.VERSION.RELEASE);
        } else {
            // Any other method name is answered as not implemented rather than failing.
            result.c();
        }
    }

    @Override // c1.a_2
    public final void n(i flutterPluginBinding) {
        D1.i.e(flutterPluginBinding, "flutterPluginBinding");
        A0.i newChannel = new A0.i((f_2) flutterPluginBinding.e, "flutter_localization", 24);
        this.channel = newChannel;
        newChannel.S(this);
    }

    @Override // c1.a_2
    public final void p(i binding) {
        D1.i.e(binding, "binding");
        // If unbinding comes before binding, the channel is still null and this throws instead of
        // skipping silently.
        A0.i current = this.channel;
        if (current != null) {
            current.S(null);
        } else {
            D1.i.g("channel");
            throw null;
        }
    }
}
