package lambdas;

import android.telephony.SmsMessage;

import kotlin.jvm.functions.Function1;

/**
 * One part of an SMS to its body, "" when it has none; kind tells which receiver made it.
 */
public final class SmsBodyExtractor implements Function1<SmsMessage, CharSequence> {
    public final int kind;

    public SmsBodyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(SmsMessage message) {
        String body = message.getDisplayMessageBody();
        return body == null ? "" : body;
    }
}
