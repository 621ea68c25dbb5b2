package b.a.a.c.a.a;

import java.util.List;

/**
 * Replacement for the outside BLE scanner library's scan callback (obfuscated name kept):
 * a(int) a failed scan with Android's error code, a(int, k) one result, a(List) a batch.
 */
public abstract class h {
    public abstract void a(int errorCode);

    public abstract void a(int callbackType, k result);

    public abstract void a(List<k> results);
}
